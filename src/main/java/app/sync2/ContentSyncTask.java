/*
 * Deferred album reload: when run, it hands the stored ContentResolver to the AlbumLoader's
 * reload, so the reload happens on whatever thread executes this Runnable.
 */
package app.sync2;

import android.content.ContentResolver;

import app.gallery.album.AlbumLoader;

public final class ContentSyncTask implements Runnable {
  public final AlbumLoader syncHandle;
  public final ContentResolver resolver;

  public ContentSyncTask(AlbumLoader syncHandle, ContentResolver contentResolver) {
    this.syncHandle = syncHandle;
    this.resolver = contentResolver;
  }

  public void run() {
    this.syncHandle.reload(this.resolver);
  }
}
