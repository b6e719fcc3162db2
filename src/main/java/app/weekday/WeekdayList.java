package app.weekday;

import contact.ListSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of weekday names whose list positions serve as their indices.
 */
public class WeekdayList {

    public final List<String> names = new ArrayList<>();

    /**
     * Constructs a new instance containing the given weekday names in order.
     *
     * @param names weekday names
     */
    public WeekdayList(String... names) {
        this.names.addAll(Arrays.asList(names));
    }

    /**
     * Joins the sorted indices of the known weekdays among the given names,
     * or returns {@code null} if the input is {@code null} or empty.
     */
    public String toIndexString(String[] weekdays) {
        // Null and empty input both give null, not an empty string.
        if ((weekdays == null) || (weekdays.length == 0)) {
            return null;
        }
        List<Integer> indices = new ArrayList<>();
        for (String day : weekdays) {
            // Matching is exact and case-sensitive; unknown names are dropped without error.
            int position = names.indexOf(day);
            if (position != -1) {
                indices.add(position);
            }
        }
        // Output is in index order whatever the input order, and duplicate names give duplicate
        // indices; for example {"Friday", "Monday", "Friday"} gives 1, 5, 5.
        Collections.sort(indices);
        ListSerializer serializer = new ListSerializer();
        for (int idx : indices) {
            serializer.appendInt(idx);
        }
        return serializer.toString();
    }
}
