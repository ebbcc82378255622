/*
 * Exercises AudioCacheService in a simulated process: setUp clears its static maps and the
 * broadcast manager, makes AsyncTasks run inline, serves fixed responses from a local HTTP server,
 * records every cache broadcast, and starts and binds the service. Tests call the bound service or
 * send action intents, then runServices drains the services started on the way, so downloads,
 * deletes, loads and saves finish before assertions. States and last read the recorded broadcasts,
 * and requests counts HTTP hits on the server.
 */
package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioCacheService as the screens use it: started with its intents and bound; the worker
 * services it starts are run one after the other, as Android runs IntentServices.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefixes for extra keys and for the service's action and broadcast names; the helpers append
     * the short name to build each full string.
     */
    private static final String X = "com.gardedex.celinedionallsong.extra.";
    private static final String CACHE = "com.gardedex.celinedionallsong.AudioCache.";
    private static final String GLOBAL = "audio_cache.dat";
    private static final String CANCEL = "com.gardedex.celinedionallsong.FileDownloader.action.CANCEL";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private int startId;

    @Before
    public void setUp() throws Exception
    {
        // a fresh process
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Clearing the broadcast manager singleton drops receivers from earlier tests, so each
        // test records only its own broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Paths ending in .html get 10 bytes of text/html and every other path 20000 bytes of
            // audio/ogg, so tests tell a full audio download from a page by length and content
            // type.
            final boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            final byte[] body = new byte[page ? 10 : 20000];
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        final IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"))
        {
            filter.addAction(CACHE + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        final Intent start = new Intent(CACHE + "action.START", null, app, AudioCacheService.class);
        // The service is started with START before binding; the binder's serviceReference yields
        // the service object the tests call directly.
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, ++startId);
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private String url(final String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs the started services as Android does: every onStartCommand at once (a FileDownloader
     * CANCEL acts there), then the queued IntentService work one request after the other.
     */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception
    {
        // Idling first runs main-thread work posted by the previous step, which may start further
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).peekNextStartedService() != null)
        {
            final List<Intent> work = new ArrayList<>();
            // The whole queue is drained before anything runs, so a cancel acts before queued
            // work, as Android calls onStartCommand at once while IntentService work waits its
            // turn.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
            {
                if (CANCEL.equals(next.getAction()))
                {
                    // The downloader goes through create, start and destroy without handleIntent,
                    // so only its onStartCommand reacts to the cancel.
                    Robolectric.buildService(FileDownloader.class, next).create().startCommand(0, 1).destroy();
                }
                else
                {
                    work.add(next);
                }
            }
            for (Intent intent : work)
            {
                // The component class picks the route: AudioCacheService intents reuse the running
                // controller and keep its state, while any other class is run as an IntentService,
                // on a fresh instance that handles the one intent and is destroyed.
                final Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioCacheService.class)
                {
                    controller.withIntent(intent).startCommand(0, ++startId);
                }
                else
                {
                    Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
                }
                // Idling after each intent delivers its broadcasts and posted results before the
                // next runs; the outer loop then picks up services these started.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private void startCommand(final String action, final String uri, final PendingIntent autoplay) throws Exception
    {
        final Intent intent = new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
        intent.putExtra(X + "FROM_URI", uri);
        intent.putExtra(X + "AUTOPLAY", autoplay != null);
        intent.putExtra(X + "AUTOPLAY_INTENT", autoplay);
        controller.withIntent(intent).startCommand(0, ++startId);
        // Draining afterwards means each call returns only once the command and every service it
        // triggered are done.
        runServices();
    }

    private List<String> states(final String uri)
    {
        final List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts)
        {
            // Keeps this URI's status broadcasts in arrival order, for example QUEUED,
            // DOWNLOADING, DOWNLOADED for one successful download.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(X + "FILE")))
            {
                states.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return states;
    }

    private Intent last(final String broadcast)
    {
        // Each match overwrites the last, so the latest such broadcast is returned, or null when
        // none arrived.
        Intent found = null;
        for (Intent intent : broadcasts)
        {
            if (intent.getAction().equals(CACHE + "broadcast." + broadcast))
            {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadsAUrlIntoTheCacheAndSavesTheMap() throws Exception
    {
        // Switching to the global file first makes it the map the download updates and saves,
        // which the last assertion reads back.
        service.changeFile(GLOBAL);
        runServices();
        final String uri = url("/audio/track.ogg");

        // Online, download is expected to return true; the offline test below expects false.
        assertTrue(service.download(uri));
        runServices();

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
        final File file = new File(service.getCachePath(uri));
        assertEquals(20000, file.length());
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertNotNull(last("SAVED"));
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath(GLOBAL)).isInCache(uri));
    }

    @Test
    public void aDownloadWithAutoPlaySendsItsPendingIntent() throws Exception
    {
        // A broadcast PendingIntent lets the test detect autoplay by the "test.PLAY" broadcast
        // sent through the application.
        final PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), 0);

        startCommand("DOWNLOAD", url("/audio/track.ogg"), play);

        // The cache's status broadcasts are local ones, caught by the receiver from setUp, so the
        // first application broadcast is expected to be the autoplay intent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(service.isInCache(url("/audio/track.ogg")));
    }

    @Test
    public void deletesACachedFile() throws Exception
    {
        final String uri = url("/audio/track.ogg");
        startCommand("DOWNLOAD", uri, null);
        final File file = new File(service.getCachePath(uri));
        assertTrue(file.exists());

        startCommand("DELETE", uri, null);

        assertFalse(file.exists());
        assertFalse(service.isInCache(uri));
        assertEquals(uri, last("DELETED").getStringExtra(X + "FROM_URI"));
        // After deletion the item is expected to stay known, with state READY, rather than be
        // removed.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void aUrlAlreadyInTheCacheIsNotDownloadedAgainAndTheDownloadNotificationGoes() throws Exception
    {
        final String uri = url("/audio/track.ogg");
        startCommand("DOWNLOAD", uri, null);
        assertTrue(shadowOf(service).isForegroundStopped());

        startCommand("DOWNLOAD", uri, null);

        // One request in total shows the second DOWNLOAD was answered from the cache, and the
        // foreground notification is expected stopped again.
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsAQueuedDownload() throws Exception
    {
        final String uri = url("/audio/track.ogg");
        // No draining here, so the download is still queued when the cancel arrives, and no
        // request ever reaches the server.
        service.download(uri);

        service.cancelDownload(uri);
        runServices();

        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), states(uri));
        assertEquals(0, requests.get());
        assertFalse(new File(service.getCachePath(uri)).exists());
    }

    @Test
    public void loadsTheSavedMapAndMergesAScreensMapIntoIt() throws Exception
    {
        final AudioCacheMap global = new AudioCacheMap(null);
        global.setFlag("http://a/1.ogg", true);
        global.writeTo(app.getFileStreamPath(GLOBAL));
        final AudioCacheMap screen = new AudioCacheMap(null);
        screen.setFlag("http://a/2.ogg", true);
        // The screen map is written under its own file name, which loadAndMerge is expected to
        // consume and delete.
        screen.writeTo(app.getFileStreamPath("Audio372348_cache.dat"));

        service.changeFile(GLOBAL);
        runServices();
        assertTrue(service.isInCache("http://a/1.ogg"));
        service.loadAndMerge("Audio372348_cache.dat");
        runServices();

        assertTrue(service.isInCache("http://a/1.ogg"));
        assertTrue(service.isInCache("http://a/2.ogg"));
        assertFalse(app.getFileStreamPath("Audio372348_cache.dat").exists());
        final Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class);
        // ONLY_IF_CHANGED still writes here because the merge changed the map, as the reread
        // global file shows.
        controller.withIntent(save.putExtra(X + "ONLY_IF_CHANGED", true)).startCommand(0, ++startId);
        runServices();
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath(GLOBAL)).isInCache("http://a/2.ogg"));
    }

    @Test
    public void aDownloadFinishingAfterAFileChangeUpdatesItsOwnCacheFile() throws Exception
    {
        service.changeFile(GLOBAL);
        runServices();
        final String uri = url("/audio/track.ogg");
        service.download(uri);
        // The path is taken before the switch, so it names the file the download belongs to under
        // the global map.
        final String path = service.getCachePath(uri);

        service.changeFile("other.dat");
        runServices();

        // After the switch the URI is no longer tracked by the current map, yet the finished
        // download still lands in the global map file.
        assertFalse(service.isTracked(uri));
        assertEquals(path, last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath(GLOBAL)).isInCache(uri));
    }

    @Test
    public void nothingIsDownloadedOfflineOrFromAnHtmlPage() throws Exception
    {
        final ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo online = manager.getActiveNetworkInfo();
        // A DISCONNECTED Wi-Fi network info makes the device look offline.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Offline, download refuses at once: it returns false, starts no service and leaves no
        // foreground notification.
        assertFalse(service.download(url("/audio/track.ogg")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        shadowOf(manager).setActiveNetworkInfo(online);
        final String page = url("/page.html");
        startCommand("DOWNLOAD", page, null);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), states(page));
        // The page fails after one request, with an error naming its content type, and no file is
        // left at its cache path.
        assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getCachePath(page)).exists());
        assertEquals(1, requests.get());
    }
}
