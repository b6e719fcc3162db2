/*
 * A counter metric holding a thread-safe count. On construction it is registered in
 * Metrics.countMetrics under kind.name, and it reports as a row of kind, name and count that
 * matches headers().
 */
package app.client.sync2.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class NetworkMetric extends MetricKey
{
    public final AtomicLong count = new AtomicLong();

    public static List<String> headers()
    {
        List<String> header = new ArrayList();
        header.add("Kind");
        header.add("Name");
        header.add("Count");
        return header;
    }

    public NetworkMetric(String kind, String name)
    {
        super(kind, name);
        // Building a second counter with the same kind and name replaces the first one in the
        // registry.
        Metrics.countMetrics.put(kind + "." + name, this);
    }

    @Override
    public List<Object> toRow()
    {
        List<Object> listRow = super.toRow();
        listRow.add(count.get());
        return listRow;
    }
}
