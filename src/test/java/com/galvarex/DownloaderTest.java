/*
 * Tests SIFWebDownloader against a local HttpServer that serves 3000 zero bytes at /level.dat. The
 * downloader's native callbacks are read back as lines logged under the "native" tag, each
 * carrying the id the downloader was built with. The server is stopped after every test, and in
 * downloadErrors also mid-test to force a connection failure.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    HttpServer server;

    @Before
    public void launch() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("start", 0).edit().putBoolean("b", false).commit();
        Robolectric.buildActivity(UnityPlayerGalvaRexActivity.class).create().start().resume().visible();
        // Port 0 lets the system pick a free loopback port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/level.dat", ex -> {
            ex.sendResponseHeaders(200, 3000);
            ex.getResponseBody().write(new byte[3000]);
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // The native side's log once it holds n lines (or after 10 s).
    static List<String> natives(int n) throws InterruptedException {
        List<String> logs;
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            logs = ShadowLog.getLogsForTag("native").stream().map(l -> l.msg).collect(Collectors.toList());
            if (logs.size() >= n || i == 1000)
                return logs;
            Thread.sleep(10);
        }
    }

    @Test
    public void download() throws Exception {
        new SIFWebDownloader(42).Download(url("/level.dat"));
        // A good download reports a connection success and then completion with the byte count the
        // server sent.
        assertEquals(List.of("SIFWebDownloader.OnConnectionSuccess(42)", "SIFWebDownloader.OnDownloadComplete(42, 3000 bytes)"), natives(2));
    }

    @Test
    public void downloadErrors() throws Exception {
        new SIFWebDownloader(1).Download("no url");
        // An unparseable URL produces only an error callback.
        assertEquals(List.of("SIFWebDownloader.OnDownloadError(1)"), natives(1));
        server.stop(0);
        new SIFWebDownloader(3).Download(url("/level.dat"));
        // The log is cumulative, so the first error is still listed before the one caused by the
        // stopped server.
        assertEquals(List.of("SIFWebDownloader.OnDownloadError(1)", "SIFWebDownloader.OnDownloadError(3)"), natives(2));
    }
}
