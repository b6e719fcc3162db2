/*
 * Keeps an editable poll in a PollBuilderState and converts it to and from a Template marker.
 * loadPoll copies the title, kind, detail lines, options and encoded settings out of a template.
 * applyDraft sets the draft flags first and then picks which marker to load. The setters and
 * option methods record edits and set the dirty flag, and buildPoll writes the state back into a
 * new Template. The static durationLabels map is filled once at class load and reads its unit
 * strings through SyncService.INSTANCE.context, so that context must exist before this class is
 * first used.
 */
package app.creator.poll;

import contact.ProtocolConstants;
import app.form.logic.Field2;
import app.form.logic.FieldGroup;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.token.Token;
import app.util.ByteStringEntry;
import app.util.ByteStringMap;
import app.util.TextUtils2;
import app.sync2.SyncService;

import com.lorvalix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PollBuilder {
    public PollBuilderState state;
    public Token host;
    /**
     * Set from the loaded template's getKeys; stays null for a builder created without a marker.
     */
    public Token creator;
    /**
     * Insertion-ordered, so iteration runs from 30 seconds up to 15 days in the order the static
     * block adds them.
     */
    public static final Map<Long, String> durationLabels = new LinkedHashMap<>();

    public PollBuilder() {
        this.state = new PollBuilderState();
        this.host = null;
        this.creator = null;
    }

    /**
     * Loads the marker right away; a null marker leaves the default state.
     */
    public PollBuilder(final Token host, final Marker marker) {
        this();
        this.host = host;
        this.loadPoll(marker);
    }

    public void applyDraft(final PollSession session) {
        if (session == null) {
            return;
        }
        // A legacy id marks a local draft, and anchorPoll is set only for sessions without one.
        final boolean isLocalDraft = ProtocolConstants.isLegacyId(session.legacyId);
        state.anchorPoll = !isLocalDraft;
        state.enterpriseId = session.enterpriseId;
        // This value survives only when no marker gets loaded, because loadPoll sets settingsOpen
        // to true for any non-null marker.
        state.settingsOpen = state.enterpriseId == null;
        state.dirty = session.dirty;
        // The primary marker wins and fallbackMarker is used only when it is null; if both are
        // null the existing state is kept.
        if (session.marker != null) {
            this.loadPoll(session.marker);
        }
        else {
            this.loadPoll(session.fallbackMarker);
        }
        // Text typed in the chat before the creator opened starts a poll that has no title yet.
        if (this.state.title == null) {
            this.state.title = session.message;
        }
    }

    public void loadPoll(final Marker marker) {
        if (marker == null) {
            return;
        }
        this.state.settingsOpen = true;
        // Any Marker that is not a Template makes this cast throw ClassCastException.
        final Template p = (Template)marker;
        this.state.title = p.group.schema.text;
        this.state.pollType = p.getKind();
        final Field2[] details = p.group.getAttributes();
        // Detail lines and options are replaced only when the template has them, so a template
        // without children keeps earlier options; the new ArrayLists let later add or remove calls
        // leave the template's arrays alone, while the Field2 objects are shared.
        if (details != null) {
            this.state.detailLines = new ArrayList<>(Arrays.asList(details));
        }
        if (p.group.hasChildren()) {
            this.state.pollOptions = new ArrayList<>(Arrays.asList(p.group.getChildren()));
        }
        // Settings come from the template's serialized values and replace the state's list only
        // when the decoded map is non-empty.
        final ByteStringMap tags = new ByteStringMap(p.serialize());
        if (tags.hasEntries()) {
            this.state.settings = new ArrayList<>(tags.toList());
        }
        this.creator = p.getKeys();
    }

    /**
     * Never returns null, so buildPoll always has a title string.
     */
    public String getTitle() {
        return (this.state.title == null) ? "" : this.state.title;
    }

    public Field2 getDetail(final int index) {
        // Returns null for an empty list or an index at or past the end, for example index 2 with
        // two lines; a negative index on a non-empty list reaches get and throws.
        if (this.state.detailLines.isEmpty() || index >= this.state.detailLines.size()) {
            return null;
        }
        return this.state.detailLines.get(index);
    }

    public int getOptionCount() {
        return this.state.pollOptions.size();
    }

    public List<Field2> getPollOptions() {
        return this.state.pollOptions;
    }

    public int getDetailCount() {
        return this.state.detailLines.size();
    }

    public Marker buildPoll(final boolean withBinary, boolean includeIntegrity) {
        // The kind-32 placeholder is added to the state itself, so it stays in the builder after
        // this call.
        if (this.state.detailLines.isEmpty()) {
            this.state.detailLines.add(new Field2((byte)32, null));
        }
        final String[] attrs = new String[this.state.detailLines.size()];
        for (int i = 0; i < this.state.detailLines.size(); ++i) {
            attrs[i] = this.state.detailLines.get(i).serialize();
        }
        final FieldGroup group = new FieldGroup(this.getTitle(), attrs, null);
        final Template poll = new Template(this.state.pollType, null, group);
        // With options, each one becomes a child of the group; with none, every kind except 76 and
        // 78 is turned into 71, the kind a new state starts with.
        if (!this.state.pollOptions.isEmpty()) {
            for (final Field2 opt : this.state.pollOptions) {
                poll.group.addChild(opt);
            }
        }
        else if (this.state.pollType != 76 && this.state.pollType != 78) {
            poll.setKind((byte)71);
        }
        for (final ByteStringEntry e : this.state.settings) {
            poll.values.putValue(e.kind, e.getValue());
        }
        if (this.state.enterpriseId != null) {
            final String value = this.state.enterpriseId.toString();
            poll.values.putValue((byte)112, value);
        }
        // With includeIntegrity false, kinds 109 and 107 are stripped. With it true and withBinary
        // false, the creator token string (null when the template has no keys) goes under 109 and
        // a newly made token under 107, so each such call writes a new 107 value. With both true,
        // whatever the stored settings carried is left as it is.
        if (!includeIntegrity) {
            poll.values.removeKind((byte)109);
            poll.values.removeKind((byte)107);
        }
        else if (!withBinary) {
            final Token creatorToken = poll.getKeys();
            final String creatorValue = (creatorToken != null) ? creatorToken.toString() : null;
            poll.values.putValue((byte)109, creatorValue);
            final String binaryValue = Token.newTokenC().toString();
            poll.values.putValue((byte)107, binaryValue);
        }
        return poll;
    }

    /**
     * Returns null only when settings is null; otherwise it re-encodes the entries through a fresh
     * ByteStringMap, which gives the encoding of an empty map when there are no entries.
     */
    public String getSettingsString() {
        if (this.state.settings == null) {
            return null;
        }
        final ByteStringMap bsm = new ByteStringMap();
        for (final ByteStringEntry e : this.state.settings) {
            bsm.putValue(e.kind, e.getValue());
        }
        return bsm.encode();
    }

    /**
     * Example: (5, str_mins, 300000) stores key 300000 with the label "5", a space and the
     * resolved unit text; a repeated duration replaces the earlier label.
     */
    public static void addDurationLabel(final int value, final int unitRes, final long durationMs) {
        final String unit = SyncService.INSTANCE.context.getString(unitRes);
        durationLabels.put(durationMs, value + " " + unit);
    }

    /**
     * Removes the first setting of kind 94 and the first of kind 84 and leaves all other kinds.
     */
    public void resetDefaults() {
        removeSettingOfType((byte)94);
        removeSettingOfType((byte)84);
    }

    public void addOption(final Field2 option) {
        // Marks the state dirty every time, unlike setTitle and clearOptions, which do so only on
        // a real change.
        this.state.dirty = true;
        this.state.pollOptions.add(option);
    }

    public void setTitle(final String title) {
        // Only a non-empty title that differs from the current one marks the state dirty; null or
        // an empty string is still stored, but without setting the flag.
        if (!TextUtils2.isNullOrEmpty(title) && !TextUtils2.equalsNullSafe(this.state.title, title)) {
            this.state.dirty = true;
        }
        this.state.title = title;
    }

    /**
     * Stops after the first match, so when several entries share a kind only one is removed per
     * call.
     */
    public final void removeSettingOfType(final byte kind) {
        final Iterator<ByteStringEntry> iterator = this.state.settings.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().kind == kind) {
                iterator.remove();
                break;
            }
        }
    }

    public void removeSetting(final ByteStringEntry poolSetting) {
        // A null entry is ignored. Removal goes by kind, so the first entry of that kind is
        // removed, which need not be the object passed in.
        if (poolSetting == null) {
            return;
        }
        this.removeSettingOfType(poolSetting.kind);
    }

    public void clearOptions() {
        // Dirty is set only when there was something to remove.
        if (!this.state.pollOptions.isEmpty()) {
            this.state.dirty = true;
        }
        this.state.pollOptions.clear();
    }

    static {
        // Runs once at class load; each call resolves a unit string and keys the label by the
        // duration in milliseconds.
        addDurationLabel(30, R.string.str_secs_lwr, TimeUnit.SECONDS.toMillis(30L));
        addDurationLabel(1, R.string.str_min_lwr, TimeUnit.MINUTES.toMillis(1L));
        addDurationLabel(5, R.string.str_mins, TimeUnit.MINUTES.toMillis(5L));
        addDurationLabel(15, R.string.str_mins, TimeUnit.MINUTES.toMillis(15L));
        addDurationLabel(30, R.string.str_mins, TimeUnit.MINUTES.toMillis(30L));
        addDurationLabel(1, R.string.str_hour, TimeUnit.HOURS.toMillis(1L));
        addDurationLabel(3, R.string.str_hours, TimeUnit.HOURS.toMillis(3L));
        addDurationLabel(6, R.string.str_hours, TimeUnit.HOURS.toMillis(6L));
        addDurationLabel(12, R.string.str_hours, TimeUnit.HOURS.toMillis(12L));
        addDurationLabel(1, R.string.str_day_lwr, TimeUnit.DAYS.toMillis(1L));
        addDurationLabel(2, R.string.str_days_lwr, TimeUnit.DAYS.toMillis(2L));
        addDurationLabel(3, R.string.str_days_lwr, TimeUnit.DAYS.toMillis(3L));
        addDurationLabel(7, R.string.str_days_lwr, TimeUnit.DAYS.toMillis(7L));
        addDurationLabel(15, R.string.str_days_lwr, TimeUnit.DAYS.toMillis(15L));
    }
}
