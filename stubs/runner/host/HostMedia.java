/*
 * Imitates the device's media store, camera, recorder and decoder under Robolectric, and ties them
 * together through files. scan files pictures into the Store provider. HostRecorder writes
 * recordings whose header, or whose content, later lets length, known and HostRetriever recognise
 * them or their copies. share registers outside videos by a size-and-content key, and
 * HostCamera.held puts a QR code into preview frames.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's media part for the host runner (not part of the app): the media store that the
 * system's media provider keeps (images and videos in an SQLite table each, as the media scanner
 * files them), and what the camera's sensor sees when a picture is taken (Robolectric's camera
 * shadow hands the app an empty JPEG; here it is a real one, a drawn scene), what its preview
 * frames show (a code the user holds up to it), and what the microphone takes while a recording runs.
 */
final class HostMedia {

    static final String COLUMNS = "(_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT, _size INTEGER,"
            + " bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER, date_added INTEGER,"
            + " date_modified INTEGER, width INTEGER, height INTEGER, orientation INTEGER, duration INTEGER)";

    /** The media store's provider (content://media/external/images|video/media[/ID], and the device's tones under audio). */
    public static class Store extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images " + COLUMNS);
            db.execSQL("CREATE TABLE video " + COLUMNS);
            // The notification sounds a device comes with, as the media scanner files them.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT, is_notification INTEGER)");
            for (String tone : new String[]{"Chime", "Bell", "Ping"}) {
                db.execSQL("INSERT INTO audio (_data, title, mime_type, is_notification) VALUES (?, ?, 'audio/ogg', 1)",
                        new Object[]{"/system/media/audio/notifications/" + tone + ".ogg", tone});
            }
            return true;
        }

        static String table(Uri uri) {
            String path = uri.getPath() == null ? "" : uri.getPath();
            return path.contains("/video/") ? "video" : path.contains("/images/") ? "images" : path.contains("/audio/") ? "audio" : null;
        }

        static String id(Uri uri) {
            String last = uri.getLastPathSegment();
            return last == null || !last.matches("\\d+") ? null : last;
        }

        static String withId(Uri uri, String where) {
            return id(uri) == null ? where : "_id = ?" + (where == null ? "" : " AND (" + where + ")");
        }

        /** The row id of the Uri, if it names one, goes first among the values. */
        static String[] withId(Uri uri, String[] args) {
            if (id(uri) == null) {
                return args;
            }
            String[] all = new String[args == null ? 1 : args.length + 1];
            all[0] = id(uri);
            if (args != null) {
                System.arraycopy(args, 0, all, 1, args.length);
            }
            return all;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            String table = table(uri);
            if (table == null) {
                return null;
            }
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(table);
            return builder.query(db, columns, withId(uri, where), withId(uri, args), null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return "video".equals(table(uri)) ? "video/*" : "image/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String table = table(uri);
            if (table == null) {
                return null;
            }
            // The system's media store has many more columns, relative_path and is_pending among
            // them. Here a value for any column not in COLUMNS makes SQLite's insert fail with -1,
            // so the returned Uri is null.
            long id = db.insert(table, null, values);
            return id < 0 ? null : ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            String table = table(uri);
            return table == null ? 0 : db.delete(table, withId(uri, where), withId(uri, args));
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            String table = table(uri);
            return table == null ? 0 : db.update(table, values, withId(uri, where), withId(uri, args));
        }
    }

    /** What the system's ringtone picker gives: the user picks a notification sound of the device other than the current one. */
    static Uri tone(android.content.Context context, Uri current) {
        Uri tones = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        try (Cursor cursor = context.getContentResolver().query(tones, new String[]{"_id"}, "is_notification = 1", null, "_id")) {
            Uri picked = null;
            while (cursor.moveToNext() && (picked == null || picked.equals(current))) {
                picked = ContentUris.withAppendedId(tones, cursor.getLong(0));
            }
            return picked;
        }
    }

    /** Files a picture or video as the media scanner does: its folder is its album (bucket). */
    static Uri scan(android.content.Context context, File file) {
        boolean video = file.getName().toLowerCase().endsWith(".mp4");
        File folder = file.getAbsoluteFile().getParentFile();
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        values.put("mime_type", video ? "video/mp4" : "image/jpeg");
        values.put("_size", file.length());
        values.put("bucket_id", folder.getAbsolutePath().toLowerCase().hashCode());
        values.put("bucket_display_name", folder.getName());
        values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        return context.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** A scene as a sensor would see it: sky, ground and a sun, with the given label drawn in. */
    static byte[] scene(String label, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(120, 180, 235));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(90, 160, 70));
        canvas.drawRect(0, height * 2 / 3f, width, height, paint);
        paint.setColor(Color.rgb(250, 210, 60));
        canvas.drawCircle(width * 3 / 4f, height / 4f, height / 8f, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(height / 12f);
        canvas.drawText(label, width / 20f, height - height / 20f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * A preview frame (NV21) of the camera facing a grey card, with the text printed on it as a QR
     * code in the middle when the user holds one up (text null: nothing held).
     */
    static byte[] frame(String text, int width, int height) throws WriterException {
        // NV21 is a full-size luma plane followed by interleaved chroma at half that size, so
        // 640x480 takes 460800 bytes. Luma 200 with neutral chroma 128 is light grey, and code
        // modules set luma 16. For example, a 29-module code (version 1 with ZXing's default
        // four-module quiet zone) gets scale 480/3/29 = 5: a 145-pixel square at left 247, top
        // 167.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 200);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int scale = Math.max(1, Math.min(width, height) / 3 / code.getWidth());
            int left = (width - code.getWidth() * scale) / 2;
            int top = (height - code.getHeight() * scale) / 2;
            for (int y = 0; y < code.getHeight() * scale; y++) {
                for (int x = 0; x < code.getWidth() * scale; x++) {
                    if (code.get(x / scale, y / scale)) {
                        frame[(top + y) * width + left + x] = 16;
                    }
                }
            }
        }
        return frame;
    }

    /**
     * The camera: as Robolectric's, but the JPEG callback gets the picture the sensor took, and a
     * preview frame asked for comes a frame time later (10 fps) while the preview runs.
     */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        /** The text of the code the user holds up to the camera (host command barcode), or null. */
        static volatile String held;

        @RealObject
        Camera camera;

        @Override
        @Implementation
        protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
            super.setOneShotPreviewCallback(callback);
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            if (callback != null) {
                new Handler(looper).postDelayed(() -> {
                    if (isPreviewing()) {
                        Camera.Size size = camera.getParameters().getPreviewSize();
                        try {
                            callback.onPreviewFrame(frame(held, size.width, size.height), camera);
                        } catch (WriterException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }, 100);
            }
        }

        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, camera);
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(scene("camera", 640, 480), camera);
            }
        }
    }

    /**
     * The microphone and recorder: as Robolectric's, but stop leaves in the output file what the
     * microphone took while it ran (silence, 8 kHz 16-bit samples after a header that names it a
     * sound; the shadow has no encoder), or
     * for a camera recording the clip, which the device's media decoder then knows (its size,
     * length and the scene as its frames).
     */
    @Implements(MediaRecorder.class)
    public static class HostRecorder extends ShadowMediaRecorder {
        long started;

        @Override
        @Implementation
        protected void start() {
            super.start();
            started = HostRunner.realMillis();
        }

        @Override
        @Implementation
        protected void stop() {
            super.stop();
            if (getOutputPath() != null) {
                // As long as it ran in real time (Robolectric's choreographer moves the app's clock a frame on for
                // each frame an animation asks for, as a recording's do).
                long millis = HostRunner.realMillis() - started;
                // For example, a 1500 ms sound writes 1500 × 16 = 24000 bytes that begin "host
                // sound\n", and length reads 24000 / 16 = 1500 ms back. A 0 ms run writes an empty
                // file, which length treats as another sound of a second.
                byte[] data = new byte[(int) millis * (getCamera() == null ? SOUND_RATE : CLIP_RATE)];
                // A header names a sound, a clip's names the clip, so the decoder knows it (or a copy) read through a descriptor.
                byte[] head = ((getCamera() == null ? SOUND : CLIP + getOutputPath()) + "\n").getBytes(StandardCharsets.UTF_8);
                System.arraycopy(head, 0, data, 0, Math.min(head.length, data.length));
                try (OutputStream out = new FileOutputStream(getOutputPath())) {
                    out.write(data);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                if (getCamera() != null) {
                    know(getOutputPath(), millis);
                }
            }
        }
    }

    /** The decoder knows the video at the path: its size, length and the scene as its frames. */
    static void know(String path, long millis) {
        byte[] jpeg = scene("video", 320, 240);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        ShadowMediaMetadataRetriever.addFrame(path, millis * 500, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        // Time -1 asks the decoder for any frame (a thumbnail's): the first.
        ShadowMediaMetadataRetriever.addFrame(path, -1, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
    }

    static final String CLIP = "host clip ", SOUND = "host sound";

    /** The bytes a recording takes a millisecond: a sound's samples, a clip's frames and sound. */
    static final int SOUND_RATE = 16, CLIP_RATE = 375;

    /**
     * How long the decoder finds a source lasts: a recorded sound or clip (or a copy of it) by its
     * size at the rate it was written; any other sound a second; a file not there, none (null: the
     * player fails to prepare, as a device's does).
     */
    static Integer length(android.content.Context context, DataSource source) {
        boolean file = false;
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String name = (String) field.get(source);
            Uri uri = Uri.parse(name);
            file = name.startsWith("/") || "file".equals(uri.getScheme());
            try (InputStream in = uri.getScheme() == null ? new FileInputStream(name) : context.getContentResolver().openInputStream(uri)) {
                byte[] head = new byte[4096];
                int read = in.readNBytes(head, 0, head.length);
                long size = read + in.transferTo(OutputStream.nullOutputStream());
                String text = new String(head, 0, read, StandardCharsets.UTF_8);
                // Nothing is decoded: a clip file of 750000 bytes gives 2000 ms, and any other
                // readable source gives 1000, whatever its real length.
                return text.startsWith(SOUND + "\n") ? (int) (size / SOUND_RATE)
                        : text.startsWith(CLIP) ? (int) (size / CLIP_RATE) : 1000;
            }
        } catch (FileNotFoundException e) {
            return file ? null : 1000;
        } catch (ReflectiveOperationException | IOException | RuntimeException e) {
            return 1000;
        }
    }

    /** Videos shared into the app (host command share) by size and first bytes, so a copy is known too. */
    static final Map<String, String> SHARED = new ConcurrentHashMap<>();

    /** A video the user shares: the decoder knows it (a second long), and any copy of it, as a recorded clip. */
    static void share(File video) throws IOException {
        know(video.getAbsolutePath(), 1000);
        try (FileInputStream in = new FileInputStream(video)) {
            SHARED.put(key(in.getChannel(), 0), video.getAbsolutePath());
        }
    }

    static String key(FileChannel channel, long offset) throws IOException {
        ByteBuffer head = ByteBuffer.allocate(4096);
        channel.read(head, offset);
        // The key pairs the byte count from the offset to the end with a hash of at most the first
        // 4096 of those bytes, so a copy at another descriptor offset matches.
        return (channel.size() - offset) + " " + Arrays.hashCode(Arrays.copyOf(head.array(), head.position()));
    }

    /**
     * What the decoder reads through a descriptor (Robolectric's media shadows know a source by a
     * name): a recorded clip, or a copy of it, by the path its header names; a shared video, or a
     * copy of it, by its content; else Robolectric's name.
     */
    static String clipOf(FileDescriptor fd, long offset) {
        String known = known(new FileInputStream(fd).getChannel(), offset);
        return known != null ? known : fd.toString() + offset;
    }

    /** The recorded clip a header names, or the shared video of the same content; else null. */
    static String known(FileChannel channel, long offset) {
        ByteBuffer head = ByteBuffer.allocate(4096);
        try {
            channel.read(head, offset);
            String text = new String(head.array(), 0, head.position(), StandardCharsets.UTF_8);
            return text.startsWith(CLIP) && text.indexOf('\n') > 0 ? text.substring(CLIP.length(), text.indexOf('\n')) : SHARED.get(key(channel, offset));
        } catch (IOException e) {
            return null;
        }
    }

    /** The decoder reads a file by path through its descriptor, as the device's does: a copy of a clip is known. */
    @Implements(MediaMetadataRetriever.class)
    public static class HostRetriever extends ShadowMediaMetadataRetriever {
        @Override
        @Implementation
        protected void setDataSource(String path) {
            String known = null;
            try (FileInputStream in = new FileInputStream(path)) {
                known = known(in.getChannel(), 0);
            } catch (IOException e) {
                // not a file (a Uri): by its name
            }
            super.setDataSource(known != null ? known : path);
        }
    }

    /** Shared storage is mounted from boot, before the app's Application starts (as on a device). */
    @Implements(Environment.class)
    public static class HostStorage extends ShadowEnvironment {
        @Implementation
        protected static String getExternalStorageState() {
            String state = ShadowEnvironment.getExternalStorageState();
            return Environment.MEDIA_REMOVED.equals(state) ? Environment.MEDIA_MOUNTED : state;
        }

        /** Its root, the parent of the public folders (Pictures ...), is the same from boot on. */
        @Implementation
        protected static File getExternalStorageDirectory() {
            return ShadowEnvironment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile();
        }
    }

    private HostMedia() {
    }
}
