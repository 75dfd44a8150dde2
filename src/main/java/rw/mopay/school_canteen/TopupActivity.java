/*
 * Runs a screen for topping up a student's canteen balance. A student is identified in one of two
 * ways: tapping an NFC card, which onNewIntent hex-encodes and looks up as search type 1, or
 * entering a registration number, which btnNext looks up as type 2. A successful loadData shows
 * the top-up panel. The top-up button then calls topup, which posts the transaction, adds to local
 * counters in shared preferences, prints a receipt and, once the success dialog is confirmed,
 * finishes with RESULT_OK. The fields card, useRegNo, sAlertDialog and preferences carry state
 * between these steps, so a lookup must succeed before the top-up panel is reachable.
 */
package rw.mopay.school_canteen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.lib.mp3.Printer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.school_canteen.utils.HttpRequest;

public class TopupActivity extends AppCompatActivity {

    /**
     * printBill prints a receipt only while this flag is true.
     */
    private static boolean is58mm = true;// 58mm
    private static final String TAG = TopupActivity.class
            .getSimpleName();
    /**
     * Gates the informational log line written after a receipt prints.
     */
    private static final boolean D = true;
    LinearLayout lnltopup;
    TextView txtpname;
    TextView txtpdept;
    TextView txtpcateg;
    TextView txtpamount;
    TextView txtpreg;
    TextView txterror;
    EditText etxtpamount;
    ImageView imgclose;
    ImageView imgCard;
    Button btntp;
    CheckBox chkregno;
    SweetAlertDialog sAlertDialog;
    HttpRequest req;
    SharedPreferences preferences;
    /**
     * Becomes true after any successful top-up, so closing with the close icon still reports
     * RESULT_OK to the caller.
     */
    boolean isNew = false;
    /**
     * Lowercase hex ID of the last tapped NFC tag, empty until a tap. topup uses it as the
     * identifier when useRegNo is false.
     */
    String card = "";
    /**
     * Default base URL, replaced by the "server" preference in onCreate. Endpoint paths are
     * appended directly, so the value must end with a slash.
     */
    String server = "https://canteen-api.example/public/index.php/api/";
    boolean pending = false;
    NFCForegroundUtil nfcForegroundUtil = null;
    private NfcAdapter nfcAdapter;
    public static Printer printer;

    LinearLayout lnlSearch;
    LinearLayout lnlRegNo;
    EditText eTxtRegNo;
    Button btnNext;
    /**
     * Chooses which identifier topup sends and the useRegNo flag it posts. The checkbox and the
     * Next button set it, and an NFC tap clears it.
     */
    private boolean useRegNo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        server = preferences.getString("server", server);
        // A dialog exists from the start, so loadData and topup can dismiss the current one
        // without a null check.
        sAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        printer = Printer.getInstance();
        nfcForegroundUtil = new NFCForegroundUtil(this);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        populateView();
        // Starts in card mode, with the card image shown and reg-no entry hidden.
        switchIdentification(false);

        // Without NFC, or with NFC switched off, reg-no mode is forced. The checked-change
        // listener is already attached in populateView, so setChecked(true) also runs
        // switchIdentification(true). The checkbox is then disabled so the user cannot switch
        // back.
        if (nfcAdapter == null) {
            Toast.makeText(this, "Doesn't support NFC", Toast.LENGTH_LONG).show();
            chkregno.setChecked(true);
            chkregno.setEnabled(false);
        } else if (!nfcAdapter.isEnabled()) {
            Toast.makeText(this, "Enable NFC in settings in order to use card", Toast.LENGTH_LONG).show();
            chkregno.setChecked(true);
            chkregno.setEnabled(false);
        }
    }

    private void populateView() {
        lnltopup = findViewById(R.id.lnltopup);
        lnltopup.setVisibility(View.GONE);
        txtpname = findViewById(R.id.txttpname);
        txtpdept = findViewById(R.id.txttpdept);
        txtpcateg = findViewById(R.id.txttpcateg);
        txtpamount = findViewById(R.id.txttpamount);
        txtpreg = findViewById(R.id.txttpreg);
        txterror = findViewById(R.id.txterror);
        etxtpamount = findViewById(R.id.etxttpamount);
        imgclose = findViewById(R.id.imgclose);
        imgCard = findViewById(R.id.imgCard);
        btntp = findViewById(R.id.btntp);
        chkregno = findViewById(R.id.chkregno);

        lnlSearch = findViewById(R.id.lnlSearch);
        lnlRegNo = findViewById(R.id.lnlRegNo);
        eTxtRegNo = findViewById(R.id.eTxtRegNo);
        btnNext = findViewById(R.id.btnNext);

        chkregno.setOnCheckedChangeListener((buttonView, isChecked) -> switchIdentification(isChecked));

        // Empty or non-numeric input parses to 0 and is rejected like any value under 100: "50"
        // shows the error, "100" proceeds. topup posts the trimmed text, not this parsed int.
        btntp.setOnClickListener(v -> {
            int amount;
            try {
                amount = Integer.parseInt(etxtpamount.getText().toString().trim());
            } catch (NumberFormatException e) {
                amount = 0;
            }
            if (amount < 100) {
                etxtpamount.setError("Minimum amount is 100 RWF");
                etxtpamount.requestFocus();
            } else {
                topup(card);
            }
        });
        btnNext.setOnClickListener(v -> {
            String regNo = eTxtRegNo.getText().toString().trim();
            // The flag is set before validation, so a rejected entry still leaves reg-no mode
            // selected.
            useRegNo = true;

            eTxtRegNo.setError(null);

            // Entries shorter than five characters are treated as invalid and never reach the
            // server.
            if (regNo.length() < 5) {
                eTxtRegNo.setError("Please enter a valid reg no");
                eTxtRegNo.requestFocus();
                return;
            }

            loadData(regNo, 2);
        });

        // Reports RESULT_OK only when at least one top-up succeeded during this visit.
        imgclose.setOnClickListener(v -> {
            if (isNew) {
                setResult(RESULT_OK);
            }
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch while visible routes card taps to this activity's onNewIntent
        // instead of other apps.
        nfcForegroundUtil.enableForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dispatch must be released when the activity is no longer in the foreground.
        nfcForegroundUtil.disableForeground();

    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);


        Log.e("NFC", "STRING TAG ID: " + bytesToHexString(myTag.getId()));
        // The tag ID is stored for topup, and useRegNo is cleared so a tap overrides reg-no mode.
        card = bytesToHexString(myTag.getId());
        useRegNo = false;

        loadData(bytesToHexString(myTag.getId()), 1);
    }

    /**
     * Encodes each byte as two lowercase hex digits, high nibble first; for example {0x04, (byte)
     * 0xA1} gives "04a1". The & 0x0F masks away sign extension from the byte-to-int promotion, so
     * 0xA1 yields 'a' and '1'. Null or empty input returns null.
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }

        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString();
    }

    /**
     * Searches for a student at server + "search_student/<encoded id>/<type>/<school_id>", where
     * type 1 means a card ID and type 2 a reg no. school_id defaults to 0 when it is unset.
     */
    private void loadData(String cardsn, int type) {
        Log.e("card", cardsn);

        // The previous dialog is dismissed before a new progress dialog replaces it, so no stale
        // dialog stays on screen.
        sAlertDialog.dismiss();
        sAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        sAlertDialog.setTitleText("Fetching student...");
        sAlertDialog.setContentText("");
        sAlertDialog.setCancelable(false);
        sAlertDialog.show();

        req = new HttpRequest(this);
        req.get(server + "search_student/" + Uri.encode(cardsn) + "/" + type + "/" + preferences.getInt("school_id", 0), JSONObject.class, (object, status_code, status) -> {
            // A null object means no parsable reply, so the status text is shown. A non-200 reply
            // shows the server's "message". A 200 reply fills the panel and hides the search area.
            if(object != null){
                try {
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
                        sAlertDialog.dismiss();

                        pending = true;
                        lnltopup.setVisibility(View.VISIBLE);
                        lnlSearch.setVisibility(View.GONE);
                        txtpname.setText("NAME: " + object.getString("name"));
                        txtpdept.setText("CLASS: " + object.getString("classe"));
                        txtpreg.setText("REG No: " + object.getString("regno"));
                        // "%,d" groups thousands with the default locale's separator, so a balance
                        // of 15000 shows as "15,000 RWF" in English locales.
                        txtpamount.setText("AMOUNT: " + String.format("%,d", object.getInt("balance")) + " RWF");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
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
            }
        });
    }

    /**
     * Toggles between card mode, where the tap image is shown, and reg-no mode, where the entry
     * row is shown, and records the choice in useRegNo.
     */
    private void switchIdentification(boolean isChecked) {
        useRegNo = isChecked;
        if (isChecked) {
            imgCard.setVisibility(View.GONE);
            lnlRegNo.setVisibility(View.VISIBLE);
        } else {
            imgCard.setVisibility(View.VISIBLE);
            lnlRegNo.setVisibility(View.GONE);
        }
    }

    private void topup(String cardsn) {
        // In reg-no mode the identifier is re-read from the text field at top-up time, so editing
        // the field after the lookup changes which student is charged.
        String identifier = useRegNo ? eTxtRegNo.getText().toString().trim() : cardsn;

        sAlertDialog.dismiss();
        sAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        sAlertDialog.setTitleText("Topping Up...");
        sAlertDialog.setContentText("");
        sAlertDialog.setCancelable(false);
        sAlertDialog.show();

        // The form carries the mode as 1 or 0, the operator ID from the "soma_id" preference
        // (default 0), and the amount as entered text.
        Map<String, Object> params = new HashMap<>();
        params.put("useRegNo", (useRegNo? 1:0));
        params.put("operator", preferences.getInt("soma_id", 0));
        params.put("amount", etxtpamount.getText().toString().trim());

        req = new HttpRequest(this);
        // The identifier is URL-encoded into the path of save_transaction/TOPUP/, so a reg no
        // containing "/" stays one path segment.
        req.post(server + "save_transaction/TOPUP/" + Uri.encode(identifier), params, (object, status_code, status) -> {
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
            }else {
                try {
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
                        // TPCOUNT counts top-ups and TPAMOUNT sums the amounts the server returns.
                        // For example, counters of 3 and 5000 become 4 and 6000 after a 1000 RWF
                        // top-up.
                        isNew = true;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("TPCOUNT", preferences.getInt("TPCOUNT", 0) + 1).putInt("TPAMOUNT", preferences.getInt("TPAMOUNT", 0) + object.getInt("amount")).apply();

                        // The receipt prints before the success dialog appears. printBill catches
                        // printing exceptions itself, so a printer failure does not prevent the
                        // dialog.
                        printBill(object.getString("names"), String.format("%,d", object.getInt("balance")) + " RWF", String.format("%,d", object.getInt("amount")) + " RWF");

                        sAlertDialog.setTitleText("TopUp succeed");
                        sAlertDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                        sAlertDialog.setContentText("Student: " + object.getString("names") + "\nAmount: " + String.format("%,d", object.getInt("amount")) + " RWF\nBalance: " + String.format("%,d", object.getInt("balance")) + " RWF");
                        sAlertDialog.setConfirmText("Close");
                        sAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();

                                // Confirming the dialog resets the panel and pending state and
                                // then closes the screen, so each visit ends after one completed
                                // top-up.
                                lnltopup.setVisibility(View.GONE);
                                lnlSearch.setVisibility(View.VISIBLE);
                                etxtpamount.setText("");
                                card = "";
                                pending = false;
                                setResult(RESULT_OK);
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

    /**
     * Prints only when the strLang resource equals "en" and is58mm is true; otherwise this does
     * nothing. The receipt lists the title, contact details, student, amount, new balance and
     * print time, and any exception is logged and swallowed.
     */
    private void printBill(String std_name, String balance, String amount) {


        if (getString(R.string.strLang).compareTo("en") == 0) {
            //English
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            Date curDate = new Date(System.currentTimeMillis()); // get the current date
            String formattedDate = formatter.format(curDate);
            if (is58mm) {// 58mm print


                try {
                    // The second argument is passed to the printer library alongside the title
                    // text; its meaning is defined there.
                    printer.printText("CANTEEN INVOICE", 2);
                    printer.printText("Phone: " + getString(R.string.phone));
                    printer.printText("E-Mail: " + getString(R.string.email));
                    printer.printText("\nTOP UP\n" + "-----------------------------");
                    String data = "Student Name: " + std_name + " \n" + "AMOUNT: " + amount;
                    printer.printText(data);
                    printer.printText("-----------------------------");
                    printer.printText("NEW BALANCE: " + balance);
                    printer.printText("printed on: " + formattedDate);
                    printer.printEndLine();

                    if (D)
                        Log.i(TAG, "Close Print window after print");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Shows a long-duration snackbar anchored on txterror. No action is added, so the red action
     * colour has no visible effect.
     */
    private void showSnackBar(String msg) {
        Snackbar snackBar = Snackbar.make(txterror, msg, Snackbar.LENGTH_LONG);
        snackBar.setActionTextColor(Color.RED);
        snackBar.show();
    }
}
