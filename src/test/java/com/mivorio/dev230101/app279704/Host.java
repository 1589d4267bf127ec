package com.mivorio.dev230101.app279704;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the Android host's part that Robolectric leaves out: connects the services the screen
 * binds, and hands every recorded startService intent on to its service.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /**
     * Creates the bound services and registers their binders, before the screen binds them: the
     * cache service for its own intent, the player for any other.
     */
    Host() {
        // A new process starts without the screens of earlier tests listening for local broadcasts.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails every test that builds a Host, not just one.
            throw new AssertionError(e);
        }
        Service cache = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class, cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Service player = Robolectric.buildService(SoundboardService.class).create().get();
        services.put(SoundboardService.class, player);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), player.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.get(type);
    }

    /** Runs posted work and started services until nothing is left. */
    void run() {
        // Capped at 200 rounds so services that keep starting each other cannot hang a test; at
        // the cap it returns silently with work still queued.
        for (int round = 0; round < 200; round++) {
            // Idle first, so work posted by the last round can record the services it starts
            // before the queue is polled.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            // Bind intents are consumed and start nothing; the binders from the constructor
            // already answer them.
            if (!isBinding(intent)) start(intent);
        }
    }

    /** Robolectric records the screen's bindService intents among the started ones. */
    private boolean isBinding(Intent intent) {
        // filterEquals compares action, data, type, class and categories but not extras, so the
        // player intent must carry exactly this action.
        return intent.filterEquals(new Intent(app, AudioCacheService.class)) || intent.filterEquals(
                new Intent("com.mivorio.dev230101.app279704.soundboard.action.START", null, app, SoundboardService.class));
    }

    /** An IntentService handles the intent on a new instance; a plain service keeps its instance. */
    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // Every intent gets a fresh instance that is created, handled and destroyed; none
                // is kept in services.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                Service service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService((Class<Service>) type, intent).create().get();
                    // Kept, so later intents reach the same instance and tests can fetch it with
                    // service().
                    services.put(type, service);
                }
                // startId counts across all services from 1; flags are always 0.
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
