/*
 * Interface through which an HTTP result is delivered: parsed JSON, status code and message.
 */
package rw.mopay.school_canteen.utils;

import org.json.JSONObject;

public interface Callback {
    public void HttpCallback(JSONObject response, int response_code, String response_message);
}
