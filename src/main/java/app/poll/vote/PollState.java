package app.poll.vote;

import contact.DataInput;
import contact.ProtocolConstants;
import contact.ProtocolMarker;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.form.field.FieldValue;
import app.form.field.RecordValue;
import app.form.logic.Marker;
import app.form.logic.Tagged;
import app.form.logic.Template;
import app.form.mapping.EvraLioSerializer;
import app.token.Token;
import app.util.TextUtils2;
import app.util.Utils;
import app.ui.service.AppServices;
import app.image.BitmapFrames;
import app.ui.util.ActivityLauncher;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds one poll's stored fields plus its local answer, watermark and offsets; most accessors lock
 * on the instance so readers see a consistent snapshot and answer.
 */
public class PollState implements PollStateView {

    // The row ID of the poll.
    public long rowId;

    // The poll's sequence number, -1 until set
    public long sequence = -1;

    // The poll's creation time
    public long creationTime;

    // The poll's persistent properties
    public final Marker marker;

    // The poll's creator ID
    public Token creatorId;

    // The poll's ID
    public final Token pollId;

    // The parent poll's ID
    public final Token parentPollId;

    // The poll's title
    public final String title;

    // The poll's labels
    public PollLabels labels;

    // The multicast ID of the poll
    public final Token multicastId;

    // The enterprise ID.
    public final Token enterpriseId;

    // The binary vote data associated with the poll.
    public final Tagged voteSource;

    // The latest snapshot of counters for the poll.
    public PollStats snapshot;

    // The local answer for the poll.
    public PollAnswer answer;

    // The watermark for the poll.
    public PollWatermark watermark;

    // The per-choice counters seen at the last update.
    public PollOffsets offsets;

    //--------------------------------------------------------------------------
    //  Constructors
    //--------------------------------------------------------------------------

    public PollState(
            final Marker marker,
            final Token creatorId,
            final Token pollId,
            final Token parentPollId,
            final long creationTime,
            final String title,
            final PollLabels labels,
            final Token multicastId,
            final Token enterpriseId,
            final Tagged voteSource,
            final PollStats snapshot) {

        super();
        this.marker = marker;
        this.creatorId = creatorId;
        this.pollId = pollId;
        this.parentPollId = parentPollId;
        this.creationTime = creationTime;
        this.title = title;
        this.labels = labels;
        this.multicastId = multicastId;
        this.enterpriseId = enterpriseId;
        this.voteSource = voteSource;
        this.snapshot = snapshot;
    }

    /**
     * Column names for the debug item list, in the same order that items() adds its values; a
     * column added to one must be added to the other at the same position.
     */
    public static List<String> fieldNames() {
        final List<String> list = new LinkedList<String>();
        list.add("RowId");
        list.add("PollType");
        list.add("EvraLioId");
        list.add("Title");
        list.add("PollId");
        list.add("ParentPollId");
        list.add("CreatorId");
        list.add("CreationTime");
        list.add("Facet");
        list.add("Labels");
        list.add("MulticastId");
        list.add("EnterpriseId");
        list.add("EtlId");
        list.add("Result");
        list.add("MyVote");
        list.add("MyCmtRec");
        list.add("MyVoteRec");
        list.add("CurrOffset");
        return list;
    }

    /**
     * New comments are the snapshot's comment count minus the count recorded in the watermark,
     * e.g. 12 seen against 9 watched gives 3. The result is not clamped, so it can be negative if
     * the watermark is ahead.
     */
    public long countNewComments(boolean includeConfidential) {
        // While flag 80 is set, report nothing unless the caller includes it.
        synchronized (this) {
            if ((((Template) marker).hasValue((byte) 80) && !includeConfidential)) {
                return 0;
            }

            final PollStats snapshot = getSnapshot();
            if (snapshot == null) {
                return 0;
            }

            final long commentCount = snapshot.counts.commentCount;
            final long commentWatched = getWatermark().commentWatched;
            final long count = commentCount - commentWatched;
            return count;
        }
    }

    public synchronized long getCreationTime() {
        return creationTime;
    }

    public synchronized long getSequence() {
        return sequence;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Created lazily, so callers never get null; a fresh watermark starts at zero and makes every
     * counted comment count as new.
     */
    public synchronized PollWatermark getWatermark() {
        if (watermark == null) {
            watermark = new PollWatermark();
        }
    	return watermark;
    }

    public synchronized PollAnswer getAnswer() {
        return answer;
    }

    /**
     * Created lazily like the watermark; a fresh instance has null entries, which countNewVotesAt
     * treats as nothing read.
     */
    public synchronized PollOffsets getOffsets() {
        if (offsets == null) {
            offsets = new PollOffsets();
        }
        return offsets;
    }

    public synchronized Marker getRecord() {
        return marker;
    }

    public synchronized Tagged getVoteSource() {
        return voteSource;
    }

    public synchronized Token getCreatorId() {
        return creatorId;
    }

    /**
     * The poll type is the kind of the marker, which must be a Template here; the type numbers 70,
     * 76 and 78 checked elsewhere come from this value.
     */
    public byte getPollType() {
        synchronized (this) {
            Template template = (Template) getRecord();
            return template.getKind();
        }
    }

    public synchronized PollStats getSnapshot() {
        return snapshot;
    }

    public synchronized long getSnapshotTotal() {
        final PollStats s = getSnapshot();
        if (s == null) {
            return 0;
        } else {
            return s.counts.voteTouchCount;
        }
    }

    /**
     * Single choice means property 88 holds exactly the string "1"; a missing property is neither
     * single nor multi choice.
     */
    public boolean isSingleChoice() {
        final String s = ((Template) getRecord()).lookupString((byte) 88);
        return Utils.equalsSafe(String.valueOf(1), s);
    }

    public boolean hasNewVotes() {
        PollStats snapshot = getSnapshot();
        if (snapshot == null) {
            return false;
        } else {
            // Any difference counts as new, whether the snapshot went up or down relative to the
            // watched value.
            return snapshot.counts.subPollTouchCount != getWatermark().subPollTouchCountWatched;
        }
    }

    public boolean isMultiChoice() {
        final String s = ((Template) getRecord()).lookupString((byte) 88);
        return Utils.equalsSafe(String.valueOf(2), s);
    }

    public boolean hasEnterprise() {
        return ((enterpriseId != null) && (((Template) getRecord()).getKeys()) != null);
    }

    public boolean hasResult() {
        return ((Template) getRecord()).isVisible();
    }

    /**
     * Gets the poll's data for storage and transmission.
     * @return the poll data
     */
    public ProtocolMarker serialize() {

        final PacketBuilder out = new PacketBuilder();

        // Poll's properties
        out.appendId(((Template) marker).getKeys());

        out.appendString(EvraLioSerializer.toJson(marker).toString());

        // The vote source's frames and thumbnails
        out.appendBytes(((BitmapFrames) voteSource).encodeFrames());
        out.appendBytes(((BitmapFrames) voteSource).encodeThumbnails());

        // The poll's creator id
        out.appendId(creatorId);

        // The poll ID
        out.appendId(pollId);

        // The poll's parent poll ID
        out.appendId(parentPollId);

        // The poll's creation time
        out.appendLong(creationTime);

        // The poll title
        out.appendString(title);

        // The poll's labels (if any)
        out.appendString(labels == null ? null : labels.toStorage());

        // The poll's multicast group identifier
        out.appendId(multicastId);

        // The poll's enterprise identifier
        out.appendId(enterpriseId);

        // The poll's latest snapshot (if any)
        if (snapshot != null) {
            snapshot.write(out);
        }

        return out;
    }

    @Override
    public String toString() {
        // Takes the instance lock through getPollType.
        final byte pollType = getPollType();
        return ProtocolConstants.messageTypeName(pollType) + " [" + creatorId + "]";
    }

    /**
     * Sums the per-choice new votes, clamping each choice at zero first so a negative choice does
     * not cancel out another choice's new votes.
     */
    public long countNewVotes(boolean includeConfidential) {
        // While flag 80 is set, report nothing unless the caller includes it.
        synchronized (this) {
            if ((((Template) marker).hasValue((byte) 80) && !includeConfidential)) {
                return 0;
            } else if (getSnapshot() == null) {
                return 0;
            } else {

                final int numberOfChoices = getSnapshot().size();
                long totalCount = 0;

                for (int i = 0; i < numberOfChoices; ++i) {
                    long count = countNewVotesAt(includeConfidential, i);
                    if (count < 0) {
                        count = 0;
                    }
                    totalCount += count;
                }

                // Guards against a negative total even though each term is clamped.
                return totalCount >= 0 ? totalCount : 0;
            }
        }
    }

    /**
     * Gets the value for a particular choice in the answer.
     * @param choice the choice number
     * @return the value for the choice
     */
    public FieldValue getAnswerAt(final int choice) {
        final PollAnswer answer = getAnswer();
        if (answer == null) {
            final PollStats snapshot = getSnapshot();
            return snapshot == null ? null : snapshot.getAnswer(choice);
        } else {
            return answer.getAnswerAt(choice);
        }
    }

    /**
     * Gets the choice value at the specified index from a mixed vote's local
     * state.   If the mixed vote's local state does not contain a choice value
     * at the specified index, then the snapshot is interrogated for the choice
     * value.  If the polls is not a mixed vote, the method returns null.
     *
     * @param index the index to be queried
     *
     * @return the choice value at the specified index from a mixed vote's local
     * state, or null if the poll is not a mixed vote
     */
    public RecordValue getChoice(int index) {

        // If the poll is not a mixed vote, the method returns 'null'.
        if (getPollType() != 70) {
            return null;
        }

        // The method queries the poll's state.
        final RecordValue choice = (RecordValue) getAnswerAt(index);

        // If 'null', then query the snapshot.  If 'non-null', return the
        // choice's value.
        return choice == null ? findChoice(index) : choice;
    }

    /**
     * Gets the choice value at the specified index from a mixed vote's snapshot.
     * If the poll is not a mixed vote, returns null.
     *
     * @param index the index to be queried
     *
     * @return the choice value at the specified index from a mixed vote's snapshot
     */
    public RecordValue findChoice(int index) {

        if (getPollType() != 70) {
            return null;
        } else {
            // For mixed votes the snapshot must be a LocatedVoteSet, otherwise this cast fails.
            final LocatedVoteSet locatedVoteSet = (LocatedVoteSet) getSnapshot();
            return (RecordValue) (locatedVoteSet == null ? null: locatedVoteSet.getOtherValue(index));
        }
    }

    /**
     * New votes for one choice are the vote count minus the watched count, less what the offsets
     * record as already read (position minus size). For example, 10 votes, 4 watched and an offset
     * of (7, 4) gives 6 - 3 = 3. A choice beyond the stored offsets subtracts nothing, and the
     * result may be negative.
     */
    public long countNewVotesAt(boolean includeConfidential, int choice) {

        // While flag 80 is set, report nothing unless the caller includes it.
        synchronized (this) {
            if ((((Template) marker).hasValue((byte) 80) && !includeConfidential)) {
                return 0;
            } else {

                final PollStats snapshot = getSnapshot();
                if (snapshot == null) {
                    return 0;
                }

                final long voteCount = snapshot.getVoteCount(choice);
                final long watchedCount = snapshot.getCount(choice);
                final long countDelta = voteCount - watchedCount;

                long readCount = 0;
                final PollOffsets offsets = getOffsets();
                final PollOffsets.PollOffset[] offsetArray = offsets.entries;
                if (offsetArray != null) {
                    if (choice < offsetArray.length) {
                        final PollOffsets.PollOffset offset = offsetArray[choice];
                        readCount = offset.position - offset.size;
                    }
                }

                final long newVoteCount = countDelta - readCount;
                return newVoteCount;
            }
        }
    }

    //--------------------------------------------------------------------------
    //  Mutators
    //--------------------------------------------------------------------------

    /**
     * Sets the row ID of the poll.
     * @param rowId the row ID
     */
    public void setRowId(long rowId) {
        // Row IDs must be positive; zero or a negative value is rejected with an AssertionError
        // instead of being stored.
        if (rowId <= 0) {
            throw new AssertionError();
        } else {
            this.rowId = rowId;
        }
    }

    /**
     * Sets the poll's creator ID and creation time.
     */
    public synchronized void update(final Token creatorId, final long creationTime) {
        this.creatorId = creatorId;
        this.creationTime = creationTime;
    }

    /**
     * Replaces the poll's creator ID and snapshot and clears the local answer.
     *
     * @param creator the new creator ID
     * @param snapshot the new snapshot for the poll
     * @return always true
     */
    public synchronized boolean updateSnapshot(
            final Token creator,
            final PollStats snapshot) {

        // Save the new creator and snapshot.
        this.creatorId = creator;
        this.snapshot = snapshot;

        // Clear the local answer.
        this.answer = null;

        return true;
    }

    public synchronized void setSequence(final long sequence) {
        this.sequence = sequence;
    }

    public synchronized void setAnswer(final PollAnswer answer) {
    	this.answer = answer;
    }

    public synchronized void setWatermark(final PollWatermark watermark) {
    	this.watermark = watermark;
    }

    public synchronized void setOffsets(final PollOffsets offsets) {
        this.offsets = offsets;
    }

    //--------------------------------------------------------------------------
    //  Interface
    //--------------------------------------------------------------------------

    /**
     * Gets a list of items for displaying the poll's data.
     * @return a list of items for displaying the poll's data
     */
    @Override
    public List<Object> items() {
        // The values must stay aligned with fieldNames(). Note that the second column is the type
        // name while fieldNames lists PollType.
        final List<Object> list = new LinkedList<Object>();
        list.add(Long.valueOf(rowId));
        list.add(ProtocolConstants.messageTypeName(((Template) marker).getKind()));

        final Marker marker = getRecord();
        final Token keys = ((Template) marker).getKeys();
        list.add(keys);

        final long positionOnFacet = ((Template) this.marker).group.totalCount();
        list.add(TextUtils2.formatScaled(positionOnFacet, 0));

        list.add(creatorId);
        list.add(pollId);
        list.add(parentPollId);
        list.add(Utils.formatDate(new Date(creationTime)));
        list.add(title);
        list.add(labels == null ? "NULL" : labels.toDisplayString());
        list.add(multicastId);
        list.add(enterpriseId);
        list.add(labels == null ? null : labels.etlId);

        final String votes;
        if (snapshot == null) {
            votes = "NULL";
        } else {
            final StringBuilder out = new StringBuilder();
            snapshot.appendTo(out);
            votes = out.toString();
        }
        list.add(votes);
        list.add(answer);
        list.add(watermark);
        list.add(offsets);
        list.add(Long.valueOf(getSequence()));

        return list;
    }

    // DESERIALIZE POLL
    /**
     * Deserialize a poll from the specified application input source.  Returns null
     * if the poll's properties are missing or could not be parsed.
     * @param in the application input source
     * @return the poll, or null if it should be skipped
     */
	public static PollState deserialize(final DataInput in) {
		final PollState state;

        // Restore the poll from the specified application input source.
        final ByteReader packetReader = (ByteReader) in;

        // A stored id that is read and skipped
        packetReader.readId();

        // The poll's properties
        final String pollKeys = packetReader.readString();
        final Marker marker = pollKeys == null ?
                null : ActivityLauncher.parseEvraLioSafe(pollKeys);
        
        // The vote source's frames and thumbnails
        final Tagged voteSource = ((AppServices) ActivityLauncher.jsonLogger).newSessionStore();
        final byte[] bytes2 = packetReader.readBytes();
        final byte[] bytes3 = packetReader.readBytes();
        ((BitmapFrames) voteSource).setFrames(bytes2);
        ((BitmapFrames) voteSource).setThumbnails(bytes3);

        if (marker == null) {
            state = null;
        } else {
            // The poll's properties
            state = create(
                    marker,
                    voteSource,
                    packetReader);
        }
        return state;

    }

    /**
     * Reads the fields that follow the properties and images, in the same order that serialize
     * writes them. The parent, multicast and enterprise ids are read as strings and may come back
     * as null tokens.
     */
    public static PollState create(
            final Marker marker,
            final Tagged voteSource,
            final DataInput in) {

        // The poll's creator id
    	final ByteReader src = (ByteReader) in;
    	final Token creatorId = src.readId();

        // The polls ID
        final Token pollId = Token.parseToken(src);

        // The poll's parent poll id (if any)
        final String parentPollIdString = src.readString();
        final Token parentPollId = Token.parseTokenOrNull(parentPollIdString);

        // The poll's creation time
        final long creationTime = src.readLong();

        // The poll's title
        final String title = src.readString();

        // The poll's labels (if any)
        final String labelsText = src.readString();
        final PollLabels labels = PollLabels.fromStorage(labelsText);

        // The poll's multicast group identifier (if any)
        final String multicastIdText = src.readString();
        final Token multicastId = Token.parseTokenOrNull(multicastIdText);

        // The poll's enterprise identifier (if any)
        final String enterpriseIdText = src.readString();
        final Token enterpriseId = Token.parseTokenOrNull(enterpriseIdText);

        // The poll's latest snapshot (if any)
        final PollStats snapshot = src.hasRemaining() ? PollStats.create(marker, src) : null;

    	// Finally, create the poll with its vote source and snapshot.
    	PollState poll = new PollState(
            marker,
            creatorId,
            pollId,
            parentPollId,
            creationTime,
            title,
            labels,
            multicastId,
            enterpriseId,
            voteSource,
            snapshot);

        return poll;
    }
}
