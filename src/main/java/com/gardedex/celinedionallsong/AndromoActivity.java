/*
 * Base screen class that builds each player screen's layout and action bar and schedules a delayed
 * ad load. onCreate calls the subclass's setContentView hook, then turns on the up arrow only when
 * isParentReachable says a parent exists, and onPostCreate hands the theme's primary colour to
 * onToolbarSwatchReady. onStart posts onDelayedAdLoad one second later on the main thread and
 * onStop withdraws it. Up navigation goes to the first class name of getParentClassNamesArray, so
 * subclasses that enable it override both hooks together.
 */
package com.gardedex.celinedionallsong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: lays out the screen, offers up navigation to the parent screen
 * and calls the screens' hooks (toolbar colours, delayed ad load).
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Wait between onStart and the onDelayedAdLoad hook, in milliseconds.
     */
    private static final long AD_LOAD_DELAY_MS = 1000L;

    /**
     * Bound to the main looper so onDelayedAdLoad runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public final void run()
        {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether an activity has a parent screen to go up to.
     */
    public static class ParentChecker
    {
        public ParentChecker()
        {
        }

        /**
         * False when the activity is not an AndromoActivity, lists no parents, or its first parent
         * names a class that cannot be loaded or is the activity's own class, so a screen never
         * navigates up to itself.
         */
        public boolean isReachable(final Activity activity, final String style)
        {
            if (!(activity instanceof AndromoActivity))
            {
                return false;
            }
            final String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents.length == 0)
            {
                return false;
            }
            try
            {
                return Class.forName(parents[0]) != activity.getClass();
            }
            catch (final ClassNotFoundException ex)
            {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the action bar is read; getSupportActionBar can
        // return null, for instance under a theme without an action bar, hence the null check.
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    @Override
    protected void onPostCreate(final Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Passes the theme's colorPrimary as the background colour to the toolbar swatch hook.
        onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Each start posts a fresh one-second delay; a screen stopped within that second never
        // reaches onDelayedAdLoad, and the next onStart schedules it again.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Removing the callback keeps onDelayedAdLoad from firing while the screen is stopped.
        handler.removeCallbacks(delayedAdLoad);
    }

    public void onDelayedAdLoad()
    {
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // The home item only navigates when the screen reports a reachable parent; otherwise the
        // platform's handling applies.
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            final Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and clears the
            // screens above it instead of stacking a new copy, and finish() then removes this
            // screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addDefaultItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(final int resId)
    {
        setTitle(resId);
    }

    /**
     * The base answer is no parent; a subclass returning true must also return a non-empty array
     * from getParentClassNamesArray, since up navigation reads its first entry.
     */
    protected boolean isParentReachable()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTitleForAnalytics()
    {
        return "";
    }

    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    protected void onToolbarSwatchReady(final int backgroundColor, final int controlColor)
    {
    }
} // class AndromoActivity
