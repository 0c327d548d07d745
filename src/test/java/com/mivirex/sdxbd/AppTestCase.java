package com.mivirex.sdxbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webstub.WebServiceStub;

/**
 * Runs the app in Robolectric against a fresh web-service stand-in (a copy of stubs/data) for each test class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static WebServiceStub stub;

    /** The stand-in's data folder (a copy of stubs/data), which it writes its changes back to. */
    protected static Path data;

    /** The address of the stand-in that the tests use, which serverUp restores. */
    private static String server;

    @BeforeClass
    public static void startStub() throws IOException {
        if (stub == null && System.getProperty("sdxbd.server") != null) {
            server = System.getProperty("sdxbd.server");
            return; // a stand-in started by hand, named on the command line
        }
        data = Files.createTempDirectory("stubdata");
        Path from = new File("stubs/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        stub = WebServiceStub.start(0, data.toFile());
        server = stub.baseUrl();
        System.setProperty("sdxbd.server", server);
    }

    @AfterClass
    public static void stopStub() {
        if (stub != null) {
            stub.stop();
            stub = null;
            System.clearProperty("sdxbd.server");
        }
    }

    /** The user allowed the permissions that BaseActivity asks for at the first start. */
    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Points the app at a port where nothing listens, as when the network is down. */
    protected static void serverDown() {
        System.setProperty("sdxbd.server", "http://127.0.0.1:1");
    }

    /** Undoes serverDown and the raw replies that a test set. */
    @After
    public void serverUp() {
        if (stub != null) {
            stub.rawReplies.clear();
        }
        System.setProperty("sdxbd.server", server);
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /** The fields of the line of a data file whose field at index {@code column} is {@code key}. */
    protected static String[] record(String file, int column, String key) throws IOException {
        for (String line : Files.readAllLines(data.resolve(file))) {
            String[] fields = line.split("\\|", -1);
            if (!line.startsWith("#") && fields.length > column && fields[column].equals(key)) {
                return fields;
            }
        }
        return null;
    }

    protected static AppShare app() {
        return (AppShare) RuntimeEnvironment.getApplication();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity to start the given screen, and returns that intent. */
    protected static Intent nextStarted(Activity from, Class<?> expected) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /** Signs in through the login screen, as the app does; returns the screen it opened. */
    protected static Intent login(String username, String password) {
        LoginViewActivity login = start(LoginViewActivity.class);
        type(login, R.id.edtUsername, username);
        type(login, R.id.edtPassword, password);
        click(login, R.id.btnLogin);
        return nextStarted(login, MainViewActivity.class);
    }
}
