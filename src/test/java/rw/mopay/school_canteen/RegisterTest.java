/*
 * Tests RegisterActivity. On opening it loads categories into the spinner. Register first starts
 * PinActivity in set mode for a result; the card tap then posts the student form with that PIN and
 * the card id to register_student. A PIN not of four characters stops at the tap. A failed
 * category load closes the screen. A bad field stops registration before PinActivity. Setup queues
 * the categories reply, opens the screen, takes that request and fills all four fields with valid
 * values.
 */
package rw.mopay.school_canteen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends CanteenTest {
    ActivityController<RegisterActivity> controller;
    RegisterActivity register;

    @Before
    public void openWithCategories() throws Exception {
        // The two categories become spinner rows 0 and 1 with ids 4 and 9.
        reply(200, "{\"categories\":[{\"id\":4,\"title\":\"Boarding\"},{\"id\":9,\"title\":\"Day scholar\"}]}");
        controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        register = controller.get();
        await(register.req);
        // Taking the categories request here leaves each test's request() calls to return only the
        // requests that the test triggers.
        assertTrue(request().getPath().endsWith("/get_categories"));
        type(register, R.id.etxtname, "Ana Kayitesi");
        type(register, R.id.etxtdpt, "Senior 4");
        type(register, R.id.etxtphone, "0788123456");
        type(register, R.id.etxtreg, "REG12345");
    }

    @Test
    public void registersStudentWithPinAndCard() throws Exception {
        Spinner categories = register.findViewById(R.id.spcateg);
        assertEquals(2, categories.getAdapter().getCount());
        // Row 1 is "Day scholar", so the form is expected to carry its id as category=9.
        categories.setSelection(1);
        click(register, R.id.btnregister);
        // The PIN screen is started for a result with set true and the student's reg no.
        Intent toPin = shadowOf(register).getNextStartedActivityForResult().intent;
        assertTrue(toPin.getBooleanExtra("set", false));
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, toPin).setup().get();
        assertEquals("REG NO: REG12345", view(pin, R.id.txttpreg).getText().toString());
        type(pin, R.id.etxtpnew, "4321");
        type(pin, R.id.etxtpconfirm, "4321");
        click(pin, R.id.btntp);
        // The two activities are built separately, so the PIN screen's result is handed back to
        // the register screen by hand.
        shadowOf(register).receiveResult(toPin, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());

        reply(200, "{\"success\":\"Ana Kayitesi is registered\"}");
        // The tap sends the registration. Bytes 0x0A and 0x0B are expected as card=0a0b.
        controller.newIntent(tag(0x0A, 0x0B));
        await(register.req);
        RecordedRequest sent = request();
        assertTrue(sent.getPath().endsWith("/register_student"));
        String form = sent.getBody().readUtf8();
        // Spaces in the form values are encoded as %20.
        for (String field : new String[]{"pin=4321", "name=Ana%20Kayitesi", "dept=Senior%204", "phone=0788123456",
                "reg=REG12345", "category=9", "card=0a0b"}) {
            assertTrue(form, form.contains(field));
        }
        assertEquals("Ana Kayitesi is registered", dialog().getContentText());
        confirm(dialog());
        // Confirming the success dialog raises REGCOUNT from 0 to 1 and sets RESULT_OK.
        assertEquals(1, preferences.getInt("REGCOUNT", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
    }

    @Test
    public void pinNotOfFourCharactersClosesTheProgress() {
        click(register, R.id.btnregister);
        Intent toPin = shadowOf(register).getNextStartedActivityForResult().intent;
        // The PIN result "123" is fed in directly, without opening PinActivity.
        shadowOf(register).receiveResult(toPin, Activity.RESULT_OK, new Intent().putExtra("pin", "123"));
        controller.newIntent(tag(0x0A, 0x0B));
        // The PIN is only checked at the card tap, and the progress dialog is dismissed there.
        assertEquals("Invalid PIN, please set PIN again", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void failedCategoryLoadClosesTheScreen() throws Exception {
        // HttpRequestTest shows that a non-JSON body comes back as code 500 with no body.
        reply(200, "<html>down</html>");
        RegisterActivity failed = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        await(failed.req);
        // Confirming the error dialog finishes the screen.
        confirm(dialog());
        assertTrue(failed.isFinishing());
    }

    @Test
    public void fieldChecksStopRegistration() {
        // Each row holds the field, an invalid value and the error expected on that field.
        Object[][] cases = {
                {R.id.etxtname, "Al", "Enter a valid names"},
                {R.id.etxtdpt, " S4 ", "Enter a valid Department name"},
                {R.id.etxtphone, "call me", "Enter a valid Phone number"},
                {R.id.etxtreg, "R1", "Enter a valid Registration number"}};
        for (Object[] c : cases) {
            int id = (Integer) c[0];
            // The valid text is saved and restored after each pass, so only one field is invalid
            // at a time.
            String valid = view(register, id).getText().toString();
            type(register, id, (String) c[1]);
            click(register, R.id.btnregister);
            assertEquals(c[2], view(register, id).getError());
            // No PIN screen is started when a field is refused.
            assertNull(shadowOf(register).getNextStartedActivityForResult());
            type(register, id, valid);
        }
    }
}
