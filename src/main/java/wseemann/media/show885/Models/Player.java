package wseemann.media.show885.Models;

import android.os.AsyncTask;

import java.net.URI;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.show885.interfaces.GetMetadata;
import wseemann.media.show885.libs.Constants;
import wseemann.media.show885.libs.JSONParser;

public class Player {

    /**
     * Looks up cover art for the first search match. It always calls setCover, passing null when
     * nothing matched or any step threw.
     */
    public static void getCover(final String artista, final String track, final GetMetadata getMetadata){
        new AsyncTask<Void, Void, Void>() {
            String url_cover = null;

            @Override
            protected Void doInBackground(Void... params) {
                JSONParser json = new JSONParser();
                try {

                    String url = Constants.search_url+"?term=" +artista+ " " +track+ "&media=music&limit=1";
                    URL url1 = new URL(url);
                    // The multi-argument URI constructor quotes illegal characters, so a space in
                    // the query becomes %20 and the request can be sent.
                    String string_url = new URI(url1.getProtocol(), url1.getUserInfo(), url1.getHost(), url1.getPort(), url1.getPath(), url1.getQuery(), url1.getRef()).toASCIIString();

                    String jsonString = json.getJSONFromUrl(string_url);

                    JSONObject result = new JSONObject(jsonString);
                    JSONArray results = new JSONArray(result.getString("results"));
                    // No results throws here, leaving url_cover null.
                    JSONObject album = results.getJSONObject(0);

                    url_cover = album.getString("artworkUrl100");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e)  {}
                return null;
            }

            protected void onPostExecute(Void v) {
                getMetadata.setCover(url_cover);
            }
        }.execute();
    }
}
