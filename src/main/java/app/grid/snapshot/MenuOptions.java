package app.grid.snapshot;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Menu entries a report handles itself (the row actions); any other entry is passed on with the
 * row's values.
 */
public class MenuOptions implements Serializable {
    public static final MenuOptions KNOWN_OPTIONS = new MenuOptions("Open post", "Forward post", "Delete post");

    public final Set<String> options;

    public MenuOptions(String... options) {
        this.options = new LinkedHashSet<>(Arrays.asList(options));
    }

    public boolean isKnown(String path) {
        return path != null && options.contains(path);
    }
}
