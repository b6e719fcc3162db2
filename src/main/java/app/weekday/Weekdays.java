package app.weekday;

import app.util.ByteStringMap;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Weekday names and an encoding helper.
 */
public class Weekdays {

    public static final WeekdayList weekdays;

    static {
        // Only the weekday list below is kept; these items never reach a field.
        String[] yesNoMaybeItems = {"Red", "Yellow", "Green"};
        // The list is built but not kept.
        new ArrayList<>().addAll(Arrays.asList(yesNoMaybeItems));
        // Index order is the lookup order used by toIndexString, so Sunday is 0 and Saturday is 6.
        weekdays = new WeekdayList(
                "Sunday",
                "Monday",
                "Tuesday",
                "Wednesday",
                "Thursday",
                "Friday",
                "Saturday");
    }

    /**
     * Encodes the given value together with fixed default parameters.
     *
     * @return the encoded parameters, or {@code null} for a {@code null} value
     */
    public static String encodeParams(String rawValue) {
        // A null value yields no encoding at all, not an encoding with an empty first entry.
        if (rawValue == null) {
            return null;
        }
        final ByteStringMap map = new ByteStringMap();
        // Key 1 carries the caller's value; keys 2 to 4 always carry the fixed value -1, the first
        // written from a long and the others from ints.
        map.putValue((byte) 1, rawValue);
        map.putValue((byte) 2, String.valueOf(-1L));
        map.putValue((byte) 3, String.valueOf(-1));
        map.putValue((byte) 4, String.valueOf(-1));
        return map.encode();
    }
}
