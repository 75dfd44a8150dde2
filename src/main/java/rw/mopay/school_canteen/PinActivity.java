/*
 * A pop-up screen for setting, confirming or changing a student's wallet PIN. It works in one of
 * three modes picked by intent extras. In the "set" and "login" modes it only collects a
 * four-digit PIN and returns it to the caller. Otherwise the student is identified by an NFC tag
 * id or a typed registration number, looked up through loadData, and the PIN is then changed on
 * the server through changePin. The setPin, login and isInitialPin flags, set in onCreate and
 * loadData, decide which fields the PIN button checks and what it does.
 */
package rw.mopay.school_canteen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.school_canteen.utils.Callback;
import rw.mopay.school_canteen.utils.HttpRequest;

public class PinActivity extends AppCompatActivity {
    /**
     * card holds the card value the server returned in loadData, and changePin posts to it. name
     * is reused in the success message.
     */
    String card = "", name = "";
    /**
     * Default API base. onCreate replaces it with the "server" preference when one is stored, and
     * every request path is appended to it.
     */
    String server = "https://canteen-api.example/public/index.php/api/";
    /**
     * setPin makes the PIN button return the PIN to the caller instead of calling the server.
     * login also skips the confirm-field checks. isInitialPin, set from the lookup reply, drops
     * the old-PIN requirement.
     */
    boolean setPin = false, login = false, isInitialPin = false;
    private static final String TAG = PinActivity.class.getSimpleName();
    HttpRequest req;
    SweetAlertDialog sAlertDialog;
    SharedPreferences preferences;
    LinearLayout lnlpin,lnlSearch,lnlRegNo;
    TextView txtpname, txtpreg, txterror;
    EditText etxtpnew, etxtpold, etxtpconfirm, eTxtRegNo;
    ImageView imgclose, imgCard;
    Button btntp, btnNext;
    CheckBox chkregno;

    private boolean useRegNo = false;

    private static final boolean D = true;
    private NfcAdapter nfcAdapter;
    NFCForegroundUtil nfcForegroundUtil = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        // Full width and content height, centred, so the activity shows as a dialog-sized panel.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        server = preferences.getString("server", server);
        // This progress dialog is never shown. It exists so loadData and changePin can call
        // dismiss() on their first use without a null check.
        sAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        nfcForegroundUtil = new NFCForegroundUtil(this);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // populateView must run before the next lines, because switchIdentification and the
        // checkbox calls use the views it looks up.
        populateView();
        // Starts in card mode: card image shown, registration-number entry hidden.
        switchIdentification(false);
        // Without NFC, or with it switched off, the checkbox is ticked, so its listener switches
        // to registration-number entry when the check state changes. It is then disabled so the
        // user cannot switch back to card mode.
        if (nfcAdapter == null) {
            Toast.makeText(this, "Doesn't support NFC", Toast.LENGTH_LONG).show();
            chkregno.setChecked(true);
            chkregno.setEnabled(false);
        } else if (!nfcAdapter.isEnabled()) {
            Toast.makeText(this, "Enable NFC in settings in order to use card", Toast.LENGTH_LONG).show();
            chkregno.setChecked(true);
            chkregno.setEnabled(false);
        }

        // "set" mode: the caller supplies name and regno, and the search panel and old-PIN field
        // are hidden. With setPin true, the button hands the new PIN back instead of contacting
        // the server.
        if (getIntent().getBooleanExtra("set", false)) {
            txtpname.setText("Name: " + getIntent().getStringExtra("name"));
            txtpreg.setText("REG NO: " + getIntent().getStringExtra("regno"));
            lnlpin.setVisibility(View.VISIBLE);
            lnlSearch.setVisibility(View.GONE);
            etxtpold.setVisibility(View.GONE);
            etxtpnew.requestFocus();
            btntp.setText("Set PIN");
            setPin = true;
        } else if (getIntent().getBooleanExtra("login", false)) {
            txtpname.setVisibility(View.GONE);
            txtpreg.setVisibility(View.GONE);
            lnlpin.setVisibility(View.VISIBLE);
            lnlSearch.setVisibility(View.GONE);
            etxtpold.setVisibility(View.GONE);
            etxtpconfirm.setVisibility(View.GONE);
            etxtpnew.setHint("Enter your PIN");
            etxtpnew.requestFocus();
            btntp.setText("Confirm");
            setPin = true;
            login = true;
        }

    }

    private void populateView(){
        lnlpin = findViewById(R.id.lnlpin);
        lnlpin.setVisibility(View.GONE);
        txtpname = findViewById(R.id.txttpname);
        txtpreg = findViewById(R.id.txttpreg);
        txterror = findViewById(R.id.txterror);
        etxtpnew = findViewById(R.id.etxtpnew);
        etxtpold = findViewById(R.id.etxtpold);
        etxtpconfirm = findViewById(R.id.etxtpconfirm);
        imgclose = findViewById(R.id.imgclose);
        imgCard = findViewById(R.id.imgCard);
        btntp = findViewById(R.id.btntp);
        chkregno = findViewById(R.id.chkregno);
        lnlSearch = findViewById(R.id.lnlSearch);
        lnlRegNo = findViewById(R.id.lnlRegNo);
        eTxtRegNo = findViewById(R.id.eTxtRegNo);
        btnNext = findViewById(R.id.btnNext);

        // Every change of the tick flips between card and registration-number identification.
        chkregno.setOnCheckedChangeListener((buttonView, isChecked) -> {
            switchIdentification(isChecked);
        });
        // Checks run in order and stop at the first failure, which gets the field error and focus.
        // For example, in change mode with an existing PIN, old "12" fails the first check before
        // the new PIN is looked at. In login mode, a four-digit new PIN alone is enough.
        btntp.setOnClickListener(v -> {
            if (etxtpold.getText().toString().trim().length() != 4 && !(setPin || isInitialPin)) {
                etxtpold.setError("PIN must be 4 digits");
                etxtpold.requestFocus();
            } else if (etxtpnew.getText().toString().trim().length() != 4) {
                etxtpnew.setError("PIN must be 4 digits");
                etxtpnew.requestFocus();
            } else if (etxtpconfirm.getText().toString().trim().length() != 4 && !login) {
                etxtpconfirm.setError("PIN must be 4 digits");
                etxtpconfirm.requestFocus();
            } else if (!etxtpconfirm.getText().toString().trim().equals(etxtpnew.getText().toString().trim()) && !login) {
                etxtpconfirm.setError("PIN not match");
                etxtpconfirm.requestFocus();

            } else if (setPin) {
                Intent intent = new Intent();
                intent.putExtra("pin", etxtpnew.getText().toString().trim());
                setResult(RESULT_OK, intent);
                PinActivity.this.finish();
            } else {
                changePin(card);
            }
        });
        // Lookup by registration number. A trimmed entry shorter than five characters, such as
        // "1234", is rejected before any request. In set or login mode the button does nothing
        // further.
        btnNext.setOnClickListener(view -> {
            String regNo = eTxtRegNo.getText().toString().trim();
            useRegNo = true;
            eTxtRegNo.setError(null);
            if (regNo.length() < 5) {
                eTxtRegNo.setError("Please enter a valid reg no");
                eTxtRegNo.requestFocus();
                return;
            }
            if (setPin) {
                return;
            }
            // The type argument is 2 here and 1 for tag ids in onNewIntent, so the server can tell
            // the two kinds of identifier apart.
            loadData(regNo, 2);
        });
        imgclose.setOnClickListener(view -> finish());

    }

    private void switchIdentification(boolean isChecked) {
        useRegNo = isChecked;
        if (isChecked){
            imgCard.setVisibility(View.GONE);
            lnlRegNo.setVisibility(View.VISIBLE);
        }else {
            imgCard.setVisibility(View.VISIBLE);
            lnlRegNo.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch is switched on here and off in onPause, so tags scanned while this
        // screen is in front arrive through onNewIntent.
        nfcForegroundUtil.enableForeground();

        // Runs on every resume, so the user is sent to wireless settings again each time they
        // return with NFC still off.
        if (!nfcForegroundUtil.getNfc().isEnabled()) {
            Toast.makeText(getApplicationContext(),
                    "Please activate your NFC ",
                    Toast.LENGTH_LONG).show();
            startActivity(new Intent(
                    Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        nfcForegroundUtil.disableForeground();

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The tag id becomes lowercase hex before lookup. Scans are ignored in set and login
        // modes, where setPin is already true.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Log.e("NFC", "STRING TAG ID: " + bytesToHexString(tag.getId()));
        if (!setPin) {
            loadData(bytesToHexString(tag.getId()), 1);
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, so {0x04, (byte) 0xA1} gives
     * "04a1". The & 0x0F after the unsigned shift keeps negative bytes to one digit each: 0xA1 is
     * -95, and it still yields 'a' then '1'. A null or empty array gives null.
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
     * Load student's data
     */
    private void loadData(final String cardsn, final int type) {
        Log.e("card", cardsn);
        // Any earlier dialog is closed before a new one replaces it, so only one progress dialog
        // is on screen.
        sAlertDialog.dismiss();
        sAlertDialog = new SweetAlertDialog(PinActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        sAlertDialog.setTitleText("Fetching student...");

        sAlertDialog.setContentText("");
        sAlertDialog.setCancelable(false);
        sAlertDialog.show();
        req = new HttpRequest(PinActivity.this);
        // school_id falls back to 0 when no value is stored. Uri.encode escapes the identifier so
        // a value like "AB/12" goes out as the single segment "AB%2F12" before the type and school
        // id are appended.
        String schoolId = preferences.getInt("school_id", 0)+"";
        req.get(server + "search_student/" + Uri.encode(cardsn)+"/"+type+"/"+schoolId, JSONObject.class,
                new Callback() {
                    @Override
                    public void HttpCallback(JSONObject object, int statusCode,
                                             String status) {
                        // A null object means no usable JSON came back. The progress dialog then
                        // becomes an error dialog that shows the status text.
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
                                // A non-200 reply shows the server's "message" field, and the
                                // search panel stays up so the user can try again.
                                if (statusCode != 200) {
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
                                }
                                else if (object.has("success")) {
                                    card = object.getString("card");
                                    isInitialPin = object.getString("wallet_pin").equals("");
                                    sAlertDialog.dismiss();
                                    lnlpin.setVisibility(View.VISIBLE);
                                    lnlSearch.setVisibility(View.GONE);
                                    if (isInitialPin) {
                                        etxtpold.setVisibility(View.GONE);
                                        btntp.setText("SET NEW PIN");
                                    }
                                    name = object.getString("name");
                                    txtpname.setText("NAME: " + name);
                                    txtpreg.setText("REG No: " + object.getString("regno"));
                                } else {
                                    sAlertDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "ERROR: " + object.getString("message"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A reply that lacks a field would otherwise leave the progress
                                // dialog up.
                                sAlertDialog.setTitleText("Error");
                                sAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                sAlertDialog.setContentText("Oops, error " + e.getMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Change student's PIN
     */
    private void changePin(final String cardsn) {
        // Same dialog swap as in loadData: the current dialog is closed and replaced by a new,
        // non-cancelable progress dialog.
        sAlertDialog.dismiss();
        sAlertDialog = new SweetAlertDialog(PinActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        sAlertDialog.setTitleText("Working...");

        sAlertDialog.setContentText("");
        sAlertDialog.setCancelable(false);
        sAlertDialog.show();

        Map<String, String> map = new HashMap<>();
        // "old" is read even when its field is hidden for an initial PIN, in which case it is sent
        // as whatever the field holds, normally empty.
        map.put("new", etxtpnew.getText().toString().trim());
        map.put("old", etxtpold.getText().toString().trim());

        req = new HttpRequest(PinActivity.this);
        req.post(server + "change_pin/" + cardsn, map,
                new Callback() {
                    @Override
                    public void HttpCallback(JSONObject object, int statusCode,
                                             String status) {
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
                                // An "error" value of "1" is treated as a wrong current PIN: the
                                // dialog closes and the old-PIN field is flagged, so the user can
                                // retry on the same screen. Any other error value is shown in an
                                // error dialog.
                                if (object.has("error")) {
                                    if (object.getString("error").equals("1")) {
                                        sAlertDialog.dismiss();
                                        etxtpold.setError("Current PIN not correct");
                                        etxtpold.requestFocus();

                                    } else {
                                        sAlertDialog.setTitleText("Error");
                                        sAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                        sAlertDialog.setContentText("Oops, error " + object.getString("error"));
                                        sAlertDialog.setConfirmText("Close");
                                        sAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismiss();
                                            }
                                        });

                                    }
                                } else if (object.has("success")) {
                                    sAlertDialog.setTitleText("PIN changed");
                                    sAlertDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                    sAlertDialog.setContentText("PIN of " + name + " successfully changed");
                                    sAlertDialog.setConfirmText("Close");
                                    sAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                            finish();
                                        }
                                    });

                                } else {
                                    sAlertDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "ERROR: " + object.getString("message"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }


}
