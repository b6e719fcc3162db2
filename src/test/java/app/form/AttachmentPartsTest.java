/*
 * Round-trips each attachment type through parse, serialise and rebuild, and checks that the
 * type's own part and its fields survive. roundTrip parses the JSON and checks the value's class.
 * It then rebuilds a Field2 from field.serialize() and compares the attachment JSON of both
 * fields. It returns the rebuilt field, so the tests read their values from what came back.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.form.content.GeoPart;
import app.form.content.RangePart;
import app.form.content.ReferencePart;
import app.form.content.StampPart;
import app.form.logic.Field2;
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

/**
 * A post's attachments come back as the part of their own type and are written back unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentPartsTest {

    @Before
    public void setUp() {
        // Parsing uses these process-wide objects, so they are set before each test.
        SyncService.INSTANCE.context = RuntimeEnvironment.getApplication();
        TableBridge.ensureInstance();
    }

    static Field2 roundTrip(String json, Class<?> part) {
        Field2 field = FormJsonParser.parseAttachment(new JsonObject(json));
        assertTrue(part.isInstance(field.value));
        // The field is rebuilt from its serialised form, not from the parsed field, so the
        // comparison covers both the write and the read.
        Field2 again = new Field2(field.serialize());
        // The attachment JSON is compared as strings, so any field lost or altered on the way
        // shows as a difference.
        assertEquals(EvraLioSerializer.attachmentToJson(field).toString(),
                EvraLioSerializer.attachmentToJson(again).toString());
        return again;
    }

    @Test
    public void eachAttachmentTypeKeepsItsFields() {
        GeoPart place = (GeoPart) roundTrip("{\"type\":\"location\",\"lat\":52.5,\"lng\":13.4,"
                + "\"name\":\"Office\",\"address\":\"Main St 1\"}", GeoPart.class).value;
        // A delta of 0.0 demands the exact parsed value.
        assertEquals(13.4, place.longitude, 0.0);
        assertEquals("Main St 1", place.address);

        StampPart link = (StampPart) roundTrip("{\"type\":\"linkPreview\",\"image\":\"http://h/i.png\","
                + "\"title\":\"Home\",\"desc\":\"About\",\"text\":\"http://h/\"}", StampPart.class).value;
        // The link's text field comes back as note.
        assertEquals("http://h/", link.note);

        RangePart image = (RangePart) roundTrip("{\"type\":\"image\",\"fileName\":\"a.jpg\",\"fileLen\":10,"
                + "\"width\":640,\"height\":480}", RangePart.class).asCodeValues();
        assertEquals(480, image.getEnd());

        ReferencePart doc = (ReferencePart) roundTrip("{\"type\":\"document\",\"fileName\":\"r.pdf\","
                + "\"fileLen\":99,\"name\":\"Report\",\"ext\":\"pdf\",\"mime\":\"application/pdf\"}",
                ReferencePart.class).asCodeValues();
        // For a document, the third value carries the mime type.
        assertEquals("application/pdf", doc.thirdValue);
    }
}
