/*
 * Checks StreamInfoLoader against a local HttpServer that serves /7.html with the status and body
 * set per call. The loader is handed a ".../live" stream URI on that server and reads the status
 * page there. Its callbacks are collected in order into events. status and body are volatile
 * because the handler reads them on the server's own thread.
 */
package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoLoaderTest
{
    private HttpServer server;
    private String streamUri;
    private volatile int status;
    private volatile String body;
    private final List<Object> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception
    {
        // Port 0 takes any free port, and backlog 0 uses the system default; streamUri reads the
        // real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange ->
        {
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        server.start();
        streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    /** Serves the status page and runs the loader; the events are what the callback got, in order. */
    private List<Object> load(final int httpStatus, final String html)
    {
        status = httpStatus;
        body = html;
        events.clear();
        // Runnable::run runs the background work on the calling thread. The idle after it delivers
        // the callbacks posted to the main looper.
        new StreamInfoLoader(new AudioCallbacks.AudioLoadCallback()
        {
            @Override
            public void onLoaded(final LoadResult result)
            {
                events.add(result);
            }

            @Override
            public void onError(final String source, final int errorCode)
            {
                events.add(source + " " + errorCode);
            }
        }).executeOnExecutor(Runnable::run, streamUri);
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void readsTheStatusLineOfTheStreamServer()
    {
        final List<Object> got = load(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,9,128,Celine Dion - Love Doesn't Ask Why, Live</body></html>");

        assertEquals(1, got.size());
        final LoadResult result = (LoadResult) got.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(500, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Celine Dion - Love Doesn't Ask Why, Live", result.getSongTitle());
    }

    @Test
    public void aFailureIsReportedWithItsCodeThenAnEmptyResult()
    {
        final List<Object> notAStatusLine = load(200, "<html><body>Stream offline</body></html>");
        // A failure gives two events: "source code" with the stream URI as source, then the shared
        // LoadResult.empty() instance.
        assertEquals(2, notAStatusLine.size());
        assertEquals(streamUri + " -1", notAStatusLine.get(0));
        assertSame(LoadResult.empty(), notAStatusLine.get(1));

        // A body that is no status line reports -1, while an HTTP 404 reports -3.
        final List<Object> notFound = load(404, "not found");
        assertEquals(2, notFound.size());
        assertEquals(streamUri + " -3", notFound.get(0));
        assertSame(LoadResult.empty(), notFound.get(1));
    }
}
