/*
 * Base for registered metrics. It holds a kind and a name and renders them as the first two cells
 * of a table row. Keys sort by kind, then by name, so a sorted list keeps all metrics of one kind
 * together.
 */
package app.client.sync2.metrics;

import java.util.ArrayList;
import java.util.List;

public abstract class MetricKey implements Comparable {
    public final String kind, name;

    public static List<String> headers() {
        List<String> header = new ArrayList<>();
        header.add("Kind");
        header.add("Name");
        return header;
    }

    public MetricKey(String kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    public List<Object> toRow() {
        List<Object> row = new ArrayList<>();

        row.add(kind);
        row.add(name);

        return row;
    }

    @Override
    public int compareTo(Object o) {
        // The cast means that comparing against anything other than a MetricKey throws
        // ClassCastException.
        MetricKey other = (MetricKey) o;
        int cmp = this.kind.compareTo(other.kind);

        if (cmp == 0){
            cmp = this.name.compareTo(other.name);
        }

        return cmp;
    }

}
