/*
 * Parses a small template JSON with FormJsonParser and checks the resulting Template's section,
 * fields, option values and required ids. It then writes the template back with EvraLioSerializer,
 * parses that output again and checks that the same facts survive the round trip. setUp must run
 * first: it gives SyncService its application context and makes sure the TableBridge instance
 * exists before any parsing.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.form.field.FieldList;
import app.form.field.IndexField;
import app.form.logic.Template;
import app.form.mapping.EvraLioSerializer;
import app.form.mapping.FormJsonParser;
import app.serialization.JsonObject;
import app.sync.model.TableBridge;
import app.sync2.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormTemplateTest {

    /**
     * One section with three fields. The pickOne field points through optionId o1 into
     * optionStore, so after parsing its values come from that list. formRequiredIds in the
     * section's settings marks field a as required.
     */
    static final String TEMPLATE = "{\"title\":\"Visit\",\"type\":\"mix\","
            + "\"optionStore\":{\"o1\":[\"Red\",\"Green\"]},"
            + "\"sections\":[{\"name\":\"Customer\",\"fields\":["
            + "{\"id\":\"a\",\"label\":\"Name\",\"type\":\"paragraph\"},"
            + "{\"id\":\"b\",\"label\":\"Mail\",\"type\":\"email\"},"
            + "{\"id\":\"c\",\"label\":\"Colour\",\"type\":\"pickOne\",\"optionId\":\"o1\"}],"
            + "\"settings\":{\"formRequiredIds\":[\"a\"]}}]}";

    @Before
    public void setUp() {
        SyncService.INSTANCE.context = RuntimeEnvironment.getApplication();
        TableBridge.ensureInstance();
    }

    @Test
    public void templateIsReadAndWrittenBackInTheSameForm() {
        Template form = (Template) FormJsonParser.parseItem(new JsonObject(TEMPLATE));
        // Kind 70 and the paragraph field's type "0" are what the parser yields for this input,
        // while the email field keeps its type as written.
        assertEquals(70, form.getKind());
        assertEquals(1, form.group.countChildren());
        FieldList fields = form.getSubtree(0);
        assertEquals(3, fields.fields.length);
        assertEquals("0", fields.fields[0].type);
        assertEquals("email", fields.fields[1].type);
        assertEquals("Green", ((IndexField) fields.fields[2]).values[1]);
        assertTrue(form.group.getChildren()[0].getRequiredBy().contains("a"));

        // The second half reads the serializer's output rather than TEMPLATE. A field, option list
        // or required id that the serializer drops therefore fails one of the checks below.
        JsonObject written = EvraLioSerializer.toJson(form);
        Template again = (Template) FormJsonParser.parseItem(written);
        assertNotNull(again);
        assertEquals("Visit", written.getString("title"));
        FieldList fields2 = again.getSubtree(0);
        assertEquals(3, fields2.fields.length);
        assertEquals("Colour", fields2.fields[2].getLabel());
        assertEquals("Red", ((IndexField) fields2.fields[2]).values[0]);
        assertTrue(again.group.getChildren()[0].getRequiredBy().contains("a"));
    }
}
