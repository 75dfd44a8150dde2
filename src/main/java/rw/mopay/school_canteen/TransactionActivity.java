/*
 * Runs one canteen payment, withdrawal or refund of a fixed amount for a student, then prints a
 * receipt and keeps running counters. onCreate reads the "action" extra to pick the endpoint name
 * and the preference keys. The student is found either by an NFC tag tap (onNewIntent) or by a
 * typed reg no (btnNext). Both paths open PinActivity with request code 0. onActivityResult then
 * hands the PIN to loadData, which posts to the server. On approval, loadData updates the
 * counters, prints, and shows the result dialog. CARD, PIN, useRegNo and the action strings are
 * the shared state linking these steps.
 */
package rw.mopay.school_canteen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.lib.mp3.Printer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import rw.mopay.school_canteen.utils.HttpRequest;

public class TransactionActivity extends AppCompatActivity{

    ImageView imgclose, imgCard, imgtype;
    TextView txttitle, txtamount, txtcount;

    SharedPreferences preferences;
    SweetAlertDialog sAlertDialog;
    HttpRequest req;
    /**
     * Becomes true after the first approved transaction, so that closing through imgclose reports
     * RESULT_OK to the caller.
     */
    boolean isNew = false;

    /**
     * This is only the fallback base URL, since onCreate replaces it with the "server" preference
     * when set. Endpoint paths are appended directly, so the base must end with a slash.
     */
    String server = "https://canteen-api.example/public/index.php/api/";
    /**
     * action is both the URL segment and the displayed title, while action_total and
     * action_identifier_count are preference keys for the running totals. The defaults match
     * action 1.
     */
    String action = "PAYMENT", action_total = "PTOTAL", action_identifier_count = "PCOUNT";
    private static final String TAG = TransactionActivity.class.getSimpleName();
    /**
     * Gates the debug log in printBill.
     */
    private static final boolean D = true;
    public static Printer printer;
    /**
     * Nothing in this class changes this value, so printBill always takes the 58mm layout.
     */
    private static boolean is58mm = true;
    CheckBox chkregno;
    LinearLayout lnlRegNo;
    EditText eTxtRegNo;
    Button btnNext;

    /**
     * CARD holds the hex id of the last tapped tag and PIN the value returned by PinActivity. In
     * reg-no mode loadData ignores CARD.
     */
    String PIN = "", CARD = "";
    NFCForegroundUtil nfcForegroundUtil=null;
    private NfcAdapter nfcAdapter;
    /**
     * Mirrors the checkbox and is read by loadData to choose the identifier and the useRegNo flag.
     */
    private boolean useRegNo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);
        // Sizes the window to full width and content height, centred, so the activity appears as a
        // dialog.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        server = preferences.getString("server", server);
        sAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
        printer = Printer.getInstance();

        populateView();

        Bundle data = getIntent().getExtras();
        // Values 1, 2 and 3 select payment, withdraw and refund. Any other value, or a missing
        // extra, keeps the payment keys but leaves the title and icon as set by the layout. Refund
        // reuses the withdraw icon.
        if(data.getInt("action", 0) == 1){
            action = "PAYMENT"; action_total = "PTOTAL"; txttitle.setText("PAYMENT");
            imgtype.setImageResource(R.drawable.topup); action_identifier_count = "PCOUNT";
        }else if(data.getInt("action", 0) == 2){
            action = "WITHDRAW"; action_total = "WTOTAL"; txttitle.setText("WITHDRAW");
            imgtype.setImageResource(R.drawable.withdraw); action_identifier_count = "WCOUNT";
        }else if(data.getInt("action", 0) == 3){
            action = "REFUND"; action_total = "RTOTAL"; txttitle.setText("REFUND");
            imgtype.setImageResource(R.drawable.withdraw); action_identifier_count = "RCOUNT";
        }

        txtcount.setText("1");
        // Formats with grouping and two decimals in the default locale, for example 1500.5 becomes
        // "1,500.50 RWF".
        txtamount.setText(String.format("%,.2f", getIntent().getDoubleExtra("amount", 0.00)) + " RWF");

        nfcForegroundUtil = new NFCForegroundUtil(this);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // The activity starts in card mode. Without an adapter, or with NFC off, checking the box
        // fires the listener into reg-no mode, and disabling it stops a switch back to card mode.
        switchIdentification(false);
        if (nfcAdapter == null) {
            Toast.makeText(this, "Doesn't support NFC", Toast.LENGTH_LONG).show();
            chkregno.setChecked(true);
            chkregno.setEnabled(false);
        }

        else if(!nfcAdapter.isEnabled()) {
            Toast.makeText(this, "Enable NFC in settings in order to use card", Toast.LENGTH_LONG).show();
            chkregno.setChecked(true);
            chkregno.setEnabled(false);
        }
    }

    private void populateView(){
        imgclose = findViewById(R.id.imgclose);
        imgCard = findViewById(R.id.imgCard);
        imgtype = findViewById(R.id.imgtype);
        txtamount = findViewById(R.id.txtamount);
        txttitle = findViewById(R.id.txttitle);
        txtcount = findViewById(R.id.txtcount);
        chkregno = findViewById(R.id.chkregno);
        lnlRegNo = findViewById(R.id.lnlRegNo);
        eTxtRegNo = findViewById(R.id.eTxtRegNo);
        btnNext = findViewById(R.id.btnNext);

        chkregno.setOnCheckedChangeListener((buttonView, isChecked) -> switchIdentification(isChecked));

        // isNew is checked here so that a closed window still tells the caller to refresh if
        // something was approved.
        imgclose.setOnClickListener(view -> {
            if(isNew)
                setResult(Activity.RESULT_OK);
            finish();
        });

        btnNext.setOnClickListener(view -> {
            String regNo = eTxtRegNo.getText().toString().trim();
            eTxtRegNo.setError(null);
            // This is only a length check on the trimmed text. "AB12" is rejected and "AB123"
            // accepted. The reg no is not passed to PinActivity; loadData reads the field again.
            if(regNo.length() < 5){
                eTxtRegNo.setError("Please enter a valid reg no");
                eTxtRegNo.requestFocus();
                return;
            }
            Intent intent = new Intent(this, PinActivity.class);
            intent.putExtra("login", true);
            // Request code 0 is shared with the card path, so onActivityResult handles both
            // identically.
            startActivityForResult(intent, 0);
        });
    }

    private void switchIdentification(boolean isChecked) {
        useRegNo = isChecked;
        if(isChecked){
            imgCard.setVisibility(View.GONE);
            lnlRegNo.setVisibility(View.VISIBLE);
        }else {
            imgCard.setVisibility(View.VISIBLE);
            lnlRegNo.setVisibility(View.GONE);
        }
    }

    private void loadData(String cardsn, String pin){
        // The identifier goes into the URL path, encoded. It is the typed reg no in reg-no mode,
        // otherwise the card's hex id.
        String identifier = useRegNo ? eTxtRegNo.getText().toString().trim() : cardsn;
        // The old dialog is replaced by a progress dialog. The callback below then turns this same
        // instance into the error or success dialog instead of creating a new one.
        sAlertDialog.dismiss();
        sAlertDialog = new SweetAlertDialog(TransactionActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        sAlertDialog.setTitleText("Processing payment...");
        sAlertDialog.setContentText("");
        sAlertDialog.show();

        Map<String, Object> map = new HashMap<>();
        map.put("pin", pin);
        map.put("useRegNo", useRegNo?1:0);
        // Sends the operator id stored under "soma_id", or 0 when that key is absent.
        map.put("operator", preferences.getInt("soma_id", 0));
        map.put("amount", getIntent().getDoubleExtra("amount", 0.00));

        req = new HttpRequest(TransactionActivity.this);
        // Uri.encode keeps the identifier a single path segment; for example, a reg no "S1/22" is
        // sent as "S1%2F22", giving ".../save_transaction/PAYMENT/S1%2F22".
        req.post(server + "save_transaction/" + action + "/" + Uri.encode(identifier), map, (object, status_code, status) -> {
            // A null object means no parsed reply, so only the status text is shown.
            if (object == null) {
                sAlertDialog.setTitleText("Error");
                sAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                sAlertDialog.setContentText("Oops, error " + status);
                sAlertDialog.setConfirmText("Close");
                sAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                });
            } else {
                try {
                    // Non-200 replies still carry JSON, and the server's "message" field is shown.
                    if (status_code != 200) {
                        sAlertDialog.setTitleText("Error");
                        sAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                        sAlertDialog.setContentText("Oops, error " + object.getString("message"));
                        sAlertDialog.setConfirmText("Close");
                        sAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        });
                    } else {
                        isNew = true;
                        SharedPreferences.Editor editor = preferences.edit();
                        // Increments the count and adds the server-confirmed amount, read as an
                        // int. For example, PCOUNT 4 and PTOTAL 6000 with amount 1500 become 5 and
                        // 7500. apply() writes asynchronously.
                        editor.putInt(action_identifier_count, preferences.getInt(action_identifier_count, 0) + 1)
                                .putInt(action_total, preferences.getInt(action_total, 0) + object.getInt("amount"))
                                .apply();

                        // Printing happens before the dialog changes. printBill catches printer
                        // exceptions, so a print failure does not stop the success dialog. A
                        // missing JSON field, however, lands in the catch below.
                        printBill(object.getString("names"), String.format("%,d", object.getInt("balance")), String.format("%,d", object.getInt("amount")) + " RWF");
                        sAlertDialog.setTitleText(action + " approved");
                        sAlertDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                        sAlertDialog.setContentText("Name: " + object.getString("names") + "\n" + action + " amount: " + String.format("%,d", object.getInt("amount")) + " RWF\nBalance: " + String.format("%,d", object.getInt("balance")) + " RWF");
                        sAlertDialog.setConfirmText("Close");
                        sAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                // Confirming an approval always finishes with RESULT_OK,
                                // independent of isNew.
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that lacks a field would otherwise leave the progress dialog up.
                    sAlertDialog.setTitleText("Error");
                    sAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    sAlertDialog.setContentText("Oops, error " + e.getMessage());
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enabled here and disabled in onPause, so tag taps are routed to this activity only while
        // it is in the foreground.
        nfcForegroundUtil.enableForeground();
        nfcForegroundUtil.getNfc().isEnabled();
    }

    @Override
    protected void onPause() {
        super.onPause();
        nfcForegroundUtil.disableForeground();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The tag arrives in the intent's EXTRA_TAG. Its id bytes become the card identifier.
        Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Log.e("NFC", "STRING TAG ID: " + bytesToHexString(myTag.getId()));

        // CARD is stored before the PIN prompt because loadData reads it only after PinActivity
        // returns. A tap in reg-no mode still prompts for a PIN, but loadData then uses the typed
        // reg no.
        CARD = bytesToHexString(myTag.getId());

        Intent pinIntent = new Intent(this, PinActivity.class);
        pinIntent.putExtra("login", true);
        startActivityForResult(pinIntent, 0);
    }

    /**
     * Helper method to convert the byte array to string.
     * @param src Byte array
     * @return string representation of array
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        // Null or empty input returns null rather than an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }

        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            // The unsigned shift followed by & 0x0f keeps only the high nibble, even though bytes
            // are sign-extended. For example, byte 0xFA (-6) gives 'f' then 'a'. forDigit yields
            // lowercase hex.
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0f, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0f, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString();
    }

    private void printBill(String std_name, String balance, String amount){
        // A receipt is printed only when the strLang resource equals "en"; otherwise nothing is
        // printed.
        if (getString(R.string.strLang).compareTo("en")==0) {
            // Timestamp for the receipt footer, for example "05-03-2024 14:07".
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            Date curDate = new Date(System.currentTimeMillis());
            String formattedDate = formatter.format(curDate);

            try {
                if (is58mm) {
                    printer.printText("CANTEEN INVOICE", 2);
                    printer.printText("Phone: " + getString(R.string.phone));
                    printer.printText("E-Mail: " + getString(R.string.email));

                    // The receipt header names the action, so one layout serves payment, withdraw
                    // and refund.
                    String data = "\n" + action + "\n-----------------------------";
                    printer.printText(data);

                    data = "Student Name: " + std_name + " \nAMOUNT: "+amount;
                    printer.printText(data);
                    printer.printText("-----------------------------");
                    data="NEW BALANCE: "+balance;
                    printer.printText(data);

                    printer.printText("printed on: "+formattedDate);
                    printer.printEndLine();

                    if (D) Log.i(TAG, "Close Print window after print");
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both identification paths arrive here with request code 0. A result other than OK shows
        // the toast and sends nothing to the server.
        if(resultCode == Activity.RESULT_OK && requestCode == 0){

            PIN = data.getStringExtra("pin");
            // CARD is passed even in reg-no mode, but loadData then uses the typed reg no instead.
            loadData(CARD, PIN);
        }else{
            Toast.makeText(this, "PIN no set", Toast.LENGTH_LONG).show();
        }
    }
}
