/*
 * Runs one form-encoded HTTP request with OkHttp on a background thread, then hands the parsed
 * JSON object, a status code and a message to a Callback on the main thread. Callers first chain
 * progress, hide or disable, which change the given views or dialogs at once. They then call get
 * or post, which start the task. onPostExecute reverses each of those changes before invoking the
 * callback. The fields response_code and response carry the outcome from doInBackground to
 * onPostExecute.
 */
package rw.mopay.school_canteen.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends  AsyncTask<Map<String,?>,Integer, JSONObject> {

    Callback callback;
    Context context;
    String url;
    View progressView = null, hideView = null, disableView = null;
    ProgressDialog progressDialog = null;
    SweetAlertDialog sweetAlertDialog = null;
    /**
     * Stays 200 unless the response or an error overwrites it, while response stays empty on
     * success, so a successful callback always gets an empty message.
     */
    int response_code = 200;
    String response = "";

    public HttpRequest(Context context) {
        this.context = context;
    }

    /**
     * An empty map makes doInBackground choose GET; as an AsyncTask each instance can execute only
     * once, so every request needs a new HttpRequest.
     */
    public void get(String url, Class<JSONObject> jsonObjectClass, Callback callback) {
        this.url = url;
        this.callback = callback;
        this.execute(new HashMap<>());
    }

    /**
     * A non-empty map is sent as a form POST, a null map still POSTs with a single temp field, and
     * an empty map becomes a GET.
     */
    public void post(String url, Map postData, Callback callback) {
        this.url = url;
        this.callback = callback;
        this.execute(postData);
    }


    /**
     * Shows the view immediately and onPostExecute hides it again, so call this before get or
     * post.
     */
    public HttpRequest progress(View progressView) {
        this.progressView = progressView;
        progressView.setVisibility(View.VISIBLE);
        return this;
    }

    public HttpRequest progress(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
        progressDialog.show();
        return this;
    }

    public HttpRequest progress(SweetAlertDialog sweetAlertDialog) {
        this.sweetAlertDialog = sweetAlertDialog;
        sweetAlertDialog.show();
        return this;
    }

    /**
     * The view is hidden now and made visible again in onPostExecute.
     */
    public HttpRequest hide(View hideView) {
        this.hideView = hideView;
        hideView.setVisibility(View.GONE);
        return this;
    }

    public HttpRequest disable(View disableView) {
        this.disableView = disableView;
        disableView.setEnabled(false);
        return this;
    }

    @Override
    protected JSONObject doInBackground(Map<String, ?>... maps) {
        // Create a OkHttpClient instance to make the http request
        Map<String, ?> data = maps[0];
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder body_content = new FormBody.Builder();
        if (data != null) {
            for (String key : data.keySet()) {
                // Each value is sent as its toString text, so an Integer 5 becomes "5".
                String value = data.get(key).toString();
                body_content.add(key, value);
            }
        } else {
            body_content.add("temp", "temp");
        }
        RequestBody body = body_content.build();
        Request request;
        // Only a non-null empty map yields GET; every other case POSTs the form body.
        if (data != null && data.isEmpty()) {
            request = new Request.Builder()
                    .url(url)
                    .header("Authorization", "YOUR_API_KEY")
                    .get()
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .header("Authorization", "YOUR_API_KEY")
                    .post(body)
                    .build();
        }
        // Send the request
        try (Response response = client.newCall(request).execute()) {
            // Handle the response
            String resStr = response.body().string();
            // Taken from any HTTP status, including 4xx or 5xx, as long as the body parses as a
            // JSON object.
            response_code = response.code();
            return new JSONObject(resStr);
        } catch (IOException e) {
            this.response_code = 400;
            // A connection failure is recognised by its message text, compared case-insensitively,
            // and reported as 101 with a user-facing message; any other I/O error becomes 400 with
            // the exception message.
            if(e.getMessage() != null && e.getMessage().toLowerCase().contains("failed to connect")){
                this.response_code = 101;
                this.response = "Network error: please verify your network and try again";
            }else{
                this.response_code = 400;
                this.response = "Error: "+e.getMessage();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            this.response_code = 500;
            this.response = "INTERNAL SERVER ERROR";
        }
        // Reached only after a caught error, so the callback then receives null JSON together with
        // the error code and message.
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        // Every UI change made by the chained setters is undone before reporting, whether the
        // request succeeded or failed.
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (hideView != null) {
            hideView.setVisibility(View.VISIBLE);
        }
        if (disableView != null) {
            disableView.setEnabled(true);
        }
        if (progressDialog != null) {

            progressDialog.dismiss();
        }
        if (sweetAlertDialog != null){
            sweetAlertDialog.dismiss();
        }
        callback.HttpCallback(jsonObject, response_code, response);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // A cancelled task skips onPostExecute, so the views stay as the setters left them while
        // the callback gets 502.
        callback.HttpCallback(null, 502, "BAD GATEWAY");
    }
}
