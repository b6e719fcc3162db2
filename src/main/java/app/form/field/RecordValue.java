/*
 * Holds one record as an array of field values aligned by position with the fields of a FieldList.
 * Values come in from a serialized line or from a map keyed by field label. They go out as a
 * serialized line, a label-to-raw-value map or a label-to-text map.
 */
package app.form.field;

import app.serialization.JsonObject;
import app.util.Utils;
import contact.ListSerializer;

import java.util.Arrays;
import java.util.Iterator;

public class RecordValue extends FieldValue {

  /// <summary>Обеспечивает доступ по имени и типу поля посредством получения значения из существующего
  /// набора с помощью его метнаданных.</summary>
  public RecordValue(FieldList def, FieldValue[] values) {
    this.def = def;
    this.values = values;
  }

  public RecordValue(FieldList def, String rawData) {

    // Without raw data, every position stays null.
    this.values = new FieldValue[def.fields.length];

    if (rawData != null) {

      Iterator<String> iterator = ListSerializer.parseIterator(rawData);

      // Values are read in field order, one item per field. A missing or unparsable item is
      // rethrown with the field label, the item and the whole raw line.
      for (int i = 0; i < this.values.length; i++) {
        BaseField fieldDefn = def.fields[i];
        String valueStr = null;
        try {
          valueStr = iterator.next();
          this.values[i] = fieldDefn.parseOptional(valueStr);
        } catch (Exception ex) {
          throw new RuntimeException("FieldDefn = " + fieldDefn.getLabel() + ", Value = " + valueStr + ", FieldValueCsv = " + rawData, ex);
        }
      }
    }

    this.def = def;
  }

  public final FieldList def;
  public final FieldValue[] values;

  public void write(ListSerializer ls) {
    // Null positions are written as explicit nulls so that positions stay aligned when the line is
    // read back.
    for (FieldValue value : this.values)
      if (value == null)
        ls.appendNull();
      else
        value.write(ls);
  }

  public int compareTo(FieldValue other) {
    RecordValue r = (RecordValue) other;
    return Utils.compareInts(this.values.length, r.values.length);
  }

  public boolean equals(Object other) {
    if (other instanceof RecordValue) {
      RecordValue o = (RecordValue) other;
      // Records are equal when both FieldLists have the same field count and every position holds
      // equal values under Utils.equalsSafe.
      if (this.def.fields.length == o.def.fields.length) {
        for (int i = 0; i < this.def.fields.length; i++)
          if (!Utils.equalsSafe(this.values[i], o.values[i]))
            return false;
        return true;
      }
    }
    return false;
  }

  @Override
  public String serialize() {
    ListSerializer ls = new ListSerializer();
    this.write(ls);
    return ls.toString();
  }

  public String getValueText(String name) {
    int index = this.def.indexOf(name);
    if (index < 0) return null;
    FieldValue v = values[index];
    return v != null ? v.toString() : null;
  }

  public FieldValue getValue(String name) {
    int index = this.def.indexOf(name);
    return index < 0 ? null : values[index];
  }

  public boolean setValue(int index, FieldValue value) {
    // Returns true only when the new value differs from the old one under Utils.equalsSafe.
    if (!Utils.equalsSafe(values[index], value)) {
      this.values[index] = value;
      return true;
    }  else
      return false;
  }

  public Object clone() {
    // The array is copied, but the FieldList and the value objects are shared with this record.
    return new RecordValue(
        this.def,
        Arrays.copyOf(this.values, this.values.length)
    );
  }

  public boolean hasValues() {
    for (FieldValue value: this.values)
      if (value != null) return true;
    return false;
  }

  public JsonObject toRecordMap() {
    JsonObject map = new JsonObject();
    for (int i = 0; i < this.values.length; i++) {
      BaseField field = this.def.fields[i];
      Object rawValue = field.unwrapValue(this.values[i]);
      // Fields whose unwrapped value is null are left out of the map.
      if (rawValue != null)
        map.put(field.getLabel(), rawValue);
    }
    return map;
  }

  public JsonObject toStringMap() {
    try {
      JsonObject map = new JsonObject();
      int count = this.def.fields.length;
      for (int i = 0; i < count; i++) {
        BaseField field = this.def.fields[i];
        // Fields for which isTwelveOrTip is true are skipped here and in loadFrom. A null value
        // becomes an empty string, and any exception returns null for the whole map.
        if (field.isTwelveOrTip()) continue;
        FieldValue fvValue = this.values[i];
        String stringValue = fvValue == null ? null : field.asPlain(fvValue);
        map.put(field.getLabel(), stringValue != null ? stringValue : "");
      }
      return map;
    } catch (Exception ex) {
      return null;
    }
  }

  public boolean loadFrom(JsonObject map) {
    if (map == null) return false;
    boolean hasData = false;
    try {
      String[] errorKeys = new String[1];
      int count = this.def.fields.length;
      for (int i = 0; i < count; i++) {
        BaseField field = this.def.fields[i];
        if (field.isTwelveOrTip()) continue;
        String key = field.getLabel();
        if (map.has(key)) {
          String stringValue = map.getString(key);
          // A label absent from the map leaves the current value. Blank text clears the value, and
          // other text is trimmed before parsing.
          this.values[i] =
              stringValue == null || (stringValue = stringValue.trim()).isEmpty() ? null :
              this.def.fields[i].parseTrimmed(stringValue, errorKeys);
          if (this.values[i] != null) hasData = true;
        }
      }
    } catch (Exception ignored) {}
   // An exception ends the loop early and keeps the values already set; hasData only tells whether
   // some present label produced a non-null value.
   return hasData;
  }
}
