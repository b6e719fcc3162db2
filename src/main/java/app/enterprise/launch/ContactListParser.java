package app.enterprise.launch;

import app.binary.ByteReader;
import app.model.ref.Version;
import app.util.TextUtils2;

import contact.DataInput;
import contact.ListSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits each record into version stamps (two fields) or email addresses (one field containing
 * "@"); any other shape is silently dropped.
 */
public class ContactListParser {
    public final List <Version> entries = new ArrayList <> ();
    public final List <String> emails = new ArrayList <> ();

    public ContactListParser (DataInput datainput) {
        ByteReader data = (ByteReader) datainput;

        // The binary form is a count followed by that many serialized list strings.
        int count = data.readInt ();
        for (int i = 0; i < count; i++) {
            String value = data.readString ();
            String[] arr = ListSerializer.parseList (value).toArray (new String[0]);
            if (arr.length == 2) {
                // A non-numeric field throws NumberFormatException and aborts the whole parse.
                entries.add (new Version (
                    Integer.valueOf (arr[0]),
                    Long.valueOf (arr[1])));
            } else if (arr.length == 1 && arr[0].contains ("@")) {
                emails.add (arr[0]);
            }
        }
    }

    /**
     * Same rules as the binary form, with one record per newline-separated line.
     */
    public ContactListParser (String resString) {
        String[] tokens = TextUtils2.tokenize (resString, "\n");

        for (String token: tokens) {
            String[] arr = ListSerializer.parseList (token).toArray (new String[0]);
            if (arr.length == 2) {
                entries.add (new Version (
                    Integer.valueOf (arr[0]),
                    Long.valueOf (arr[1])));
            } else if (arr.length == 1 && arr[0].contains ("@")) {
                emails.add (arr[0]);
            }
        }
    }

}
