/*
 * Form item tied to a poll or a chat: besides the base token it keeps poll, chat and message-facet
 * tokens plus extra intent data. The chat and poll tokens go to the FormController and into the
 * launch intent. The title may come from the poll's parent user label, and the item counts as
 * required only when it has no poll token.
 */
package app.selector.form.item;

import android.content.Intent;

import app.form.logic.Marker;
import app.form.logic.Template;
import app.form.state.FormController;
import app.poll.vote.PollState;
import app.selector.form.FormItem;
import app.sync2.SyncCentral;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

public class ChatItem extends FormItem {
    public final Token pollId;
    public final Token chatId;
    public final Token msgFacetId;
    public final Intent extras;

    public ChatItem(Token artId, Token pollId, Marker source, String[] values, boolean single, int position) {
        // The base token is the pollId argument, and the pollId field takes the artId argument;
        // chatId, msgFacetId and extras stay null.
        super(pollId, source, values, single, position);
        this.pollId = artId;
        this.chatId = null;
        this.msgFacetId = null;
        this.extras = null;
    }

    public ChatItem(Token artId, Token chatId, Marker source, Token pollId, Intent extras) {
        // The base token is the chatId argument and values are sized from the template. The chatId
        // field takes artId and msgFacetId takes the pollId argument. The pollId field stays null,
        // so isRequired returns true.
        super(chatId, source, null, true, 0);
        this.pollId = null;
        this.chatId = artId;
        this.msgFacetId = pollId;
        this.extras = extras;
    }

    @Override
    public FormController createRequest(FormController.Owner callback) {
        Template temp = (Template) this.source;
        return new FormController(callback, temp.getFlags(), this.chatId, this.pollId);
    }

    @Override
    public void applyRequest(FormController controller)
    {
        controller.loadFields(this.source, this.values, true);
    }

    @Override
    public String getTitle() {
        if (this.pollId != null) {
            PollState view = ActivityLauncher.getPoll(this.pollId);
            if (view != null) {
                Token userId = view.parentPollId;
                // The label replaces the template title only when the poll's parentPollId differs
                // from the single user id and the label is non-empty.
                if (!Token.equalsNullSafe(userId, ActivityLauncher.getSingleUserId())) {
                    String label = SyncCentral.getDisplayLabel(userId);
                    if (!TextUtils2.isNullOrEmpty(label)) {
                        return label;
                    }
                }
            }
        }

        return ((Template) this.source).getTitle();
    }

    @Override
    public boolean isRequired() {
        return this.pollId == null;
    }

    @Override
    public Intent createIntent() {
        Intent intent = super.createIntent();
        ActivityLauncher.putEncodedUserExtra(intent, "PollId", this.pollId);
        ActivityLauncher.putEncodedUserExtra(intent, "ChatId", this.chatId);
        ActivityLauncher.putEncodedUserExtra(intent, "msgFacetToSingleId", this.msgFacetId);
        if (this.extras != null) {
            // Copied last, so extras using the same keys replace the ones put above.
            intent.putExtras(this.extras);
        }

        return intent;
    }
}
