/*
 * Plain data carrier with public fields and no logic. PollSessionHolder hands out an empty
 * instance when none was set, so a reader must allow for every field being null, zero or false.
 */
package app.creator.poll;

import app.form.logic.Marker;
import app.token.Token;

/**
 * What a caller hands to the poll creator: where the result goes (request code, chat, share
 * targets) and the draft to start from.
 */
public class PollSession {
    /** Request code the creator's result is echoed back under; 1039 for a chat's own poll. */
    public int requestCode;
    public Token chatId;
    public Token exchangeId;
    /** Id of a local draft; PollBuilder.applyDraft anchors the poll unless it is a legacy id. */
    public String legacyId;
    public Token enterpriseId;
    public boolean dirty;
    /** The draft poll, or null to start from fallbackMarker. */
    public Marker marker;
    public Marker fallbackMarker;
    /** Chats the poll is sent to directly; null returns it to the caller instead. */
    public Token[] targets;
    public Token evraLioId;
    /** Text typed in the chat before the creator opened; it becomes the title of a new poll. */
    public String message;
    /** Title of the chat the poll is created for, shown under the creator's title. */
    public String chatTitle;
}
