/*
 * Background job that loads a message's receipts and decides whether the sub-poll report should
 * show. It stores both in an intent under the extras that ChatMessageInfoFragment.handleIntent
 * reads. A flag set by the caller is used as given, null means decide from the poll, and no
 * pollJid always means false.
 */
package app.chat.messageinfo;

import android.content.Intent;

import app.form.logic.Marker;
import app.form.logic.Template;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.receipt.ReceiptSummary;
import app.sync2.SyncService;
import app.task.intent.IntentTask;
import app.token.Token;
import app.token.TypedToken;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;

import java.io.Serializable;
import java.util.ArrayList;

public final class ReceiptsTask extends IntentTask {
    public final Token pollJid;
    public final Boolean showSubPollReport;
    public final long msgRowId;
    public final Token chatJid;

    public ReceiptsTask(Token pollJid, Boolean showSubPollReport, long msgRowId, Token chatJid) {
        this.pollJid = pollJid;
        this.showSubPollReport = showSubPollReport;
        this.msgRowId = msgRowId;
        this.chatJid = chatJid;
    }

    @Override
    public void run() {
        // if showSubPollReport is NULL
        // then determine if it should be ON or OFF automatically
        boolean showSubPollReport = false;
        if (pollJid != null) {
            if (this.showSubPollReport == null) {
                try {
                    // Only tokens of kind '4' whose poll is found and has dependents qualify. The
                    // owner always gets the report; others get it only when the record lacks value
                    // 80.
                    if (((TypedToken) pollJid).kind == '4') {
                        PollStateView pollStateView = ActivityLauncher.getPoll(pollJid);
                        if (pollStateView != null && !SyncService.INSTANCE.dbPollCentral.getDependents(pollJid).isEmpty()) {
                            if (ActivityLauncher.isOwnPoll(pollStateView)) {
                                showSubPollReport = true;
                            } else {
                                showSubPollReport = !((Template) ((PollState) pollStateView).getRecord()).hasValue((byte) 80);
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLogger.logErrorWithMessage("Flush Crashlytics", "canShowPollReport", e);
                }
            } else {
                showSubPollReport = this.showSubPollReport;
            }
        }

        ReceiptSummary receiptSummary;
        // -1 means no message row, which gives an empty summary for chatJid.
        if (msgRowId != -1) {
            receiptSummary = SyncService.INSTANCE.receiptCentral
                    .loadReceipts(chatJid, msgRowId);
        } else {
            receiptSummary = new ReceiptSummary(chatJid, new ArrayList<>());
        }

        Intent results = new Intent();
        results.putExtra("showSubPollReport", showSubPollReport);
        // The chat id goes in as an encoded user extra, which the fragment reads back with
        // getIdFromString. The receipt list goes in as a Serializable.
        ActivityLauncher.putEncodedUserExtra(results, "ChatId", receiptSummary.jid);
        results.putExtra("argSingleReceipts", (Serializable) receiptSummary.receipts);
        this.intent = results;
    }
}
