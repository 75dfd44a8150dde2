/*
 * Shows today's canteen summary from figures cached in the default shared preferences, and
 * launches the pay, withdraw and refund, registration and top-up screens. onCreate reads the
 * server base URL, and onCreateView binds the views through populateView and fills them from the
 * cache through loadHome. The Refresh menu item calls refreshData, which fetches the summary,
 * writes it into the same preference keys and redraws through loadHome. When a launched screen
 * returns RESULT_OK, onActivityResult redraws from the cache again, without a network call.
 */
package rw.mopay.school_canteen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

import rw.mopay.school_canteen.utils.HttpRequest;

/**
 * Home screen showing today's transaction summary and starting payments,
 * registrations and top-ups.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach only when the host implements the interface, and cleared in onDetach, so it
     * can be null; onButtonPressed checks for that.
     */
    private OnFragmentInteractionListener mListener;

    private final static String TAG = "HomeFragment";
    /**
     * Endpoint paths are appended straight to this base, so it needs its trailing slash; a stored
     * "server" preference replaces it in onCreate.
     */
    String server="https://canteen-api.example/public/index.php/api/";
    SharedPreferences preferences;
    SweetAlertDialog sAlertDialog;
    HttpRequest req;

    /**
     * 1 is pay, 2 withdraw and 3 refund, as chosen in the popup menu; it goes to
     * TransactionActivity as the "action" extra.
     */
    int transactions_type=1;
    ImageView imgtransaction;
    Button btnstart,btnregister,btntopup;
    EditText etxtamount;
    ProgressBar prbPayment,prbWithdraw,prbRefund;
    TextView txtRefund,txtPayment,txtWithdraw,txtamount,txttotal,txtregistered,txttopup,txttotalpay,txttotalwithdraw;

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        preferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
        server = preferences.getString("server", server);
        sAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        // The host's menu holds Refresh, which this fragment handles.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            refreshData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onActivityResult does not tell these codes apart: a RESULT_OK from any of them triggers the
     * same redraw.
     */
    public static final int REQUEST_MEAL = 100;
    public static final int REQUEST_REGISTER = 101;
    public static final int REQUEST_TOPUP = 102;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_home, container, false);
        // populateView has to run first, because loadHome writes into the view fields it assigns.
        populateView(v);
        loadHome();
        return v;
    }

    @SuppressLint("RestrictedApi")
    private void populateView(View v) {
        imgtransaction=v.findViewById(R.id.imgtransaction);
        etxtamount=v.findViewById(R.id.etxtamount);
        txttotalpay=v.findViewById(R.id.txttotalpay);
        txttotalwithdraw=v.findViewById(R.id.txttotalwithdraw);
        txtPayment=v.findViewById(R.id.txtPayment);
        txtRefund=v.findViewById(R.id.txtRefund);
        txtWithdraw=v.findViewById(R.id.txtWithdraw);
        txttotal=v.findViewById(R.id.txttotal);
        txtamount=v.findViewById(R.id.txtamount);
        txtregistered=v.findViewById(R.id.txtregistered);
        txttopup=v.findViewById(R.id.txttopup);
        btnstart=v.findViewById(R.id.btnstart);
        btnregister=v.findViewById(R.id.btnregister);
        btntopup=v.findViewById(R.id.btntopup);
        prbPayment=v.findViewById(R.id.prbPayment);
        prbWithdraw=v.findViewById(R.id.prbWithdraw);
        prbRefund=v.findViewById(R.id.prbRefund);

        btnstart.setOnClickListener(view -> {
            etxtamount.setError(null);
            double amount;
            // An empty field, or text that is not a number, counts as 0, so it fails the minimum
            // check below.
            try {
                amount = Double.parseDouble(etxtamount.getText().toString().trim());
            } catch (NumberFormatException e) {
                amount = 0;
            }
            // For example "49.5" is rejected and "50" passes; the value goes on as a double extra,
            // not rounded.
            if(amount<50){
                etxtamount.setError("minimum amount to pay is 50");
                etxtamount.requestFocus();
                return;
            }
            Intent intent=new Intent(getActivity(),TransactionActivity.class);
            intent.putExtra("action",transactions_type);
            intent.putExtra("amount",amount);
            startActivityForResult(intent,REQUEST_MEAL);
        });

        btnregister.setOnClickListener(v1 -> {
            startActivityForResult(new Intent(getActivity(),RegisterActivity.class),REQUEST_REGISTER);
        });

        btntopup.setOnClickListener(v1 -> {
            startActivityForResult(new Intent(getActivity(),TopupActivity.class),REQUEST_TOPUP);
        });

        // Resets to pay each time the view is created, so a type chosen earlier in the popup does
        // not survive a view recreation.
        transactions_type=1;
        imgtransaction.setImageResource(R.drawable.topup);
        etxtamount.setHint("Amount to pay");

        // The popup is built from the transactions menu and anchored on the image;
        // setForceShowIcon is a restricted API, which is why the method carries SuppressLint.
        MenuBuilder menuBuilder = new MenuBuilder(getActivity());
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.transactions, menuBuilder);
        MenuPopupHelper optionsMenu = new MenuPopupHelper(getActivity(), menuBuilder, imgtransaction);
        optionsMenu.setForceShowIcon(true);

        menuBuilder.setCallback(new MenuBuilder.Callback() {
            // setImageTintList needs API 21, which this annotation declares.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onMenuItemSelected(@NonNull MenuBuilder menu, @NonNull MenuItem item) {
                // Handle menu item selection
                if(item.getItemId()==R.id.nav_pay){
                    transactions_type=1;
                    imgtransaction.setImageResource(R.drawable.topup);
                    imgtransaction.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    etxtamount.setHint("Amount to pay");
                }else if(item.getItemId()==R.id.nav_withdraw){
                    transactions_type=2;
                    imgtransaction.setImageResource(R.drawable.withdraw);
                    imgtransaction.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
                    etxtamount.setHint("Amount to withdraw");
                }else if(item.getItemId()==R.id.nav_refund){
                    transactions_type=3;
                    imgtransaction.setImageResource(R.drawable.refund);
                    imgtransaction.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorGreen)));
                    etxtamount.setHint("Amount to refund");
                }
                return false;
            }

            @Override
            public void onMenuModeChange(@NonNull MenuBuilder menu) {

            }
        });

        // Tapping the transaction icon is the only way the type popup opens.
        imgtransaction.setOnClickListener(v1 -> {
            optionsMenu.show();
        });
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The amount field is cleared on every return, whether or not the launched screen
        // succeeded.
        etxtamount.setText(null);
        if (resultCode == Activity.RESULT_OK) {
            // loadHome only rereads the preferences, so the redraw shows whatever values are
            // stored there at that point.
            loadHome();
        } else {
            // no action
            Log.e("RESULT", "No action");
        }
    }



    /**
     * Lets the hosting activity receive interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void loadHome() {
        // Every key defaults to 0, so before the first successful refresh all figures show zero.
        txtPayment.setText(preferences.getInt("PCOUNT",0)+" Student(s) #Pay");
        txtWithdraw.setText(preferences.getInt("WCOUNT",0)+" Student(s) #Withdraw");
        txtRefund.setText(preferences.getInt("RCOUNT",0)+" Student(s) #Refund");
        txttotalpay.setText(String.format("%,d",preferences.getInt("PTOTAL",0)) +" Rwf");
        txttotalwithdraw.setText(String.format("%,d",preferences.getInt("WTOTAL",0)) +" Rwf");
        int total=preferences.getInt("PCOUNT",0)+preferences.getInt("WCOUNT",0)+preferences.getInt("RCOUNT",0);
        // The amount includes the refund total, which has no view of its own; for example PTOTAL
        // 12000, WTOTAL 3000 and RTOTAL 500 give "Amount: 15,500 Rwf" in an English locale.
        int amount=preferences.getInt("PTOTAL",0)+preferences.getInt("WTOTAL",0)+preferences.getInt("RTOTAL",0);
        txtamount.setText("Amount: "+String.format("%,d",amount) +" Rwf");
        txttotal.setText(String.format("Total: %d Student(s)",total));
        txtregistered.setText(String.format("%d active users",preferences.getInt("REGCOUNT",0)));
        txttopup.setText(String.format("%,d",preferences.getInt("TPAMOUNT",0))+" Rwf on "+preferences.getInt("TPCOUNT",0)+" student(s)");
        int payPercent=0,withdrawPercent=0,refundPercent=0;
        // A zero or missing student count skips the division and leaves all three bars at 0.
        if(preferences.getInt("TTSTUDENT",0)!=0) {
            // Integer arithmetic truncates: 7 payments among 30 students gives 700 / 30 = 23
            // percent.
            payPercent = preferences.getInt("PCOUNT", 0) * 100 / preferences.getInt("TTSTUDENT",0);
            withdrawPercent = preferences.getInt("WCOUNT", 0) * 100 / preferences.getInt("TTSTUDENT",0);
            refundPercent = preferences.getInt("RCOUNT", 0) * 100 / preferences.getInt("TTSTUDENT",0);
        }
        prbPayment.setProgress(payPercent);
        prbWithdraw.setProgress(withdrawPercent);
        prbRefund.setProgress(refundPercent);

    }

    private void refreshData() {
        // A fresh progress dialog is built on each refresh, replacing the one held in the field.
        sAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        sAlertDialog.setTitleText("Refreshing...");
        sAlertDialog.setContentText("");
        sAlertDialog.show();
        req = new HttpRequest(getActivity());
        req.get(server + "get_summary/today", JSONObject.class, (object, status_code, status) -> {
            // A null object means the request itself failed; the error text then comes from the
            // status passed to the callback.
            if (object == null) {
                // error
                sAlertDialog.setTitleText("Error");
                sAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                sAlertDialog.setContentText("Oops, error "+status);
                sAlertDialog.setConfirmText("Close");
                sAlertDialog.setConfirmClickListener(sweetAlertDialog -> sweetAlertDialog.dismiss());
            } else {
                try {
                    // The server reports a failure with an "error" key; "msg" is shown to the user
                    // and "details" only logged.
                    if (object.has("error")) {
                        // error
                        sAlertDialog.setTitleText("Error");
                        sAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                        sAlertDialog.setContentText("Oops, error "+object.getString("msg"));
                        sAlertDialog.setConfirmText("Close");
                        sAlertDialog.setConfirmClickListener(sweetAlertDialog -> sweetAlertDialog.dismiss());
                        Log.e(TAG,object.getString("details"));
                    } else {
                        // The dialog is dismissed before the values are read, so if any key is
                        // missing, getInt throws, nothing is written, the stack trace is printed
                        // and the screen keeps its old figures.
                        sAlertDialog.dismiss();
                        // All ten values go into a single editor and one apply, so the cache never
                        // holds a mix of old and new figures.
                        preferences.edit().putInt("PCOUNT", object.getInt("pCount"))
                                .putInt("WCOUNT",object.getInt("wCount"))
                                .putInt("RCOUNT",object.getInt("rCount"))
                                .putInt("TPCOUNT",object.getInt("tpCount"))
                                .putInt("TPAMOUNT",object.getInt("tpAmount"))
                                .putInt("PTOTAL",object.getInt("pTotal"))
                                .putInt("WTOTAL",object.getInt("wTotal"))
                                .putInt("RTOTAL",object.getInt("rTotal"))
                                .putInt("REGCOUNT",object.getInt("registered"))
                                .putInt("TTSTUDENT",object.getInt("student"))
                                .apply();
                        loadHome();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
