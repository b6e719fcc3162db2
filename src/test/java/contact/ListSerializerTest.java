/*
 * Round trips values through ListSerializer: values are appended to a row, written with toString
 * and read back as strings by parseList. The tests cover quotes, line breaks, commas and brackets
 * inside strings, nulls, numbers and booleans, and a nested list. A nested list comes back as its
 * own text and is parsed a second time. Empty text, an empty quoted string and a null input each
 * read back differently.
 */
package contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListSerializerTest {

    @Test
    public void recordTextReadsBackItsValuesAndNestedLists() {
        ListSerializer inner = new ListSerializer();
        // The ']' inside the string must not end the nested list early when it is read back.
        inner.appendString("a]b");
        inner.appendInt(7);

        ListSerializer row = new ListSerializer();
        row.appendString("say \"hi\",\nthen go");
        // appendNull and appendString(null) both read back as a null item.
        row.appendNull();
        row.appendString(null);
        row.appendLong(-5L);
        row.appendBoolean(true);
        row.appendList(inner);

        // Every item comes back as a String: the long becomes "-5", the boolean "true", and the
        // nested list its own text.
        List<String> items = ListSerializer.parseList(row.toString());
        assertEquals(6, items.size());
        assertEquals("say \"hi\",\nthen go", items.get(0));
        assertNull(items.get(1));
        assertNull(items.get(2));
        assertEquals(Arrays.asList("-5", "true"), items.subList(3, 5));
        assertEquals(Arrays.asList("a]b", "7"), ListSerializer.parseList(items.get(5)));
    }

    @Test
    public void emptyTextIsAnEmptyListButAnEmptyStringIsKept() {
        assertEquals(0, ListSerializer.parseList("").size());
        // Empty text gives no items, but a quoted empty string gives one item, "", and null input
        // gives null.
        assertEquals(Arrays.asList(""), ListSerializer.parseList("\"\""));
        assertNull(ListSerializer.parseList(null));
    }

    @Test
    public void quotedTextReadsBackAsWrittenSpacesAndAll() {
        ListSerializer row = new ListSerializer();
        row.appendString("  two words ");
        // The quoted word "null" stays the string "null" rather than reading back as a null item.
        row.appendString("null");
        assertEquals(Arrays.asList("  two words ", "null"), ListSerializer.parseList(row.toString()));
    }
}
