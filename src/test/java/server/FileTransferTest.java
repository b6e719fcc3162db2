/*
 * Uploads a 20000-byte file through the app's uploader to a local server started for each test. It
 * then downloads the file from the media endpoint the app picks for the same folder and name, and
 * checks that the bytes match. The upload must finish first, since the download asks for the
 * stored path and expects the full length.
 */
package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.endpoint.Endpoints;
import app.endpoint.HostPort;
import app.sync.transfer.FileDownloader;
import app.sync.transfer.FileUploader;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        server = ServerHarness.start();
    }

    @After
    public void stopServer() throws Exception {
        ServerHarness.stop(server);
    }

    @Test
    public void uploadedFileDownloadsTheSame() throws Exception {
        byte[] bytes = new byte[20000];
        for (int i = 0; i < bytes.length; i++) {
            // i * 7 cut to a byte gives varied, repeating bytes, so a shifted or shortened copy
            // fails the array comparison.
            bytes[i] = (byte) (i * 7);
        }
        File photo = folder.newFile("photo one.jpg");
        Files.write(photo.toPath(), bytes);

        assertEquals("success", new FileUploader("profile/photo one.jpg", photo, "profile", "photo one.jpg", 0L, null).upload());

        // The copy goes into a subfolder the test never makes, so the download has to create it.
        File copy = new File(folder.getRoot(), "copy/photo.jpg");
        HostPort media = Endpoints.endpointFor("profile", "photo one.jpg", true).endpoint;
        FileDownloader downloader = new FileDownloader("profile/photo one.jpg", copy, "profile", "photo one.jpg", bytes.length, null);
        assertEquals("success", downloader.fetch(media.host, media.port));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }
}
