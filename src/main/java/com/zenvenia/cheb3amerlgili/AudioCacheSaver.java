/*
 * Saves one registered cache map to its file on IntentService's worker thread and reports the
 * outcome by local broadcast. AudioCacheUpdater also uses notification(), so both workers show the
 * same ongoing sync notification while they run.
 */
package com.zenvenia.cheb3amerlgili;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME to the cache file of that name, then replies SAVED, or
 * ERROR when no map is registered or the write fails. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on the service's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start, before super queues the intent for the worker
        // thread, so the service is in the foreground before any request is handled.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // A name with no registered map is never read from disk here; the saver just replies
        // ERROR.
        if (cacheMap != null) {
            try {
                // Any failure in save, whether I/O or JSON, leaves result at ERROR.
                cacheMap.save(this, fileName);
                result = "SAVED";
            } catch (Exception ex) {
            }
        }
        Intent reply = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.audioplayer.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
