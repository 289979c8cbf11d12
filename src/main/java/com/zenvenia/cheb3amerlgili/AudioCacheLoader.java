/*
 * Runs on IntentService's worker thread, one request at a time. It loads a cache file with
 * AudioCacheMap.load, registers the result with AudioCacheService, and answers by a local
 * broadcast whose action ends in the outcome. It never merges or deletes anything itself:
 * MERGE_AND_DELETE is only echoed back so that the receiver can act on it.
 */
package com.zenvenia.cheb3amerlgili;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file named by FILENAME and registers its map under that name, then replies
 * LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read. Every reply
 * carries FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        String result;
        try {
            // registerCacheMap runs only when load returns, so a failed read registers nothing.
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (Exception ex) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        reply.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
