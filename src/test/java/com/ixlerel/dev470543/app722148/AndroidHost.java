/*
 * Robolectric records startService and bindService calls; this class turns them into calls on real
 * service instances. Each service class gets one controller in an ordered map, and bindable()
 * registers binders with the shadow application before the code under test binds. deliver() drains
 * the recorded starts into startCommand calls. idle() alternates the main looper, the
 * IntentService worker loopers and deliver() until no new start appears. The map, the bind intents
 * that deliver() must skip, the bound classes and the start counter are shared by these methods,
 * so one host serves a whole test.
 */
package com.ixlerel.dev470543.app722148;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Plays the Android system's part under Robolectric, which records startService and bindService calls
 * but runs no service: started intents reach real service instances (an IntentService on its own
 * worker thread, as on a device, and destroyed once its queue is empty), a service that is not bound
 * and calls stopSelf() while it handles a start is destroyed with the intents it still had queued,
 * binds are served by instances created beforehand, and every media source has a MediaInfo.
 */
public final class AndroidHost {
    /**
     * Duration that every media source reports through the provider installed in the constructor;
     * tests wait past it to reach a track's end.
     */
    public static final int MEDIA_DURATION_MS = 5000;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per class, in order of first creation, which is the order idle() visits
     * them in. destroy() removes the entry, so the next start of that class builds a fresh
     * instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Compared through FilterComparison, which ignores extras, so a started intent is skipped when
     * its action, data and component equal those of a registered bind intent.
     */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Classes made bindable; deliver() never destroys these after a stopSelf, as a bound service
     * stays alive.
     */
    private final Set<Class<?>> bound = new HashSet<>();
    /** Worker threads of destroyed services, still finishing the intent they were handling. */
    private final List<Thread> finishing = new ArrayList<>();
    /**
     * Incremented before each startCommand, so start ids begin at 1 and are unique across all
     * services of this host.
     */
    private int startId;

    public AndroidHost() {
        // Replaces any earlier provider: every source gets a 5000 ms duration and a preparation
        // delay of 0, so preparation finishes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
    }

    /**
     * Creates the service now, as the system would on the first bind, and serves binds to it: binds
     * with its plain intent or with one of the given actions, and every other bind once it is the
     * last service made bindable. Robolectric also records a bind as a started intent; those of
     * these forms are not handed on as starts.
     */
    public <T extends Service> T bindable(Class<T> cls, String... bindActions) {
        // Creating the service first means onBind runs on a created instance, before the code
        // under test binds.
        T service = service(cls);
        ComponentName component = new ComponentName(app, cls);
        // onBind is called once, with the plain intent; the same binder is then registered for
        // every intent form below.
        IBinder binder = service.onBind(new Intent(app, cls));
        List<Intent> intents = new ArrayList<>();
        intents.add(new Intent(app, cls));
        for (String action : bindActions)
            intents.add(new Intent(action, null, app, cls));
        for (Intent intent : intents) {
            // With this registration, a bindService with an intent of this form resolves to this
            // component and binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
            bindIntents.add(new Intent.FilterComparison(intent));
        }
        // Sets the binder for binds that match no registered intent; each bindable() call
        // overwrites it, which is why the last service made bindable gets those binds.
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
        bound.add(cls);
        return service;
    }

    /** The running instance of a service, created if there is none. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        // Only create() is run for a new service, with no bind or start; later calls return the
        // same instance until destroy() removes it.
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Hands every intent started so far to its service; returns how many there were. */
    public int deliver() {
        int count = 0;
        Intent intent;
        // Each call removes one recorded intent. The loop ends only when every intent started so
        // far has been taken, including those started by the services it runs.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric also records binds as starts; skipping them keeps a bind from reaching
            // onStartCommand.
            if (bindIntents.contains(new Intent.FilterComparison(intent)))
                continue;
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ShadowService shadow = shadowOf(service(cls));
                // Resetting the shadow's private stop fields before each start means the check
                // below sees only a stopSelf made during this startCommand.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", 0);
                // withIntent sets the intent that onStartCommand receives; the flags are always 0.
                services.get(cls).withIntent(intent).startCommand(0, ++startId);
                // A stopSelf that left stopSelfId at 0 destroys an unbound service at once. A stop
                // that recorded a start id, or a bound service, leaves the service running.
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == 0 && !bound.contains(cls))
                    destroy(cls);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Counts only intents handed to a service; skipped bind intents are not counted.
            count++;
        }
        return count;
    }

    private void destroy(Class<?> cls) {
        // Removing the entry first means a later service(cls) builds a new instance instead of
        // reusing the destroyed one.
        Service service = services.remove(cls).destroy().get();
        // Destroying an IntentService quits its worker looper, but the worker thread may still be
        // inside the intent it was handling; idle() joins that thread.
        if (service instanceof IntentService)
            finishing.add(ReflectionHelpers.<Looper>getField(service, "mServiceLooper").getThread());
    }

    /** Runs the main looper, the started intents and the services' worker threads until all are idle. */
    public void idle() {
        do {
            // The main looper runs first, so work that services and receivers posted there is done
            // before the workers are drained.
            shadowOf(Looper.getMainLooper()).idle();
            // Iterates over a copy because destroy() removes entries from the map inside the loop.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                Service service = entry.getValue().get();
                if (service instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    // Runs everything queued on the worker looper. The service is then destroyed,
                    // as an IntentService stops once its queue is empty.
                    shadowOf(worker).idle();
                    destroy(entry.getKey());
                }
            }
            // Each join waits at most 10 s; a thread still running after that is dropped by
            // clear() and not waited for again.
            for (Thread thread : finishing) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. The remaining joins then throw at once, so they
                    // end quickly and do not hang.
                    Thread.currentThread().interrupt();
                }
            }
            finishing.clear();
            // Runs again for what the finishing worker threads posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        } while (deliver() > 0);
    }

    /** Idles until the condition holds (work on other threads may take a while); fails after the timeout. */
    public void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The condition is tested after each idle and before the deadline check, so it always gets
        // one more try after any idle, even a late one.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            // A short real sleep lets other threads make progress between rounds.
            Thread.sleep(10);
        }
    }
}
