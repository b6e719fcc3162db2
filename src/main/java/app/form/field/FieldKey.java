package app.form.field;

import contact.ListSerializer;
import app.token.Token;
import app.util.Utils;

import java.util.Iterator;

/**
 * A pair of a {@link #name} and a token {@link #id}.
 */
public class FieldKey {

    /**
     * Label of the form cell naming the catalog a cart opens.
     */
    public static final String CATALOG_KEY = "Catalog";

    /**
     * Equality and hashing cover both name and id, each of which may be null.
     */
    public final String name;
    public final Token id;

    public FieldKey(String name, Token id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        // Passing a non-FieldKey object throws ClassCastException here instead of returning false.
        final FieldKey fk = (FieldKey) obj;
        return fk != null
                && Utils.equalsSafe((Object) name, (Object) fk.name)
                && Utils.equalsSafe(id, fk.id);
    }

    @Override
    public int hashCode() {
        return Utils.hashAll(new Object[]{name, id});
    }

    public FieldKey(String strKey) {
        // Expects a serialized list whose first entry is the name and second the token text; an
        // invalid token gives a null id.
        final Iterator<String> iter = ListSerializer.parseIterator(strKey);
        this.name = iter.next();
        this.id = Token.parseTokenOrNull(iter.next());
    }
}
