/*
 * Result of FormController.findDuplicate: per-label maps from display text to form name, plus the
 * first conflicting pair found.
 */
package app.form.state;

import java.util.HashMap;
import java.util.Map;

public class DuplicateCheck {
    public Map<String, Map<String, String>> valuesByField = new HashMap<String, Map<String, String>>();
    public String conflictValue;
    public String conflictName;
    public String conflictKey;

    public boolean hasConflict() {
        return conflictName != null;
    }
}
