/*
 * Turns a local file or a content URI into a media attachment sender, working out its extension,
 * title, artist and album art in the constructor. If a path that exists on disk is given, that
 * file is used directly. Otherwise the URI is queried through the content resolver and its
 * MediaStore columns are read, with a second query on the albums table for the art path. Failures
 * do not throw: they set statusText, which dispatch shows as a toast instead of sending. sendAll
 * hands the whole sender to a SendFilesTask. getExtension feeds the cache file name, and
 * buildFileMessage serializes a LinkPart for a prepared file.
 */
package app.chat.send;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import app.form.content.LinkPart;
import app.media.ComparablePlayable;
import app.sync2.SyncService;
import app.task.send.SendFilesTask;
import app.token.Token;

import com.lorvalix.R;

import java.io.File;

public class AttachmentMessage extends MessageSender
{
    public final Uri uri;
    public final String extension;
    public final String title;
    public final String artist;
    public final Uri albumArtUri;

    public AttachmentMessage(Uri uri, ComparablePlayable playable)
    {
        super((byte) 34);

        // Results go into locals first and are copied into the final fields at the end, so each
        // field is assigned exactly once whichever branch runs.
        String ext = null;
        String title = null;
        String artist = null;
        Uri albumArtUri = null;

        this.message = playable;

        Cursor query = null;

        try
        {
            // With no URI only the status is set, and every field stays null.
            if (uri == null)
            {
                setStatusFromResource(R.string.str_could_not_read_media);
            }
            else
            {
                // For a content URI the path part rarely names a real file, so exists() is false
                // and the resolver branch below handles it.
                File file = new File(uri.getPath());

                if (file.exists())
                {
                    title = file.getName();
                    ext = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
                    uri = Uri.fromFile(file);
                    // Local files get the file name as title and an empty artist rather than null.
                    artist = "";
                    // only records the status text when the file is too large
                    isSizeAllowed(file.length());
                }
                else
                {
                    // A null projection asks for all columns, so the MediaStore columns below are
                    // present only if the provider supplies them.
                    query = SyncService.INSTANCE.context.getContentResolver()
                            .query(uri, null, null, null, null);

                    // A null or empty cursor counts as unreadable media and sets the error status.
                    if (query != null && query.moveToFirst())
                    {
                        int nameColumn = query
                                .getColumnIndex(OpenableColumns.DISPLAY_NAME);

                        int sizeColumn = query.getColumnIndex(OpenableColumns.SIZE);

                        String contentName = query.getString(nameColumn);

                        // A missing display name falls back to the extension "mp3".
                        if (contentName == null)
                        {
                            ext = "mp3";
                        }
                        else
                        {
                            // Takes the text after the last dot: "song.ogg" gives "ogg"; a name
                            // with no dot gives lastIndexOf -1, so the whole name, e.g. "track",
                            // is used.
                            ext = contentName.substring(contentName.lastIndexOf('.') + 1, contentName.length());
                        }

                        int titleColumn = query.getColumnIndex(MediaStore.MediaColumns.TITLE);

                        // getColumnIndex returns -1 for absent columns, so title and artist become
                        // null instead of throwing.
                        title = titleColumn < 0 ? null : query.getString(titleColumn);

                        int artistColumn = query.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);

                        artist = artistColumn < 0 ? null : query.getString(artistColumn);

                        int albumColumn = query
                                .getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);

                        // Album id 0 means no album column, and only ids above zero trigger the
                        // art lookup.
                        long albumId = albumColumn < 0 ? 0 : query.getLong(albumColumn);

                        long size = query.getLong(sizeColumn);

                        // An oversized file leaves the status set by isSizeAllowed and skips the
                        // album art lookup, so albumArtUri stays null.
                        if (isSizeAllowed(size))
                        {
                            if (albumId > 0)
                            {
                                Cursor query1 = null;

                                try
                                {
                                    // Selects the single album row whose _id matches, with the id
                                    // passed as a bound argument.
                                    query1 = SyncService.INSTANCE.context.getContentResolver()
                                            .query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                                    new String[]{BaseColumns._ID, MediaStore.Audio.AlbumColumns.ALBUM_ART},
                                                    "_id=?",
                                                    new String[]{String.valueOf(albumId)}, null);

                                    if (query1 != null && query1.moveToFirst())
                                    {
                                        String urlString = query1
                                                .getString(query1
                                                        .getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));

                                        // Albums without stored art leave albumArtUri null.
                                        if (urlString != null)
                                        {
                                            albumArtUri = Uri.parse(urlString);
                                        }
                                    }
                                }
                                finally
                                {
                                    if (query1 != null)
                                    {
                                        query1.close();
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        setStatusFromResource(R.string.str_could_not_read_media);
                    }
                }
            }

        }
        finally
        {
            // The outer cursor is closed on every path, including when a query or column read
            // throws.
            if (query != null)
            {
                query.close();
            }
        }

        this.uri = uri;
        this.extension = ext;
        this.title = title;
        this.artist = artist;
        this.albumArtUri = albumArtUri;
    }

    @Override
    public String getExtension()
    {
        return this.extension;
    }

    /**
     * Uses the prepared file's own name and length, not the source URI, together with the resolved
     * title and artist.
     */
    public String buildFileMessage(File file)
    {
        LinkPart part = new LinkPart(file.getName(), file.length(), this.title, this.artist);
        return part.serialize();
    }

    @Override
    public boolean sendAll(Token[] recipients)
    {
        // Returns true as soon as the task is queued; the actual transfer happens later in
        // SendFilesTask.
        SyncService.INSTANCE.downloadQueue.enqueue(new SendFilesTask(recipients, this));
        return true;
    }
}
