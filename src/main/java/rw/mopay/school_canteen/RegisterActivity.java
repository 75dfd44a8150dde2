/*
 * Registers a student by collecting form details and a PIN, then binding them to the serial number
 * of the next NFC card tapped. onCreate refuses to run without enabled NFC, wires the form and
 * fetches the category list for the spinner. The register button validates the fields and starts
 * PinActivity; its result stores the PIN, sets the save flag and shows a swipe prompt. The next
 * tag arriving in onNewIntent is turned into a hex serial and posted to register_student. The save
 * flag, PIN, categories list and the replaceable sAlertDialog are the state shared across these
 * steps.
 */
package rw.mopay.school_canteen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.school_canteen.models.DualData;
import rw.mopay.school_canteen.utils.HttpRequest;

public class RegisterActivity extends AppCompatActivity {

    private static final String TAG = RegisterActivity.class.getSimpleName();
    EditText etxtdept, etxtname, etxtphone, etxtreg;
    Spinner spcateg;
    Button btnregister;
    SharedPreferences preferences;
    HttpRequest req;
    /**
     * True only between a PIN coming back and the next card tap, or again after a failed register
     * request; a tap or the Cancel button on the swipe prompt clears it.
     */
    boolean save = false;
    NFCForegroundUtil nfcForegroundUtil = null;
    private NfcAdapter nfcAdapter;
    /**
     * Backs the spinner through categAdapter and is filled once by loadCategories, so spinner
     * position i is categories index i.
     */
    ArrayList<DualData> categories = new ArrayList<>();
    ArrayAdapter categAdapter;
    /**
     * Stays empty until PinActivity returns; registerOnline refuses to send unless it holds
     * exactly 4 characters.
     */
    String PIN = "";
    SweetAlertDialog sAlertDialog;
    /**
     * Default base URL, replaced by the "server" preference in onCreate; endpoint names are
     * appended by plain concatenation, so any stored value needs its trailing slash.
     */
    String server = "https://canteen.example/public/index.php/api/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        server = preferences.getString("server", server);
        // This first dialog is reused by loadCategories, which switches it to a progress dialog.
        sAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
        nfcForegroundUtil = new NFCForegroundUtil(this);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Each finish is followed by return so the view setup and category request never run on a
        // device that cannot read cards.
        if (nfcAdapter == null) {
            Toast.makeText(this, "Doesn't support NFC", Toast.LENGTH_LONG).show();
            finish();
            return;
        } else if (!nfcAdapter.isEnabled()) {
            Toast.makeText(this, "Enable NFC in settings and start again", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Built before populateView because populateView attaches it to the spinner.
        categAdapter = new CategoryAdapter();

        populateView();
        loadCategories();
    }

    private void populateView() {
        etxtdept = findViewById(R.id.etxtdpt);
        etxtname = findViewById(R.id.etxtname);
        etxtphone = findViewById(R.id.etxtphone);
        etxtreg = findViewById(R.id.etxtreg);
        spcateg = findViewById(R.id.spcateg);
        btnregister = findViewById(R.id.btnregister);

        spcateg.setAdapter(categAdapter);
        // Fields are checked in order and only the first failure gets an error and focus, e.g. a
        // name of "Al" (2 characters after trimming) stops here even if the phone is also bad;
        // PinActivity starts only when all four pass.
        btnregister.setOnClickListener(view -> {
            if (etxtname.getText().toString().trim().length() < 3) {
                etxtname.setError("Enter a valid names");
                etxtname.requestFocus();
            } else if (etxtdept.getText().toString().trim().length() < 3) {
                etxtdept.setError("Enter a valid Department name");
                etxtdept.requestFocus();
            } else if (!isValidPhoneNumber(etxtphone.getText().toString().trim())) {
                etxtphone.setError("Enter a valid Phone number");
                etxtphone.requestFocus();
            } else if (etxtreg.getText().toString().trim().length() < 3) {
                etxtreg.setError("Enter a valid Registration number");
                etxtreg.requestFocus();
            } else {
                Intent intent = new Intent(this, PinActivity.class);
                // Request code 0 is the one onActivityResult checks; name and regno go along for
                // PinActivity to use.
                intent.putExtra("set", true);
                intent.putExtra("name", etxtname.getText().toString().trim());
                intent.putExtra("regno", etxtreg.getText().toString().trim());
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * The empty check runs first; matches() requires the whole trimmed string to fit the platform
     * phone pattern.
     */
    private static boolean isValidPhoneNumber(String phoneNumber) {
        return !TextUtils.isEmpty(phoneNumber) && Patterns.PHONE.matcher(phoneNumber).matches();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nfcForegroundUtil.enableForeground();
        // onCreate already closes the screen when NFC is off at launch; this covers NFC being
        // turned off while the screen is in the background.
        if (!nfcForegroundUtil.getNfc().isEnabled()) {
            Toast.makeText(getApplicationContext(), "Please activate your NFC ", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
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
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Tags read before a PIN has come back from PinActivity are only logged. The save flag
        // decides whether a tap reaches the server; a tap clears it until the request fails.
        Log.e("NFC", "STRING TAG ID: " + bytesToHexString(tag.getId()));
        if (save) {
            save = false;
            registerOnline(bytesToHexString(tag.getId()));
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first, e.g. {0x04, 0xA5} gives
     * "04a5". The unsigned shift plus the 0x0F mask keeps negative bytes in range: -91 (0xA5)
     * yields 0xA then 0x5. A null or empty array returns null instead of "".
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src != null && src.length > 0) {
            char[] buffer = new char[2];
            for (int i = 0; i < src.length; i++) {
                buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
                buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
                System.out.println(buffer);
                stringBuilder.append(buffer);
            }

            return stringBuilder.toString();
        }

        return null;
    }

    private void registerOnline(String cardSn) {
        // Replaces the swipe prompt with a progress dialog that cannot be cancelled, so the user
        // cannot tap through while the request runs.
        sAlertDialog.dismiss();
        sAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        sAlertDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        sAlertDialog.setTitleText("Working...");
        sAlertDialog.setContentText("");
        sAlertDialog.setCancelable(false);
        sAlertDialog.show();


        Map map = new HashMap<>();
        // Returning here leaves save false, because onNewIntent already cleared it, so further
        // taps are only logged until the user goes through the register button and PIN again.
        if (PIN.length() != 4) {
            sAlertDialog.dismiss();
            Toast.makeText(this, "Invalid PIN, please set PIN again", Toast.LENGTH_LONG).show();
            return;
        }
        map.put("pin", PIN);
        map.put("name", etxtname.getText().toString().trim());
        map.put("dept", etxtdept.getText().toString().trim());
        map.put("phone", etxtphone.getText().toString().trim());
        map.put("reg", etxtreg.getText().toString().trim());
        // The spinner position indexes categories directly, and the numeric id rather than the
        // title is sent.
        map.put("category", categories.get(spcateg.getSelectedItemPosition()).getId());
        map.put("card", cardSn);

        req = new HttpRequest(this);
        // A null object means no parsable reply, so the status text is shown. Both error branches
        // set save back to true, so the next card tap retries with the same form and PIN.
        req.post(server + "register_student", map, (object, status_code, status) -> {
            if (object == null) {
                save = true;
                sAlertDialog.setTitleText("Error");
                sAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                sAlertDialog.setContentText("Oops, error " + status);
                sAlertDialog.setConfirmText("Close");
                sAlertDialog.setConfirmClickListener(sweetAlertDialog -> sweetAlertDialog.dismissWithAnimation());
                sAlertDialog.show();
            } else {
                try {
                    if (object.has("error")) {
                        save = true;
                        sAlertDialog.setTitleText("Error");
                        sAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                        sAlertDialog.setContentText("Oops, error " + object.getString("error"));
                        sAlertDialog.setConfirmText("Close");
                        sAlertDialog.setConfirmClickListener(sweetAlertDialog -> sweetAlertDialog.dismissWithAnimation());
                        sAlertDialog.show();
                    } else {
                        sAlertDialog.setTitleText("Succeed");
                        sAlertDialog.setTitleText("Thank you");
                        sAlertDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                        sAlertDialog.setContentText(object.getString("success"));
                        sAlertDialog.setConfirmText("Done");
                        // The counters change and RESULT_OK is returned only when the user
                        // confirms the success dialog, not when the reply arrives.
                        sAlertDialog.setConfirmClickListener(sweetAlertDialog -> {
                            SharedPreferences.Editor editor = preferences.edit();
                            // A missing key counts from 0, so the first registration stores 1
                            // under both REGCOUNT and TTSTUDENT.
                            editor.putInt("REGCOUNT", preferences.getInt("REGCOUNT", 0) + 1)
                                    .putInt("TTSTUDENT", preferences.getInt("TTSTUDENT", 0) + 1)
                                    .apply();
                            sweetAlertDialog.dismissWithAnimation();
                            setResult(Activity.RESULT_OK);
                            finish();
                        });
                        sAlertDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void loadCategories() {
        // Reuses the dialog created in onCreate instead of building a new one.
        sAlertDialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
        sAlertDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        sAlertDialog.setTitleText("Please wait...");
        sAlertDialog.setContentText("");
        sAlertDialog.setCancelable(false);
        sAlertDialog.show();

        req = new HttpRequest(this);
        // Called once from onCreate; every failure path closes the screen when its dialog is
        // confirmed, so registration never proceeds with an empty category list.
        req.get(server + "get_categories", JSONObject.class, (object, status_code, status) -> {

            if (object == null) {
                // Like the error replies below, this closes the screen, since registration cannot
                // go ahead without categories.
                sAlertDialog.setTitleText("Error");
                sAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                sAlertDialog.setContentText("Oops, error " + status);
                sAlertDialog.setConfirmText("Close");
                sAlertDialog.setConfirmClickListener(sweetAlertDialog -> {
                    sweetAlertDialog.dismiss();
                    finish();
                });
                sAlertDialog.show();
            } else {
                try {
                    if (object.has("error")) {
                        // An error value of "0" gets its own message. Both error branches close
                        // the screen.
                        if (object.getString("error").equals("0")) {
                            sAlertDialog.setTitleText("System categories error");
                            sAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                            sAlertDialog.setContentText("Registration can not be made, contact system admin");
                            sAlertDialog.setConfirmText("Close");
                            sAlertDialog.setConfirmClickListener(sweetAlertDialog -> {
                                sweetAlertDialog.dismiss();
                                finish();
                            });
                            sAlertDialog.show();
                        } else {
                            sAlertDialog.setTitleText("Error");
                            sAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                            sAlertDialog.setContentText("Oops, error " + object.getString("msg"));
                            sAlertDialog.setConfirmText("Close");
                            sAlertDialog.setConfirmClickListener(sweetAlertDialog -> {
                                sweetAlertDialog.dismiss();
                                finish();
                            });
                            sAlertDialog.show();
                        }

                    } else {
                        sAlertDialog.dismiss();
                        // Each entry must carry an integer "id" and a string "title"; entries are
                        // appended in array order, and notifyDataSetChanged makes the spinner show
                        // them.
                        JSONArray jar = object.getJSONArray("categories");
                        for (int index = 0; index < jar.length(); index++) {
                            JSONObject data = jar.getJSONObject(index);
                            categories.add(new DualData(data.getInt("id"), data.getString("title")));
                        }
                        categAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the button's call. Any other outcome, such as backing out of
        // PinActivity, only shows a toast and leaves PIN and save as they were.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            PIN = data.getStringExtra("pin");
            save = true;

            // A new dialog is needed because registerOnline may have replaced and dismissed the
            // previous one; this one stays up until a tap triggers registerOnline or the user
            // cancels.
            sAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
            sAlertDialog.changeAlertType(SweetAlertDialog.CUSTOM_IMAGE_TYPE);
            sAlertDialog.setCustomImage(R.drawable.card);
            sAlertDialog.setCancelable(false);
            sAlertDialog.setTitleText("Swipe your card");
            sAlertDialog.setConfirmText("Cancel");
            sAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // Clearing save here makes later taps only log their serial instead of
                    // registering.
                    save = false;
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            sAlertDialog.show();

        } else {
            Toast.makeText(this, "PIN no set", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Raw ArrayAdapter over the shared categories list; both the closed spinner and its drop-down
     * show DualData's getText rather than relying on toString.
     */
    private class CategoryAdapter extends ArrayAdapter {
        public CategoryAdapter() {
            super(RegisterActivity.this, R.layout.support_simple_spinner_dropdown_item, categories);
        }

        @Override
        @NonNull
        public View getView(final int position, final @Nullable View convertView, final @NonNull ViewGroup parent) {
            // Reuses the recycled row when the spinner passes one and inflates only when it is
            // null.
            View v = convertView;

            if (v == null)
                v = getLayoutInflater().inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);

            TextView txt1 = v.findViewById(android.R.id.text1);

            txt1.setText(categories.get(position).getText());

            return v;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // The parent inflates the drop-down row from the resource given in the constructor;
            // the cast relies on that layout's root being a TextView. Text is forced to black and
            // replaced with the category title.
            TextView label = (TextView) super.getDropDownView(position, convertView, parent);
            label.setTextColor(Color.BLACK);
            label.setText(categories.get(position).getText());
            return label;
        }
    }
}
