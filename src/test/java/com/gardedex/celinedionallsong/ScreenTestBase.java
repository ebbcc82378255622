/*
 * Base for the parameterized player screen tests. It starts the screen under test afresh through a
 * new PlayerHost before each test. Its helpers read visible text, click views, menu and context
 * menu items, and pop the intents the screen started. Every helper that acts on the screen calls
 * host.deliver() before returning, so assertions see the effects. managerRequests and
 * ringtoneRequest consume host.started, so each call sees only what came after the last one.
 */
package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/**
 * A player screen as Android starts it, with what its tests do on it (see {@link PlayerScreenTest#screens()}).
 */
abstract class ScreenTestBase
{
    /**
     * Local addresses of the live stream and the URL track. UrlTrackScreenTest registers metadata
     * under URL_URI.
     */
    static final String LIVE_URI = "http://localhost:8000/live";
    static final String URL_URI = "http://localhost:8000/audio/track.ogg";

    /**
     * A player screen and where its tracks are: an asset track (followed by another track), the live stream and the
     * URL track (-1: none); whether its playlist is expandable (listed through its playlist manager).
     */
    static final class Screen
    {
        final Class<? extends Activity> activity;
        final String[] titles;
        /**
         * Row indexes into titles and the RecyclerView children; -1 means the screen lacks that
         * kind of track.
         */
        final int asset;
        final int live;
        final int url;
        final boolean expandable;

        /**
         * Titles come last as varargs, one per listed row, in list order.
         */
        Screen(final Class<? extends Activity> activity, final int asset, final int live, final int url, final boolean expandable,
                final String... titles)
        {
            this.activity = activity;
            this.asset = asset;
            this.live = live;
            this.url = url;
            this.expandable = expandable;
            this.titles = titles;
        }

        @Override
        public String toString()
        {
            // Gives the parameterized test name through the "{0}" pattern, e.g. "Audio372343".
            return activity.getSimpleName();
        }
    }

    /** The screens of {@link PlayerScreenTest#screens()} that {@code test} accepts. */
    static List<Object[]> screensWith(final Predicate<Screen> test)
    {
        final List<Object[]> screens = new ArrayList<>();
        for (final Object[] screen : PlayerScreenTest.screens())
        {
            // Each parameter row holds the Screen at index 0.
            if (test.test((Screen) screen[0]))
            {
                screens.add(screen);
            }
        }
        return screens;
    }

    final Screen screen;
    PlayerHost host;
    Activity activity;

    ScreenTestBase(final Screen screen)
    {
        this.screen = screen;
    }

    @Before
    public void startScreen()
    {
        // A new host per test keeps the started intents and player state from leaking between
        // tests.
        host = new PlayerHost();
        activity = host.start(screen.activity, new Intent(host.app, screen.activity));
    }

    View row(final int index)
    {
        // getChildAt gives null for an index with no child view.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    String text(final View root, final int id)
    {
        final TextView view = root.findViewById(id);
        // Hidden views read as null, so a test can assert that a row such as SHOUTcast is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    String shown(final int id)
    {
        return text(activity.getWindow().getDecorView(), id);
    }

    void tap(final int id)
    {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    void menu(final int id)
    {
        shadowOf(activity).clickMenuItem(id);
        host.deliver();
    }

    /** Long-presses track {@code index} and picks the context menu item titled {@code titleRes}. */
    void contextItem(final int index, final int titleRes)
    {
        row(index).performLongClick();
        // The context menu is taken as the latest dialog and matched by its item labels. A missing
        // label fails the test instead of clicking nothing.
        final ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
        {
            if (items.getItemAtPosition(i).toString().equals(activity.getString(titleRes)))
            {
                shadowOf(items).performItemClick(i);
                host.deliver();
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(titleRes));
    }

    String sharedText()
    {
        // getNextStartedActivity consumes the intent, so each share is read once.
        final Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    Intent ringtoneRequest()
    {
        // Takes the last started intent and removes it, so managerRequests does not count it
        // later.
        final Intent request = host.started.remove(host.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        return request;
    }

    /** The track info dialog once it shows: its title, artist, album, year, SHOUTcast and description rows. */
    List<String> trackInfo()
    {
        // Waits for a support-library AlertDialog that is showing. Dismissing it at the end means
        // the next call must wait for a new dialog, not reuse this one.
        PlayerHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final List<String> rows = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
        {
            rows.add(text(dialog.getWindow().getDecorView(), id));
        }
        dialog.dismiss();
        return rows;
    }

    String[] listed()
    {
        final String[] listed = new String[screen.titles.length];
        for (int i = 0; i < listed.length; i++)
        {
            listed[i] = text(row(i), R.id.row_title);
        }
        return listed;
    }

    /** The playlist manager requests made since the last call, by action name. */
    List<String> managerRequests()
    {
        final List<String> actions = new ArrayList<>();
        for (final Intent intent : host.started)
        {
            if (intent.getComponent().getClassName().endsWith("_PlaylistManager"))
            {
                // Keeps the action's last segment, e.g. "...action.LOAD" gives "LOAD".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        // Clears every started intent, including non-manager ones, so the next call counts only
        // newer requests.
        host.started.clear();
        return actions;
    }
}
