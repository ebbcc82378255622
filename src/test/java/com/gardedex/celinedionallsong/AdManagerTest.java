/*
 * Robolectric tests of the interstitial and banner ads working together with AudioService. They
 * check that an ad pauses a playing track and closing it resumes the same track, that the ad is
 * shown in the window of the screen that comes back, and that nothing starts when nothing was
 * playing. They also check that the disabled helpers never load and that ad consent is stored and
 * sent again only when it changes. Start requests sent to the service are pulled from the shadow
 * application and delivered by hand, and the main looper is idled after each step so posted work
 * runs.
 */
package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.applovin.sdk.AppLovinPrivacySettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Activity activity;
    private LinearLayout adLayout;
    private int startId;

    @Before
    public void setUp() throws Exception
    {
        // AdManager and InterstitialHelperBase keep static state across tests.
        for (final String name : new String[] {"interstitial", "showPending"})
        {
            final Field field = AdManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // Boolean fields are reset to false and all others to null, so no test sees an
            // interstitial or a pending show left by an earlier one.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        if (InterstitialHelperBase.localBroadcastManager != null)
        {
            InterstitialHelperBase.unregisterAudioReceiver();
        }
        InterstitialHelperBase.adShowing = false;
        InterstitialHelperBase.pausedAudioItem = null;
        // Every data source reports a 60000 ms track that prepares with no delay, so a play
        // request reaches the playing state once the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adLayout = new LinearLayout(activity);
        activity.setContentView(adLayout);
    }

    /** Runs the next intent started on AudioService, as Android would. */
    private Intent deliverStartedService()
    {
        final Intent intent = shadowOf(app).getNextStartedService();
        // The start id grows with each delivery, as successive starts do on a device.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
        return intent;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loads the interstitial, then shows it as a restarted screen does; returns its dialog. */
    private Dialog loadAndShowAd()
    {
        AdManager.loadBanner(activity, adLayout);
        idle();
        AdManager.refresh();
        // The dialog from before the show is kept so the check below proves a new dialog appeared,
        // not one left from loading.
        final Dialog before = ShadowDialog.getLatestDialog();
        AdManager.loadBanner(activity, adLayout);
        idle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void anAdPausesThePlayingTrackAndClosingItResumesIt()
    {
        service.setPlaylist(PlaylistTest.fromArrays(app, "372343"));
        // Starts the track at index 1 directly on the service, with no screen involved.
        controller.withIntent(new Intent(service.getPlayAction()).putExtra("com.gardedex.celinedionallsong.extra.TRACK_INDEX", 1))
                  .startCommand(0, ++startId);
        idle();
        assertTrue(service.isPlaying());
        final List<AudioItem> paused = new ArrayList<>();
        final IntentFilter filter = new IntentFilter("com.gardedex.celinedionallsong.broadcast.PAUSED");
        // The filter also carries the default category, so it matches broadcasts sent with that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                paused.add(intent.getParcelableExtra("com.gardedex.celinedionallsong.extra.AUDIO_ITEM"));
            }
        }, filter);

        final Dialog ad = loadAndShowAd();
        // Showing the ad sends one PAUSE_IF_PLAYING start; it pauses the service, broadcasts the
        // paused item once and stores it in InterstitialHelperBase.
        assertEquals("com.gardedex.celinedionallsong.audio.action.PAUSE_IF_PLAYING", deliverStartedService().getAction());
        assertTrue(service.isPaused());
        assertEquals(1, paused.size());
        assertTrue(service.getCurrentItem().matches(paused.get(0)));
        assertTrue(service.getCurrentItem().matches(InterstitialHelperBase.pausedAudioItem));

        ad.dismiss();
        idle();
        // Dismissing sends PLAY_IF_PAUSED, which resumes the same track at index 1 and clears both
        // static ad fields.
        assertEquals("com.gardedex.celinedionallsong.audio.action.PLAY_IF_PAUSED", deliverStartedService().getAction());
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertFalse(InterstitialHelperBase.adShowing);
        assertNull(InterstitialHelperBase.pausedAudioItem);

        // After the first ad has closed, a second one shows and sets adShowing again.
        loadAndShowAd();
        assertTrue(InterstitialHelperBase.adShowing);
    }

    @Test
    public void theAdShowsInTheWindowOfTheScreenComingBackNotInThatOfAnEarlierScreen()
    {
        final PlayerHost host = new PlayerHost();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The earlier screen is opened, left through its home item and destroyed before the second
        // screen opens, so a leftover reference to it would show up as the dialog's base context.
        final ActivityController<Audio372348> earlier = Robolectric.buildActivity(Audio372348.class).setup();
        host.deliver();
        shadowOf(earlier.get()).clickMenuItem(android.R.id.home);
        earlier.pause().stop().destroy();
        final ActivityController<Audio372346> screen = Robolectric.buildActivity(Audio372346.class).setup();
        host.deliver();
        ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.deliver();
        assertTrue(host.audio.get().isPlaying());

        screen.pause().stop().restart().resume();
        // Runs work posted with a delay of up to one second after the restart, which brings up the
        // ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // The dialog's context must wrap the returning screen itself.
        assertSame(screen.get(), ((ContextWrapper) ad.getContext()).getBaseContext());
        host.deliver();
        assertTrue(host.audio.get().isPaused());
        ad.dismiss();
        host.deliver();
        assertTrue(host.audio.get().isPlaying());
        assertEquals("Track 2", host.audio.get().getNowPlayingText());
    }

    @Test
    public void withNothingPlayingAnAdShowsAndClosesWithoutStartingAudio()
    {
        final Dialog ad = loadAndShowAd();
        deliverStartedService();
        ad.dismiss();
        idle();

        // No further start request follows the dismissal, since no track was paused, and the
        // service stays stopped.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(InterstitialHelperBase.adShowing);
        assertTrue(service.isStopped());
    }

    @Test
    public void theDummyAndStubHelpersAndTheBannerNeverLoadAndTheBannerLayoutIsHidden()
    {
        for (final InterstitialHelperBase helper : new InterstitialHelperBase[] {new DummyInterstitialHelper(), new StubInterstitialHelper()})
        {
            // Each helper must report disabled, fail to load, not be loaded and fail to show.
            assertFalse(helper.isEnabled() || helper.loadAd(activity) || helper.isLoaded() || helper.showAd(activity));
        }
        final NoOpBannerHelper banner = new NoOpBannerHelper();
        assertFalse(banner.isEnabled() || banner.loadBanner(activity, adLayout) || banner.attachBanner(activity, adLayout, R.id.contentAdLayout));

        // loadBanner returns false and leaves the ad layout GONE.
        assertFalse(AdManager.loadBanner(activity, adLayout));
        assertEquals(View.GONE, adLayout.getVisibility());
    }

    @Test
    public void consentIsStoredAndSentAgainOnlyWhenItChanges()
    {
        // Clearing the SDK's value before each call shows whether setConsent sent it again.
        AppLovinPrivacySettings.hasUserConsent = null;
        AppLovinInterstitialHelper.setConsent(app, true);
        assertSame(Boolean.TRUE, AppLovinPrivacySettings.hasUserConsent);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("applovin_consent", false));

        AppLovinPrivacySettings.hasUserConsent = null;
        AppLovinInterstitialHelper.setConsent(app, true);
        // The same consent a second time is not sent, so the value stays null.
        assertNull(AppLovinPrivacySettings.hasUserConsent);

        AppLovinInterstitialHelper.setConsent(app, false);
        // A changed consent is both sent to the SDK and stored in the preferences.
        assertSame(Boolean.FALSE, AppLovinPrivacySettings.hasUserConsent);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("applovin_consent", true));
    }
} // class AdManagerTest
