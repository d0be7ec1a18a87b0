/*
 * Streams an HTTP response into a file: download opens the connection, checks the status and
 * content type, announces the length, then copy writes the body buffer by buffer, asking the
 * listener after each buffer whether to stop. The connection is always disconnected, and both
 * streams are always closed once copy starts.
 */
package com.ixlerel.dev470543.app722148;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a uri into a file over HttpURLConnection, reporting progress after each buffer. A
 * response that is not 2xx or whose MIME type is refused fails with an IOException; a failed or
 * stopped download leaves no file behind.
 */
public final class Downloader {

    public interface ProgressListener {
        /** Bytes written so far; returning true stops the download. */
        boolean onProgress(long bytes);

        /** The size the server announced, 0 when unknown; told before the first onProgress. */
        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    private Downloader() {
    }

    /**
     * acceptHeader and unacceptableMimeTypes may be null, which skips the header and the type
     * check. The calls block on network I/O, so this must run off the main thread.
     */
    public static void download(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " for " + uri);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are stripped before the lookup: "Audio/MPEG; charset=x"
                // becomes "audio/mpeg", so the set must hold lower-case types without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + uri);
            }
            // getContentLength gives -1 when the length is unknown, which is clamped to 0 here.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            copy(connection.getInputStream(), to, listener);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The buffer is filled completely before each write, so progress comes once per full buffer:
     * with an 8192-byte buffer and a 20000-byte body, the listener sees 8192, 16384 and 20000. A
     * body that ends exactly on a buffer boundary gets one extra pass that writes zero bytes and
     * repeats the last total.
     */
    private static void copy(InputStream in, File to, ProgressListener listener) throws IOException {
        boolean complete = false;
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[listener.getBufferSize()];
            long total = 0;
            boolean end = false;
            while (!end) {
                int filled = 0;
                int count = 0;
                while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) != -1)
                    filled += count;
                end = count == -1;
                out.write(buffer, 0, filled);
                total += filled;
                // Returning here skips complete = true, so the finally block deletes the partial
                // file.
                if (listener.onProgress(total))
                    return;
            }
            complete = true;
        } finally {
            in.close();
            out.close();
            // Runs after an exception as well as after a stop from the listener.
            if (!complete)
                to.delete();
        }
    }
}
