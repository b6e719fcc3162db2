/*
 * A timer metric that keeps the minimum, maximum, total and count of recorded values. It reports
 * them, with an integer average, as a table row after the kind and name. Construction registers it
 * in Metrics.timeMetrics under kind.name.
 */
package app.client.sync2.metrics;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TimerMetric extends MetricKey
{

	/**
	 * Min starts at Long.MAX_VALUE and max at Long.MIN_VALUE, so the first sample replaces both.
	 */
	public final AtomicLong minValue = new AtomicLong(Long.MAX_VALUE), 
			maxValue = new AtomicLong(Long.MIN_VALUE), 
			totalValue = new AtomicLong(), 
			sampleCount = new AtomicLong();
	
	public TimerMetric(final String namespace, final String name)
	{
		super(namespace, name);
		Metrics.timeMetrics.put(namespace + "." + name, this);
	}

	public void record(final long value)
	{
		if (value < this.minValue.get())
			this.minValue.set(value);
		
		if (value > this.maxValue.get())
			this.maxValue.set(value);

		this.totalValue.addAndGet(value);
		this.sampleCount.incrementAndGet();
	}
	
	@Override
	public List<Object> toRow()
	{
		// Bounds that were never set are reported as zero
		final long minRaw = this.minValue.get();
		final long minValue = minRaw == Long.MAX_VALUE ? 0L : minRaw;
		final long maxRaw = this.maxValue.get();
		final long maxValue = maxRaw == Long.MIN_VALUE ? 0L : maxRaw;
		final long sampleCount = this.sampleCount.get();
		final long totalValue = this.totalValue.get();
		// The average uses integer division, so a total of 10 over 3 samples gives 3. With no
		// samples it is zero instead of dividing by zero.
		final long avgValue = sampleCount != 0 ? totalValue / sampleCount : 0L;
		final List<Object> rowData = super.toRow();
		rowData.add(minValue);
		rowData.add(maxValue);
		rowData.add(avgValue);
		rowData.add(totalValue);
		rowData.add(sampleCount);
		return rowData;
	}
	
}
