/*
 * Base for the app tests: each test gets the Robolectric application with the Firebase provider
 * created first, and optionally a local HTTP server answering the app's radio-list url from files
 * under stubs/radio-server. launch drives MainActivity until it starts RadioActivity, then
 * startRadioActivity creates RadioService and registers its binder, so RadioActivity's bindService
 * receives the same instance the tests inspect. Started service intents are delivered by hand
 * through deliverServiceIntents. idle and waitFor run the main looper so posted work, including
 * work posted from background threads, can finish before assertions.
 */
package com.eltevio.radio.mobile.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.eltevio.radio.mobile.android.activity.MainActivity;
import com.eltevio.radio.mobile.android.activity.RadioActivity;
import com.eltevio.radio.mobile.android.service.RadioService;
import com.google.firebase.provider.FirebaseInitProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way Android would, with Robolectric as the host: the app is created from the
 * manifest, MainActivity is launched, and RadioService is created and bound for RadioActivity.
 * Tests also serve stubs/radio-server, the stand-in radio-list server, on the port of the app's
 * radio-list setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected HttpServer server;
    protected ActivityController<MainActivity> main;
    protected ServiceController<RadioService> radioServiceController;
    protected RadioService radioService;
    protected ActivityController<RadioActivity> radio;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers before the app's activities.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        if (servesRadioList()) {
            startServer();
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            // stop(0) closes at once without waiting for open exchanges; nulling the field makes a
            // second call do nothing.
            server.stop(0);
            server = null;
        }
    }

    /**
     * Subclasses return false to run without the local server.
     */
    protected boolean servesRadioList() {
        return true;
    }

    protected void startServer() throws Exception {
        URI url = URI.create(app.getString(R.string.app_radios_url));
        // Listens on the host and port of the app's own radio-list url, so the app needs no other
        // setting; a backlog of 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under stubs/radio-server in the working directory, so a
            // request for /a/b.json reads stubs/radio-server/a/b.json.
            File file = new File("stubs/radio-server", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing file gets 404, and an empty body is sent with length -1, meaning no body;
            // a length of 0 would switch HttpServer to chunked encoding.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Launches MainActivity and, once it has started RadioActivity, launches that one. */
    protected RadioActivity launch() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity starts RadioActivity only after its own work, so this polls for the started
        // intent; peek leaves it in place for the get on the next line.
        waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        return startRadioActivity(shadowOf(main.get()).getNextStartedActivity());
    }

    /** Creates RadioService, binds it for RadioActivity's bindService and launches RadioActivity. */
    protected RadioActivity startRadioActivity(Intent intent) throws Exception {
        Intent serviceIntent = new Intent(app, RadioService.class);
        // Only created, not started: Android starts the service through RadioActivity's bind,
        // which Robolectric does not do itself.
        radioServiceController = Robolectric.buildService(RadioService.class, serviceIntent).create();
        radioService = radioServiceController.get();
        // Registers this instance's binder for the service intent, so RadioActivity's bindService
        // connects to radioService and the tests observe the same service object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, RadioService.class), radioService.onBind(serviceIntent));
        radio = Robolectric.buildActivity(RadioActivity.class, intent).setup();
        // Runs the posted work from binding and setup before the activity is handed back.
        idle();
        return radio.get();
    }

    /** Launches the activity that this started intent names, as Android would. */
    protected static Activity open(Intent intent) throws Exception {
        // Needs an explicit intent, since the class to build is taken from its component.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Hands the intents the app started for RadioService to its onStartCommand. */
    protected void deliverServiceIntents() {
        Intent intent;
        // Drains every intent the app has started so far, so none is delivered twice.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists the bindService intents too; Android starts only these.
            if (intent.getAction() != null && intent.getComponent().getClassName().equals(RadioService.class.getName())) {
                // Each start is delivered with flags 0 and start id 1.
                radioService.onStartCommand(intent, 0, 1);
            }
        }
    }

    protected String text(int id) {
        return ((TextView) radio.get().findViewById(id)).getText().toString();
    }

    protected static void idle() {
        // Runs every task due now on the main looper, including those posted from other threads
        // before the call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 1000 rounds with 10 ms sleeps give about 10 s, plus the time the looper work takes.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // A last check after the final sleep; assertTrue fails with "timed out" if the condition
        // still does not hold.
        assertTrue("timed out", condition.call());
    }
}
