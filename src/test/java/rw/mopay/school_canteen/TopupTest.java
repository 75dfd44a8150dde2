/*
 * Tests TopupActivity. Searching by reg no fills the student's details and balance. A top-up then
 * posts the amount with the operator id and reg no flag, raises the local top-up counters, and
 * sets RESULT_OK on confirm. Amounts under 100 are refused without a request. Setup stores
 * school_id 3 and soma_id 7 before opening the screen.
 */
package rw.mopay.school_canteen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TopupTest extends CanteenTest {
    TopupActivity topup;

    @Before
    public void open() {
        // school_id 3 ends the search path, and soma_id 7 is sent as operator=7.
        preferences.edit().putInt("school_id", 3).putInt("soma_id", 7).commit();
        topup = Robolectric.buildActivity(TopupActivity.class).setup().get();
    }

    @Test
    public void topsUpByRegNo() throws Exception {
        ((CheckBox) topup.findViewById(R.id.chkregno)).setChecked(true);
        type(topup, R.id.eTxtRegNo, "REG12345");
        reply(200, "{\"success\":\"found\",\"card\":\"04a1\",\"wallet_pin\":\"1111\",\"name\":\"Ana\","
                + "\"regno\":\"REG12345\",\"classe\":\"S4\",\"balance\":12500}");
        click(topup, R.id.btnNext);
        await(topup.req);
        assertEquals("/search_student/REG12345/2/3", request().getPath());
        assertEquals(View.VISIBLE, topup.findViewById(R.id.lnltopup).getVisibility());
        // The balance 12500 is shown with a thousands separator and an upper-case currency.
        assertEquals("AMOUNT: 12,500 RWF", view(topup, R.id.txttpamount).getText().toString());

        type(topup, R.id.etxttpamount, "2000");
        reply(200, "{\"names\":\"Ana\",\"amount\":2000,\"balance\":14500}");
        click(topup, R.id.btntp);
        await(topup.req);
        RecordedRequest sent = request();
        // The reg no, not the card, is the last path segment because the reg no search was used,
        // and the form carries useRegNo=1.
        assertEquals("/save_transaction/TOPUP/REG12345", sent.getPath());
        String form = sent.getBody().readUtf8();
        for (String field : new String[]{"useRegNo=1", "operator=7", "amount=2000"}) {
            assertTrue(form, form.contains(field));
        }
        // The counters start at 0, so one top-up of 2000 gives TPCOUNT 1 and TPAMOUNT 2000.
        assertEquals(1, preferences.getInt("TPCOUNT", 0));
        assertEquals(2000, preferences.getInt("TPAMOUNT", 0));
        assertEquals("TopUp succeed", dialog().getTitleText());
        confirm(dialog());
        assertEquals(Activity.RESULT_OK, shadowOf(topup).getResultCode());
    }

    @Test
    public void amountUnder100IsRefused() {
        // 99 is just under the minimum of 100. req stays null because no request is made.
        type(topup, R.id.etxttpamount, "99");
        click(topup, R.id.btntp);
        assertEquals("Minimum amount is 100 RWF", view(topup, R.id.etxttpamount).getError());
        assertNull(topup.req);
    }
}
