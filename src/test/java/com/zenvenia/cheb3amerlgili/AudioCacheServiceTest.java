/*
 * Checks AudioCacheService from the outside, as an app would. It starts the service with actions,
 * calls its API, and reads back the broadcasts AndroidHost collects and the files on disk. Each
 * test gets a new AndroidHost, so broadcasts and services from an earlier test are not seen.
 */
package com.zenvenia.cheb3amerlgili;

import static com.zenvenia.cheb3amerlgili.AndroidHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    /**
     * Marks uri as cached in the current map under fileName, and returns its file (not created).
     */
    private File cached(String uri, String fileName) {
        // setFileName isn't part of AudioCacheApi, so the current map is changed directly; the
        // flag is set through the service.
        host.service.currentCacheMap.setFileName(uri, fileName);
        host.service.setFlagged(uri, true);
        File file = new File(host.service.getFilePath(uri));
        // The cache folder may not exist on the test's storage, so it is created here for the
        // tests' createNewFile and mkdirs calls.
        file.getParentFile().mkdirs();
        return file;
    }

    @Test
    public void startsAndBinds() throws Exception {
        host.app.startService(host.action("START"));
        host.settle();
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        assertSame(host.service, ((ServiceBinder<?>) host.service.onBind(new Intent())).getService());
    }

    @Test
    public void stateSetThroughTheApiComesBack() throws Exception {
        AudioCacheApi api = host.service;
        String uri = "http://127.0.0.1/state.mp3";
        assertFalse(api.hasItem(uri));
        assertEquals("", api.getFilePath(uri));
        api.setStatus(uri, CacheItem.Status.DOWNLOADING);
        api.setProgress(uri, 40);
        api.setFlagged(uri, true);
        // The STATUS_CHANGE broadcast arrives only once the main looper runs, so settle must come
        // before reading it.
        host.settle();
        assertEquals(CacheItem.Status.DOWNLOADING, api.getItem(uri).getStatus());
        assertEquals(40, api.getItem(uri).getProgress());
        assertTrue(api.hasItem(uri));
        assertTrue(api.isInCache(uri));
        Intent change = host.heard("STATUS_CHANGE").get(0);
        // STATUS carries the enum name, and FILE carries the uri rather than a file path.
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void deletesCachedItems() throws Exception {
        String uri = "http://127.0.0.1/delete.mp3";
        File file = cached(uri, "delete.mp3");
        file.createNewFile();
        host.app.startService(host.action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        // The deletion is reported asynchronously, so the test waits for the DELETED broadcast.
        host.runUntil(() -> !host.heard("DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(host.service.isInCache(uri));
        // After deletion the item reads as not cached, with status READY.
        assertEquals(CacheItem.Status.READY, host.service.getItem(uri).getStatus());
        assertEquals(file.getPath(), host.heard("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));

        String gone = "http://127.0.0.1/gone.mp3";
        // No file is created for this uri. delete still returns true and clears the flag at once,
        // with no waiting.
        cached(gone, "gone.mp3");
        assertTrue(host.service.delete(gone));
        assertFalse(host.service.isInCache(gone));

        String stuck = "http://127.0.0.1/stuck";
        // File.delete can't remove a folder that has content, so this deletion fails.
        File folder = cached(stuck, "stuck");
        new File(folder, "inside").mkdirs();
        // delete returns true even here, so its result means the deletion was started. The failure
        // comes later as ERROR, and the item stays cached.
        assertTrue(host.service.delete(stuck));
        host.runUntil(() -> !host.heard("ERROR").isEmpty());
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                host.heard("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(host.service.isInCache(stuck));
    }

    @Test
    public void savesAndLoadsTheCacheFile() throws Exception {
        // No file named saved exists yet, so selecting it produces exactly one ERROR broadcast.
        host.service.selectFile("saved", false);
        host.settle();
        assertEquals(1, host.heard("ERROR").size());
        // With ONLY_IF_CHANGED set and nothing changed, no file is written.
        host.app.startService(host.action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();
        assertFalse(host.app.getFileStreamPath("saved").exists());

        String uri = "http://127.0.0.1/saved.mp3";
        String path = cached(uri, "saved.mp3").getPath();
        host.service.setStatus(uri, CacheItem.Status.DOWNLOADED);
        // After a change, the same request writes the file, and SAVED names it.
        host.app.startService(host.action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();
        assertEquals("saved", host.heard("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // A new process: no map is registered, and the next service reads the file.
        host.service.onDestroy();
        // Registering null clears the registration under saved, so the next service can't reuse
        // the old map and must read the file.
        AudioCacheService.registerCacheMap("saved", null);
        AndroidHost next = new AndroidHost();
        next.service.selectFile("saved", false);
        next.settle();
        assertEquals("saved", next.heard("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(next.service.isInCache(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, next.service.getItem(uri).getStatus());
        // Only the file name is stored, and the path is rebuilt to the same value.
        assertEquals(path, next.service.getFilePath(uri));
    }

    @Test
    public void mergesAnOldCacheFileAndDeletesIt() throws Exception {
        String kept = "http://127.0.0.1/kept.mp3";
        String shared = "http://127.0.0.1/shared.mp3";
        // The old map has kept with a status only, and shared flagged with a file that really
        // exists on disk.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(kept, CacheItem.Status.DOWNLOADED);
        old.setFileName(shared, "old-shared.mp3");
        old.setFlagged(shared, true);
        File oldShared = new File(old.getFilePath(shared));
        oldShared.getParentFile().mkdirs();
        oldShared.createNewFile();
        old.save(host.app, "merge-old");

        host.service.selectFile("merge-current", false);
        // The current map names a different file for shared, so shared's old file is the one at
        // stake in the merge.
        host.service.currentCacheMap.setFileName(shared, "shared.mp3");
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merge-old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // Done when the old cache file is gone and LOADED was heard, which waits for both the
        // merge and the deletion.
        host.runUntil(() -> !host.app.getFileStreamPath("merge-old").exists() && !host.heard("LOADED").isEmpty());
        assertEquals("merge-old", host.heard("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(kept).getStatus());
        // The current map's file name wins for shared, while kept comes from the old file. This
        // matches merge run with the current map's items winning, which deletes old-shared.mp3 and
        // reports it as DELETED.
        assertEquals("shared.mp3", host.service.getItem(shared).getFileName());
        assertFalse(oldShared.exists());
        assertEquals(oldShared.getPath(), host.heard("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // Afterwards merge-old counts as not found and has no registered map, while merge-current
        // is still the registered current map.
        assertTrue(AudioCacheService.wasNotFound(host.app, "merge-old"));
        assertNull(AudioCacheService.getCacheMap("merge-old"));
        assertSame(host.service.currentCacheMap, AudioCacheService.getCacheMap("merge-current"));
    }
}
