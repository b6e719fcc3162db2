/*
 * Runnable that stores value in the keyboard layout's preferences. The key is "Portrait" or
 * "Landscape", chosen when it runs by comparing screen height with width.
 */
package app.keyboard.panel;

import android.annotation.SuppressLint;

import com.lorvalix.view.base.keyboard.FancyKeyboardLayout;

import app.ui.AndroidUtils;

/**
 * Responsible for saving orientation user prefs.
 */
public class OrientationSaver implements Runnable {

	public final FancyKeyboardLayout layout;
	public final int value;

	public OrientationSaver(FancyKeyboardLayout layout, int value) {
		this.layout = layout;
		this.value = value;
	}

	@Override
	@SuppressLint("CommitPrefEdits")
	public void run() {
		boolean portrait = AndroidUtils.getScreenHeight()
				> AndroidUtils.getScreenWidth();
		String with = portrait ? "Portrait" : "Landscape";
		// commit writes synchronously on the calling thread.
		FancyKeyboardLayout.prefsOf(layout).edit().putInt(with, value)
				.commit();
	}
}
