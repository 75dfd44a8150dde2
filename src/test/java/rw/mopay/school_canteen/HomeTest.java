/*
 * Tests the HomeFragment hosted by MainActivity. The refresh menu item fetches today's summary and
 * fills the labels. The start button refuses amounts under 50 and otherwise starts
 * TransactionActivity with the mode picked from a popup. The fragment's button press reaches the
 * host as a view intent. Before each test, a count and a total are seeded in preferences and the
 * activity is built with setup, so the fragment is already attached.
 */
package rw.mopay.school_canteen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends CanteenTest {
    MainActivity main;
    HomeFragment home;

    @Before
    public void open() {
        // PCOUNT is the count the payment label shows before any refresh, as the first assert of
        // refreshShowsTodaysSummary checks.
        preferences.edit().putInt("PCOUNT", 2).putInt("PTOTAL", 3000).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment is found by its container id because MainActivity places it there on first
        // creation.
        home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void refreshShowsTodaysSummary() throws Exception {
        assertEquals("2 Student(s) #Pay", view(main, R.id.txtPayment).getText().toString());
        // The expected labels follow from this reply. Amount 6,000 is pTotal 4500 + wTotal 1000 +
        // rTotal 500. Total 5 is pCount 3 + wCount 1 + rCount 1. The top-up line shows tpAmount
        // and tpCount as given. The progress of 15 matches 3 paying students out of 20 as a
        // percentage.
        reply(200, "{\"pCount\":3,\"wCount\":1,\"rCount\":1,\"tpCount\":2,\"tpAmount\":5000,\"pTotal\":4500,"
                + "\"wTotal\":1000,\"rTotal\":500,\"registered\":4,\"student\":20}");
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // home.req is the fragment's latest request. Awaiting it ensures the labels already hold
        // the reply's values.
        await(home.req);

        RecordedRequest sent = request();
        assertEquals("GET", sent.getMethod());
        assertTrue(sent.getPath(), sent.getPath().endsWith("/get_summary/today"));
        assertEquals("3 Student(s) #Pay", view(main, R.id.txtPayment).getText().toString());
        assertEquals("4,500 Rwf", view(main, R.id.txttotalpay).getText().toString());
        assertEquals("Amount: 6,000 Rwf", view(main, R.id.txtamount).getText().toString());
        assertEquals("Total: 5 Student(s)", view(main, R.id.txttotal).getText().toString());
        assertEquals("5,000 Rwf on 2 student(s)", view(main, R.id.txttopup).getText().toString());
        assertEquals("4 active users", view(main, R.id.txtregistered).getText().toString());
        assertEquals(15, ((ProgressBar) main.findViewById(R.id.prbPayment)).getProgress());
    }

    @Test
    public void startRefusesUnder50AndSendsTheChosenMode() {
        // 49.99 is just below the limit, and "." is not a number. Both are expected to get the
        // same error.
        for (String amount : new String[]{"49.99", "."}) {
            type(main, R.id.etxtamount, amount);
            click(main, R.id.btnstart);
            assertEquals("minimum amount to pay is 50", view(main, R.id.etxtamount).getError());
            // No activity is started for a result while the amount is refused.
            assertNull(shadowOf(main).getNextStartedActivityForResult());
        }

        for (int position = 0; position < 3; position++) {
            // Each pass opens the mode popup and clicks row position. Rows 0, 1 and 2 are expected
            // to start TransactionActivity with action 1, 2 and 3.
            click(main, R.id.imgtransaction);
            findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                    .performItemClick(null, position, 0);
            // 50 is the lowest accepted amount, and it is passed on as the double 50.0.
            type(main, R.id.etxtamount, "50");
            click(main, R.id.btnstart);
            Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(TransactionActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(position + 1, started.getIntExtra("action", 0));
            assertEquals(50.0, started.getDoubleExtra("amount", 0), 0);
        }
    }

    @Test
    public void buttonPressReachesTheHost() {
        // This goes through onFragmentInteraction, which MainActivity turns into an ACTION_VIEW
        // intent for the same URI.
        home.onButtonPressed(Uri.parse("https://canteen.example/help"));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://canteen.example/help", started.getDataString());
    }

    /**
     * Searches the popup's view tree depth first for the first ListView. It returns null if there
     * is none, and the caller's performItemClick would then throw.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
