/*
 * Holds the mutable content of a poll under construction and moves parts of it through an Android
 * Bundle. The constructor starts with empty lists and kind 71. restoreState reads the scalar
 * fields by fixed keys and rebuilds the detail lines, options and settings. saveOptionList and
 * restoreOptionList store a Field2 list as one gzipped ListSerializer string under a single key
 * and decode it back.
 */
package app.creator.poll;

import android.os.Bundle;

import contact.ListSerializer;
import app.form.logic.Field2;
import app.token.Token;
import app.util.ByteStringEntry;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class PollBuilderState {
    public String title;
    public byte pollType;
    public byte msgType;
    public boolean settingsOpen;
    public boolean dirty;
    public boolean anchorPoll;
    public boolean settingsTouched;
    public List<Field2> detailLines;
    public List<Field2> pollOptions;
    public List<ByteStringEntry> settings;
    /**
     * Filled by snapshotOptions with one copy of pollOptions per poll kind; as a LinkedHashMap it
     * keeps kinds in first-insert order.
     */
    public HashMap<Byte, List<Field2>> optionsByType;
    public Token enterpriseId;

    public PollBuilderState() {
        this.pollType = 71;
        this.settingsOpen = false;
        this.dirty = false;
        this.settingsTouched = false;
        this.optionsByType = new LinkedHashMap<>();
        this.detailLines = new ArrayList<>(0);
        this.pollOptions = new ArrayList<>(0);
        this.settings = new ArrayList<>(0);
    }

    /**
     * Copies the list, so later edits to pollOptions leave the snapshot unchanged; a second
     * snapshot of the same kind replaces the older copy.
     */
    public void snapshotOptions() {
        final List<Field2> options = new ArrayList<>(this.pollOptions);
        this.optionsByType.put(this.pollType, options);
    }

    public void restoreState(final Bundle bundle) {
        this.title = bundle.getString("title");
        // Missing byte keys fall back to 0 under Bundle.getByte, not to the constructor's 71.
        this.pollType = bundle.getByte("pollType");
        this.msgType = bundle.getByte("msgType");
        this.anchorPoll = bundle.getBoolean("isAnchorPoll", false);
        // settingsOpen keeps its current value when the key is absent, while anchorPoll and dirty
        // fall back to false.
        this.settingsOpen = bundle.getBoolean("isSettingOpened", this.settingsOpen);
        this.dirty = bundle.getBoolean("isDirty", false);
        this.enterpriseId = ActivityLauncher.pollIdFromString(bundle.getString("enterpriseId"));
        // Each list is replaced only when its key is present and decodes; otherwise the current
        // contents stay.
        restoreOptionList(bundle, "detailsLines", this.detailLines);
        restoreOptionList(bundle, "pollOptions", this.pollOptions);
        final String[] settings = bundle.getStringArray("settings");
        // Settings are cleared and rebuilt only when the array exists, with one ByteStringEntry
        // per serialized string.
        if (settings != null) {
            this.settings.clear();
            for (final String serialized : settings) {
                final ByteStringEntry entry = new ByteStringEntry(serialized);
                this.settings.add(entry);
            }
        }
    }

    public static void saveOptionList(final Bundle bundle, final String key, final List<Field2> items) {
        // An empty list writes nothing, so restoring that key later leaves the target list as it
        // was rather than emptying it.
        if (items.isEmpty()) {
            return;
        }
        final String[] array = new String[items.size()];
        for (int i = 0; i < items.size(); ++i) {
            array[i] = items.get(i).serialize();
        }
        try {
            final ListSerializer s = new ListSerializer();
            for (final String line : array) {
                s.appendString(line);
            }
            // Example: two options become two serialized strings appended to one ListSerializer,
            // whose text is gzipped into a single byte array under key.
            final byte[] gzipped = ActivityLauncher.gzipCompress(s.toString());
            bundle.putByteArray(key, gzipped);
        }
        catch (IOException e) {
            // On IOException the key is not written and the error is only logged.
            AppLogger.logError(e, StringUtils.format("CpPollBuilderState.saveState, key = ", key));
        }
    }

    public static void restoreOptionList(final Bundle bundle, final String key, final List<Field2> target) {
        final byte[] gzipped = bundle.getByteArray(key);
        if (gzipped == null) {
            return;
        }
        try {
            final String[] lines = ActivityLauncher.splitGzipLines(gzipped);
            if (lines == null) {
                return;
            }
            // Clearing happens only after splitGzipLines returns lines, so a decoding failure or a
            // null result leaves target untouched.
            target.clear();
            for (final String line : lines) {
                target.add(new Field2(line));
            }
        }
        catch (IOException e) {
            AppLogger.logError(e, StringUtils.format("CpPollBuilderState.restoreState, key = ", key));
        }
    }
}
