/*
 * A text cell whose text holds the image data and which also records a file name. It inherits
 * value checks, numeric parsing and sorting from TextCellValue. It adds the file name to JSON with
 * empty text in place of null, and reads both fields back as null when absent.
 */
package app.table.cell;

import app.serialization.JsonObject;

public class ImageCellValue extends TextCellValue {
    public String fileName;

    public ImageCellValue(String file, String data) {
        super(data);
        fileName = file;
    }

    public ImageCellValue(String file, String data, boolean readOnly) {
        super(data, readOnly);
        this.fileName = file;
    }

    @Override
    public String getTypeName() {
        return "image";
    }
    
    @Override
    public void writeTo(JsonObject c) {
        super.writeTo(c);
        c.putString("fileName", fileName == null ? "" : fileName);
        c.putString("value", text == null ? "" : text);
    }

    public static class Factory extends TextCellValue.Factory {
        @Override
        public TableCellValue read(JsonObject json) {
            String fileName = json.getString("fileName", (String) null);
            String text = json.getString("value", (String) null);
            boolean readOnly = json.get("readOnly").getAsBoolean();
            return new ImageCellValue(fileName, text, readOnly);
        }
    }
}
