/*
 * An immutable cell pointing to a post by id, displayed through separately supplied text. It has a
 * value only when that text is non-empty and sorts by the text as a string. JSON stores the id and
 * text with empty strings in place of null, so a read-back cell holds empty text rather than null.
 */
package app.table.cell;

import app.serialization.JsonObject;
import app.util.Utils;

public class PostCellValue extends TableCellValue {
    public final String postId;
    public final String displayText;
    public final boolean readOnly;

    public PostCellValue(String postId, String displayText, boolean readOnly) {
        this.postId = postId;
        this.displayText = displayText;
        this.readOnly = readOnly;
    }

    @Override
    public String getTypeName() {
        return "post";
    }

    @Override
    public int compareValue(TableCellValue other) {
        // Uses its own display text directly, so a null text reaches compareStrings as null rather
        // than as "".
        return Utils.compareStrings(displayText, other.toString());
    }

    @Override
    public boolean hasValue() {
        return displayText != null && displayText.length() > 0;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public String toDisplayString() {
        return String.valueOf(displayText);
    }

    @Override
    public String toString() {
        return displayText;
    }

    @Override
    public void writeTo(JsonObject c) {
        super.writeTo(c);
        c.putString("postId", postId == null ? "" : postId);
        c.putString("displayValue", displayText == null ? "" : displayText);
    }

    public static class Factory implements TableCellValue.Factory {
        @Override
        public TableCellValue read(JsonObject json) {
            // All three keys are read as required values; writeTo always writes each of them.
            String postId = json.get("postId").getAsString();
            String text = json.get("displayValue").getAsString();
            boolean readOnly = json.get("readOnly").getAsBoolean();

            return new PostCellValue(postId, text, readOnly);
        }
    }
}
