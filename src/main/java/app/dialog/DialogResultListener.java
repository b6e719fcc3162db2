/*
 * Two separate callbacks: one for a picked attachment with its sender, and one for a settings
 * result keyed by its request code.
 */
package app.dialog;

import android.content.Intent;

import app.chat.send.MessageSender;

/**
 * Receives what a picker or settings screen opened from a dialog hands back: an attachment for the
 * details, or the settings result for a request code.
 */
public interface DialogResultListener {
    void onDetailsResult(MessageSender sender, Intent intent);

    void onPollSettingsResult(int requestCode, Intent data);
}
