/*
 * Runs as a JUnit test only to reuse Robolectric. It drives the real service through AndroidHost
 * and prints its results instead of asserting them.
 */
package com.zenvenia.cheb3amerlgili;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: binds AudioCacheService, selects the cache named by -Dcache, sends one DOWNLOAD
 * intent for each uri in -Duris (separated by spaces), and prints what the service broadcasts,
 * then each item's status and file path. The plain test run leaves it out; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        // The service's binder carries the service itself, used here as an AudioCacheApi.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) host.service.onBind(new Intent())).getService();
        host.service.selectFile(System.getProperty("cache", "example"), false);
        // Uris are trimmed and split on runs of whitespace, so "a  b " gives a and b.
        String[] uris = System.getProperty("uris", "").trim().split("\\s+");
        for (String uri : uris) {
            host.app.startService(host.action("DOWNLOAD").putExtra(AndroidHost.EXTRA + "FROM_URI", uri));
        }
        // settle returns only after every started worker has finished and the main looper is idle,
        // so the printout covers all broadcasts.
        host.settle();
        for (Intent intent : host.broadcasts) {
            System.out.println(intent.getAction() + " " + intent.getExtras());
        }
        for (String uri : uris) {
            System.out.println(uri + ": " + api.getItem(uri).getStatus() + " " + api.getFilePath(uri));
        }
    }
}
