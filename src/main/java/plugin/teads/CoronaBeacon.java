/*
 * Turns one plug-in event into a JSON record and sends it over HTTP from a thread of its own, then
 * hands the outcome back to Lua. The record is built on the caller's thread, the connection runs
 * on the new thread, and the listener call is queued through the dispatcher so that it runs on the
 * Lua thread. Nothing is shared between calls: each send opens its own connection and reads the
 * address again.
 */
package plugin.teads;

import android.os.Build;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Sends the device data of an ad request or impression to the beacon server, whose address is the
 * system property plugin.teads.beaconUrl (by default a local address).
 */
public class CoronaBeacon {

    private static final String URL_PROPERTY = "plugin.teads.beaconUrl";
    private static final String DEFAULT_URL = "http://localhost:8085/beacon";
    private static final int TIMEOUT_MS = 10000;

    /**
     * POSTs the data as JSON off the main thread. When the answer comes, or the request fails, the
     * listener is called on the Lua thread with an event table: isError and response (the answer's
     * body, or the failure's message).
     */
    public static void sendDeviceDataToBeacon(final CoronaRuntimeTaskDispatcher dispatcher, String pluginName, String pluginVersion,
                                              String event, String placementId, final JavaFunction listener) {
        final String body;
        try {
            // Android's JSONObject drops a key whose value is null, so a null placementId leaves
            // placementId out of the record. The JSONException is rethrown unchecked, so it
            // reaches the caller before any thread starts.
            body = new JSONObject()
                    .put("plugin", pluginName)
                    .put("pluginVersion", pluginVersion)
                    .put("event", event)
                    .put("placementId", placementId)
                    .put("appId", CoronaEnvironment.getApplicationContext().getPackageName())
                    .put("deviceModel", Build.MODEL)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        new Thread(() -> {
            boolean isError = false;
            String response;
            try {
                // The address is read on every send, so setting the property affects the next
                // beacon, which is what the tests rely on.
                HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY, DEFAULT_URL)).openConnection();
                // Both limits are 10 s, so an unreachable or silent server ends in an error event
                // instead of a thread that waits with no limit.
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
                // getInputStream sends the request. An HTTP error status throws IOException here,
                // so the listener gets isError with the exception text, not the server's body. The
                // \A delimiter makes next() return the whole body as one token, and an empty body
                // gives "".
                Scanner answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                response = answer.hasNext() ? answer.next() : "";
                connection.disconnect();
            } catch (IOException e) {
                isError = true;
                response = e.toString();
            }

            final boolean fIsError = isError;
            final String fResponse = response;
            // call(1, 0) passes the table as the only argument and keeps no result, so the stack
            // is left as it was.
            dispatcher.send(runtime -> {
                LuaState L = runtime.getLuaState();
                L.pushJavaFunction(listener);
                L.newTable();
                L.pushBoolean(fIsError);
                L.setField(-2, "isError");
                L.pushString(fResponse);
                L.setField(-2, "response");
                L.call(1, 0);
            });
        }).start();
    }
}
