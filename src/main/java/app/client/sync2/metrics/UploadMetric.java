/*
 * Wraps one TimerMetric of kind Upload under the caller's name.
 */
package app.client.sync2.metrics;

public class UploadMetric
{
    public TimerMetric timer;

    public UploadMetric(String name)
    {
        timer = new TimerMetric("Upload", name);
    }
}
