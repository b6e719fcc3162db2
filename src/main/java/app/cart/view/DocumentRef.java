/*
 * Carries a document and a name across Android component boundaries as a Parcelable, writing the
 * document as length-prefixed serialized bytes.
 */
package app.cart.view;

import android.os.Parcel;
import android.os.Parcelable;

import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;

/**
 * A document reference paired with a name.
 */
public class DocumentRef implements Parcelable {
    public final PollStateView document;
    public String name;

    public DocumentRef(PollStateView document, String recordId) {
        this.document = document;
        this.name = recordId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The document must be a non-null PollState; the write order is byte length, bytes, then
        // name, and CREATOR mirrors it.
        PollState poll = (PollState) this.document;
        PacketBuilder sbuf = (PacketBuilder) poll.serialize();
        byte[] buffer= sbuf.toBytes();
        int bcount = buffer.length;

        dest.writeInt(bcount);
        dest.writeByteArray(buffer);
        dest.writeString(this.name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Reads references in the format written by {@link #writeToParcel}. */
    public static final Parcelable.Creator<DocumentRef> CREATOR = new Parcelable.Creator() {
        public DocumentRef createFromParcel(Parcel in) {
            int dlen = in.readInt();
            // The length read first sizes the array that readByteArray fills, before the document
            // is deserialized and the name is read last.
            byte[] recordBytes = new byte[dlen];
            in.readByteArray(recordBytes);

            PollState poll = PollState.deserialize(ActivityLauncher.readBuffer(recordBytes));
            return new DocumentRef(poll, in.readString());
        }

        public DocumentRef[] newArray(int size) {
            return new DocumentRef[size];
        }
    };
}
