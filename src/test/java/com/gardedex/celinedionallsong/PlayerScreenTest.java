/*
 * Runs each player-screen job on all five screens listed in screens(), each Screen naming the
 * activity, which rows are an asset track, a live stream and a URL track (negative when absent),
 * whether its playlist is expandable, and the row titles. Tests act through taps, options menu
 * items and context items, move started work along with host.deliver() and PlayerHost.idle(), and
 * check shown views, the AudioService state, preferences, toasts, dialogs and started intents. For
 * setting a sound, a small media-store provider and a broadcast receiver let the test see what
 * SetRingtoneService writes and reports.
 */
package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the player screens, each run on every screen of {@link #screens()}.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest extends ScreenTestBase
{
    /**
     * Prefix of SetRingtoneService's extras and broadcasts.
     */
    private static final String EXTRA = "com.gardedex.celinedionallsong.SetRingtoneService.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {
            {new Screen(Audio372343.class, 0, 2, -1, false, "Track 1", "Track 2", "Live stream")},
            {new Screen(Audio372346.class, 0, -1, -1, true, "Track 1", "Track 2", "Track 3")},
            {new Screen(Audio372348.class, 0, -1, 2, false, "Track 1", "Track 2", "Track 3")},
            {new Screen(Audio372350.class, 0, 2, 1, false, "Track 1", "Track 2", "Live stream")},
            {new Screen(Audio372352.class, 0, -1, -1, true, "Track 1", "Track 2", "Track 3")},
        });
    }

    public PlayerScreenTest(final Screen screen)
    {
        super(screen);
    }

    @Test
    public void listsThePlaylistFromItsArrays()
    {
        // A fresh screen lists its titles in order and shows that nothing is playing yet.
        assertArrayEquals(screen.titles, listed());
        assertEquals("No track", shown(R.id.track_title));
    }

    @Test
    public void anExpandablePlaylistIsExpandedSavedAndReloadedByItsManager()
    {
        activity.invalidateOptionsMenu();
        PlayerHost.idle();
        // The options menu is rebuilt after idling; only expandable screens offer refresh.
        assertEquals(screen.expandable, shadowOf(activity).getOptionsMenu().findItem(R.id.refresh) != null);
        if (!screen.expandable)
        {
            assertEquals(List.of(), managerRequests());
            return;
        }
        final String name = screen.activity.getSimpleName();
        // Opening an expandable screen asks its manager to load the playlist, then to expand it,
        // and leaves the saved file and a SAVED status behind.
        assertEquals(List.of("LOAD", "EXPAND"), managerRequests());
        assertTrue(new File(activity.getFilesDir(), name + "_playlist.json").exists());
        assertEquals("SAVED", activity.getSharedPreferences("com.gardedex.celinedionallsong." + name + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", null));

        menu(R.id.refresh);
        // Refresh only expands, with no load, and the list stays the same.
        assertEquals(List.of("EXPAND"), managerRequests());
        assertArrayEquals(screen.titles, listed());

        activity = host.start(screen.activity, new Intent(host.app, screen.activity));
        final List<String> reopened = managerRequests();
        assertEquals("LOAD", reopened.get(0));
        // A screen opened again loads the saved playlist and, as it is fresh, skips expanding it.
        assertTrue("a fresh saved playlist is not expanded again", !reopened.contains("EXPAND"));
        assertArrayEquals(screen.titles, listed());
    }

    @Test
    public void tappingATrackPlaysIt()
    {
        row(screen.asset).performClick();
        host.deliver();

        assertTrue(host.audio.get().isPlaying());
        assertEquals(screen.titles[screen.asset], shown(R.id.track_title));
        // The host's fake player makes every track 1000 ms long, so the seek bar's max is 1000 and
        // the total time reads 0:01.
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:01", shown(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theControlsDriveThePlayer()
    {
        final AudioService audio = host.audio.get();
        // Play on a fresh screen, before any track was chosen, plays the first track
        tap(R.id.play);
        // With no track chosen, play starts the first row.
        assertTrue(audio.isPlaying());
        assertEquals(screen.titles[0], shown(R.id.track_title));
        row(screen.asset).performClick();
        host.deliver();

        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(audio.isPlaying());
        tap(R.id.next);
        // Next moves one row down from the asset track, and prev moves back to it.
        assertEquals(screen.titles[screen.asset + 1], shown(R.id.track_title));
        tap(R.id.prev);
        assertEquals(screen.titles[screen.asset], shown(R.id.track_title));
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        // After a stop the title is empty rather than the "No track" of a fresh screen.
        assertEquals("", shown(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreToldAndKept()
    {
        final SharedPreferences prefs = activity.getSharedPreferences("com.gardedex.celinedionallsong.AudioActivity", Context.MODE_PRIVATE);
        final List<String> seen = new ArrayList<>();
        // Two shuffle taps turn it on then off; three repeat taps go from one track to all tracks
        // to off, each told by a toast and saved in preferences.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat})
        {
            tap(id);
            seen.add(ShadowToast.getTextOfLatestToast() + ": " + prefs.getString("PLAYLIST_MODE", "") + " " + prefs.getString("REPEAT_MODE", ""));
        }
        // REPEAT_MODE is still unset during the shuffle taps, hence the empty value after them.
        assertEquals(List.of("Shuffle is on: SHUFFLE ", "Shuffle is off: SEQUENTIAL ", "Repeating the current song: SEQUENTIAL ONE_TRACK",
                "Repeating all songs: SEQUENTIAL ALL_TRACKS", "Repeat is off: SEQUENTIAL OFF"), seen);

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        // The menu items set the same preferences and pass the modes to the service.
        assertEquals("SHUFFLE ALL_TRACKS", prefs.getString("PLAYLIST_MODE", "") + " " + prefs.getString("REPEAT_MODE", ""));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, host.audio.get().getPlaylistOrder());
        activity.invalidateOptionsMenu();
        PlayerHost.idle();
        // Rebuilt menus check the items of the modes in force.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception
    {
        final String folder = screen.activity.getSimpleName();
        // The row's file name, read from the list's adapter, locates the asset under the screen's
        // folder.
        final String file = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(screen.asset).uri;
        final long offset;
        try (AssetFileDescriptor afd = activity.getAssets().openFd(folder + "/" + file))
        {
            offset = afd.getStartOffset();
        }
        // The fake retriever knows a source by the descriptor's start offset, so metadata added
        // for this asset's offset reaches a retriever opened on its descriptor.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        final DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Celine Dion");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Falling into You");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1996");

        contextItem(screen.asset, R.string.audio_context_menu_track_info);

        // Title, artist, album and year come from the tags; there are no server figures for an
        // asset.
        assertEquals(Arrays.asList(screen.titles[screen.asset], "Celine Dion", "Falling into You", "1996", null,
                text(row(screen.asset), R.id.row_description)), trackInfo());
    }

    @Test
    public void trackInfoStillBeingReadShowsAfterARotation()
    {
        // Built here rather than taken from the base so that it can be recreated below.
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.activity,
                new Intent(host.app, screen.activity)).setup();
        host.deliver();
        activity = controller.get();
        // A no-op executor keeps the info task from running, so the "getting track info" dialog is
        // still up when the screen is rotated; tasks run at once again afterwards.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextItem(screen.asset, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        activity = controller.recreate().get();
        // Android restores the "getting track info" dialog (id 3) as it shows it; Robolectric keeps no managed dialogs
        activity.showDialog(3);
        host.deliver();

        // The recreated screen still ends up showing the track's title.
        assertEquals(screen.titles[screen.asset], trackInfo().get(0));
    }

    @Test
    public void setAsRingtoneCopiesTheTrackAndMakesItTheDefault() throws Exception
    {
        // Granted up front, so no permission dialog comes between the menu item and the request.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final List<String> broadcasts = new ArrayList<>();
        // A one-element array lets the provider hand the inserted values back to the test.
        final ContentValues[] inserted = new ContentValues[1];
        // Registered under the media authority, so the service's inserts land in this provider.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(inserted));
        final IntentFilter filter = new IntentFilter(EXTRA + "RINGTONE_SET");
        filter.addAction(EXTRA + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        if (screen.live >= 0)
        {
            contextItem(screen.live, R.string.audio_context_menu_ringtone);
            // A live stream is refused with a toast, and nothing is requested for it.
            assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        }
        contextItem(screen.asset, R.string.audio_context_menu_ringtone);
        final Intent request = ringtoneRequest();
        assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(EXTRA + "RINGTONE_TYPE", -1));
        // The host keeps intents for this service without running them, so the test runs it
        // itself.
        Robolectric.buildService(SetRingtoneService.class, request).create().startCommand(0, 1);
        // Keeps idling the main looper until a broadcast arrives, failing after 10 s.
        PlayerHost.waitFor(() -> !broadcasts.isEmpty());
        assertEquals(List.of(EXTRA + "RINGTONE_SET"), broadcasts);

        final AudioItem item = request.getParcelableExtra(EXTRA + "AUDIO_ITEM");
        // The copy lands in the public ringtones folder under the item's file name, byte for byte
        // equal to the asset.
        final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), item.uri);
        try (InputStream asset = host.app.getAssets().open(request.getStringExtra(EXTRA + "AUDIO_FOLDER") + "/" + item.uri))
        {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertEquals(screen.titles[screen.asset], inserted[0].getAsString("title"));
        assertTrue(inserted[0].getAsBoolean("is_ringtone"));
        // The provider gave the new row id 1; the stored setting's authority is replaced with
        // "media" so only its path and id are checked.
        assertEquals("content://media/external/audio/media/1", Uri.parse(Settings.System.getString(host.app.getContentResolver(),
                Settings.System.RINGTONE)).buildUpon().encodedAuthority("media").build().toString());
    }

    /** The media store of a device, as far as setting a ringtone uses it. */
    private static final class MediaStoreProvider extends ContentProvider
    {
        private final ContentValues[] inserted;

        MediaStoreProvider(final ContentValues[] inserted)
        {
            this.inserted = inserted;
        }

        @Override
        public Uri insert(final Uri uri, final ContentValues values)
        {
            // Keeps the last inserted values and names the new row with id 1.
            inserted[0] = values;
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public String getType(final Uri uri)
        {
            return "audio/ogg";
        }

        // Not used:
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /** Checks the message of the dialog shown and presses its OK button. */
    private static void confirm(final String message)
    {
        // The screens show the support AlertDialog, so its message view and button are read from
        // it.
        final android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlayerHost.idle();
    }

    @Test
    public void ringtonePermissionsAreAskedForWithAReason()
    {
        // With a rationale due, an explaining dialog comes before the permission request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextItem(screen.asset, R.string.audio_context_menu_notification_sound);
        confirm("Storage access is needed to save the track");
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answers the request as granted, then delivers what the screen started, so the
        // notification-sound request reaches the host.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.deliver();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtoneRequest().getIntExtra(EXTRA + "RINGTONE_TYPE", -1));

        final AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access refused, so the alarm-sound item first explains, then opens the
        // system settings screen for this package.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextItem(screen.asset, R.string.audio_context_menu_alarm_sound);
        confirm("Permission to change system settings is needed to set the sound");
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.gardedex.celinedionallsong", settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once access is allowed, returning from settings goes on to request the alarm sound.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.deliver();
        assertEquals(RingtoneManager.TYPE_ALARM, ringtoneRequest().getIntExtra(EXTRA + "RINGTONE_TYPE", -1));
    }

    @Test
    public void sharesWhatIsPlayingAndATrack()
    {
        row(screen.asset).performClick();
        host.deliver();
        menu(R.id.share);
        assertEquals("Listening to " + screen.titles[screen.asset], sharedText());

        // The other row is the live stream if any, else the URL track, else the row after the
        // asset; live and URL shares add their address to the text.
        final int other = screen.live >= 0 ? screen.live : screen.url >= 0 ? screen.url : screen.asset + 1;
        contextItem(other, R.string.audio_context_menu_share);
        assertEquals("Listening to " + screen.titles[other] + (other == screen.live ? " " + LIVE_URI : other == screen.url ? " " + URL_URI : ""),
                sharedText());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone()
    {
        menu(R.id.goto_current_track);
        // Nothing has been played on a fresh screen, so there is no row to go to.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
