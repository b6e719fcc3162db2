package contact;

import app.token.Value;

import java.io.Serializable;

public class ContactId extends Value implements Comparable, Serializable {

    public final String value;

    public ContactId(String value) {
        this.value = value;
    }

    /**
     * two null-safe objects of the type {@link ContactId} can be compare to use
     * their values.
     *
     * @param a null or non-null
     * @param b null or non-null
     * @return true if both objects are null or if both objects are non-null and
     *         their values are equal.
     */
    public static boolean equalsNullSafe(ContactId a, ContactId b) {
        return a == null ? b == null : b != null && a.value.equals(b.value);
    }

    /**
     * Throws ClassCastException for any argument that is not a ContactId.
     */
    @Override
    public int compareTo(Object another) {
        ContactId that = (ContactId) another;
        return this.value.compareTo(that.value);
    }

    /**
     * Like equalsNullSafe, a null or non-ContactId argument returns false.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ContactId)) {
            return false;
        }
        ContactId that = (ContactId) other;
        return this.value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Lets callers map a nullable raw id straight to a nullable ContactId.
     */
    public static ContactId of(String id) {
        if (id == null) {
            return null;
        }
        return new ContactId(id);
    }

    public static String valueOrNull(ContactId id) {
        return id == null ? null : id.value;
    }
}
