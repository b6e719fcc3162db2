/*
 * Wraps every path as a File in a VideoItem with a null second argument and sends each one to all
 * the Tokens in callbacks, one item per path.
 */
package app.sync2;

import app.chat.send.VideoItem;
import app.token.Token;

import java.io.File;

public final class FileSyncTask implements Runnable {
    public final String[] paths;
    public final Token[] callbacks;

    public FileSyncTask(String[] paths, Token[] callback) {
        this.paths = paths;
        this.callbacks = callback;
    }

    @Override
    public void run() {
        for (String path : this.paths) {
            File file = new File(path);
            new VideoItem(file, null).sendAll(this.callbacks);
        }
    }
}
