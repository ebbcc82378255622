/*
 * Fetches a stream server's status page in the background and turns the text inside its body into
 * a LoadResult of six numbers and a song title. doInBackground builds the status URL from the
 * stream's protocol, host and port, and on each failure path it records an error code and returns
 * null. onPostExecute runs on the main thread and passes the listener either the result, or the
 * error followed by an empty result. Cancelling clears the listener, so nothing is delivered after
 * a cancel.
 */
package com.gardedex.celinedionallsong;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads a live stream's SHOUTcast status line from "/7.html" on the stream's server.
 * Failures are reported with AudioLoadCallback.onError, followed by an empty LoadResult.
 */
public final class StreamInfoLoader extends AsyncTask<String, Void, LoadResult>
    implements MetadataTask
{
    private static final int TIMEOUT_MS = 10000;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
                                                         Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private AudioCallbacks.AudioLoadCallback listener;
    private String source;
    private int errorCode;

    public StreamInfoLoader(final AudioCallbacks.AudioLoadCallback listener)
    {
        this.listener = listener;
    }

    @Override
    protected final LoadResult doInBackground(final String... uris)
    {
        // Kept so onPostExecute can name the failing source in onError.
        source = uris[0];
        HttpURLConnection connection = null;
        try
        {
            final URL stream = new URL(source);
            // Only the path changes: a stream on port 8000 at any path gives the same host and
            // port with path /7.html; a port of -1, meaning none in the source, makes URL use the
            // protocol's default.
            final URL statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // -3 is set for any status other than 200. Further on, -1 is set for a body that does
            // not parse and -2 for an I/O failure, which includes a malformed URL because
            // MalformedURLException is an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                errorCode = -3;
                return null;
            }
            final LoadResult result = parse(readBody(connection.getInputStream()));
            if (result == null)
            {
                errorCode = -1;
            }
            return result;
        }
        catch (final IOException ex)
        {
            errorCode = -2;
            return null;
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every path, success or failure.
                connection.disconnect();
            }
        }
    }

    @Override
    protected final void onPostExecute(final LoadResult result)
    {
        // A cancelled task or a cleared listener delivers nothing.
        if (this.isCancelled() || this.listener == null)
        {
            return;
        }

        if (result == null)
        {
            this.listener.onError(source, errorCode);
            // The empty result follows the error so a failed load still ends with onLoaded.
            this.listener.onLoaded(LoadResult.empty());
            return;
        }
        this.listener.onLoaded(result);
    }

    @Override
    protected final void onCancelled()
    {
        this.listener = null;
    }

    private static String readBody(final InputStream in) throws IOException
    {
        // try-with-resources closes the response stream; the whole body is decoded as UTF-8.
        try (InputStream input = in)
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** "current,status,peak,max,unique,bitrate,song title" inside the body; null if it isn't one. */
    private static LoadResult parse(final String html)
    {
        final Matcher body = BODY.matcher(html);
        if (!body.find())
        {
            return null;
        }
        // The limit of 7 keeps commas inside the title: "12,1,40,100,9,128,A, B" gives a seventh
        // field "A, B". Exactly six fields give an empty title, and fewer than six give null. Any
        // of the first six fields that does not parse as an int also gives null, below.
        final String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 6)
        {
            return null;
        }
        try
        {
            return new LoadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                                  Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                                  Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                                  fields.length == 7 ? fields[6] : "");
        }
        catch (final NumberFormatException ex)
        {
            return null;
        }
    }
} // class StreamInfoLoader
