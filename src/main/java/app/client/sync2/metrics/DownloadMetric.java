/*
 * Wraps one TimerMetric of kind Download under the caller's name.
 */
package app.client.sync2.metrics;

public class DownloadMetric
{
    public TimerMetric timer;

    public DownloadMetric(String name)
    {
        timer = new TimerMetric("Download", name);
    }
}
