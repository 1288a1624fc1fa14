package com.quasarix.otoreport;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.rules.ExternalResource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: the stub server, opening a screen from MainActivity, and waiting for dialogs. */
class Screens {
    /**
     * A null result means keep waiting.
     */
    interface Check<T> {
        T get();
    }

    /** Starts stubs/MemberServer.java as the README does, on a free port, for a test class. */
    static class Stub extends ExternalResource {
        private Process process;
        String url;

        @Override
        protected void before() throws Exception {
            // Runs the stub's source file with the same Java as the tests. The argument "0" asks
            // it to take a free port.
            process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                    + File.separator + "java", "stubs/MemberServer.java", "0").redirectErrorStream(true).start();
            // The stub's first line of output must end with its port, after a space.
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            url = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1) + "/";
        }

        @Override
        protected void after() {
            process.destroy();
        }
    }

    /**
     * Binds a free port and closes it again, so a connection to it is refused.
     */
    static String closedPortUrl() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    /** Fills MainActivity's fields as a member would, presses a button and opens the started screen. */
    static Activity openFromMain(String serverUrl, String member, boolean lock, String password,
                                 int button) {
        // commit() writes before returning, so the MainActivity built next reads this URL.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", serverUrl).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.etxtIdMember)).setText(member);
        ((EditText) main.findViewById(R.id.etxtSender)).setText("0812000");
        ((EditText) main.findViewById(R.id.etxtKey)).setText("k-" + member);
        // chkAppLock is package-visible, so it is set directly.
        main.chkAppLock.setChecked(lock);
        ((EditText) main.findViewById(R.id.etxtPassword)).setText(password);
        // The click saves the session and preferences, then starts the screen. Robolectric only
        // records that intent.
        main.findViewById(button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        // setup() runs create, start and resume on the screen the intent names.
        return (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the check gives a value, for at most 15 seconds. */
    static <T> T waitFor(Check<T> check) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 seconds plus the time spent idling.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The last shown dialog titled or saying the given text, or null. */
    static AlertDialog dialogWith(String text) {
        // Later matches overwrite earlier ones, so the last shown dialog wins. String.valueOf
        // turns a null title into "null".
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && (text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))
                    || text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    /** Clicks a dialog button and runs the main looper so that its listener runs. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The button's listener work is posted, so the looper must go idle.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
