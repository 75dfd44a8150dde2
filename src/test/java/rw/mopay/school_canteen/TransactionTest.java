package rw.mopay.school_canteen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import cn.pedant.SweetAlert.SweetAlertDialog;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class TransactionTest extends CanteenTest {

    @Test
    public void cardPaymentWithPinCountsAndReturnsHome() throws Exception {
        preferences.edit().putInt("soma_id", 7).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.etxtamount, "1500");
        click(main, R.id.btnstart);
        Intent toTransaction = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<TransactionActivity> controller =
                Robolectric.buildActivity(TransactionActivity.class, toTransaction).setup();
        TransactionActivity transaction = controller.get();

        controller.newIntent(tag(0x04, 0xA1));
        Intent toPin = shadowOf(transaction).getNextStartedActivityForResult().intent;
        assertTrue(toPin.getBooleanExtra("login", false));
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, toPin).setup().get();
        type(pin, R.id.etxtpnew, "1234");
        click(pin, R.id.btntp);
        reply(200, "{\"names\":\"Ana Kayitesi\",\"amount\":1500,\"balance\":3500}");
        shadowOf(transaction).receiveResult(toPin, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        await(transaction.req);

        RecordedRequest sent = request();
        assertEquals("/save_transaction/PAYMENT/04a1", sent.getPath());
        String form = sent.getBody().readUtf8();
        for (String field : new String[]{"pin=1234", "useRegNo=0", "operator=7", "amount=1500.0"}) {
            assertTrue(form, form.contains(field));
        }
        assertEquals(1, preferences.getInt("PCOUNT", 0));
        assertEquals(1500, preferences.getInt("PTOTAL", 0));
        SweetAlertDialog done = dialog();
        assertEquals("PAYMENT approved", done.getTitleText());
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, done.getAlerType());
        confirm(done);
        assertEquals(Activity.RESULT_OK, shadowOf(transaction).getResultCode());
        assertTrue(transaction.isFinishing());

        shadowOf(main).receiveResult(toTransaction, Activity.RESULT_OK, null);
        assertEquals("1 Student(s) #Pay", view(main, R.id.txtPayment).getText().toString());
        assertEquals("", view(main, R.id.etxtamount).getText().toString());
    }

    @Test
    public void refusalShowsItsMessageAndKeepsTheCounters() throws Exception {
        Intent withdraw = new Intent(RuntimeEnvironment.getApplication(), TransactionActivity.class)
                .putExtra("action", 2).putExtra("amount", 800.0);
        TransactionActivity transaction = Robolectric.buildActivity(TransactionActivity.class, withdraw).setup().get();
        ((CheckBox) transaction.findViewById(R.id.chkregno)).setChecked(true);
        type(transaction, R.id.eTxtRegNo, "REG1");
        click(transaction, R.id.btnNext);
        assertEquals("Please enter a valid reg no", view(transaction, R.id.eTxtRegNo).getError());
        type(transaction, R.id.eTxtRegNo, "REG12345");
        click(transaction, R.id.btnNext);
        Intent toPin = shadowOf(transaction).getNextStartedActivityForResult().intent;
        assertNotNull(toPin);
        reply(402, "{\"message\":\"Balance too low\"}");
        shadowOf(transaction).receiveResult(toPin, Activity.RESULT_OK, new Intent().putExtra("pin", "1234"));
        await(transaction.req);

        RecordedRequest sent = request();
        assertEquals("/save_transaction/WITHDRAW/REG12345", sent.getPath());
        assertTrue(sent.getBody().readUtf8().contains("useRegNo=1"));
        assertEquals("Oops, error Balance too low", dialog().getContentText());
        assertEquals(SweetAlertDialog.ERROR_TYPE, dialog().getAlerType());
        assertFalse(preferences.contains("WCOUNT"));
        assertFalse(preferences.contains("WTOTAL"));

        reply(200, "{\"names\":\"Ana\"}");
        shadowOf(transaction).receiveResult(toPin, Activity.RESULT_OK, new Intent().putExtra("pin", "1234"));
        await(transaction.req);
        assertEquals(SweetAlertDialog.ERROR_TYPE, dialog().getAlerType());
    }
}
