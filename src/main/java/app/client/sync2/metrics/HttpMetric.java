/*
 * Keeps two TimerMetrics of kind Http under one name. Each recorded duration goes to one of them,
 * chosen by its success flag.
 */
package app.client.sync2.metrics;

public class HttpMetric
{
    public TimerMetric success;
    public TimerMetric failure;

    public HttpMetric(String name)
    {
        success = new TimerMetric("Http", name);
        failure = new TimerMetric("Http", name);
    }

    public void record(long millis, boolean isSuccess) {
        if(isSuccess){
            this.success.record(millis);
        } else{
            this.failure.record(millis);
        }
    }
}
