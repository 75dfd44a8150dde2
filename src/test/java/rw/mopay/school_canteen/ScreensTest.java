/*
 * Opens each screen in turn and fails if it finishes during setup. It then asserts that every
 * listed view id is found in that screen's layout. TransactionActivity is given a mode and an
 * amount as extras. A single reply with an empty category list is queued for RegisterActivity's
 * load.
 */
package rw.mopay.school_canteen;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Every screen besides the login (StartTest) opens with the views that its code looks up. */
public class ScreensTest extends CanteenTest {

    @Test
    public void everyScreenOpensWithItsViews() {
        // An empty category list is still a valid reply, so RegisterActivity stays open.
        reply(200, "{\"categories\":[]}");
        assertViews(open(MainActivity.class, null), R.id.imgtransaction, R.id.etxtamount, R.id.btnstart,
                R.id.btnregister, R.id.btntopup, R.id.prbPayment, R.id.txttopup);
        assertViews(open(RegisterActivity.class, null), R.id.etxtname, R.id.etxtdpt, R.id.etxtphone,
                R.id.etxtreg, R.id.spcateg, R.id.btnregister);
        assertViews(open(PinActivity.class, null), R.id.lnlSearch, R.id.imgCard, R.id.chkregno, R.id.eTxtRegNo,
                R.id.btnNext, R.id.etxtpold, R.id.etxtpnew, R.id.etxtpconfirm, R.id.btntp, R.id.txterror);
        Intent pay = new Intent(RuntimeEnvironment.getApplication(), TransactionActivity.class)
                .putExtra("action", 1).putExtra("amount", 500.0);
        assertViews(open(TransactionActivity.class, pay), R.id.imgtype, R.id.txttitle, R.id.txtamount,
                R.id.txtcount, R.id.imgclose, R.id.imgCard, R.id.lnlRegNo);
        assertViews(open(TopupActivity.class, null), R.id.lnltopup, R.id.txttpname, R.id.txttpdept,
                R.id.txttpcateg, R.id.txttpamount, R.id.txttpreg, R.id.etxttpamount, R.id.btntp);
    }

    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The message is the screen's class name, so a failure names the screen.
        assertFalse(screen.getSimpleName(), activity.isFinishing());
        return activity;
    }

    private static void assertViews(Activity activity, int... ids) {
        for (int id : ids) {
            View view = activity.findViewById(id);
            // The message is the id's resource entry name, so a failure names the missing view.
            assertNotNull(activity.getResources().getResourceEntryName(id), view);
        }
    }
}
