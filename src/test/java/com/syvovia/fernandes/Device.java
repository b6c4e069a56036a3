/*
 * Drives services and the main looper for Robolectric tests. The constructor resets static state
 * and registers binders for the two bound services. service() keeps one controller per class name.
 * settle() repeatedly delivers queued start intents to those same instances, idles the main looper
 * and polls a condition. Because bind results and started intents both resolve through the running
 * map, a service that a screen binds and one started by an intent are the same object.
 */
package com.syvovia.fernandes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The tests' stand-in for Android's service plumbing: bind requests reach one real instance of
 * each bound service, and started-service intents are delivered to one running instance of
 * their service class, as the system does; the main looper runs what the services post.
 */
final class Device {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, because a started intent carries only its component's name.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Increases with every delivered start, so each onStartCommand gets a distinct id.
     */
    private int startId;

    Device() {
        // A test starts with no receivers, playlists or cache left by the screens of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio552786_PlaylistManager.setCurrentPlaylist(null);
        Audio552788_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache("audio_cache.dat", null);
        // External storage reads as mounted, so the Music directory is usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
        // Registered only for an intent with exactly this action and class and no data, so a bind
        // must match it to reach the cache service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.syvovia.fernandes.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            // create() runs onCreate once, on the first request, not on later lookups.
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Delivers started services and runs the main looper until the condition holds (10 s at most). */
    boolean settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Makes sure the instance exists before delivery, then finds it by the intent's
                // class name.
                service(serviceClass(intent));
                running.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
            // Runs only the tasks due now; the 20 ms sleep between rounds gives background threads
            // time to post their results.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return true;
            }
            sleep();
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Lets started services, background tasks and posted work run for a while. */
    void settle() {
        long end = System.currentTimeMillis() + 500;
        // The condition stays false until 500 ms have passed, so this always waits about that long
        // and never ends early.
        settle(() -> System.currentTimeMillis() > end);
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // An intent naming a class that cannot be found is a setup error in the test.
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
