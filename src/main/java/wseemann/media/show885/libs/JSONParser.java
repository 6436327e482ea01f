/*
 * Runs blocking GET requests through one shared OkHttpClient and returns the reply body as text,
 * turning a non-2xx status or any exception into an empty string.
 */
package wseemann.media.show885.libs;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class JSONParser {
    /**
     * Static, so every JSONParser uses the same client and its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * GETs the address and returns the reply's text. A failed request returns "", so the caller's
     * parsing ends in a JSONException.
     */
    public String getJSONFromUrl(String url){
        // execute() blocks the calling thread, and try-with-resources closes the response even
        // when reading the body throws.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful() ? response.body().string() : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
