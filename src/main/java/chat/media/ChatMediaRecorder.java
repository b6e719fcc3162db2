/*
 * Records voice clips from the microphone, or video clips from a camera, into a file, using one
 * MediaRecorder at a time. Starting either kind stops any recording in progress, configures a new
 * recorder, and then calls prepareAndStart. prepareAndStart prepares and starts the recorder,
 * notes the start time and, if a time listener is set, begins a chain of TimeUpdateTask ticks that
 * report elapsed time. stop releases the recorder and sets it to null, which ends that chain at
 * its next tick.
 */
package chat.media;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import app.selector.camera.CameraHelper;
import app.selector.camera.PreviewView;
import app.sync2.SyncService;
import app.ui.AppLogger;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ChatMediaRecorder
{
    /**
     * Set once recording has started; elapsed time is measured from here.
     */
    public long startTime;
    /**
     * -1 while a recording is running, and TimeUpdateTask then uses the current time. stop sets it
     * to the moment it was called.
     */
    public long stopTime;
    /**
     * Null when idle. TimeUpdateTask stops rescheduling once it sees null.
     */
    public MediaRecorder recorder;
    public ChatMediaRecorder.TimeListener timeListener;
    public ChatMediaRecorder.InfoListener infoListener;
    /**
     * True only after both prepare and start have succeeded; stop clears it.
     */
    public boolean recording;

    public static interface TimeListener
    {
        /**
         * Receives the elapsed time, formatted by DateUtils2.formatClock, about every 300 ms while
         * recording.
         */
        public void onTimeUpdate(String time);
    }

    public static interface InfoListener
    {
        /**
         * Receives the what code of MediaRecorder info events during video recording, for example
         * when the maximum file size is reached.
         */
        public void onInfo2(int what);
    }

    /**
     * MediaRecorder needs its source set before the output format, and the output file and encoder
     * set after it but before prepare; this is the order used here.
     */
    public synchronized void start(File path)
    {
        if (recorder != null)
        {
            stop();
        }

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        recorder.setOutputFile(path.getAbsolutePath());
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        prepareAndStart();
    }

    /**
     * Ends any recording and leaves the object idle. release runs even if stop throws, which
     * MediaRecorder.stop does when no valid data was recorded. Errors are logged and ignored, and
     * the finally block clears recording and recorder. Called while idle, it only updates stopTime
     * and the flags.
     */
    public synchronized void stop()
    {
        try
        {
            stopTime = System.currentTimeMillis();

            if (recorder != null)
            {
                try
                {
                    recorder.stop();
                }
                finally
                {
                    recorder.release();
                }
            }
        }
        catch (Exception x)
        {
            AppLogger.logIgnored(x);
        }
        finally
        {
            recording = false;
            recorder = null;
        }
    }


    /**
     * Starts a camera video recording into path. The sources are set before the output file,
     * preview surface and profile, and all of these before prepare.
     */
    public synchronized void startVideo(File path, Camera camera, PreviewView preview, int displayRotation, List<Camera.Size> previewSizes)
    {
        if (recorder != null)
        {
            stop();
        }

        String videoPath = path.getPath();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        recorder.setAudioSource(0);
        recorder.setVideoSource(1);
        recorder.setOutputFile(videoPath);
        recorder.setPreviewDisplay(preview.getHolder().getSurface());
        applyProfile(displayRotation, previewSizes);

        // The info listener is attached only if one is set when recording starts.
        if (infoListener != null)
        {
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
            {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra)
                {
                    // The field is read again when each event arrives, so a listener cleared after
                    // start is not called.
                    ChatMediaRecorder.InfoListener holder = infoListener;

                    if (holder != null)
                    {
                        holder.onInfo2(what);
                    }
                }
            });
        }
        prepareAndStart();
    }


    /**
     * Chooses a camcorder profile for the current camera whose frame size matches one of the
     * preview sizes. If none matches, it falls back to quality 0 when that is available. It then
     * caps the bit rates and the file size, and it must run before prepare.
     */
    public final void applyProfile(int displayRotation, List<Camera.Size> previewSizes)
    {
        // Stored as metadata so that players rotate the video on playback.
        recorder.setOrientationHint(displayRotation);
        // Tried in this order; the first quality whose frame size is among the sizes wins
        int[] supportedProfiles = {5, 4, 0};
        CamcorderProfile profile = null;
        int cameraId = CameraHelper.currentFacing;

        for (int supportedProfile : supportedProfiles)
        {
            // With a null preview list no matching is attempted, and only the fallback below can
            // choose a profile.
            if (previewSizes != null && CamcorderProfile.hasProfile(cameraId, supportedProfile))
            {
                CamcorderProfile foundProfile = CamcorderProfile.get(cameraId, supportedProfile);
                Iterator<Camera.Size> sizeIterator = previewSizes.iterator();

                while (sizeIterator.hasNext())
                {
                    Camera.Size previewSize = sizeIterator.next();

                    // For example, a profile with a 1280x720 frame is chosen only if the preview
                    // sizes include 1280x720.
                    if (previewSize.height == foundProfile.videoFrameHeight && previewSize.width == foundProfile.videoFrameWidth)
                    {
                        profile = foundProfile;
                        break;
                    }
                }

                // Stops at the first quality that matched, so earlier entries in the array win.
                if (profile != null)
                {
                    break;
                }
            }
        }

        // Also reached when qualities exist but none of their frame sizes matched a preview size.
        if (profile == null && CamcorderProfile.hasProfile(cameraId, 0))
        {
            profile = CamcorderProfile.get(cameraId, 0);
        }

        if (profile != null)
        {
            recorder.setProfile(profile);
        }

        // setProfile sets both rates, so these caps must come after it: video at most 3,000,000
        // bit/s, and audio at most 96,000 bit/s below.
        if (profile != null && profile.videoBitRate > 1500000 * 2)
        {
            recorder.setVideoEncodingBitRate(1500000*2);
        }

        if (profile != null && profile.audioBitRate > 32000 * 3)
        {
            recorder.setAudioEncodingBitRate(32000 * 3);
        }

        // The limit is 18,874,368 bytes. When it is reached, MediaRecorder reports it through the
        // info listener.
        recorder.setMaxFileSize(18000000L + 874368L);
    }

    /**
     * On any failure the error is logged and stop releases the recorder, so the caller sees
     * recording false and gets no exception.
     */
    public final void prepareAndStart()
    {
        try
        {
            recorder.prepare();
            recorder.start();
            recording = true;
            // -1 tells TimeUpdateTask that the recording is running.
            stopTime = -1L;
            startTime = System.currentTimeMillis();

            if (timeListener != null)
            {
            	// The first tick comes after 300 ms, and each tick posts the next one itself.
            	SyncService.postDelayed("ChatMediaRecorder.postTimeUpdates", new TimeUpdateTask(this), 300L);
            }
        }
        catch (Exception x)
        {
            AppLogger.logIgnored(x);
            stop();
        }
    }
}
