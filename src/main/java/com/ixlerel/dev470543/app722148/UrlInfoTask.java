/*
 * doInBackground resolves /7.html against the stream address, fetch reads up to about
 * MAX_PAGE_CHARS of it, and parse turns the body into a ResultData. Every failure, whether a bad
 * address, a network error, a non-200 reply or a malformed page, ends as ResultData.empty(), so
 * the result is never null.
 */
package com.ixlerel.dev470543.app722148;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the Shoutcast status page 7.html from the server of a stream address (the one parameter)
 * and parses its body, "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,
 * songtitle", into a ResultData. A server that cannot be reached or a page in another format gives
 * ResultData.empty().
 */
public class UrlInfoTask extends BaseInfoTask<String, ResultData> {

    /** Receives a station lookup's result, and status messages with their code. */
    public interface ResultListener {
        void onResult(ResultData result);

        void onStatus(String message, int code);
    }

    /**
     * Applies to both connecting and reading, so a silent server fails after about 15 s in each
     * phase.
     */
    private static final int TIMEOUT_MS = 15000;
    // The server may answer with the stream itself; the status page is far shorter than this.
    private static final int MAX_PAGE_CHARS = 8192;

    public UrlInfoTask(TaskCallback callback) {
        super(callback);
    }

    @Override
    protected ResultData doInBackground(String... uris) {
        try {
            ResultData result = parse(fetch(new URL(new URL(uris[0]), "/7.html")));
            return result != null ? result : ResultData.empty();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return ResultData.empty();
        }
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast serves the status page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 throws, and doInBackground turns that into empty().
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            StringBuilder page = new StringBuilder();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                char[] buffer = new char[1024];
                int count;
                // The cap is checked before each read, so the page can exceed it by up to one
                // buffer: 8191 chars plus 1024 gives at most 9215.
                while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /** The values inside the page's body; null when the page is not in the 7.html format. */
    private static ResultData parse(String page) {
        // Tags are found in a lowercased copy, and those indices are then used on the original
        // page so the title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // The search for the closing tag starts at start; if start is -1 it covers the whole
        // string, and the start < 0 test rejects that case.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // A limit of 7 keeps any commas in the song title inside the last value, e.g.
        // 5,1,9,100,4,128,A, B gives the title "A, B".
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        // The title is then HTML-decoded, so &amp; becomes &.
        if (values.length < 7) {
            return null;
        }
        // A value that is not a number throws NumberFormatException: not the 7.html format either.
        return new ResultData(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
                Html.fromHtml(values[6]).toString());
    }
}
