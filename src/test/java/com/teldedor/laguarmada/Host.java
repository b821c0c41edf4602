package com.teldedor.laguarmada;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The system's part that Robolectric leaves out, and no more: it creates each service that the
 * app starts or binds, hands a started service its intent, gives bindService the service's binder,
 * and idles the main looper while the services' own threads work. As a rule, it gives each test
 * a fresh process: a new cache folder (the JVM's temp folder), no registered cache map, and at
 * the end the services destroyed and the receivers it registered gone.
 */
final class Host extends ExternalResource {

    Application app;
    private final Map<String, Service> services = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int startId;

    @Override
    protected void before() throws Exception {

        app = RuntimeEnvironment.getApplication();
        // Each test gets its own empty temp folder as the cache folder, so a file cached in one
        // test can never satisfy a fetch in the next.
        System.setProperty("java.io.tmpdir", Files.createTempDirectory("host").toString());
        // AudioCacheService keeps its cache map in a static field, which outlives a single test;
        // clearing it here makes the first service of each test register afresh.
        final Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
    }

    @Override
    protected void after() {

        // Screens go down before the services they may be bound to. ExternalResource runs this
        // whether the test passed or failed.
        for (ActivityController<?> screen : screens)
            screen.destroy();
        for (Service service : services.values())
            service.onDestroy();
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Lets bindService hand out the binder of the given service.
     */
    Host bindable(Class<? extends Service> type) {

        // Remembered so that deliver can tell this service's bind intents from real starts.
        bound.add(type.getName());
        // The binder comes from the same instance that deliver later starts, so a bound screen and
        // a started command share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                                                               service(type).onBind(null));
        return this;
    }

    /**
     * Opens a screen as the launcher does, with AudioCacheService bindable.
     */
    <T extends Activity> T launch(Class<T> type) {

        bindable(AudioCacheService.class);
        screens.add(Robolectric.buildActivity(type).setup());
        return type.cast(screens.get(screens.size() - 1).get());
    }

    <T extends Service> T service(Class<T> type) {

        // One instance per class name, created on first need and reused afterwards, as in a single
        // process.
        return type.cast(services.computeIfAbsent(
            type.getName(), name -> Robolectric.buildService(type).create().get()));
    }

    /**
     * Hands each service started so far its intent, creating the service first if need be.
     * Robolectric records bindService's intent among the started ones too: a bind starts nothing.
     */
    void deliver() throws ClassNotFoundException {

        // Drains the queue until it is empty, including starts that earlier commands made along
        // the way.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            final String name = intent.getComponent().getClassName();
            // For a bindable service, an intent with no action is taken to be a bind. So a plain
            // start of such a service without an action is skipped as well.
            if (intent.getAction() == null && bound.contains(name))
                continue;
            // Start ids count up from 1 across all services for the whole test.
            service(Class.forName(name).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Runs the host until the condition holds, for ten seconds at the most.
     */
    void await(BooleanSupplier condition) throws Exception {

        // The condition is checked before anything runs, so one that already holds returns at
        // once. Otherwise the loop polls every 5 ms.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(5)) {
            // Fails the test once 10 000 ms have passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    List<Intent> record(String... actions) {

        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent filter matches only if it holds every category the intent carries, so
        // broadcasts that add the default category still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Kept so that after() can unregister it.
        receivers.add(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                received.add(intent);
            }
        });
        LocalBroadcastManager.getInstance(app).registerReceiver(receivers.get(receivers.size() - 1),
                                                                filter);
        return received;
    }

    /**
     * The first of the intents with the given action, or null.
     */
    static Intent find(List<Intent> intents, String action) {

        return intents.stream().filter(intent -> action.equals(intent.getAction())).findFirst()
                      .orElse(null);
    }

    /**
     * Serves body typed as type at every path on a loopback port; when hold is given, the first
     * half of the body goes out at once and the rest once hold opens.
     */
    static HttpServer serve(String type, byte[] body, CountDownLatch hold) throws IOException {

        // Port 0 lets the system pick a free port, and url reads it back.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Half the body is flushed before any wait, so a client can see a partial
                // download. With 5000 bytes that is 2500 then 2500; with 7 bytes, 3 then 4.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (hold != null)
                    hold.await();
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set, and the rest of the body is never sent.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {

        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
