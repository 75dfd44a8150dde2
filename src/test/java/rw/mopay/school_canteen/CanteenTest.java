/*
 * Base class for the screen tests, run under Robolectric. Before each test it starts a
 * MockWebServer, stores the server's root URL under the "server" preference and switches on the
 * NFC feature and adapter. After each test it shuts the server down. Subclasses queue answers with
 * reply, read what the app sent with request, and call await so that an HttpRequest and its
 * callback have finished before they assert. The static helpers build tag intents and drive views
 * and the latest SweetAlert dialog.
 */
package rw.mopay.school_canteen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import rw.mopay.school_canteen.utils.HttpRequest;

/**
 * Points the app's "server" preference at a MockWebServer and turns on Robolectric's NFC adapter.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CanteenTest {
    /**
     * JUnit 4 creates a new test instance for each test method, so each test gets a fresh server
     * and an empty reply queue.
     */
    final MockWebServer server = new MockWebServer();
    /**
     * These are the app's default preferences. Subclasses seed values here before opening a
     * screen, and then assert on what the app wrote.
     */
    SharedPreferences preferences;

    @Before
    public void setUpServerAndNfc() throws Exception {
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the URL is stored before any activity built afterwards
        // reads it.
        preferences.edit().putString("server", server.url("/").toString()).commit();
        // The feature flag is set first so that getDefaultAdapter returns an adapter that the next
        // line can enable.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Replies are served in the order they are queued. A test must therefore queue one before the
     * action whose request should receive it.
     */
    void reply(int code, String json) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(json));
    }

    RecordedRequest request() throws InterruptedException {
        // This waits up to ten seconds and returns null on timeout, so a request that was never
        // sent fails at the caller's first use of the result.
        return server.takeRequest(10, TimeUnit.SECONDS);
    }

    /** Waits for the request to end, then runs its callback on the main looper. */
    static void await(HttpRequest req) throws Exception {
        req.get(10, TimeUnit.SECONDS);
        // Until the paused main looper is idled, the callback's view and preference updates are
        // not yet visible to the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A discovered tag with the given id, as NFC foreground dispatch delivers it. */
    static Intent tag(int... id) {
        byte[] bytes = new byte[id.length];
        for (int i = 0; i < id.length; i++) {
            // The ints let callers write 0xA1 without a cast. The cast keeps the low eight bits,
            // so 0xA1 becomes the byte -95.
            bytes[i] = (byte) id[i];
        }
        // The mock tag has the given id and no technologies, which is all the screens read from
        // it.
        Tag tag = Tag.createMockTag(bytes, new int[0], new Bundle[0], 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    static SweetAlertDialog dialog() {
        // This returns null if no dialog has been shown, and throws ClassCastException if the
        // latest dialog is some other kind.
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm(SweetAlertDialog dialog) {
        // Clicking the button runs the dialog's confirm listener, which is where the screens
        // finish or set their result.
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    static TextView view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static void type(Activity activity, int id, String text) {
        view(activity, id).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
