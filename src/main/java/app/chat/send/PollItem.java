/*
 * Sends a poll, a Marker used as a Template, under type byte 40. Each encodePayload call stores a
 * new poll entry for the recipient in dbPollCentral, attaching enterprise labels, decoded image
 * frames and video thumbnails. It optionally records preselected answers, then returns a packet
 * naming the poll kind and the new entry key. The constructors cover a poll parsed from an
 * Intent's ResultLine, a plain poll, one with preselected answers and one forwarded from an origin
 * key.
 */
package app.chat.send;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import app.binary.PacketBuilder;
import app.enterprise.EnterpriseFacet;
import app.form.content.ContentPart;
import app.form.logic.Field2;
import app.form.logic.Marker;
import app.form.logic.Tagged;
import app.form.logic.Template;
import app.image.BitmapFrames;
import app.media.ComparablePlayable;
import app.poll.db.DbPollCentral;
import app.poll.vote.PollAnswer;
import app.poll.vote.PollLabels;
import app.serialization.JsonObject;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;

import com.weltatix.gson.GsonException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PollItem extends MessageSender.SendTask {
    public final Marker poll;
    public int[] optionIndexes;
    public String[] optionLabels;
    public Token originKey;

    public PollItem(Intent message, ComparablePlayable heapObject) {
        super((byte) 40, false);
        this.message = heapObject;
        poll = ActivityLauncher.parseEvraLioJson(message.getStringExtra("ResultLine"));
    }

    public PollItem(Marker poll) {
        super((byte) 40, false);
        this.poll = poll;
    }

    @Override
    public Token getReplyTo() {
        return ((Template) poll).getKeys();
    }

    @Override
    public Token getForwardedFrom() {
        return originKey;
    }


    public PollItem(Marker poll, int[] optionStatus, String[] optionEntries) {
        super((byte) 40, false);
        this.poll = poll;
        this.optionIndexes = optionStatus;
        this.optionLabels = optionEntries;
    }

    public PollItem(Marker poll, Token originKey) {
        super((byte) 40, false);
        this.poll = poll;
        this.originKey = originKey;
    }

    @Override
    public byte[] encodePayload(Token recipientKey) {
        // Only type-four or type-five recipients serve as the entry's reply key, and all others
        // get null.
        Token replyKey = recipientKey.isTypeFourOrFive() ? recipientKey : null;
        Token creatorKey = SyncService.INSTANCE.enterpriseCentral.getChatFor(recipientKey);
        EnterpriseFacet team = SyncService.INSTANCE.enterpriseCentral.getFacet();
        JsonObject labelExtra = null;

        if (team != null) {
            Map<String, String> labelMap = new HashMap<>();

            // Team-wide properties go in first, so recipient-specific values win for any duplicate
            // key.
            labelMap.putAll(ActivityLauncher.getPrefStore().getEnterpriseProps(team.getChatId()));
            labelMap.putAll(ActivityLauncher.getPrefStore().getEnterpriseProps(recipientKey));

            if (!labelMap.isEmpty()) {
                labelExtra = new JsonObject();

                for (Map.Entry<String, String> mapEntry : labelMap.entrySet()) {
                    // A key that fails to store is logged and skipped, and the rest of the labels
                    // are kept.
                    try {
                        labelExtra.put(mapEntry.getKey(), mapEntry.getValue());
                    } catch (GsonException ex) {
                        AppLogger.logError(ex, "DocPoll.getLabels");
                    }
                }
            }
        }

        PollLabels pollTags = labelExtra != null ? new PollLabels(null, labelExtra) : null;
        Tagged sessionTags = ActivityLauncher.jsonLogger.newSessionStore();

        Template template = (Template) poll;
        // The session store is cast to BitmapFrames to hold the images, and each slot matches a
        // field by index.
        BitmapFrames frameData = (BitmapFrames) sessionTags;
        Field2[] mainFields = template.group.getChildren();
        int frameIterator;

        if (mainFields != null) {
            frameData.frames = new Bitmap[mainFields.length];
            frameIterator = 0;

            while (frameIterator < mainFields.length) {
                // Type 36 fields are decoded as images, and type 35 fields get a thumbnail from
                // the shared video file. Any other type leaves a null slot.
                if (mainFields[frameIterator].type == 36) {
                    frameData.frames[frameIterator] = BitmapFrames.decodeFrame(mainFields[frameIterator], false);
                } else if (mainFields[frameIterator].type == 35) {
                    File sourceFile = ActivityLauncher.getSharedFile(mainFields[frameIterator].asCodeValues(), false);
                    frameData.frames[frameIterator] = ThumbnailUtils.createVideoThumbnail(sourceFile.getAbsolutePath(), 3);
                }

                ++frameIterator;
            }
        }

        // Attributes are handled like the children above, filling thumbnails instead of frames.
        Field2[] thumbFields = template.group.getAttributes();
        if (thumbFields != null) {
            frameData.thumbnails = new Bitmap[thumbFields.length];
            frameIterator = 0;

            while (frameIterator < thumbFields.length) {
                if (thumbFields[frameIterator].type == 36) {
                    frameData.thumbnails[frameIterator] = BitmapFrames.decodeFrame(thumbFields[frameIterator], false);
                } else if (thumbFields[frameIterator].type == 35) {
                    ContentPart contentPart = thumbFields[frameIterator].asCodeValues();
                    File sourceFile = ActivityLauncher.getSharedFile(contentPart, false);
                    frameData.thumbnails[frameIterator] = ThumbnailUtils.createVideoThumbnail(sourceFile.getAbsolutePath(), 3);
                }

                ++frameIterator;
            }
        }

        // The entry is created before any answers are set, because PollAnswer is built from the
        // fetched record.
        Token recordToken = SyncService.INSTANCE.dbPollCentral.createEntry(replyKey, poll, sessionTags, recipientKey, creatorKey, null, pollTags);
        if (optionIndexes != null) {
            DbPollCentral pollCentral = SyncService.INSTANCE.dbPollCentral;
            PollAnswer answer = PollAnswer.create(pollCentral.fetch(recordToken));

            // optionIndexes and optionLabels are paired by position, so optionLabels must be at
            // least as long. For example, indexes {2} with labels {"Yes"} sets answer 2 to Yes.
            for (frameIterator = 0; frameIterator < optionIndexes.length; ++frameIterator) {
                answer.setAnswerAt(optionIndexes[frameIterator], optionLabels[frameIterator]);
            }

            pollCentral.updateGroup(recordToken, answer);
        }

        byte typeCode = ((Template) poll).getKind();
        // Layout is byte 1, the poll kind, then the key of the stored entry.
        PacketBuilder builder = new PacketBuilder()
                .appendByte((byte) 1)
                .appendByte(typeCode)
                .appendId(recordToken);

        return builder.toBytes();
    }
}
