/*
 * Tests LoginActivity's form. A canteen manager's login posts email and password to /login, stores
 * the returned ids and the email, opens MainActivity and finishes. Short input is refused locally
 * without a request. Server error values are shown on the fields. An account with another post is
 * refused with a toast and nothing stored. Each test builds a fresh activity with setup.
 */
package rw.mopay.school_canteen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.widget.SwitchCompat;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends CanteenTest {
    LoginActivity login;

    @Before
    public void open() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void submit(String email, String password) {
        type(login, R.id.etxtemail, email);
        type(login, R.id.etxtpass, password);
        click(login, R.id.btnlogin);
    }

    @Test
    public void canteenManagerLogsInAndIsRemembered() throws Exception {
        // Post "14" is the value these tests expect to be let in. onlyCanteenManagersGetIn shows
        // "7" being refused.
        reply(200, "{\"soma_id\":5,\"soma_school_id\":2,\"soma_post\":\"14\"}");
        ((SwitchCompat) login.findViewById(R.id.swrmb)).setChecked(true);
        // The spaces around the email are expected to be trimmed, both in the form and in the
        // stored preference.
        submit(" boss@school.rw ", "secret");
        await(login.req);

        RecordedRequest sent = request();
        assertEquals("POST /login", sent.getMethod() + " " + sent.getPath());
        String form = sent.getBody().readUtf8();
        // The form is URL-encoded, so the at sign arrives as %40.
        assertTrue(form, form.contains("email=boss%40school.rw") && form.contains("password=secret"));
        // school_id comes from soma_school_id and soma_id from soma_id.
        assertEquals(2, preferences.getInt("school_id", 0));
        assertEquals(5, preferences.getInt("soma_id", 0));
        assertEquals("boss@school.rw", preferences.getString("email", null));
        // remember_me is stored because the switch was checked. StartTest shows that it makes the
        // next launch skip the form.
        assertTrue(preferences.getBoolean("remember_me", false));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The login screen finishes, so it is not left behind MainActivity.
        assertTrue(login.isFinishing());
    }

    @Test
    public void shortEmailOrPasswordSendsNothing() {
        submit("ab", "secret");
        assertEquals("Please enter a valid email", view(login, R.id.etxtemail).getError());
        submit("boss@school.rw", " ab ");
        assertEquals("Password is short", view(login, R.id.etxtpass).getError());
        // req stays null, so neither submission created a request.
        assertNull(login.req);
    }

    @Test
    public void serverErrorsShowOnTheFields() throws Exception {
        // Each row holds the server's error value, the expected email error and the expected
        // password error. "0" and "1" land on the email field, and any other text is shown as
        // given on the password field.
        String[][] cases = {
                {"0", "Password not correct", null},
                {"1", "Your account is blocked by admin", null},
                {"Too many attempts", null, "Too many attempts"}};
        for (String[] c : cases) {
            reply(200, "{\"error\":\"" + c[0] + "\"}");
            submit("boss@school.rw", "secret");
            await(login.req);
            assertEquals(c[1], view(login, R.id.etxtemail).getError());
            assertEquals(c[2], view(login, R.id.etxtpass).getError());
        }
        // None of the error replies opens MainActivity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void onlyCanteenManagersGetIn() throws Exception {
        reply(200, "{\"soma_id\":6,\"soma_school_id\":2,\"soma_post\":\"7\"}");
        submit("teacher@school.rw", "secret");
        await(login.req);
        assertEquals("Only user with canteen manager post can login here", ShadowToast.getTextOfLatestToast());
        // A refused login leaves no soma_id behind.
        assertFalse(preferences.contains("soma_id"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
