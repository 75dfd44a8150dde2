/*
 * Drives HttpRequest directly against the mock server. A GET has its JSON body parsed, and a POST
 * sends a map as a URL-encoded form. The tests check how each kind of failure (error status,
 * non-JSON body, cut-off body, refused connection) becomes a callback code and message. They also
 * check how views passed to progress, hide and disable change as soon as these are called and are
 * restored when the request ends. Every request reports through the Reply recorder and is finished
 * with the shared await.
 */
package rw.mopay.school_canteen;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;

import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import rw.mopay.school_canteen.utils.Callback;
import rw.mopay.school_canteen.utils.HttpRequest;

public class HttpRequestTest extends CanteenTest {
    /**
     * This is the application context that every HttpRequest here is built with.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** What the callback got. */
    private static class Reply implements Callback {
        /**
         * The fields keep null and 0 if the callback never runs, so the null-body asserts only
         * hold alongside the code asserts next to them.
         */
        JSONObject body;
        int code;
        String message;

        @Override
        public void HttpCallback(JSONObject response, int response_code, String response_message) {
            body = response;
            code = response_code;
            message = response_message;
        }
    }

    private Reply get(String url) throws Exception {
        Reply reply = new Reply();
        HttpRequest req = new HttpRequest(context);
        // The class argument tells the request to parse the body as a JSONObject.
        req.get(url, JSONObject.class, reply);
        await(req);
        return reply;
    }

    @Test
    public void getAndPostAFormOffTheUiThread() throws Exception {
        reply(200, "{\"a\":1}");
        Reply got = get(server.url("/x").toString());
        assertEquals(1, got.body.getInt("a"));
        assertEquals(200, got.code);
        // A successful reply comes with an empty message.
        assertEquals("", got.message);
        assertEquals("GET", request().getMethod());

        reply(201, "{\"b\":2}");
        Reply posted = new Reply();
        HttpRequest req = new HttpRequest(context);
        // The double is written into the form as its string form, giving amount=150.5.
        req.post(server.url("/y").toString(), Collections.singletonMap("amount", 150.5), posted);
        await(req);
        RecordedRequest sent = request();
        assertEquals("POST", sent.getMethod());
        assertEquals("amount=150.5", sent.getBody().readUtf8());
        assertEquals(2, posted.body.getInt("b"));
        assertEquals(201, posted.code);
    }

    @Test
    public void failuresGiveTheirCodes() throws Exception {
        // An error status still delivers the parsed body and its own code, so a caller can show
        // the server's message.
        reply(404, "{\"message\":\"Student not found\"}");
        Reply notFound = get(server.url("/s").toString());
        assertEquals(404, notFound.code);
        assertEquals("Student not found", notFound.body.getString("message"));

        // A 200 status whose body is not JSON is reported as code 500 with a null body.
        reply(200, "<html>oops</html>");
        Reply notJson = get(server.url("/s").toString());
        assertNull(notJson.body);
        assertEquals(500, notJson.code);
        assertEquals("INTERNAL SERVER ERROR", notJson.message);

        // A chunked reply that ends after its first chunk: okio's EOFException has no message.
        server.enqueue(new MockResponse().setBody("5\r\n{\"a\":").removeHeader("Content-Length")
                .addHeader("Transfer-Encoding: chunked").setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        // The body stops partway, and the test expects code 400 with no body.
        Reply cutOff = get(server.url("/s").toString());
        assertNull(cutOff.body);
        assertEquals(400, cutOff.code);

        // The second server is started and then shut down, so its URL points at a port that no
        // longer accepts connections. That is reported as code 101 with the network message.
        MockWebServer gone = new MockWebServer();
        gone.start();
        String url = gone.url("/s").toString();
        gone.shutdown();
        Reply offline = get(url);
        assertNull(offline.body);
        assertEquals(101, offline.code);
        assertEquals("Network error: please verify your network and try again", offline.message);
    }

    @Test
    public void viewsAreRestoredWhenTheRequestEnds() throws Exception {
        View progress = new View(context), hidden = new View(context), disabled = new View(context);
        // The view starts gone, which shows that progress() itself makes it visible.
        progress.setVisibility(View.GONE);
        reply(200, "{}");
        HttpRequest req = new HttpRequest(context).progress(progress).hide(hidden).disable(disabled);
        // These three asserts run before get, showing that the builder calls take effect
        // immediately.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, hidden.getVisibility());
        assertFalse(disabled.isEnabled());
        req.get(server.url("/z").toString(), JSONObject.class, new Reply());
        await(req);
        // When the request ends, each view is turned back: the progress is gone, the hidden view
        // is visible and the disabled view is enabled.
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, hidden.getVisibility());
        assertTrue(disabled.isEnabled());
    }
}
