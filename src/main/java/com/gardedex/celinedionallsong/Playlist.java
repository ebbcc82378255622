/*
 * Ordered list of AudioItems with a current track and a play order used for stepping. currentIndex
 * points into the list, -1 for none; previous() and next() move by position, which goes through
 * playOrder in SHUFFLE and is the list index itself in SEQUENTIAL, so shuffling never reorders the
 * list. PlaylistBuilder makes a playlist from a screen's string arrays, optionally replacing
 * "playlist" entries with the tracks of an M3U file, and PlaylistFile saves and restores one as
 * JSON in internal storage. Both track progress with the same LoadState values: PENDING, then
 * RUNNING, then DONE, FAILED or CANCELLED.
 */
package com.gardedex.celinedionallsong;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A screen's ordered track list with its current track and play order; built by
 * {@link PlaylistBuilder} from the screen's arrays or read by {@link PlaylistFile}.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistOrder
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum PlaylistSource
    {
        AUTOMATIC
    }

    public enum PlaylistTrigger
    {
        MANUAL, AUTOMATIC
    }

    public String id;
    public String title;
    public String folder;
    public PlaylistSource source;
    public PlaylistOrder order;
    public RepeatMode repeatMode;
    public String activityClassName;
    /**
     * Not part of the saved JSON, so a playlist read back by PlaylistFile starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Kept as passed in; build() hands over a copy of the builder's list, so later builder changes
     * do not reach the playlist.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1, in list order at construction; position() and indexAt() consult
     * it only in SHUFFLE order.
     */
    private final List<Integer> playOrder = new ArrayList<>();
    private int currentIndex = -1;

    private Playlist(final String id, final String title, final String folder, final PlaylistSource source,
                     final PlaylistOrder order, final RepeatMode repeatMode, final String activityClassName,
                     final List<AudioItem> items, final int currentIndex)
    {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.source = source;
        this.order = order;
        this.repeatMode = repeatMode;
        this.activityClassName = activityClassName;
        this.items = items;
        for (int i = 0; i < items.size(); i++)
        {
            playOrder.add(i);
        }
        // Set before shuffling so shuffle() can put the current track first; an out-of-range value
        // becomes -1.
        setCurrentIndex(currentIndex);
        if (order == PlaylistOrder.SHUFFLE)
        {
            shuffle();
        }
    }

    /** True if an entry of the arrays with a file is of type "playlist" (an M3U to expand). */
    public static boolean isExpandable(final Context c, final int typesRes, final int filesRes)
    {
        final Resources res = c.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++)
        {
            // Only entries with a non-empty file count, and since a missing or unknown type word
            // never resolves to EXPANDABLE, only an explicit "playlist" word makes this true.
            if (!files[i].isEmpty() && AudioItem.TrackType.fromString(entry(types, i), files[i]) == AudioItem.TrackType.EXPANDABLE)
            {
                return true;
            }
        }
        return false;
    }

    public static void prepareComparison()
    {
    }

    public int size()
    {
        return items.size();
    }

    public boolean isSamePlaylist(final Playlist other)
    {
        // Identity is the id alone; two playlists with null ids count as the same.
        return other != null && Objects.equals(id, other.id);
    }

    public boolean isEqualTo(final Object o)
    {
        // Equal means the same id, the same size and the same uri at every position; titles, types
        // and the current track are ignored.
        if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o) || ((Playlist) o).size() != size())
        {
            return false;
        }
        for (int i = 0; i < size(); i++)
        {
            if (!items.get(i).uri.equals(((Playlist) o).items.get(i).uri))
            {
                return false;
            }
        }
        return true;
    }

    public boolean isIdenticalTo(final Playlist other)
    {
        // Reference identity, unlike isEqualTo.
        return other == this;
    }

    /** A new random play order that starts with the current track; the list order is unchanged. */
    public void shuffle()
    {
        Collections.shuffle(playOrder);
        if (currentIndex >= 0)
        {
            // Removes by value, not by position, because the argument is an Integer. Example: 4
            // tracks, current 2, shuffled to [3,0,2,1]; removing 2 gives [3,0,1] and inserting it
            // at the front gives [2,3,0,1].
            playOrder.remove(Integer.valueOf(currentIndex));
            playOrder.add(0, currentIndex);
        }
    }

    public void setCurrentIndex(final int index)
    {
        // Any index outside 0..size-1 means no current track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public AudioItem getItem(final int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(final int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(final int index)
    {
        // Never true for -1, so no index counts as current when nothing is selected.
        return index == currentIndex && index >= 0;
    }

    public String getUri(final int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** One step back along the play order; from the first track to the last only when repeating all. */
    public void previous()
    {
        if (items.isEmpty())
        {
            return;
        }
        // Example with three tracks in SEQUENTIAL order: from index 0 with OFF or ONE_TRACK it
        // stays on 0, with ALL_TRACKS it goes to 2. With no current track position is -1, which
        // also lands on position 0.
        int position = position();
        if (position > 0)
        {
            position--;
        }
        else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS)
        {
            // In SHUFFLE this is the last position of playOrder, not necessarily the last list
            // entry.
            position = items.size() - 1;
        }
        else
        {
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    /** One step on along the play order: a manual step wraps, the end of a track follows the repeat mode. */
    public void next(final PlaylistTrigger trigger)
    {
        if (items.isEmpty())
        {
            return;
        }
        if (trigger == PlaylistTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
        {
            // At the end of a track under ONE_TRACK the current index stays, so the same track
            // plays again; a manual step still moves on.
            return;
        }
        // With no current track position() is -1, so the step lands on position 0.
        final int position = position() + 1;
        if (position < items.size())
        {
            currentIndex = indexAt(position);
        }
        else
        {
            // Past the end, a manual step or ALL_TRACKS wraps to position 0 and otherwise the
            // index becomes -1. Example: three tracks, current at position 2, AUTOMATIC with OFF
            // gives -1.
            currentIndex = trigger == PlaylistTrigger.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? indexAt(0) : -1;
        }
    }

    public int indexOf(final AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Uses matches(), so the uri and the track type must both agree and an empty uri is
            // never found.
            if (items.get(i).matches(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Compares the uri only, whatever the track type; the first equal entry wins.
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    private int position()
    {
        if (currentIndex < 0)
        {
            return -1;
        }
        // In SHUFFLE the position is where currentIndex sits in playOrder, found by a linear
        // search.
        return order == PlaylistOrder.SHUFFLE ? playOrder.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(final int position)
    {
        return order == PlaylistOrder.SHUFFLE ? playOrder.get(position) : position;
    }

    private static String entry(final String[] values, final int i)
    {
        // Returns "" for a null array, an index past a shorter array or a null entry.
        return values != null && i < values.length && values[i] != null ? values[i] : "";
    }

    private static String folderOf(final String id)
    {
        final int slash = id == null ? -1 : id.indexOf('/');
        // The text before the first slash: "songs/main" gives "songs", an id without a slash gives
        // "".
        return slash < 0 ? "" : id.substring(0, slash);
    }

    /**
     * Builds a playlist from a screen's string-arrays; as the managers' expander it also replaces
     * each "playlist" entry by the tracks of the M3U file it names.
     */
    public static class PlaylistBuilder
    {
        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so the unsynchronized isPending, isRunning and isCancelled see changes made
         * under the builder's lock on another thread.
         */
        private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

        /**
         * Leaves id and title null until they are set.
         */
        public PlaylistBuilder(final Context c)
        {
        }

        public PlaylistBuilder(final String id, final String title)
        {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(final Context c, final int filesRes, final int titlesRes,
                                             final int descriptionsRes, final int typesRes)
        {
            final Resources res = c.getResources();
            final String[] files = res.getStringArray(filesRes);
            final String[] titles = res.getStringArray(titlesRes);
            final String[] descriptions = res.getStringArray(descriptionsRes);
            final String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++)
            {
                // Entries with an empty file are skipped; the others are added as they are, so a
                // "playlist" entry stays one EXPANDABLE item instead of being expanded.
                if (!files[i].isEmpty())
                {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                            AudioItem.TrackType.fromString(entry(types, i), files[i])));
                }
            }
            return this;
        }

        public PlaylistBuilder expand(final String[] files, final String[] titles, final String[] descriptions,
                                      final String[] types)
        {
            synchronized (this)
            {
                // The check and the switch to RUNNING happen under one lock, so only the first
                // call expands; later or concurrent calls, and calls after cancel(), return at
                // once.
                if (state != PlaylistFile.LoadState.PENDING)
                {
                    return this;
                }
                state = PlaylistFile.LoadState.RUNNING;
            }
            try
            {
                for (int i = 0; i < files.length; i++)
                {
                    // Checked once per array entry, so a cancel during an M3U read takes effect
                    // only at the next entry.
                    if (isCancelled())
                    {
                        // Returning without finish() leaves the state CANCELLED, which makes
                        // build() return null.
                        return this;
                    }
                    final String file = entry(files, i);
                    if (file.isEmpty())
                    {
                        continue;
                    }
                    final AudioItem.TrackType type = AudioItem.TrackType.fromString(entry(types, i), file);
                    if (type == AudioItem.TrackType.EXPANDABLE)
                    {
                        // Tracks of the M3U file share this entry's description; the entry's own
                        // title is not used.
                        readM3u(file, entry(descriptions, i));
                    }
                    else
                    {
                        items.add(new AudioItem(file, entry(titles, i), entry(descriptions, i), type));
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // finish() changes only a RUNNING state, so a cancel that arrived first stays
                // CANCELLED.
                finish(PlaylistFile.LoadState.FAILED);
                return this;
            }
            finish(PlaylistFile.LoadState.DONE);
            return this;
        }

        private void readM3u(final String file, final String description) throws IOException
        {
            // Remote by an http or https prefix; anything else is an asset under the folder of the
            // id, e.g. id "songs/main" and file "list.m3u" open "songs/list.m3u".
            final boolean remote = file.startsWith("http://") || file.startsWith("https://");
            final String folder = folderOf(id);
            HttpURLConnection connection = null;
            final InputStream in;
            if (remote)
            {
                connection = (HttpURLConnection) new URL(file).openConnection();
                in = connection.getInputStream();
            }
            else
            {
                in = AudioApplication.get().getAssets().open(folder.isEmpty() ? file : folder + "/" + file);
            }
            // Closing the reader also closes the input stream; the connection itself is released
            // in finally.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
            {
                String trackTitle = "";
                String line;
                while ((line = reader.readLine()) != null)
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        final int comma = line.indexOf(',');
                        // The title is the text after the first comma: "#EXTINF:215,Artist - Song"
                        // gives "Artist - Song". It applies to the next path line only and is then
                        // cleared.
                        trackTitle = comma < 0 ? "" : line.substring(comma + 1).trim();
                    }
                    else if (!line.isEmpty() && !line.startsWith("#"))
                    {
                        // Other lines starting with "#" are skipped; paths with an http or https
                        // prefix become URL tracks and all others ASSET tracks, so an M3U never
                        // yields live streams.
                        final boolean url = line.startsWith("http://") || line.startsWith("https://");
                        items.add(new AudioItem(line, trackTitle, description,
                                url ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET));
                        trackTitle = "";
                    }
                }
            }
            finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
        }

        private synchronized void finish(final PlaylistFile.LoadState end)
        {
            // A state already moved to CANCELLED by cancel() is kept.
            if (state == PlaylistFile.LoadState.RUNNING)
            {
                state = end;
            }
        }

        public boolean isPending()
        {
            return state == PlaylistFile.LoadState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistFile.LoadState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == PlaylistFile.LoadState.CANCELLED;
        }

        public synchronized void cancel()
        {
            // Unconditional, even after DONE, so build() returns null from then on.
            state = PlaylistFile.LoadState.CANCELLED;
        }

        /** The playlist, or null if the expansion was cancelled or failed. */
        public Playlist build()
        {
            // PENDING, RUNNING and DONE all build; a RUNNING builder yields the items gathered so
            // far.
            if (state == PlaylistFile.LoadState.CANCELLED || state == PlaylistFile.LoadState.FAILED)
            {
                return null;
            }
            // The item list is copied and no current track is chosen (-1).
            return new Playlist(id, title, folderOf(id), source, order, repeatMode, activityClassName,
                    new ArrayList<>(items), -1);
        }
    } // class PlaylistBuilder

    /**
     * Reads and writes a playlist as JSON in an internal file ("AudioNNNNNN_playlist.json").
     */
    public static class PlaylistFile
    {
        public enum LoadState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Public and volatile: another thread cancels by setting CANCELLED, which load() checks
         * before starting, between reads and before publishing its result.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long lastModified;

        /**
         * The playlist to save, or the one load() read; createPlaylist() returns it only in DONE.
         */
        private Playlist playlist;

        public PlaylistFile()
        {
        }

        public PlaylistFile(final Playlist toSave)
        {
            this.playlist = toSave;
        }

        public boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        public void load(final Context c, final String filename) throws IOException
        {
            if (isCancelled())
            {
                return;
            }
            // Replaces whatever state an earlier call left, including DONE or FAILED.
            state = LoadState.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.openFileInput(filename))
            {
                // Taken when the file opens, before its content is read.
                lastModified = c.getFileStreamPath(filename).lastModified();
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                {
                    if (isCancelled())
                    {
                        // A cancel during reading returns with nothing parsed and the state left
                        // CANCELLED.
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            }
            catch (IOException e)
            {
                // A missing file arrives here as FileNotFoundException, so it too marks FAILED
                // before being rethrown.
                state = LoadState.FAILED;
                throw e;
            }
            try
            {
                // The bytes are decoded as UTF-8 only once the whole file is read; an unknown enum
                // name in the JSON makes valueOf throw IllegalArgumentException, which is reported
                // like a JSON error.
                final Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
                // A cancel that arrives during parsing discards the result.
                if (!isCancelled())
                {
                    playlist = loaded;
                    state = LoadState.DONE;
                }
            }
            catch (JSONException | IllegalArgumentException e)
            {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist createPlaylist(final Context c)
        {
            return state == LoadState.DONE ? playlist : null;
        }

        public void save(final Context c, final String filename) throws IOException
        {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces the file's contents; playlist must be set, as toJson reads its
            // items.
            try (OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                // DONE is set only after the whole JSON is written.
                state = LoadState.DONE;
            }
            catch (IOException e)
            {
                state = LoadState.FAILED;
                throw e;
            }
            catch (JSONException e)
            {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(final Playlist p) throws JSONException
        {
            final JSONArray tracks = new JSONArray();
            for (final AudioItem item : p.items)
            {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.trackType.toWord())
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
            }
            // With org.json, put with a null value removes the key, so a null title or
            // activityClassName is simply absent, which is why fromJson checks has() for both.
            // playOrder and playbackState are not stored, so a SHUFFLE playlist gets a new order
            // when read back.
            return new JSONObject().put("id", p.id).put("title", p.title).put("folder", p.folder)
                    .put("source", p.source.name()).put("order", p.order.name())
                    .put("repeatMode", p.repeatMode.name()).put("activityClassName", p.activityClassName)
                    .put("currentIndex", p.currentIndex).put("tracks", tracks);
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException
        {
            final JSONArray tracks = json.getJSONArray("tracks");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++)
            {
                final JSONObject track = tracks.getJSONObject(i);
                final String uri = track.getString("uri");
                // The type word written by toWord() parses back to the same type; a missing word
                // goes by the uri.
                final AudioItem item = new AudioItem(uri, track.optString("title"), track.optString("description"),
                        AudioItem.TrackType.fromString(track.optString("type"), uri));
                item.album = track.optString("album");
                item.artist = track.optString("artist");
                item.year = track.optString("year");
                items.add(item);
            }
            // id, source, order, repeatMode and tracks are required and throw JSONException when
            // absent; folder defaults to "", currentIndex to -1, and an out-of-range index also
            // becomes -1 in the constructor.
            return new Playlist(json.getString("id"), json.has("title") ? json.getString("title") : null,
                    json.optString("folder"), PlaylistSource.valueOf(json.getString("source")),
                    PlaylistOrder.valueOf(json.getString("order")), RepeatMode.valueOf(json.getString("repeatMode")),
                    json.has("activityClassName") ? json.getString("activityClassName") : null,
                    items, json.optInt("currentIndex", -1));
        }
    } // class PlaylistFile
} // class Playlist
