/*
 * One tick of the playback refresh loop. While MediaGate.enabled is set, it posts a refresh
 * broadcast for the current clip to the main thread and schedules the next tick. Once the flag is
 * cleared, the loop ends.
 */
package chat.media;

import app.audio.AudioClip;
import app.sync2.SyncService;
import app.ui.AndroidUtils;

public final class UpdateTask
        implements Runnable
{
    @Override
    public void run()
    {
        if (!MediaGate.enabled[0])
        {
            return;
        }
        else
        {
			AndroidUtils.mainHandler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						// Read when the posted code runs on the main thread, so a clip cleared in
						// the meantime is skipped.
						AudioClip playing = MediaGate.current;

						if (playing != null)
						{
							SyncService.INSTANCE.loadTracker.broadcastAudioTrackRefresh(playing.key, playing.id);
						}
					}
				}
			);
			MediaGate.scheduleUpdate();
		}
    }
}
