package app.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

/**
 * Owns the sound pool used for chat tones. Setup runs on the sync service thread, so the fields
 * stay null or zero until that post has run.
 */
public class SoundCentral {

    /** The audio manager */
    public AudioManager audioManager;

    /** The sound pool */
    public SoundPool soundPool;

    /** Last sound play time */
    public long lastPlayTime;

    /** The chat in/out sound id */
    public int chatInSoundId, chatOutSoundId;

    /**
     * Ctor
     */
    public SoundCentral() {
        SyncService.postNormal("SoundCentral.SoundCentral",
            new Runnable() {
                public void run() {
                    Context appContext = SyncService.INSTANCE.context.getApplicationContext();
                    audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

                    // Up to three tones can sound at once, played on the system stream.
                    soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
                    chatInSoundId = soundPool.load(appContext, R.raw.snd_chat_in, 1);
                    chatOutSoundId = soundPool.load(appContext, R.raw.snd_chat_out, 1);
                }
            }
        );
    }

    /**
     * Plays the chat in sound
     */
    public void playChatIn() {
        // The chat-in tone plays only while SyncService.isLoading() returns true.
        if (SyncService.isLoading()) {
            playSound(chatInSoundId);
        }
    }

    /**
     * Plays the chat out sound
     */
    public void playChatOut() {
        playSound(chatOutSoundId);
    }

    /**
     * Play a notification sound
     * @param notificationSoundId The notification sound id
     */
    public final void playSound(int notificationSoundId) {
        // A silent ringer suppresses every tone, whatever the preference says.
        if (audioManager == null || audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return;

        // Check if tones are enabled
        if (ActivityLauncher.getPrefStore().getBoolean2("PrefConversationTones") &&
                notificationSoundId != 0) {

            // If were last played less than a second ago, skip the sound
            long now = System.currentTimeMillis();
            // Tones closer than one second apart are dropped. The absolute value also lets a tone
            // play if the clock moves backwards by more than a second.
            if (Math.abs(now - lastPlayTime) > 1000) {
                lastPlayTime = now;
                // Plays once, at full volume on both channels and at normal rate.
                soundPool.play(notificationSoundId, 1f, 1f, 1, /*once*/ 0, 1.0f);
            }
        }
    }

}
