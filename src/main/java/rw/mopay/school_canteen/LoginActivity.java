/*
 * Signs a user in through the server's login endpoint and opens MainActivity. When "remember_me"
 * is stored as true, onCreate forwards straight to MainActivity. Otherwise the button checks that
 * both fields hold at least three characters, login posts them, and the reply either marks a field
 * with an error or, for an accepted account, stores the ids and email in the default preferences
 * before MainActivity opens.
 */
package rw.mopay.school_canteen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import rw.mopay.school_canteen.utils.HttpRequest;

public class LoginActivity extends AppCompatActivity {
    String server="https://canteen-api.example/public/index.php/api/";
    Button btnlogin;
    EditText etxtemail, etxtpass;
    SwitchCompat swrmb;
    SharedPreferences preferences;
    SweetAlertDialog sAlertDialog;
    HttpRequest req;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        preferences= PreferenceManager.getDefaultSharedPreferences(this);
        server = preferences.getString("server", server);
        sAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        // finish() does not return early, so populateView still runs after the forward to
        // MainActivity.
        if(preferences.getBoolean("remember_me",false)){
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }
        populateView();
    }

    private void populateView() {
        swrmb=findViewById(R.id.swrmb);
        etxtemail=findViewById(R.id.etxtemail);
        etxtpass=findViewById(R.id.etxtpass);
        btnlogin=findViewById(R.id.btnlogin);

        btnlogin.setOnClickListener(view -> {
            // Only the trimmed length is checked, so "ab " fails and any three characters pass.
            if(etxtemail.getText().toString().trim().length()<3){
                etxtemail.setError("Please enter a valid email");
                etxtemail.requestFocus();
                return;
            }
            if(etxtpass.getText().toString().trim().length()<3){
                etxtpass.setError("Password is short");
                etxtpass.requestFocus();
                return;
            }

            // login
            login();
        });
    }

    private void login() {
        etxtemail.setError(null);
        etxtpass.setError(null);
        // The previous dialog, for example an error dialog left open by an earlier attempt, is
        // closed before a new one replaces it.
        sAlertDialog.dismiss();
        sAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        sAlertDialog.setTitleText("Please wait...");
        sAlertDialog.setContentText("");
        sAlertDialog.show();

        Map<String, String> map = new HashMap<>();
        map.put("email",etxtemail.getText().toString().trim());
        map.put("password",etxtpass.getText().toString().trim());

        req = new HttpRequest(this);
        // The trimmed email and password are posted as a form map; a null object means the request
        // failed, and the status is shown instead.
        req.post(server + "login", map, (object, status_code, status) -> {
            if (object == null) {
                // error
                sAlertDialog.setTitleText("Error");
                sAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                sAlertDialog.setContentText("Oops, error "+status);
                sAlertDialog.setConfirmText("Close");
                sAlertDialog.setConfirmClickListener(sweetAlertDialog -> sweetAlertDialog.dismiss());
            } else {
                try {
                    sAlertDialog.dismiss();
                    // "0" and "1" put their messages on the email field; any other value is shown
                    // as it stands on the password field.
                    if (object.has("error")) {
                        if(object.getString("error").equals("0")){
                            etxtemail.setError("Password not correct");
                            etxtemail.requestFocus();
                        }else if(object.getString("error").equals("1")){
                            etxtemail.setError("Your account is blocked by admin");
                            etxtemail.requestFocus();
                        }else {
                            etxtpass.setError(object.getString("error"));
                            etxtpass.requestFocus();
                        }
                    } else {
                        // only canteen managers may log in, then go to main activity
                        if(!object.getString("soma_post").equals("14")){
                            // Returning here writes nothing to the preferences, so the user stays
                            // on the login screen.
                            Toast.makeText(getApplicationContext(), "Only user with canteen manager post can login here", Toast.LENGTH_LONG).show();
                            return;
                        }
                        SharedPreferences.Editor editor = preferences.edit();
                        // The flag is only ever set here, never cleared. It is applied with the ids
                        // below, so it is not saved if reading them throws.
                        if(swrmb.isChecked()){
                            editor.putBoolean("remember_me",true);
                        }
                        // The fixed marker value, both ids and the trimmed email are written in
                        // one apply, and MainActivity starts only after that apply; a missing id
                        // throws before apply, so nothing is stored and no navigation happens.
                        editor.putString("L0G1n!","Ok!")
                                .putInt("school_id",object.getInt("soma_school_id"))
                                .putInt("soma_id",object.getInt("soma_id"))
                                .putString("email",etxtemail.getText().toString().trim())
                                .apply();
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
