/*
 * A cell naming a contact by display name, id and optional photo id. It counts as having a value
 * when the name is set, and it shows and sorts by that name. It stores all three fields under
 * contact-prefixed JSON keys next to the base type and read-only entries.
 */
package app.table.cell;

import app.serialization.JsonObject;
import app.util.StringInterner;
import app.util.Utils;

public class ContactCellValue extends TableCellValue {
    public String name;
    public String contactId;
    public String photoId;

    public ContactCellValue(String name, String contactId, String photoId) {
        this.name = name;
        this.contactId = contactId;
        this.photoId = photoId;
    }

    @Override
    public void translate(StringInterner formatter) {
        name = formatter.intern(name);
        contactId = formatter.intern(contactId);
        photoId = formatter.intern(photoId);
    }

    @Override
    public String getTypeName() {
        return "contact";
    }

    @Override
    public boolean hasValue() {
        return name != null;
    }

    @Override
    public String toString() {
        return name != null
            ? name
            : "";
    }

    @Override
    public void writeTo(JsonObject c) {
        super.writeTo(c);
        c.putString("contactName", name);
        c.putString("contactId", contactId);
        c.putString("contactPhotoId", photoId);
    }

    @Override
    public int compareValue(TableCellValue other) {
        return Utils.compareStrings(toString(), other.toString());
    }

    public static class Factory implements TableCellValue.Factory {
        @Override
        public TableCellValue read(JsonObject json) {
            // contactName and contactId are read as required strings. Only contactPhotoId falls
            // back to null when absent.
            String name = json.get("contactName").getAsString();
            String id = json.get("contactId").getAsString();
            String photoId = json.getString("contactPhotoId", (String) null);
            return new ContactCellValue(name, id, photoId);
        }
    }
}
