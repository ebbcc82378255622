/*
 * Checks the track-info dialog of the live-stream row, on every screen whose live row index is not
 * negative, against a local HTTP server that answers /7.html with a fixed body. With status 200
 * the dialog must show the figures read from that body; after the status turns to 404 and the
 * screen is started again, it falls back to the title and row description, and a further look must
 * not reach the server again. Row lookup, context items and the dialog readers come from
 * ScreenTestBase.
 */
package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

/**
 * Track info of the live stream, on each screen that has one.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LiveStreamScreenTest extends ScreenTestBase
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // A negative live index means the screen has no live-stream row, so only screens with one
        // run this test.
        return screensWith(screen -> screen.live >= 0);
    }

    public LiveStreamScreenTest(final Screen screen)
    {
        super(screen);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServerFigures() throws Exception
    {
        // Atomic because the server's handler runs on its own thread while the test reads and
        // changes these.
        final AtomicInteger status = new AtomicInteger(200);
        final AtomicInteger requests = new AtomicInteger();
        final HttpServer server = serveOnPort8000();
        server.createContext("/7.html", exchange ->
        {
            requests.incrementAndGet();
            final byte[] body = "<html><body>12,1,40,500,9,128,Celine Dion - Live</body></html>".getBytes("UTF-8");
            // The body's length is given, so the response has a fixed length rather than being
            // chunked.
            exchange.sendResponseHeaders(status.get(), body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        try
        {
            contextItem(screen.live, R.string.audio_context_menu_track_info);
            final String n = System.getProperty("line.separator");
            // The body's figures map as the text expects: 12 listeners of which 9 unique, 40 peak,
            // 500 max and 128 kbps; the three nulls are the tag lines, empty for a stream.
            assertEquals(Arrays.asList(screen.titles[screen.live] + n + n + "Celine Dion - Live", null, null, null,
                    "Stream online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 40" + n + "Max listeners: 500" + n + "Bitrate: 128 kbps",
                    text(row(screen.live), R.id.row_description)), trackInfo());

            status.set(404);
            activity = host.start(screen.activity, new Intent(host.app, screen.activity)); // Robolectric prepares a managed dialog only once
            contextItem(screen.live, R.string.audio_context_menu_track_info);
            // With a 404 only the title and row description are left.
            assertEquals(Arrays.asList(screen.titles[screen.live], null, null, null, null, text(row(screen.live), R.id.row_description)), trackInfo());
            contextItem(screen.live, R.string.audio_context_menu_track_info);
            trackInfo();
            // One request for the 200 answer and one for the 404; the third look is answered
            // without the server.
            assertEquals("a failed server is not asked again", 2, requests.get());
        }
        finally
        {
            // Stopped even on failure, so the port is free for the next run.
            server.stop(0);
        }
    }
    /** The live stream's server of the data (localhost:8000); waits while another test run holds the port. */
    private static HttpServer serveOnPort8000() throws Exception
    {
        // Retries every 500 ms while the port is taken; after 60 sleeps, about 30 s, the bind
        // error is rethrown.
        for (int attempt = 0; ; attempt++)
        {
            try
            {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            }
            catch (BindException e)
            {
                if (attempt == 60)
                {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }
}
