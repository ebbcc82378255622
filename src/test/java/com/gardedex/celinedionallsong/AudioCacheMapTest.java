/*
 * Tests how AudioCacheMap merges another map, with its deletion callback and file removal, and the
 * names makeFileName derives from URLs. The map helper builds a map with one key, file name and
 * cached flag, and creates that file in the map's directory so deletions can be seen on disk.
 */
package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    private static AudioCacheMap map(final String key, final String file, final boolean cached) throws Exception
    {
        // The merge test looks for the screen map's file under the global map's directory, so both
        // maps built here are expected to share it.
        final AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(key, file);
        map.setFlag(key, cached);
        final File dir = new File(map.getDirectory());
        dir.mkdirs();
        new File(dir, file).createNewFile();
        return map;
    }

    @Test
    public void mergeKeepsTheCachedEntryAndDeletesTheOtherFile() throws Exception
    {
        // AsyncTasks run inline, and with the looper idle after merge, the deletions finish before
        // the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final List<String> deleted = new ArrayList<>();
        final AudioCacheMap global = map("http://a/1.ogg", "old1.ogg", false);
        // Records key, file name and success of each deletion as one string, so the expected list
        // checks both which files went and their order.
        global.deleteListener = (key, path, ok) -> deleted.add(key + " " + new File(path).getName() + " " + ok);
        final AudioCacheMap screen = map("http://a/1.ogg", "new1.ogg", true);
        global.setFileName("http://a/2.ogg", "mine2.ogg");
        global.setFlag("http://a/2.ogg", true);
        screen.setFileName("http://a/2.ogg", "theirs2.ogg");
        screen.setFlag("http://a/2.ogg", true);
        screen.setFileName("http://a/3.ogg", "3.ogg");

        global.merge(screen);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("new1.ogg", global.getItem("http://a/1.ogg").fileName); // the cached entry wins
        assertEquals("mine2.ogg", global.getItem("http://a/2.ogg").fileName); // both cached: this map's
        assertEquals("3.ogg", global.getItem("http://a/3.ogg").fileName); // a key it lacked
        // Only losing files are deleted: old1 lost to a cached entry, theirs2 lost a tie of cached
        // entries, and key 3 had no rival.
        assertEquals(Arrays.asList("http://a/1.ogg old1.ogg true", "http://a/2.ogg theirs2.ogg true"), deleted);
        assertFalse(new File(global.getDirectory(), "old1.ogg").exists());
        assertTrue(new File(global.getDirectory(), "new1.ogg").exists());
    }

    @Test
    public void makeFileNameKeepsTheLastSegmentAsASafeName()
    {
        final AudioCacheMap map = AudioCacheMap.DEFAULT;
        final String uri = "http://a/songs/My%20Heart%20(live).ogg?x=1";
        // Expected: hex hash of the whole URI, an underscore, then the decoded last segment with
        // the query dropped and spaces and parentheses made underscores, so "My Heart (live).ogg"
        // becomes "My_Heart__live_.ogg".
        assertEquals(Integer.toHexString(uri.hashCode()) + "_My_Heart__live_.ogg", map.makeFileName(uri));
        // A URI with no last segment gets "audio" after the hash.
        assertEquals(Integer.toHexString("http://a/".hashCode()) + "_audio", map.makeFileName("http://a/"));
    }
}
