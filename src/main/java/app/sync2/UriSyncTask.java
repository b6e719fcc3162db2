/*
 * Turns each path into a file-scheme Uri via Uri.fromFile and sends it as an ImageItem with a null
 * second argument to all Tokens in callbacks.
 */
package app.sync2;

import android.net.Uri;

import app.chat.send.ImageItem;
import app.token.Token;

import java.io.File;

public final class UriSyncTask implements Runnable {
    public final String[] paths;
    public final Token[] callbacks;

    public UriSyncTask(String[] paths, Token[] callback) {
        this.paths = paths;
        this.callbacks = callback;
    }

    @Override
    public void run() {
        for (String path : this.paths) {
            Uri imageUri = Uri.fromFile(new File(path));
            new ImageItem(imageUri, null).sendAll(this.callbacks);
        }
    }
}
