/*
 * Implements press-and-hold voice recording on the send button. A press starts the recording UI
 * and schedules the recorder to start half a second later. Dragging toward the start side past 35%
 * of the screen width cancels. Releasing stops the recorder and then discards the file, warns that
 * it is too short, or sends it as a FileItem. The recording flag, audioFile and
 * startRecordRunnable are shared between the touch listener, startRecording, prepareRecording and
 * stopRecording; stopRecording expects startRecording to have run first.
 */
package app.chat.input;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.action.ChatListFragment;
import app.chat.menu.ChatCache;
import app.chat.send.FileItem;
import app.media.ComparablePlayable;
import app.sync.model.SyncConstants;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import chat.media.ChatMediaRecorder;

import com.lorvalix.R;

import java.io.File;

public class VoiceRecordController {

	public final Context context;
	public final ChatInputCallback.InputHost host;

	public ChatMediaRecorder recorder;
	/**
	 * True from startRecording until stopRecording. Once a drag cancels, later moves and the
	 * release are treated as idle.
	 */
	public boolean recording = false;
	public File audioFile;
	public TextView recordTimeText;
	public LinearLayout recordLine;
	public View inputBarContainer;
	public ImageView recordIcon;
	public final View rootView;
	public Handler handler = new Handler();
	public Runnable startRecordRunnable;
	public ImageView recordButton;


	public VoiceRecordController(View rootView, ChatInputCallback.InputHost host, ChatInputCallback callback) {
		this.recorder = new ChatMediaRecorder();
		this.context = rootView.getContext();
		this.rootView = rootView;
		this.host = host;
		this.recordLine = rootView.findViewById(R.id.record_line);
		this.recordButton = rootView.findViewById(R.id.imgInputActionRecord);
		this.inputBarContainer = rootView.findViewById(R.id.inputBarContainer);
		this.recordIcon = rootView.findViewById(R.id.imgRecordIcon);
		this.recordTimeText = rootView.findViewById(R.id.record_time_text);

		setupRecordButton();

		// Each timer update is posted to the main handler, so the TextView is changed on the main
		// thread whichever thread the recorder reports from.
		recorder.timeListener = new ChatMediaRecorder.TimeListener() {
			@Override
			public void onTimeUpdate(String time) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						recordTimeText.setText(time);
					}
				};
				AndroidUtils.mainHandler.post(r);

			}
		};
	}

	public View.OnTouchListener touchListener = new View.OnTouchListener() {
		long startTime;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Press time per gesture, used on release to reject taps shorter than half a
				// second.
				this.startTime = System.currentTimeMillis();
				// Stops scrolling parents from taking over the gesture while the finger slides to
				// cancel.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				startRecording();


				return true;
			}

			if (event.getAction() == MotionEvent.ACTION_MOVE && recording) {
				// Horizontal offset of the finger from the button's centre. With left 900, width
				// 100 and raw x 700, delta is 700-900-50 = -250. That is a leftward drag in LTR,
				// and the threshold on a 1080-px screen is 378, so the button only follows the
				// finger.
				float delta = event.getRawX() - v.getLeft() - v.getWidth() / 2;
				if (AndroidUtils.isRtlLayout()) {
					if (delta > 0) {
						if ((AndroidUtils.getScreenWidth() * 0.35f) < Math.abs(delta)) {
							// Cancelling clears recording, so the remaining moves of this gesture
							// fall into the reset branch below.
							stopRecording(true);
						}
						v.setTranslationX(delta);
						setRecordMargin((int) delta);
					}
				} else {
					if (delta < 0) {
						if ((AndroidUtils.getScreenWidth() * 0.35f) < Math.abs(delta)) {
							stopRecording(true);
						}
						v.setTranslationX(delta);
						setRecordMargin((int) (-delta));
					}
				}

				return true;
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				setRecordMargin(0);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (recording) {
					boolean cancelled = false;
					// A release within half of ONE_SECOND counts as a tap: a hint is shown and the
					// recording is cancelled, which deletes any file.
					if ((System.currentTimeMillis() - startTime) < (SyncConstants.ONE_SECOND / 2)) {
						AndroidUtils.makeCenteredToast(context.getString(R.string.str_hold_button_to_record_and_send_an_audio));
						cancelled = true;
					}

					stopRecording(cancelled);
				}
			}

			// All events except ACTION_DOWN are also forwarded to the view's own handling, and
			// every event is consumed.
			v.onTouchEvent(event);
			return true;
		}
	};


	/**
	 * The casts require recordLine to sit in a FrameLayout and inputBarContainer in a
	 * RelativeLayout. RTL layouts use the left margin, others the right.
	 */
	public final void setRecordMargin(int margin) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) recordLine.getLayoutParams();
		recordLine.setLayoutParams(layoutParams);
		RelativeLayout.LayoutParams paramsInputBar = (RelativeLayout.LayoutParams) inputBarContainer.getLayoutParams();
		inputBarContainer.setLayoutParams(paramsInputBar);

		if (AndroidUtils.isRtlLayout())
			layoutParams.leftMargin = margin;
		else
			layoutParams.rightMargin = margin;
	}


	/**
	 * measure(0, 0) gives the info row a width even while it is hidden, so the slide-in can start
	 * one full width off the end side. Hiding restores the text row and focuses the message field.
	 */
	public final void toggleRecordLine(boolean show) {
		View frmRecordLineInfo = rootView.findViewById(R.id.frmRecordLineInfo);
		View textInputLine = rootView.findViewById(R.id.input_line);
		View recordLine = rootView.findViewById(R.id.record_line);
		frmRecordLineInfo.measure(0, 0);

		if (show) {
			Animation ani = frmRecordLineInfo.getAnimation();
			if (ani != null)
				ani.cancel();
			textInputLine.setVisibility(View.GONE);
			recordLine.setVisibility(View.VISIBLE);

			TranslateAnimation animation;
			if (AndroidUtils.isRtlLayout())
				animation = new TranslateAnimation(-frmRecordLineInfo.getMeasuredWidth(), 0, 0, 0);
			else
				animation = new TranslateAnimation(frmRecordLineInfo.getMeasuredWidth(), 0, 0, 0);

			animation.setInterpolator(new AccelerateInterpolator());
			animation.setDuration(100);
			frmRecordLineInfo.startAnimation(animation);
		} else {
			textInputLine.setVisibility(View.VISIBLE);
			textInputLine.findViewById(R.id.emojiEdit).requestFocus();
			recordLine.setVisibility(View.GONE);
		}
	}

	public final void startRecording() {
		AndroidUtils.vibrate2();
		recording = true;

		// UI and flag change immediately. If prepareRecording returns early for missing
		// permission, this state remains until release.
		animateRecordButton(true);
		toggleRecordLine(true);

		recordIcon.clearAnimation();
		// The record icon blinks from opaque to transparent and back every 300 ms, indefinitely.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
		alphaAnimation.setDuration(300);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		recordIcon.startAnimation(alphaAnimation);

		prepareRecording();
	}

	/**
	 * Starting scales the button to twice its size with a bounce. Stopping also returns the drag
	 * translation to zero while scaling back.
	 */
	public final void animateRecordButton(boolean start) {
		if (start) {

			// Scale Up Animator
			PropertyValuesHolder scaleUpX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 2.0f);
			PropertyValuesHolder scaleUpY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 2.0f);
			ObjectAnimator scaleUpAnimator = ObjectAnimator.ofPropertyValuesHolder(recordButton, scaleUpX, scaleUpY);
			scaleUpAnimator.setDuration(300); // Animation duration
			scaleUpAnimator.setInterpolator(new BounceInterpolator()); // Bounce effect
			scaleUpAnimator.start();
		} else {
			// Reset position and scale to original values
			PropertyValuesHolder resetX = PropertyValuesHolder.ofFloat("translationX", 0);
			PropertyValuesHolder resetScaleX = PropertyValuesHolder.ofFloat("scaleX", 2.0f, 1.0f);
			PropertyValuesHolder resetScaleY = PropertyValuesHolder.ofFloat("scaleY", 2.0f, 1.0f);

			ObjectAnimator resetAnimator = ObjectAnimator.ofPropertyValuesHolder(recordButton, resetX, resetScaleX, resetScaleY);
			resetAnimator.setDuration(300); // Animation duration
			resetAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			resetAnimator.start();
		}
	}


	/**
	 * Removing a pending start runnable means a release within half a second never starts the
	 * recorder. Exceptions from stopping or sending are logged and not rethrown.
	 */
	public final void stopRecording(boolean cancelled) {
		AndroidUtils.vibrate2();
		setRecordMargin(0);
		recording = false;

		animateRecordButton(false);
		toggleRecordLine(false);

		try {
			if (startRecordRunnable != null) {
				handler.removeCallbacks(startRecordRunnable);
				startRecordRunnable = null;
			}
			recorder.stop();

			// With ONE_SECOND at 1000, a start of 1000 and a stop of 1800 span 800, so the
			// short-recording toast is shown and nothing is sent. Only a cancelled recording
			// deletes its file.
			if (cancelled || (recorder.stopTime - recorder.startTime) < SyncConstants.ONE_SECOND) {

				if (cancelled) {
					if (audioFile != null && audioFile.exists()) {
						audioFile.delete();
					}
				} else {
					AndroidUtils.makeCenteredToast(context.getString(R.string.str_short_audio_recording));

				}

			} else {
				if (audioFile != null) {
					if (host != null && ((ChatListFragment) host).chatId != null) {
						ComparablePlayable cache = ChatCache.getEntry(((ChatListFragment) host).chatId);
						FileItem item = new FileItem(audioFile, cache);
						item.sendTo(((ChatListFragment) host).chatId);
					}
				}
			}
		} catch (Exception e) {
			AppLogger.logErrorWithMessage("Flush Crashlytics", "StopAudioRecording", e);
		}
	}

	/**
	 * audioFile is reset first, so stopRecording can never act on a previous recording's file.
	 * Without permission (request code 1024) nothing is scheduled, and the later stop sends
	 * nothing.
	 */
	public final synchronized void prepareRecording() {
		audioFile = null;
		if (!ActivityLauncher.ensureGranted((Activity) context, 1024)) {
			return;
		}

		try {
			recordTimeText.setText(R.string.str_default_time);
			startRecordRunnable = new Runnable() {
				@Override
				public void run() {
					// A fresh random .3gp file is chosen only when the delayed start actually
					// runs, so audioFile stays null until then.
					audioFile = SyncService.INSTANCE.attachmentCache.privateTypedFile((byte) 42, AndroidUtils.generateRandomId() + ".3gp");
					recorder.start(audioFile);
				}
			};
			handler.postDelayed(startRecordRunnable, SyncConstants.ONE_SECOND / 2);

		} catch (Exception e) {
			AppLogger.logErrorWithMessage("StartAudioRecording", e.getMessage());
		}
	}


	/**
	 * Called from the constructor once recordButton is resolved. The touch listener takes all
	 * touch handling for this button.
	 */
	public void setupRecordButton() {

		recordButton.setOnTouchListener(touchListener);
		recordButton.setImageResource(R.drawable.ic_label_record);
	}

}
