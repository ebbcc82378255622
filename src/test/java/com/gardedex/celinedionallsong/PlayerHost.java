package com.gardedex.celinedionallsong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Hosts the player screens as Android would: their binds reach a running AudioService and
 * AudioCacheService, and the intents they start reach AudioService and their playlist manager
 * (those of the manager, and of other services, are kept).
 */
final class PlayerHost
{
    final Application app = RuntimeEnvironment.getApplication();

    {
        // The support LocalBroadcastManager is a process-wide singleton: a new one per test keeps
        // the screens of earlier tests (never destroyed) from receiving this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * One AudioService per host. Binds and started intents both reach this same instance.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    /** Started intents for services other than AudioService, oldest first (playlist managers' ones were run). */
    final List<Intent> started = new ArrayList<>();
    private int startId;

    PlayerHost()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A 1000 ms duration with no preparation delay. The screens show it as a seekbar max of
        // 1000 and "0:01".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final Intent audioBind = new Intent("com.gardedex.celinedionallsong.audio.action.START", null, app, AudioService.class);
        // Without this, a screen's bindService would not reach the service running here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBind, audioBind.getComponent(), audio.get().onBind(audioBind));
        final Intent cacheBind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cacheBind));
    }

    <T extends Activity> T start(final Class<T> screen, final Intent intent)
    {
        // Delivering at once runs the intents the screen started while being set up.
        final T activity = Robolectric.buildActivity(screen, intent).setup().get();
        deliver();
        return activity;
    }

    /** Runs what was started since the last call, then idles the main looper. */
    void deliver()
    {
        idle();
        // The looper idles after each intent, so intents started while one is handled are taken in
        // the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle())
        {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
            {
                // Start ids keep rising across all deliveries, as they would for one running
                // service.
                audio.withIntent(intent).startCommand(0, ++startId);
            }
            else
            {
                started.add(intent);
                // Only playlist managers, known by their class name suffix, are run. Other
                // services' intents are just kept.
                if (intent.getComponent().getClassName().endsWith("_PlaylistManager"))
                {
                    runIntentService(intent);
                }
            }
        }
    }

    private static void runIntentService(final Intent intent)
    {
        try
        {
            // Each intent gets a fresh manager that is created, runs that one intent and is
            // destroyed.
            Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent)
                    .create().handleIntent().destroy();
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until {@code done} (work on background threads), at most 10 s. */
    static void waitFor(final BooleanSupplier done)
    {
        // Gives up after 10 s, checking every 10 ms between idles.
        final long end = System.currentTimeMillis() + 10000;
        for (idle(); !done.getAsBoolean(); idle())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out");
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
