/*
 * Stands in for the system's service handling, built on Robolectric. The constructor resets
 * LocalBroadcastManager, registers the receiver and creates AudioCacheService. runUntil then
 * loops: it delivers queued startService intents, idles the main looper and checks a condition,
 * letting worker threads run in between. running and lastStartIds track each service instance and
 * its latest start id, which is how a worker that stopped itself is recognised.
 */
package com.zenvenia.cheb3amerlgili;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android system's part, for the example and the tests: creates the service named by each
 * started intent, delivers the intent to onStartCommand, and runs the main looper. It also keeps
 * every AudioCache.broadcast.* that it hears.
 */
class AndroidHost {

    static final String BROADCAST = "com.example.audioplayer.AudioCache.broadcast.";
    static final String EXTRA = "com.example.audioplayer.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final AudioCacheService service;
    /**
     * Holds one controller per service class name. AudioCacheService stays in it for the host's
     * life and is never treated as stopped.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();

    /**
     * LocalBroadcastManager keeps one instance in a static field, which Robolectric does not reset
     * between tests: it is cleared, as in a new process, so that no earlier test's service hears
     * this one's broadcasts.
     */
    AndroidHost() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "CANCELLED", "LOADED", "SAVED"}) {
            filter.addAction(BROADCAST + name);
        }
        // Every reply adds CATEGORY_DEFAULT, and a filter matches only intents whose categories it
        // lists, so the filter needs the category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), controller);
        service = controller.get();
    }

    /**
     * An AudioCache.action.* intent (the part after AudioCache.action.) for the service.
     */
    Intent action(String name) {
        // setClass gives the intent a component, which deliver needs in order to find the service
        // class.
        return new Intent("com.example.audioplayer.AudioCache.action." + name).setClass(app, AudioCacheService.class);
    }

    /**
     * Intents of that broadcast (the part after AudioCache.broadcast.), oldest first.
     */
    List<Intent> heard(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) found.add(intent);
        }
        return found;
    }

    void runUntil(BooleanSupplier done) throws InterruptedException {
        // Waits twenty seconds at most; on timeout the assertion lists everything heard so far.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                deliver(next);
            }
            // LocalBroadcastManager delivers through the main looper, so broadcasts reach the
            // receiver only when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; heard " + broadcasts);
            // The short sleep gives the IntentService worker threads time to progress between
            // polls.
            Thread.sleep(5);
        }
    }

    /**
     * Runs until every started worker has stopped itself and nothing is left to deliver.
     */
    void settle() throws InterruptedException {
        runUntil(() -> {
            for (ServiceController<? extends Service> controller : running.values()) {
                // A worker with a start it hasn't handled yet keeps the loop going.
                if (!(controller.get() instanceof AudioCacheService) && !stopped(controller.get())) return false;
            }
            return shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null;
        });
    }

    private boolean stopped(Service service) {
        // IntentService calls stopSelf with each start id as it finishes, and the service is done
        // only when that id is the last one delivered. Example: with starts 1 and 2 delivered,
        // stopSelf(1) is not enough and stopSelf(2) is.
        return shadowOf(service).getStopSelfId() == lastStartIds.get(service);
    }

    /**
     * Destroys a running service, as stopService does.
     */
    void stop(Class<? extends Service> type) {
        // Destroying calls onDestroy, which for FileDownloader sets cancelled. The next intent for
        // that class creates a new instance.
        running.remove(type.getName()).destroy();
    }

    /**
     * A service that stopped itself is destroyed first, and a new one is created, as Android does.
     */
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        // Without this step, a worker that has called stopSelf for its last start would be given
        // more work. A fresh instance starts with new state and start id 1.
        if (controller != null && !(controller.get() instanceof AudioCacheService) && stopped(controller.get())) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            controller = create(name, intent);
            running.put(name, controller);
        }
        Service target = controller.get();
        // Start ids count up from 1 for each instance, as Android's do.
        int startId = lastStartIds.getOrDefault(target, 0) + 1;
        lastStartIds.put(target, startId);
        target.onStartCommand(intent, 0, startId);
    }

    private static <T extends Service> ServiceController<T> create(String name, Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(name);
            // create runs only onCreate; deliver then calls onStartCommand with its own start id.
            return Robolectric.buildService(type, intent).create();
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
