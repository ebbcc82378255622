/*
 * Starts the app from the launch intent the package manager reports and walks every entry of the
 * first screen's list. For each entry it checks that the opened activity's label equals the entry
 * text and prints the mapping. It then starts that screen and presses home, which must start
 * Dashboard and finish the screen.
 */
package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher intent, prints what the first screen lists, opens each entry and goes up again
 * (README: {@code mvn -B -q test -Dtest=StartAppTest}).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest
{
    @Test
    public void theLauncherListsTheScreensAndOpensThem() throws Exception
    {
        final PlayerHost host = new PlayerHost();
        final PackageManager pm = host.app.getPackageManager();
        final Intent launch = pm.getLaunchIntentForPackage(host.app.getPackageName());
        // The launcher activity's class is resolved by name from the launch intent instead of
        // being named in the test.
        final Activity dashboard = host.start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        final ListView list = dashboard.findViewById(android.R.id.list);

        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            shadowOf(list).performItemClick(i);
            final Intent open = shadowOf(dashboard).getNextStartedActivity();
            final String title = list.getAdapter().getItem(i).toString();
            // The list entry's text must equal the label declared for the activity it opens.
            assertEquals(title, pm.getActivityInfo(open.getComponent(), 0).loadLabel(pm).toString());
            System.out.println(dashboard.getTitle() + " lists " + title + " -> " + open.getComponent().getShortClassName());

            final Activity screen = host.start(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open);
            // Home (up) must start Dashboard and finish the screen, not just return to it.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertEquals(Dashboard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }
}
