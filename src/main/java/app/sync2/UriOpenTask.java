/*
 * Turns each path into a file-scheme Uri via Uri.fromFile and sends it as an AttachmentMessage
 * with a null second argument to all Tokens in callbacks.
 */
package app.sync2;

import android.net.Uri;

import app.chat.send.AttachmentMessage;
import app.token.Token;

import java.io.File;

public final class UriOpenTask implements Runnable {
    public final String[] paths;
    public final Token[] callbacks;

    public UriOpenTask(String[] path, Token[] callback) {
        this.paths = path;
        this.callbacks = callback;
    }

    @Override
    public void run() {
        for (String path : this.paths) {
            Uri uri = Uri.fromFile(new File(path));
            new AttachmentMessage(uri, null).sendAll(this.callbacks);
        }
    }
}
