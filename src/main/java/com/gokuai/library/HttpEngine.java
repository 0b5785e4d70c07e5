/*
 * A shared engine for form POSTs that answer with JSON and for file downloads, both run on one
 * cached thread pool and reported back through runOnMain. For a post, the worker sends the form,
 * parses the JSON with Gson into the given type, passes it through onReply, and deliver hands it
 * to the listener. Subclasses can change results through onReply and reuse executor, gson and
 * runOnMain.
 */
package com.gokuai.library;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilFile;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests in the background and hands their results to the listener on the main thread:
 * {@code onRequestStart} at once, then {@code onReceivedData} and {@code onRequestEnd}. The errorId is
 * {@link #ERROR_NETWORK} when the server can't be reached; a server error or a reply that can't be
 * parsed gives a null result with errorId 0.
 */
public class HttpEngine {
    /**
     * The only error code set here. 0 means there was no network failure, even when the result is
     * null.
     */
    public static final int ERROR_NETWORK = 1;
    /**
     * Used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MS = 15000;
    private static HttpEngine instance;

    /**
     * A cached pool gives each request an idle thread or a new one, so requests run in parallel
     * with no fixed limit.
     */
    protected final ExecutorService executor = Executors.newCachedThreadPool();
    protected final Gson gson = new Gson();

    public interface DataListener {
        void onReceivedData(int apiId, Object object, int errorId);

        void onRequestStart(int apiId);

        void onRequestEnd(int apiId);
    }

    public interface DownloadListener {
        void onProgress(int progress);

        void onFileDownload(boolean success, int errorType);
    }

    /**
     * Created lazily under synchronization, so only one engine exists.
     */
    public static synchronized HttpEngine getInstance() {
        if (instance == null) {
            instance = new HttpEngine();
        }
        return instance;
    }

    /** Posts {@code nameValues} (name, value, name, value...) as a form to {@code url}; the JSON reply is parsed as {@code type}. */
    protected void post(final DataListener listener, final int apiId, final String url, final Type type,
                        final String... nameValues) {
        // This runs on the caller's thread, before the work is queued.
        listener.onRequestStart(apiId);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                int errorId = 0;
                try {
                    String reply = postForm(url, nameValues);
                    // A reply other than 200 skips parsing and delivers null; a parsed reply goes
                    // through onReply first.
                    result = reply == null ? null : onReply(apiId, gson.fromJson(reply, type));
                } catch (IOException e) {
                    // A failure to connect, write or read is logged and reported as ERROR_NETWORK.
                    DebugFlag.logBugTracer(url + ": " + e);
                    errorId = ERROR_NETWORK;
                } catch (JsonParseException | IllegalStateException e) {
                    // JSON that is malformed or doesn't fit the type is logged; the result stays
                    // null and errorId stays 0.
                    DebugFlag.logBugTracer(url + ": bad reply " + e);
                }
                // Every path above reaches this call, so each handled request ends with
                // onRequestEnd.
                deliver(listener, apiId, result, errorId);
            }
        });
    }

    /** Called in the background with each parsed result before it is delivered; returns what is delivered. */
    protected Object onReply(int apiId, Object result) {
        return result;
    }

    private void deliver(final DataListener listener, final int apiId, final Object result, final int errorId) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A screen that is already gone gets no callbacks at all, not even onRequestEnd.
                if (listener instanceof Activity && ((Activity) listener).isDestroyed()
                        || listener instanceof Fragment && !((Fragment) listener).isAdded()) {
                    return;
                }
                listener.onReceivedData(apiId, result, errorId);
                listener.onRequestEnd(apiId);
            }
        });
    }

    /** The reply body, or null when the server answers with an HTTP error. */
    private static String postForm(String url, String... nameValues) throws IOException {
        StringBuilder form = new StringBuilder();
        // Reads the arguments in pairs; a trailing name with no value is ignored.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            // A pair whose value is null is left out. For example, ("a","1","b",null,"c","x y")
            // gives a=1&c=x+y.
            if (nameValues[i + 1] != null) {
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(nameValues[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
            }
        }
        HttpURLConnection conn = open(url);
        try {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The stream is closed before the response code is asked for, which finishes the
            // request body.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // Any status other than 200 gives null instead of throwing.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                // The whole body is read into memory.
                return new String(UtilFile.readAll(in), "UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    /**
     * Downloads {@code url} to {@code savePath}, reporting the percentage done and then the outcome on the
     * main thread; errorType is {@link #ERROR_NETWORK} when the download broke off.
     */
    public void downloadFileAsync(final String url, final String savePath, final DownloadListener listener,
                                  final long fileSize) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                int errorType = 0;
                try {
                    // A false result from download, for a reply other than 200, gives success
                    // false with errorType 0.
                    success = download(url, new File(savePath), listener, fileSize);
                } catch (IOException e) {
                    DebugFlag.logBugTracer(url + ": " + e);
                    errorType = ERROR_NETWORK;
                }
                final boolean ok = success;
                final int error = errorType;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFileDownload(ok, error);
                    }
                });
            }
        });
    }

    private boolean download(String url, File file, final DownloadListener listener, long fileSize) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // The server's Content-Length is used first, and fileSize only when the server sends
            // none.
            long total = conn.getContentLength() > 0 ? conn.getContentLength() : fileSize;
            // Missing parent folders are created, and an existing file is overwritten.
            file.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                long done = 0;
                int shown = -1;
                // A read or write failure partway through leaves a partial file and reaches
                // downloadFileAsync as ERROR_NETWORK.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    // For example, a total of 200 with 50 bytes done gives 25. min caps the value
                    // at 100 if more data arrives than expected, and with no known size it stays
                    // 0.
                    final int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                    // Progress is posted only when the percentage changes, so the main thread gets
                    // at most 101 updates.
                    if (percent != shown) {
                        shown = percent;
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(percent);
                            }
                        });
                    }
                }
            }
            return true;
        } finally {
            conn.disconnect();
        }
    }

    protected static void runOnMain(Runnable runnable) {
        // The Handler runs on the main looper, so every listener callback runs on the UI thread in
        // the order it was posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
