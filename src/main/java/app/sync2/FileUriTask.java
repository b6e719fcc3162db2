/*
 * Runnable that, for each path in order, builds a file Uri and sends it as a DocumentItem to all
 * callbacks; both arrays are stored by reference.
 */
package app.sync2;

import android.net.Uri;

import java.io.File;

import app.chat.send.DocumentItem;
import app.token.Token;

public final class FileUriTask implements Runnable
{
    public final Token[] callbacks;
    public final String[] paths;
    
    public FileUriTask(String[] paths, Token[] callbacks)
    {
        super();
        this.paths = paths;
        this.callbacks = callbacks;
    }

    @Override
    public void run()
    {
        for(String path : paths)
        {
            Uri uri = Uri.fromFile(new File(path));
            new DocumentItem(uri, null).sendAll(callbacks);
        }
    }
}
