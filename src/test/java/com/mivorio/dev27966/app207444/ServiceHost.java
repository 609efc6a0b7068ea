package com.mivorio.dev27966.app207444;

import android.app.Application;
import android.app.Instrumentation;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Test host for the app's services. Robolectric only records startService and binds no real
 * service; this shadow hands each started or bound intent to one running instance per service
 * class, created from the manifest's class name, as Android does: a service that stops itself
 * after its latest start, and that nothing bound, is destroyed. Registered in
 * robolectric.properties with its Service and Application shadows. When a test ends, its services
 * are destroyed and the local broadcasts start anew, as in a new process.
 */
@Implements(Instrumentation.class)
public class ServiceHost extends ShadowInstrumentation {
    private final Map<String, Service> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final Map<String, Boolean> bound = new HashMap<>();
    private int startId;
    private static ServiceHost current;

    public ServiceHost() {
        current = this;
    }

    private static void reset() {
        if (current != null) {
            for (Service service : current.running.values()) {
                service.onDestroy();
                // The work an IntentService has begun ends in its own test, not in the next one.
                if (service instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    try {
                        worker.getThread().join(5000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            current = null;
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        Intent delivered = new Intent(intent);
        new Handler(Looper.getMainLooper()).post(() -> {
            lastStartIds.put(name.getClassName(), ++startId);
            service(delivered).onStartCommand(delivered, 0, startId);
        });
        return name;
    }

    @Override
    protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
        // A service is created and bound on the main thread, also for a bind from a worker thread.
        FutureTask<ServiceConnectionDataWrapper> bind = new FutureTask<>(() -> {
            bound.put(intent.getComponent().getClassName(), true);
            return new ServiceConnectionDataWrapper(intent.getComponent(), service(intent).onBind(intent));
        });
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bind.run();
        } else {
            new Handler(Looper.getMainLooper()).post(bind);
        }
        try {
            return bind.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Service service(Intent intent) {
        String className = intent.getComponent().getClassName();
        Service service = running.get(className);
        if (service == null) {
            // onCreate is called directly: the controller's create() also runs the main looper's
            // queue, where a start queued behind this one would create a second instance.
            service = ServiceController.of((Service) Shadow.newInstanceOf(className), intent).get();
            service.onCreate();
            running.put(className, service);
        }
        return service;
    }

    private void stopped(Service service, int id) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> stopped(service, id));
            return;
        }
        String className = service.getClass().getName();
        if (running.get(className) == service && !bound.containsKey(className)
                && (id < 0 || lastStartIds.getOrDefault(className, id) == id)) {
            running.remove(className);
            service.onDestroy();
        }
    }

    /** The running instance of a service class, or null if nothing started or bound it. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T running(Class<T> serviceClass) {
        ServiceHost host = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        return (T) host.running.get(serviceClass.getName());
    }

    /** Runs the main looper until the condition holds, while worker threads go on; false on time-out. */
    static boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Hands the app's stopSelf calls to the host. */
    @Implements(Service.class)
    public static class StoppingService extends ShadowService {
        @RealObject
        private Service service;

        @Override
        @Implementation
        protected void stopSelf() {
            super.stopSelf();
            stopped(-1);
        }

        @Override
        @Implementation
        protected void stopSelf(int id) {
            super.stopSelf(id);
            stopped(id);
        }

        /** A worker thread may stop its service after its test has ended: then there is no host. */
        private void stopped(int id) {
            ServiceHost host = current;
            if (host != null) {
                host.stopped(service, id);
            }
        }
    }

    /** The same for IntentService, which Robolectric shadows on its own. */
    @Implements(IntentService.class)
    public static class StoppingIntentService extends StoppingService {
    }

    /** Robolectric terminates the application when a test ends. */
    @Implements(Application.class)
    public static class EndingApplication extends ShadowApplication {
        @Implementation
        protected void onTerminate() {
            reset();
        }
    }
}
