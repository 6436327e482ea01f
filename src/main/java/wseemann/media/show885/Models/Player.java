/*
 * Looks up album artwork for an artist and track by querying Constants.search_url with a
 * one-result music search. It then passes the first result's artworkUrl100 value to
 * GetMetadata.setCover on the main thread. Any failure, including no results, leaves the URL null,
 * and null is delivered.
 */
package wseemann.media.show885.Models;

import android.net.Uri;
import android.os.AsyncTask;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.show885.interfaces.GetMetadata;
import wseemann.media.show885.libs.Constants;
import wseemann.media.show885.libs.JSONParser;

public class Player {

    public static void getCover(final String artista, final String track, final GetMetadata getMetadata){
        new AsyncTask<Void, Void, Void>() {
            String url_cover = null;

            @Override
            protected Void doInBackground(Void... params) {
                JSONParser json = new JSONParser();
                try {

                    // Artist and track are joined by a space and percent-encoded, e.g. "A B" and
                    // "C" give term=A%20B%20C.
                    String url = Constants.search_url+"?term=" +Uri.encode(artista+ " " +track)+ "&media=music&limit=1";
                    URL url1 = new URL(url);
                    // The term is already percent-encoded, so '&', '#' and '+' in a name stay in it;
                    // quoting the query again would turn each '%' into %25.
                    String string_url = url1.toURI().toASCIIString();

                    String jsonString = json.getJSONFromUrl(string_url);

                    JSONObject result = new JSONObject(jsonString);
                    // results is read as text and parsed again as an array. An empty array makes
                    // getJSONObject(0) throw, leaving url_cover null.
                    JSONArray results = new JSONArray(result.getString("results"));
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
