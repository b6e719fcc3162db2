/*
 * Collects the image parts of a poll by walking its record's field group.
 */
package app.client.sync;

import app.form.content.ContentPart;
import app.form.content.RangePart;
import app.form.logic.Field2;
import app.form.logic.Template;
import app.poll.vote.PollState;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the attached parts of a poll's fields.
 */
public class MessageParts {

    /**
     * The images of the poll, in field order: the fields whose value is an image part.
     */
    public static RangePart[] getImageParts(PollState state) {
        List<RangePart> images = new ArrayList<>();
        // Expects the poll's record to be a Template; any other record type makes the cast throw
        // ClassCastException.
        for (Field2 field : ((Template) state.getRecord()).group.getChildren()) {
            ContentPart part = field.asCodeValues();
            if (part instanceof RangePart) {
                images.add((RangePart) part);
            }
        }
        // No image fields give an empty array, never null.
        return images.toArray(new RangePart[0]);
    }
}
