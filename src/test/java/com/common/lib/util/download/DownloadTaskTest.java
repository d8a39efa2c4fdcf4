/*
 * Tests DownloadTask end to end under Robolectric, against a local HTTP server that serves a fixed
 * random 30001-byte body, honours byte ranges and records each Range header it receives. Each test
 * builds a task, calls start2, and then polls config.runningCount until it drops to zero. It then
 * checks task.state (2 after success, 3 after a stop, -1 after a failure), the destination file,
 * the part files in config.tempDir, posted notifications and started activities. The server
 * threads and the test thread share the body and the synchronized ranges list.
 */
package com.common.lib.util.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.iapp.app.DownList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the application context, the notification manager shadow and the record of
 * started activities that the assertions read.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    /**
     * The odd length makes the three part ranges unequal, with 10001 bytes in the first, and makes
     * the last 500-byte write only 1 byte.
     */
    private final byte[] body = new byte[30001];

    /**
     * Filled from the server's pool threads, hence synchronized; it holds only requests that
     * carried a Range header.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());

    private HttpServer server;

    private Context context;

    private DownloadConfig config;

    private String dir;

    @Before
    public void setUp() throws IOException {
        // The fixed seed gives the same body on every run, and both the server and the assertions
        // read this array.
        new Random(7).nextBytes(body);
        // Port 0 lets the system pick a free port, which the task helper reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool lets the part requests be answered concurrently.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        context = RuntimeEnvironment.getApplication();
        config = new DownloadConfig(context);
        // Finished files go here, apart from config.tempDir under the cache directory, where the
        // part files are kept.
        dir = context.getFilesDir().getPath() + File.separator;
    }

    @After
    public void tearDown() {
        // A zero delay closes open exchanges at once instead of waiting for them to finish.
        server.stop(0);
    }

    // answers "Range: bytes=a-b" with 206 and those bytes, anything else with 200 and the whole body;
    // under /slow/ a range comes in pieces with a pause, under /chunked/ with no Content-Length,
    // under /chunked-parts/ only a range comes with none
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = body.length - 1;
        if (range != null) {
            ranges.add(range);
            // For example, bytes=10001-20000 gives from 10001 and to 20000, so 10000 bytes are
            // sent.
            String[] ends = range.substring("bytes=".length()).split("-");
            from = Integer.parseInt(ends[0]);
            to = Integer.parseInt(ends[1]);
        }
        // A length of 0 makes HttpServer send a chunked response with no Content-Length; otherwise
        // the exact count is sent, for example 30001 for the whole body.
        exchange.sendResponseHeaders(range == null ? 200 : 206, path.startsWith("/chunked/") || range != null && path.startsWith("/chunked-parts/") ? 0 : to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            // The last step is shortened: with from 30000 and to 30000, only 1 byte is written.
            for (int at = from; at <= to; at += 500) {
                out.write(body, at, Math.min(500, to - at + 1));
                // Flushing each step and pausing 40 ms makes a 10000-byte part take about 0.8 s,
                // which is long enough for the stop test to land mid-transfer.
                if (range != null && path.startsWith("/slow/")) {
                    out.flush();
                    Thread.sleep(40);
                }
            }
        } catch (InterruptedException e) {
            // Wrapped because the handler may only throw IOException.
            throw new IOException(e);
        }
    }

    /**
     * The same name serves as the last URL segment and the saved file, and tmp_ plus that name is
     * the temporary name the tests look for in config.tempDir.
     */
    private DownloadTask task(String path, String name, boolean showNotification) throws IOException {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path + name;
        return new DownloadTask(config, 1, url, dir, name, "tmp_" + name, null, name, null, showNotification);
    }

    private void awaitEnd() throws InterruptedException {
        // Up to 300 polls at 100 ms, about 30 s, then the assertion, so a hung task fails the test
        // instead of blocking it.
        for (int i = 0; i < 300 && config.runningCount > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, config.runningCount);
    }

    @Test
    public void downloadsInPartsIntoTheFolder() throws Exception {
        DownloadTask task = task("/", "data.bin", false);
        task.start2();
        awaitEnd();
        assertEquals(2, task.state);
        assertArrayEquals(body, Files.readAllBytes(new File(dir + "data.bin").toPath()));
        // No tmp_ file may remain in the cache folder after a success.
        assertEquals(0, new File(config.tempDir).list((d, n) -> n.startsWith("tmp_")).length);
        // With notifications off, nothing is posted.
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void notifiesTheEndAndOpensDownList() throws Exception {
        task("/", "data.bin", true).start2();
        awaitEnd();
        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // The final text starts at 100%, so the last update covers the full length.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("100%"));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DownList.class.getName(), intent.getComponent().getClassName());
        // Building and setting up the activity from the saved intent checks that DownList can be
        // launched with it.
        assertNotNull(Robolectric.buildActivity(DownList.class, intent).setup().get());
    }

    @Test
    public void keepsAFileOfTheServedLengthAndReplacesAnother() throws Exception {
        File file = new File(dir + "data.bin");
        Files.write(file.toPath(), body);
        DownloadTask task = task("/", "data.bin", false);
        task.start2();
        awaitEnd();
        assertEquals(2, task.state);
        // No Range request reached the server, so a file already holding the served length is kept
        // without downloading any parts.
        assertTrue(ranges.isEmpty());

        // Three bytes no longer match the 30001 served, so the second start of the same task
        // downloads again and overwrites the file.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        task.start2();
        awaitEnd();
        assertEquals(2, task.state);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void stopsMidTransferAndResumesFromThePartFiles() throws Exception {
        DownloadTask task = task("/slow/", "data.bin", false);
        task.start2();
        // Waits up to about 6 s, 300 polls at 20 ms, until some bytes have arrived, so that the
        // stop lands mid-transfer.
        for (int i = 0; i < 300 && task.downloadedBytes == 0; i++) {
            Thread.sleep(20);
        }
        // State 3 stops the running part threads, and awaitEnd then waits until none are counted.
        task.setState(3);
        awaitEnd();
        assertEquals(3, task.state);
        // A stopped task leaves no file in the destination folder.
        assertFalse(new File(dir + "data.bin").exists());
        // 30001 bytes in 3 parts: 0-10000, 10001-20000, 20001-30000
        long[] starts = {0, 10001, 20001};
        long[] ends = {10000, 20000, 30000};
        Set<String> expected = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            File part = new File(config.tempDir + "tmp_data.bin" + config.partSuffix + i);
            assertTrue(part.exists());
            // Each part file holds the bytes already received for its range, so its length gives
            // the resume point; for example, 4000 bytes in part 1 give bytes=14001-20000.
            long next = starts[i] + part.length();
            // A part that already finished sends no request on resume.
            if (next <= ends[i]) {
                expected.add("bytes=" + next + "-" + ends[i]);
            }
        }
        // At least one part must still be unfinished, or the resume would check nothing.
        assertFalse(expected.isEmpty());

        // Only the requests made by the resume are compared.
        ranges.clear();
        task.setState(0);
        task.start2();
        awaitEnd();
        assertEquals(2, task.state);
        // A set is compared because the concurrent requests arrive in varying order.
        assertEquals(expected, new HashSet<>(ranges));
        assertArrayEquals(body, Files.readAllBytes(new File(dir + "data.bin").toPath()));
    }

    @Test
    public void failsWithoutContentLength() throws Exception {
        // Here every response lacks a length, including those without a Range header.
        DownloadTask task = task("/chunked/", "data.bin", false);
        task.start2();
        awaitEnd();
        assertEquals(-1, task.state);

        // each part fails, and the task ends once, when no part thread is left
        task = task("/chunked-parts/", "data.bin", false);
        // Unranged responses here still carry the length, so the failure comes only from the
        // ranged part requests.
        task.start2();
        awaitEnd();
        assertEquals(-1, task.state);
        // No part thread is still counted once the task has failed.
        assertEquals(0, task.activeThreads);
    }

    @Test
    public void failsWhenAPartBreaksOff() throws Exception {
        // answers each request with the whole length and 100 bytes, then resets the connection
        try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                while (!listener.isClosed()) {
                    try (Socket socket = listener.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        // Reads and drops the request headers up to the blank line.
                        while (!in.readLine().isEmpty()) {
                        }
                        OutputStream out = socket.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                        out.write(body, 0, 100);
                        out.flush();
                        Thread.sleep(300);
                        // Linger with a timeout of 0 makes close send a reset instead of a normal
                        // end of stream, so the client gets an error rather than a short body.
                        socket.setSoLinger(true, 0);
                    } catch (Exception e) {
                        // the next connection, or the end once the listener is closed
                    }
                }
            }).start();
            String url = "http://127.0.0.1:" + listener.getLocalPort() + "/data.bin";
            // Built directly because the URL points at this listener's port, not at the
            // HttpServer.
            DownloadTask task = new DownloadTask(config, 1, url, dir, "data.bin", "tmp_data.bin", null, "data.bin", null, false);
            task.start2();
            awaitEnd();
            assertEquals(-1, task.state);
            // After a failure, the destination file is not created.
            assertFalse(new File(dir + "data.bin").exists());
        }
    }

    @Test
    public void opensTheInstallerOnlyForAnApk() throws Exception {
        task("/", "data.bin", false).start2();
        awaitEnd();
        task("/", "app.apk", false).start2();
        awaitEnd();
        Intent started = null;
        // Polls up to 50 times at 20 ms, about 1 s, for the started activity.
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(20);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // A file URI for the saved apk in the destination folder, as ApkInstaller builds it.
        assertEquals(Uri.fromFile(new File(dir + "app.apk")), started.getData());
        // No second activity was started, so the data.bin download opened nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
