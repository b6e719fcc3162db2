/*
 * Groups the three timers and three error counters for one RPC kind, all under the kind
 * RPC.<kind>, so they are registered in Metrics and appear in its reports. record turns the
 * request start time and the server's reported processing time into one RpcSample and feeds each
 * of its three parts to the matching timer.
 */
package app.client.sync2.metrics;

public class RpcMetric {

    public final TimerMetric responseTime;
    public final TimerMetric networkTime;
    public final TimerMetric serverTime;
    public final NetworkMetric networkErrorCount;
    public final NetworkMetric timeoutCount;
    public final NetworkMetric couldNotSendCount;

    public RpcMetric(String kind) {
        String namespace = "RPC." + kind;
        this.responseTime = new TimerMetric(namespace, "ResponseTime");
        this.networkTime = new TimerMetric(namespace, "NetworkTime");
        this.serverTime = new TimerMetric(namespace, "ServerTime");
        this.networkErrorCount = new NetworkMetric(namespace, "TotalNetworkError");
        this.timeoutCount = new NetworkMetric(namespace, "TotalTimeout");
        this.couldNotSendCount = new NetworkMetric(namespace, "TotalCouldNotSend");
    }

    /**
     * epochStartMillis must be on the System.currentTimeMillis clock, because the sample subtracts
     * it from the current time.
     */
    public RpcSample record(long epochStartMillis, long serverElapsedMillis)
    {
        RpcSample sample = new RpcSample(epochStartMillis, serverElapsedMillis);
        this.responseTime.record(sample.responseMillis);
        this.networkTime.record(sample.networkMillis);
        this.serverTime.record(sample.serverMillis);

        return sample;
    }

    public static class RpcSample
    {
        public final long responseMillis;
        public final long networkMillis;
        public final long serverMillis;

        /**
         * Response time is the wall-clock time since the request started, and network time is what
         * remains after the server's share. For example, a request that started 1000 ms ago with
         * 300 ms of server time gives response 1000, network 700 and server 300. If the server
         * time exceeds the response time, network time is negative and is recorded as it is.
         */
        public RpcSample(long epochStartMillis, long serverElapsedMillis)
        {
            this.responseMillis = (System.currentTimeMillis() - epochStartMillis);
            this.networkMillis = (this.responseMillis - serverElapsedMillis);
            this.serverMillis = (serverElapsedMillis);

        }
    }

}
