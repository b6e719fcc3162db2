/*
 * Connects one poll message view to its rows. The host is cast to PollMessageView to reach the
 * context, the poll state, the root container, a per-message state store and the callback. Rows
 * are created by createLines on the first call to getLines or attachLines and then cached in
 * pollLines. The presenter also answers the rows' questions: transfer progress, per-row boolean
 * preferences keyed by the poll's creator id, and the visibility checks used for kind 'F'.
 */
package app.poll.presenter;

import android.view.View;
import android.view.ViewGroup;

import app.chat.poll.PollMessageView;
import app.chat.poll.listener.PollItemListener;
import app.chat.poll.listener.PollMarker;
import app.conversation.filter.ChannelVisibility;
import app.form.field.BaseField;
import app.form.field.FieldList;
import app.form.field.RecordValue;
import app.form.logic.Field2;
import app.form.logic.Template;
import app.contact.activity.ActionBarActivityBase;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.presence.state.TransferProgressCache;
import app.model.FormContext;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.ArrayUtils;
import app.util.TextUtils2;
import contact.ProtocolConstants;

public class PollPresenter implements PollView, PollMarker {
    public final PollHost host;

    public PollItemListener[] getLines() {
        // Once built, the rows are reused. Later template changes are not picked up unless
        // pollLines is set back to null.
        if (pollLines == null) {
            pollLines = createLines();
        }
        return pollLines;
    }

    public PollItemListener[] createLines() {
        PollState pollState = (PollState)((PollMessageView)host).message;
        Template modelRecord = (Template)pollState.getRecord();
        byte pollType = modelRecord.getKind();
        // Kind 'O' always gets exactly one line; kind 'F' gets at most one per group entry; other
        // kinds get one per group entry, but never fewer than one, even for an empty group.
        int count = pollType == 'O' ? 1 : pollType == 'F' ? modelRecord.group.countChildren()
                : Math.max(1, modelRecord.group.countChildren());

        PollItemListener[] lines = new PollItemListener[0];
        for (int i = 0; i < count; i++) {
            if (pollType == 'F') {
                Field2 field = modelRecord.group.getChildren()[i];
                FieldList subtree = modelRecord.getSubtree(i);
                // An 'F' option is skipped when canShowAll returns true, so only options that fail
                // that check get a row.
                if (canShowAll(modelRecord.getKeys(), subtree, field)) continue;
            }
            lines = ArrayUtils.appendObject(lines, ActivityLauncher.createPollView(pollType, this, i));
        }
        return lines;
    }

    public PollPresenter(PollHost host) { this.host = host; }

    public ActionBarActivityBase getContext() {
        return ((PollMessageView) host).context;
    }

    public PollStateView getPollModel() {
        return ((PollMessageView) host).message;
    }

    /**
     * When this poll has a creator id but no 'V' string, the stored poll with the same pollId
     * replaces it if found. The result is that poll's transfer progress while a transfer is
     * active, and null otherwise. onClick2 compares it with 100.
     */
    public Integer getVoteCount() {
        PollState pollState = (PollState) getPollModel();
        PollStateView rootModel = pollState;
        if (pollState.getCreatorId() != null) {
            Template modelTemplate = (Template) pollState.getRecord();
            if (modelTemplate.lookupString((byte) 'V') == null) {
                PollStateView referencedPoll = SyncService.INSTANCE.dbPollCentral.fetch(pollState.pollId);
                if (referencedPoll != null)
                    rootModel = referencedPoll;
            }
        }
        TransferProgressCache transferCache = SyncService.INSTANCE.transferProgressCache;
        return transferCache.isActiveTransfer(rootModel)
                ? transferCache.getProgress(((PollState) rootModel).getCreatorId())
                : null;
    }

    public boolean canVote() {
        PollMessageView.PollMessageCallback callback = ((PollMessageView) host).listener;
        // True only when a callback is set and reports itself enabled.
        return callback != null && callback.isEnabled();
    }

    public Boolean getBoolPref(String key) {
        PollMessageView messageView = (PollMessageView) host;
        // Values are scoped by the poll's creator id and then by key. The result is null when
        // nothing is stored, which PollItemView treats as collapsed.
        return (Boolean) messageView.stateHolder.getValue(((PollState) messageView.message).getCreatorId(), key);
    }

    public void setBoolPref(String key, boolean value) {
        PollMessageView messageView = (PollMessageView) host;
        messageView.stateHolder.putValue(((PollState) messageView.message).getCreatorId(), key, Boolean.valueOf(value));
    }

    public void notifyViewShown(View view, boolean requestFocus) {
        // A locked row does not report, so a reused row does not notify the callback for stale
        // children.
        ((PollMessageView) host).notifyVisibility(view, requestFocus);
    }

    public PollItemListener[] pollLines;

    public void attachLines() {
        // Builds the rows if needed and hands each one the host's root view. PollItemView answers
        // by removing its row from that container.
        if (pollLines == null)
            pollLines = createLines();
        if (pollLines != null) {
            ViewGroup container = (ViewGroup) ((PollMessageView)host).rootView;
            for (PollItemListener pollLineRef : pollLines)
                pollLineRef.onGroupClick(container);
        }
    }

    public boolean canShowAll(Token creatorKey, FieldList subTree, Field2 field) {
        // Nothing to hide when the field is visible in the current session
        ChannelVisibility channels = SyncService.INSTANCE.visibilityFacade.channelVisibility;
        // A field whose extras match a tag of the current session returns true without looking at
        // the subtree.
        if (channels.helper.matchesAnyTag(channels.getCurrentSession(), field.getExtras()))
            return true;
        for (int i = 0; i < subTree.fields.length; i++) {
            BaseField subField = subTree.fields[i];
            // Empty slots, the field's own aspects and sub-fields that canAccess refuses for this
            // field's index are ignored. Any other sub-field that fails the "Invisible" table
            // check gives false. An empty subtree gives true.
            if (subField == null || field.hasAspect(subField) ||
                    !((FormContext) ActivityLauncher.jsonLogger).canAccess(subField, field.getIndex())) continue;
            if (!((FormContext) ActivityLauncher.jsonLogger).canAccessTable(creatorKey, subField, field.getMapping(), "Invisible"))
                return false;
        }
        return true;
    }

    public boolean allVisible(Token key, FieldList subTree, Field2 field, RecordValue record) {
        // A missing record counts as all visible.
        if (record == null)
            return true;
        boolean allVisible = true;
        for (int j = 0; j < subTree.fields.length; j++) {
            BaseField it = subTree.fields[j];
            // Only sub-fields whose context key is among the field's aliases are checked. Any of
            // them with a non-empty value text under its label makes the result false.
            if (it == null || !field.getAliases().contains(it.context.key))
                continue;
            String label = it.getLabel();
            String dropValue = record.getValueText(label);
            if (!TextUtils2.isNullOrEmpty(dropValue))
                allVisible = false;
        }
        return allVisible;
    }
}
