/*
 * Handles each request on IntentService's worker thread. It opens the connection, rejects HTTP
 * errors and unwanted content types, streams into the part file while broadcasting progress, then
 * renames the part file into place. The volatile cancelled flag is the only state shared with the
 * main thread: onDestroy sets it, and the copy loop checks it after every read. Every reply copies
 * the request's extras under a FileDownloader.broadcast.* action.
 */
package com.zenvenia.cheb3amerlgili;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on its own thread, and replies through
 * LocalBroadcastManager with every extra of the request: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * ERROR or CANCELLED. The bytes go to a ".part" file first, so a failed or cancelled transfer
 * leaves nothing at TO_PATH.
 */
public class FileDownloader extends IntentService {

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
        File file = new File(toPath);
        // Unless OVERWRITE is set, an existing target is reported as DOWNLOADED without touching
        // the network.
        if (!intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false) && file.exists()) {
            reply(intent, "DOWNLOADED");
            return;
        }
        File part = new File(toPath + ".part");
        try {
            URLConnection connection = new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.example.audioplayer.extra.ACCEPT_HEADER");
            if (accept != null) {
                // Request properties must be set before the connection is made, and
                // getResponseCode below makes it.
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                if (http.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                }
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped first, so "audio/mpeg; charset=utf-8" is checked as
            // "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable type " + type);
            }
            reply(intent, "DOWNLOADING");
            // getContentLengthLong gives -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long read = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // Each read sends one PROGRESS broadcast with the running byte count. Once
                // cancelled is seen, the loop stops and the streams close.
                for (int count; (count = in.read(buffer)) >= 0 && !cancelled; ) {
                    out.write(buffer, 0, count);
                    read += count;
                    Intent progress = new Intent(intent);
                    progress.putExtra("com.example.audioplayer.extra.PROGRESS_BYTES", read);
                    progress.putExtra("com.example.audioplayer.extra.TOTAL_BYTES", total);
                    reply(progress, "PROGRESS");
                }
            }
            if (cancelled) {
                part.delete();
                reply(intent, "CANCELLED");
            } else if (part.renameTo(file)) {
                reply(intent, "DOWNLOADED");
            } else {
                // A failed rename is thrown into the catch below, so it also deletes the part file
                // and replies ERROR.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException ex) {
            part.delete();
            Intent error = new Intent(intent);
            // ERROR_MESSAGE holds the exception's toString, e.g. "java.io.IOException: HTTP 404
            // Not Found".
            error.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", ex.toString());
            reply(error, "ERROR");
        }
    }

    private void reply(Intent request, String name) {
        Intent intent = new Intent("com.example.audioplayer.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
