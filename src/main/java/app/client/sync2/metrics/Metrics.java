/*
 * Central static registry of metrics. Constructing a TimerMetric or NetworkMetric adds it to
 * timeMetrics or countMetrics under "kind.name". Because of that, the per-category maps here act
 * as lazy caches: a metric is created, and so registered, the first time its accessor sees a key.
 * Each accessor locks on its own map, so callers asking for the same key get the same object. The
 * reporting methods copy the registry values, sort them by kind then name, and turn them into rows
 * for text tables or for debug dashboard entries.
 */
package app.client.sync2.metrics;

import app.debug.dashboard.RefreshRunnable;
import app.debug.dashboard.RpcEntry;
import app.debug.dashboard.StatsFragment;
import contact.ProtocolConstants;
import app.util.TextBuilder;
import app.util.TextUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class Metrics {

    /**
     * Every TimerMetric puts itself here under kind.name. The synchronized wrapper makes single
     * puts and gets atomic, and insertion order is kept, though the report methods sort their
     * copies anyway.
     */
    public static final Map<String, MetricKey> timeMetrics = Collections.synchronizedMap(new LinkedHashMap<String, MetricKey>());
    /**
     * Every NetworkMetric puts itself here under kind.name in the same way.
     */
    public static final Map<String, MetricKey> countMetrics = Collections.synchronizedMap(new LinkedHashMap<String, MetricKey>());

    /**
     * These are created when Metrics is initialised, so they are registered before they record
     * anything and show up in reports with zero values.
     */
    public static final TimerMetric openTime = new TimerMetric("Chat", "OpenTime");
    public static final TimerMetric connectionTime = new TimerMetric("Chat", "ConnectionTime");
    public static final TimerMetric openErrorTime = new TimerMetric("Chat", "OpenErrorTime");
    /**
     * Per-category caches. The accessor for each one creates entries while holding that map's own
     * lock.
     */
    public static final Map<String, RpcMetric> rpcMetrics = new LinkedHashMap<>();
    public static final Map<String, HttpMetric> httpMetrics = new LinkedHashMap<>();
    public static final Map<String, UploadMetric> uploadMetrics = new LinkedHashMap<>();
    public static final Map<String, DownloadMetric> downloadMetrics = new LinkedHashMap<>();
    public static final Map<String, TimerMetric> taskTimers = new LinkedHashMap<>();
    public static final Map<String, TimerMetric> loaderMetrics = new LinkedHashMap<>();
    public static final Map<String, TimerMetric> postLoaderMetrics = new LinkedHashMap<>();
    public static final Map<String, TimerMetric> resetMetrics = new LinkedHashMap<>();
    /**
     * Keyed by the RPC wire type byte rather than by a name.
     */
    public static final Map<Byte, NetworkMetric> networkMetrics = new LinkedHashMap<>();

    /**
     * An empty type used only to hold a reference. networkMetric casts currentNetwork to
     * StatsFragment, so any value stored there must be one.
     */
    public interface MetricMarker
    {
    }
    /**
     * When this holds a StatsFragment titled Network, every call to networkMetric asks that
     * fragment to refresh.
     */
    public static MetricMarker currentNetwork;

    /**
     * Counts one RPC of the given wire type and returns its counter. It returns null when the
     * protocol names the type "unknown" (ignoring case), and then nothing is counted or cached.
     * The first call for a type creates a counter of kind Network with the protocol's name, so a
     * type named Ping is registered as Network.Ping.
     */
    public static NetworkMetric networkMetric(final byte rpcType) {
        synchronized (networkMetrics) {
            String rpcKind;
            NetworkMetric rpcMetric = networkMetrics.get(rpcType);

            if(rpcMetric == null){
                rpcKind = ProtocolConstants.rpcTypeName(rpcType);

                if(rpcKind.equalsIgnoreCase("unknown")){
                    return null;
                }

                rpcMetric = new NetworkMetric("Network", rpcKind);
                networkMetrics.put(rpcType, rpcMetric);
            }

            // The increment runs on every call, including the one that creates the counter, so a
            // new counter starts at one.
            rpcMetric.count.incrementAndGet();
            // The refresh is handed to runOnUiThread because fragment UI work must run on the main
            // thread, while this code runs on the caller's thread holding the map lock.
            if (currentNetwork != null && "Network".equalsIgnoreCase(((StatsFragment)currentNetwork).title))
            {
                StatsFragment statsFragment = (StatsFragment)currentNetwork;
                RefreshRunnable refreshTask = new RefreshRunnable(statsFragment);
                statsFragment.getActivity().runOnUiThread(refreshTask);
            }

            return rpcMetric;
        }
    }

    /**
     * Returns the single download timer for a URL, creating and registering it as Download.<url>
     * on first use.
     */
    public static DownloadMetric downloadMetric(String url) {
        synchronized (downloadMetrics){
            DownloadMetric downloadMetric = downloadMetrics.get(url);

            if(downloadMetric == null){
                downloadMetric = new DownloadMetric(url);
                downloadMetrics.put(url, downloadMetric);
            }

            return downloadMetric;
        }
    }

    /**
     * Returns the single HttpMetric for a method name, creating it on first use.
     */
    public static HttpMetric httpMetric(String method) {
        synchronized (httpMetrics){
            HttpMetric httpMetric = httpMetrics.get(method);

            if(httpMetric == null){
                httpMetric = new HttpMetric(method);
                httpMetrics.put(method, httpMetric);
            }

            return httpMetric;
        }
    }


    /**
     * Returns the Loader.<name> timer, creating and registering it on first use.
     */
    public static TimerMetric loaderMetric(String loader) {
        synchronized (loaderMetrics)
        {
            TimerMetric loaderMetric = loaderMetrics.get(loader);

            if(loaderMetric == null){
                loaderMetric = new TimerMetric("Loader", loader);
                loaderMetrics.put(loader, loaderMetric);
            }

            return loaderMetric;
        }
    }

    /**
     * Returns the PostLoader.<name> timer, creating and registering it on first use.
     */
    public static TimerMetric postLoaderMetric(String processor) {
        synchronized (postLoaderMetrics)
        {
            TimerMetric loaderMetric = postLoaderMetrics.get(processor);

            if(loaderMetric == null){
                loaderMetric = new TimerMetric("PostLoader", processor);
                postLoaderMetrics.put(processor, loaderMetric);
            }

            return loaderMetric;
        }
    }

    /**
     * Returns the Reset.<name> timer, creating and registering it on first use.
     */
    public static TimerMetric resetMetric(String metric) {
        synchronized (resetMetrics)
        {
            TimerMetric resetMetric = resetMetrics.get(metric);

            if(resetMetric == null){
                resetMetric = new TimerMetric("Reset", metric);
                resetMetrics.put(metric, resetMetric);
            }

            return resetMetric;
        }
    }

    /**
     * Returns the RpcMetric for a kind. Creating one registers three timers and three counters
     * under RPC.<kind>.
     */
    public static RpcMetric rpcMetric(String kind)
    {
        synchronized (rpcMetrics)
        {
            RpcMetric rpcMetric = rpcMetrics.get(kind);

            if(rpcMetric == null){
                rpcMetric = new RpcMetric(kind);
                rpcMetrics.put(kind, rpcMetric);
            }

            return rpcMetric;
        }
    }

    /**
     * Returns the Task.<name> timer, creating and registering it on first use.
     */
    public static TimerMetric taskMetric(String task)
    {
        synchronized (taskTimers)
        {
            TimerMetric taskMetric = taskTimers.get(task);

            if(taskMetric == null){
                taskMetric = new TimerMetric("Task", task);
                taskTimers.put(task, taskMetric);
            }

            return taskMetric;
        }
    }

    /**
     * Returns the UploadMetric for a name; creating one registers an Upload.<name> timer.
     */
    public static UploadMetric uploadMetric(String task)
    {
        synchronized (uploadMetrics)
        {
            UploadMetric taskMetric = uploadMetrics.get(task);

            if(taskMetric == null){
                taskMetric = new UploadMetric(task);
                uploadMetrics.put(task, taskMetric);
            }

            return taskMetric;
        }
    }

    /**
     * Builds one dashboard entry for each RPC kind that has an RpcMetric. The min, max and avg
     * slots first, second and third come from that kind's NetworkTime, ResponseTime and ServerTime
     * timers. Because the timers are sorted, all timers of one kind are visited one after another.
     */
    public static Map<String, RpcEntry> rpcStats()
    {
        Map<String, RpcEntry> rpcEntryMap = new LinkedHashMap();
        List<MetricKey> rpcTimers = new ArrayList<>(timeMetrics.values());
        Collections.sort(rpcTimers);
        Set<String> rpcKindNames = rpcMetrics.keySet();
        Iterator<MetricKey> rpcIterator = rpcTimers.iterator();

        while (rpcIterator.hasNext())
        {
            MetricKey stats = rpcIterator.next();
            // Cell 0 is the kind, so RPC.Login becomes Login and matches the rpcMetrics key.
            // Timers whose resulting kind is not a registered RPC kind are skipped.
            String kind = ((String)stats.toRow().get(0)).replace("RPC.", "");

            if(!rpcKindNames.contains(kind))
            {
                continue;
            }

            RpcEntry rpcEntry = rpcEntryMap.get(kind);
            if (rpcEntry == null) {
                rpcEntry = new RpcEntry();
                rpcEntry.name = kind;
            }

            // TimerMetric rows are kind, name, min, max, avg, total, count, so cells 2 to 4 hold
            // the bounds and the average.
            String metricKey = (String)stats.toRow().get(1);
            Object min = stats.toRow().get(2);
            Object max = stats.toRow().get(3);
            Object avg = stats.toRow().get(4);
            // Cell 6 is the sample count. Names sort as NetworkTime, ResponseTime, ServerTime, so
            // the entry ends up holding ServerTime's count.
            rpcEntry.value = stats.toRow().get(6);
            // Names are matched ignoring case. A timer with any other name changes only value.
            if (metricKey.equalsIgnoreCase("NetworkTime"))
            {
                rpcEntry.minStats.first = min;
                rpcEntry.maxStats.first = max;
                rpcEntry.avgStats.first = avg;
            }

            if (metricKey.equalsIgnoreCase("ResponseTime"))
            {
                rpcEntry.minStats.second = min;
                rpcEntry.maxStats.second = max;
                rpcEntry.avgStats.second = avg;
            }

            if (metricKey.equalsIgnoreCase("ServerTime"))
            {
                rpcEntry.minStats.third = min;
                rpcEntry.maxStats.third = max;
                rpcEntry.avgStats.third = avg;
            }

            // Putting the entry back on every pass stores entries that were just created. The
            // LinkedHashMap keeps kinds in the sorted order in which they were first seen.
            rpcEntryMap.put(kind, rpcEntry);
        }

        return rpcEntryMap;
    }

    /**
     * Appends two text tables: every timer with kind, name, min, max, avg, total and count, then
     * every counter with kind, name and count.
     */
    public static void dumpMetrics(final TextBuilder builder)
    {
        builder.appendEscaped("MetricsCentral - Time Metrics");
        List<List<Object>> timeRows = Metrics.toRows(timeMetrics);
        // headers() builds a new list on each call, so adding the timer columns here does not
        // change the header list other callers get.
        List<String> timeHeaders = MetricKey.headers();
        timeHeaders.add("MinTime");
        timeHeaders.add("MaxTime");
        timeHeaders.add("AvgTime");
        timeHeaders.add("TotalTime");
        timeHeaders.add("Count");
        String timeTable = TextUtils2.buildTable(timeRows, timeHeaders);
        builder.builder.append(timeTable);
        builder.appendEscaped("MetricsCentral - Count Metrics");
        // NetworkMetric's headers line up with the three cells of NetworkMetric.toRow.
        String countTable = TextUtils2.buildTable(Metrics.toRows(Metrics.countMetrics), NetworkMetric
                .headers());
        builder.builder.append(countTable);
        builder.append('\n');
    }

    /**
     * Snapshots the map's values, sorts them by kind then name, and returns each metric's row in
     * that order. An empty map gives an empty list.
     */
    public static List<List<Object>> toRows(Map<String, MetricKey> kindMetrics)
    {
        List<MetricKey> timers = new ArrayList<>(kindMetrics.values());
        List<List<Object>> rows = new ArrayList<>(timers.size());
        Collections.sort(timers);
        Iterator<MetricKey> timerIterator = timers.iterator();
        while (timerIterator.hasNext()) {
            MetricKey timer = timerIterator.next();
            rows.add(timer.toRow());
        }

        return rows;
    }

    /**
     * Returns the rows of counters whose kind is Network (ignoring case), sorted by name. The
     * inner loop skips other kinds and returns once the iterator is exhausted. For example, with
     * Network.Ping and RPC.Login.TotalTimeout registered, only the Network.Ping row comes back.
     */
    public static List<List<Object>> networkRows() {
        List<MetricKey> networkCounters = new ArrayList<>(countMetrics.values());
        List<List<Object>> rows = new ArrayList<>();
        Collections.sort(networkCounters);
        Iterator<MetricKey> counterIterator = networkCounters.iterator();

        while (true)
        {
            MetricKey counter;
            List<Object> row;

            do
            {
                if (!counterIterator.hasNext())
                {
                    return rows;
                }

                counter = counterIterator.next();
                row = counter.toRow();
            }
            while (!((String)row.get(0)).equalsIgnoreCase("Network"));

            rows.add(row);
        }

    }

    /**
     * Same filtering as networkRows, but over timers and for the given kind. For example, passing
     * Loader returns the rows of every loader timer, sorted by name.
     */
    public static List<List<Object>> rowsByKind(String rowKind) {
        List<MetricKey> counters = new ArrayList<>(timeMetrics.values());
        List<List<Object>> rows = new ArrayList<>();
        Collections.sort(counters);
        Iterator<MetricKey> counterIterator = counters.iterator();

        while (true)
        {
            MetricKey counter;
            List<Object> row;

            do {
                if (!counterIterator.hasNext()) {
                    return rows;
                }

                counter = counterIterator.next();
                row = counter.toRow();
            } while (!rowKind.equalsIgnoreCase((String) row.get(0)));

            rows.add(row);
        }
    }
}
