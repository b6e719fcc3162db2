/*
 * A static cache of audio clips keyed by auth token, message id and URI, with a single current
 * clip. setCurrent pauses the old clip, starts the new one and, while a clip is current, runs a
 * 300 ms UpdateTask loop that broadcasts refreshes; clearing enabled ends that loop. releaseAll
 * stops playback and frees every player.
 */
package chat.media;

import android.net.Uri;

import app.audio.AudioClip;
import app.audio.ClipKey;
import app.sync2.SyncService;
import app.token.Token;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaGate
{
    /**
     * A one-element array shared with UpdateTask; element 0 tells the update loop whether to
     * continue.
     */
    public static boolean[] enabled;
	public static Map<ClipKey, AudioClip> players;
    public static AudioClip current;

    /**
     * Returns the cached clip for this key, creating it on first request. Reuse depends on
     * ClipKey's equals and hashCode.
     */
    public static AudioClip getPlayer(final Token auth, final long messageId, final Uri uri)
    {
        final ClipKey key = new ClipKey(auth, messageId, uri);
        AudioClip player = players.get(key);

        if (player == null)
        {
            players.put(key, player = new AudioClip(key));
        }

        return player;
    }

    /**
     * Passing the clip that is already current does nothing. Switching from A to B pauses A,
     * broadcasts A's refresh, starts B and schedules updates. Passing null pauses A and clears
     * enabled, so the loop ends at its next tick.
     */
    public static void setCurrent(AudioClip newCurrent)
    {
        if (current == newCurrent)
        {
            return;
        }

        if (current != null)
        {
            current.player.pause();
            SyncService.INSTANCE.loadTracker.broadcastAudioTrackRefresh(current.key, current.id);
            current = newCurrent;
        }

        if (newCurrent != null)
        {
            newCurrent.player.start();
            current = newCurrent;
        }

        if (current == null)
        {
            enabled[0] = false;
        }
		else
		{
			enabled[0] = true;
            scheduleUpdate();
		}
    }

    public static void scheduleUpdate()
    {
		SyncService.postDelayed("MediaGate.postUpdates", new UpdateTask(), 300L);
    }

    /**
     * Starts with an empty cache and with the update flag set.
     */
    static
    {
		players = new HashMap();
        enabled = new boolean[]{true};
    }

    /**
     * Clears the current clip first, so playback pauses and the update loop stops before the
     * players are released. Clips whose player is already null are skipped.
     */
    public static synchronized void releaseAll()
    {
        if (current != null)
        {
            setCurrent(null);
        }

        Collection<AudioClip> clips = players.values();
        Iterator iter = clips.iterator();

        while (iter.hasNext())
        {
            AudioClip clip = (AudioClip)iter.next();

            if (clip.player != null)
            {
                clip.player.release();
                clip.player = null;
            }
        }

        players.clear();
    }
}
