package app.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weltatix.gson.GsonException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonObjectTest {

    @Test
    public void formTemplateReadsAndWritesBack() {
        JsonObject form = new JsonObject("{\"title\":\"Visit\",\"type\":\"sections\",\"desc\":null,"
                + "\"sections\":[{\"name\":\"A\",\"sectionId\":\"s1\"},null],"
                + "\"sectionStore\":{\"s1\":{\"fields\":[\"x\",\"y\"]}}}");

        assertEquals("Visit", form.getString("title"));
        assertTrue(form.isNull("desc"));
        assertTrue(form.isNull("missing"));
        assertEquals("none", form.optString("desc", "none"));
        JsonArray sections = form.getJsonArray("sections");
        assertEquals(2, sections.size());
        assertEquals("s1", sections.getObject(0).getString("sectionId"));
        assertNull(sections.getObject(1));
        JsonObject store = form.getObject("sectionStore");
        assertEquals("y", store.getObject("s1").getJsonArray("fields").getString(1));
        assertNull(form.getObject("attachment"));

        JsonObject copy = new JsonObject(form.toString());
        copy.putString("title", null).put("count", 3).put("sections", new JsonArray().add("z"));
        assertTrue(copy.isNull("title"));
        assertEquals(3, copy.getInt("count", 0));
        assertEquals("z", copy.getJsonArray("sections").getString(0));
        assertEquals("Visit", form.getString("title"));
        assertEquals(6, copy.names().size());
    }

    @Test
    public void malformedOrWrongShapedTextThrowsGsonException() {
        for (String text : new String[] {"{\"a\":", "[1,2]"}) {
            try {
                new JsonObject(text);
                fail(text);
            } catch (GsonException expected) {
            }
        }
        try {
            new JsonArray("[{\"a\":1}]").getString(0);
            fail();
        } catch (GsonException expected) {
        }
        assertFalse(new JsonObject("{}").has("a"));
    }
}
