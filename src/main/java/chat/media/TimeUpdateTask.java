/*
 * One tick of the recording clock. While the recorder is active, it formats the elapsed time,
 * passes it to the time listener and schedules the next tick 300 ms later. The chain ends once the
 * recorder is released or the listener is cleared.
 */
package chat.media;

import app.sync2.SyncService;
import app.util.DateUtils2;

public class TimeUpdateTask
        implements Runnable
{
    public final ChatMediaRecorder recorder;

    public TimeUpdateTask(ChatMediaRecorder recorder)
    {
        this.recorder = recorder;
    }

    @Override
    public void run()
    {
        if (recorder.recorder == null)
        {
            return;
        }
        else
        {
            // For example, a start at 10,000 ms and a current time of 75,000 ms give 65,000 ms to
            // formatClock.
            long nowTime = recorder.stopTime == -1L ? System.currentTimeMillis() : recorder.stopTime;
            String timeString = DateUtils2.formatClock(nowTime - recorder.startTime);

            if (recorder.timeListener != null)
            {
            	recorder.timeListener.onTimeUpdate(timeString);
            	SyncService.postDelayed("ChatMediaRecorder.postTimeUpdates", new TimeUpdateTask(recorder), 300L);
            }
        }
    }
}
