/*
 * Drives FileDownloader end to end through an AndroidHost against the local web server. setUp
 * builds the server and host fresh for every test, and tearDown releases any response still held
 * back. The tests cover notification progress while half the song has arrived, the status
 * broadcasts and the final cached bytes. They also cover reuse of a cached item, failures from
 * wrong content, missing files and refused connections, stopping the service mid-download, and a
 * download that finishes after another cache file is selected.
 */
package com.zenvenia.cheb3amerlgili;

import static com.zenvenia.cheb3amerlgili.AndroidHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads from a web server on 127.0.0.1 that sends /song.mp3 in two halves, the second once
 * release is counted down.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * 100000 bytes, so each half the handler sends is 50000 bytes.
     */
    private final byte[] song = new byte[100000];
    /**
     * One count: the first countDown, from a test or tearDown, frees every waiting song handler.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts hits on /song.mp3 so a test can prove a cached item is not fetched again.
     */
    private final AtomicInteger songRequests = new AtomicInteger();
    private HttpServer server;
    private String songUri;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same song bytes on every run.
        new Random(7).nextBytes(song);
        // Port 0 lets the system pick a free port, which is read back to build songUri.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            songRequests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declaring the full length up front lets the client learn the total, which the
            // notification shows as its progress maximum.
            exchange.sendResponseHeaders(200, song.length);
            OutputStream out = exchange.getResponseBody();
            out.write(song, 0, song.length / 2);
            out.flush();
            try {
                // Returns once release is counted down or after 20 seconds, and either way the
                // second half is then written.
                release.await(20, TimeUnit.SECONDS);
                out.write(song, song.length / 2, song.length - song.length / 2);
            } catch (Exception ex) {
            }
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes HttpServer send a chunked body of unknown length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        songUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        // Counting down before stopping lets any handler still blocked in await finish its
        // response.
        release.countDown();
        server.stop(0);
    }

    /**
     * Keeps, in the order heard, the STATUS values of STATUS_CHANGE broadcasts whose FILE extra
     * matches uri.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.heard("STATUS_CHANGE")) {
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE"))) statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        return statuses;
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        host.service.selectFile("downloads", false);
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(host.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", songUri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Progress reaches 50000 only after the first half arrives, while the server still holds
        // the rest back, so the checks below see a download in progress.
        host.runUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) == song.length / 2;
        });
        Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(song.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("song.mp3", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Lets the server send the second half so the download can complete.
        release.countDown();
        host.settle();

        assertArrayEquals(song, Files.readAllBytes(new File(host.service.getFilePath(songUri)).toPath()));
        assertTrue(host.service.isInCache(songUri));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(songUri));
        assertEquals(songUri, host.heard("DOWNLOADING").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(host.service.getFilePath(songUri), host.heard("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // The autoplay PendingIntent was fired as a broadcast once the file was downloaded.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertEquals("downloads", host.heard("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void anItemAlreadyInCacheIsNotDownloadedAgain() throws Exception {
        release.countDown();
        // An empty uri is refused, and the service still leaves the foreground.
        assertFalse(host.service.download(""));
        assertTrue(shadowOf(host.service).isForegroundStopped());
        host.service.selectFile("again", false);
        assertTrue(host.service.download(songUri));
        host.settle();
        // Still returns true, but no request reaches the server: songRequests stays at 1.
        assertTrue(host.service.download(songUri));
        host.settle();
        assertEquals(1, songRequests.get());
        assertEquals(host.service.getFilePath(songUri), host.heard("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        host.service.selectFile("failures", false);
        host.settle();
        int closedPort;
        // Binding to port 0 and closing the socket yields a port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String[] uris = {base + "/page.html", base + "/missing.mp3", "http://127.0.0.1:" + closedPort + "/closed.mp3"};
        // Substring each uri's ERROR message must contain, matched by index: the wrong content
        // type, the status code and the connection failure.
        String[] messages = {"text/html", "404", "Connect"};
        for (int i = 0; i < uris.length; i++) {
            assertTrue(host.service.download(uris[i]));
            host.settle();
            assertEquals(CacheItem.Status.ERROR, host.service.getItem(uris[i]).getStatus());
            assertFalse(new File(host.service.getFilePath(uris[i])).exists());
            List<Intent> errors = host.heard("ERROR");
            // Each loop adds ERROR broadcasts, so only the latest belongs to this uri.
            String message = errors.get(errors.size() - 1).getStringExtra(EXTRA + "FILE");
            assertTrue(message, message.contains(messages[i]));
        }

        // Stopped midway.
        host.service.download(songUri);
        // Waiting for DOWNLOADING means the stop below arrives while the server holds back the
        // second half.
        host.runUntil(() -> statuses(songUri).contains("DOWNLOADING"));
        host.stop(FileDownloader.class);
        // Frees the blocked handler after the stop, so the cancel is seen mid-transfer.
        release.countDown();
        host.runUntil(() -> host.service.getItem(songUri).getStatus() == CacheItem.Status.CANCELLED);
        File file = new File(host.service.getFilePath(songUri));
        assertFalse(file.exists());
        // Neither the final file nor its .part file may remain after a cancel.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnEarlierCacheFileIsRecordedThere() throws Exception {
        release.countDown();
        host.service.selectFile("earlier", false);
        // The download is queued under "earlier", and the selection changes before settle lets it
        // run.
        host.service.download(songUri);
        String path = host.service.getFilePath(songUri);
        host.service.selectFile("later", false);
        host.settle();
        // Loads the earlier map from storage to check that the finished download was recorded
        // there and not in "later".
        AudioCacheMap earlier = AudioCacheMap.load(host.app, "earlier");
        assertTrue(earlier.isInCache(songUri));
        assertEquals(CacheItem.Status.DOWNLOADED, earlier.getItem(songUri).getStatus());
        assertEquals(path, earlier.getFilePath(songUri));
        assertEquals(songUri, host.heard("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(host.service.hasItem(songUri));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }
}
