/*
 * Tests PinActivity in its three entries. Opened from MainActivity's menu with no extras, it finds
 * a student by card tap or reg no, shows the PIN section, and posts the old and new PIN to
 * change_pin. Opened with a "set" extra, it only checks the new PIN and its confirmation. The
 * remaining tests cover the server's error for a wrong old PIN and a student with no PIN. STUDENT
 * is the lookup reply, with wallet_pin filled per test.
 */
package rw.mopay.school_canteen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PinTest extends CanteenTest {
    /**
     * %s is the student's current PIN. lookUpByRegNo passes an empty one where the old-PIN field
     * should be hidden.
     */
    private static final String STUDENT = "{\"success\":\"found\",\"card\":\"04a1\",\"wallet_pin\":\"%s\","
            + "\"name\":\"Ana\",\"regno\":\"REG12345\",\"classe\":\"S4\",\"balance\":500}";

    @Test
    public void changesCardHoldersPinFromTheMainMenu() throws Exception {
        // school_id 3 becomes the last segment of the search path.
        preferences.edit().putInt("school_id", 3).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_change_pin);
        Intent toPin = shadowOf(main).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), toPin.getComponent().getClassName());
        // With no extras, the screen starts in lookup mode.
        assertNull(toPin.getExtras());
        ActivityController<PinActivity> controller = Robolectric.buildActivity(PinActivity.class, toPin).setup();
        PinActivity pin = controller.get();
        // The PIN section stays hidden until a student has been found.
        assertEquals(View.GONE, pin.findViewById(R.id.lnlpin).getVisibility());

        reply(200, String.format(STUDENT, "1111"));
        // newIntent delivers the tag as foreground dispatch would. Bytes 0x04 and 0xA1 appear as
        // "04a1" in the path, followed by 1 for a card search; lookUpByRegNo expects 2 for a reg
        // no search.
        controller.newIntent(tag(0x04, 0xA1));
        await(pin.req);
        assertEquals("/search_student/04a1/1/3", request().getPath());
        assertEquals(View.VISIBLE, pin.findViewById(R.id.lnlpin).getVisibility());
        assertEquals("NAME: Ana", view(pin, R.id.txttpname).getText().toString());

        // The old PIN 1111 matches the wallet_pin in the lookup reply.
        submit(pin, "1111", "{\"success\":\"PIN changed\"}");
        RecordedRequest sent = request();
        // The path ends with the card from the lookup reply, not with the tapped id.
        assertTrue(sent.getPath(), sent.getPath().endsWith("/change_pin/04a1"));
        String form = sent.getBody().readUtf8();
        assertTrue(form, form.contains("new=2222") && form.contains("old=1111"));
        // The name in the message comes from the lookup reply.
        assertEquals("PIN of Ana successfully changed", dialog().getContentText());
    }

    @Test
    public void newPinMustBeFourMatchingDigits() {
        // In set mode, name and regno arrive as extras and no lookup is made.
        Intent set = new Intent(RuntimeEnvironment.getApplication(), PinActivity.class)
                .putExtra("set", true).putExtra("name", "Ana").putExtra("regno", "REG12345");
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, set).setup().get();
        // Three digits are refused on the new field. A typed mismatch, 1234 against 1243, is then
        // refused on the confirmation field.
        type(pin, R.id.etxtpnew, "123");
        click(pin, R.id.btntp);
        assertEquals("PIN must be 4 digits", view(pin, R.id.etxtpnew).getError());
        type(pin, R.id.etxtpnew, "1234");
        type(pin, R.id.etxtpconfirm, "1243");
        click(pin, R.id.btntp);
        assertEquals("PIN not match", view(pin, R.id.etxtpconfirm).getError());
        // The screen stays open after both refusals.
        assertFalse(pin.isFinishing());
    }

    @Test
    public void wrongOldPinIsShownOnItsField() throws Exception {
        PinActivity pin = lookUpByRegNo("1111");
        // Error value "1" is shown on the old-PIN field.
        submit(pin, "9999", "{\"error\":\"1\"}");
        assertEquals("Current PIN not correct", view(pin, R.id.etxtpold).getError());
    }

    @Test
    public void studentWithoutPinNeedsNoOldPin() throws Exception {
        PinActivity pin = lookUpByRegNo("");
        // An empty wallet_pin hides the old-PIN field, and the request is still sent with only the
        // new PIN checked.
        assertEquals(View.GONE, pin.findViewById(R.id.etxtpold).getVisibility());
        submit(pin, "", "{\"success\":\"PIN changed\"}");
        assertTrue(request().getBody().readUtf8().contains("new=2222"));
    }

    /** Changes the PIN from the given old one to 2222, with the server's reply. */
    private void submit(PinActivity pin, String oldPin, String reply) throws Exception {
        type(pin, R.id.etxtpold, oldPin);
        type(pin, R.id.etxtpnew, "2222");
        type(pin, R.id.etxtpconfirm, "2222");
        reply(200, reply);
        click(pin, R.id.btntp);
        await(pin.req);
    }

    /**
     * The screen is opened with no extras and searched by reg no. Only the start of the path is
     * checked, because these tests store no school_id.
     */
    private PinActivity lookUpByRegNo(String walletPin) throws Exception {
        PinActivity pin = Robolectric.buildActivity(PinActivity.class).setup().get();
        type(pin, R.id.eTxtRegNo, "REG12345");
        reply(200, String.format(STUDENT, walletPin));
        click(pin, R.id.btnNext);
        await(pin.req);
        assertTrue(request().getPath().startsWith("/search_student/REG12345/2/"));
        return pin;
    }
}
