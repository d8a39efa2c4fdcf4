package com.common.lib.util.download;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private final byte[] body = new byte[30001];

    private HttpServer server;

    private Context context;

    private DownloadConfig config;

    private String dir;

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        context = RuntimeEnvironment.getApplication();
        config = new DownloadConfig(context);
        dir = context.getFilesDir().getPath() + File.separator;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // answers "Range: bytes=a-b" with 206 and those bytes, anything else with 200 and the whole body
    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = body.length - 1;
        if (range != null) {
            String[] ends = range.substring("bytes=".length()).split("-");
            from = Integer.parseInt(ends[0]);
            to = Integer.parseInt(ends[1]);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, from, to - from + 1);
        }
    }

    private DownloadTask task(String name, boolean showNotification) throws IOException {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        return new DownloadTask(config, 1, url, dir, name, "tmp_" + name, null, name, null, showNotification);
    }

    private void awaitEnd() throws InterruptedException {
        for (int i = 0; i < 300 && config.runningCount > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, config.runningCount);
    }

    @Test
    public void downloadsInPartsIntoTheFolder() throws Exception {
        DownloadTask task = task("data.bin", false);
        task.start2();
        awaitEnd();
        assertEquals(2, task.state);
        assertArrayEquals(body, Files.readAllBytes(new File(dir + "data.bin").toPath()));
        assertEquals(0, new File(config.tempDir).list((d, n) -> n.startsWith("tmp_")).length);
    }
}
