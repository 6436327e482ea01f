/*
 * Fetches, votes on and blocks a poll or contest for the current user and device, and holds the
 * parsed poll. GetEncuesta downloads the active poll on a background AsyncTask, parses the first
 * JSON object into an Encuesta with its EncuestaItem list, and hands it to a SetEncuesta callback
 * with concluded set to false. Vote and Block post form data through the Retrofit EncuestaAPI.
 * Vote parses the server's reply back into the Encuesta it was given and reports it with concluded
 * set to true, while Block discards the reply. Every request sends Constants.email and the device
 * id.
 */
package wseemann.media.show885.Models;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import wseemann.media.show885.interfaces.SetEncuesta;
import wseemann.media.show885.libs.Constants;
import wseemann.media.show885.libs.Device;
import wseemann.media.show885.libs.JSONParser;

public class Encuesta implements Serializable {
    public static final String TIPO_ENCUESTA = "encuesta";
    public static final String TIPO_CONCURSO = "concurso";
    public static final String BASE_URL = "http://radio.example/index.php";

    public String nombre;
    public int id;
    public String tipo;
    /**
     * Poll options in server order. GetEncuesta may append one extra opt-out entry with id -1,
     * while Vote replaces the list with exactly the server's items.
     */
    public List<EncuestaItem> items;


    /**
     * The task starts with an empty Encuesta, fills it in doInBackground and delivers it from
     * onPostExecute. setEncuesta is therefore called once per call, on the main thread, even when
     * the JSON cannot be parsed.
     */
    public static void GetEncuesta(final SetEncuesta setEncuesta, final Context context){
        new AsyncTask<Void, Void, Void>() {
            Encuesta encuesta = new Encuesta();

            @Override
            protected Void doInBackground(Void... params) {

                JSONParser json = new JSONParser();
                try {
                    String jsonString = json.getJSONFromUrl(Constants.server_url+"index.php?apartado=app&action=getencuesta&email="+Uri.encode(Constants.email, "@")+"&device_id=" + Device.getDeviceId(context));

                    JSONArray resultado = new JSONArray(jsonString);
                    // Only the first element of the returned array is read; an empty array throws
                    // JSONException and leaves encuesta unfilled.
                    JSONObject encuesta_json = resultado.getJSONObject(0);

                    encuesta.id = encuesta_json.getInt("id");
                    encuesta.nombre = encuesta_json.getString("nombre");
                    encuesta.tipo = encuesta_json.getString("tipo");
                    // items is read with getString and parsed again, so the field may arrive
                    // either as an embedded JSON array or as a string holding array text.
                    String items = encuesta_json.getString("items");
                    JSONArray items_json = new JSONArray(items);

                    // This ends up holding the show_result of the last item only, and with no
                    // items it stays 0, so the opt-out entry is still added. Example: values 1, 1,
                    // 0 leave 0 and add it; 0, 0, 1 leave 1 and skip it.
                    int show_response = 0;

                    List<EncuestaItem> encuestaItems = new ArrayList<EncuestaItem>();
                    for(int i = 0; i < items_json.length(); i++)
                    {
                        JSONObject item_json = items_json.getJSONObject(i);
                        EncuestaItem encuestaItem = new EncuestaItem();

                        encuestaItem.id = item_json.getInt("id");
                        encuestaItem.item = item_json.getString("item");
                        encuestaItem.resultado = item_json.getString("resultado");
                        encuestaItem.show_result = item_json.getInt("show_result");
                        encuestaItem.correct_result = item_json.getInt("correct_result");

                        show_response = encuestaItem.show_result;

                        encuestaItems.add(encuestaItem);
                    }

                    // While results are hidden, offer an option to opt out of the poll
                    if(show_response == 0)
                    {
                        EncuestaItem encuestaItem = new EncuestaItem();

                        // The id -1 and correct_result -1 set this entry apart from server items,
                        // whose values come from the JSON.
                        encuestaItem.id = -1;
                        encuestaItem.item = "No quiero participar";
                        encuestaItem.resultado = "";
                        encuestaItem.show_result = 0;
                        encuestaItem.correct_result = -1;

                        encuestaItems.add(encuestaItem);
                    }

                    encuesta.items = encuestaItems;

                } catch (JSONException e) {
                    // After a JSON error the partly filled encuesta is still delivered. items
                    // stays null on any failure, because it is assigned only after the loop.
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(Void v) {
                    // false here, while Vote passes true with the reply to a vote.
                    setEncuesta.setEncuesta(encuesta, false);
            }
        }.execute();
    }

    /**
     * Posts the chosen item and email_concurso for this poll, then parses the reply into the
     * encuesta argument and calls setEncuesta with true. A new Retrofit client is built on each
     * call.
     */
    public static void Vote(final Encuesta encuesta, EncuestaItem item, String email_concurso, final SetEncuesta setEncuesta, final Context context){
        Gson gson = new GsonBuilder().setLenient().create();

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.server_url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        EncuestaAPI encuestaAPI = retrofit.create(EncuestaAPI.class);
        Call<ResponseBody> call = encuestaAPI.vote("app","response_encuesta", Constants.email, Integer.toString(encuesta.id), Integer.toString(item.id), Device.getDeviceId(context), email_concurso);

        // enqueue runs the request off the calling thread; on Android, Retrofit delivers
        // onResponse on the main thread, where setEncuesta is then called.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // Error responses carry no body
                if (response.body() == null)
                    return;
                try {
                    // string() reads the whole body and closes it, so the body can be read only
                    // once.
                    String jsonString = response.body().string();
                    Log.e("TAG", "response" + jsonString);

                    JSONArray resultado = new JSONArray(jsonString);
                    JSONObject encuesta_json = resultado.getJSONObject(0);

                    // This overwrites the caller's object in place. If parsing fails midway, some
                    // fields may already have changed, but setEncuesta is not called.
                    encuesta.id = encuesta_json.getInt("id");
                    encuesta.nombre = encuesta_json.getString("nombre");
                    encuesta.tipo = encuesta_json.getString("tipo");
                    String items = encuesta_json.getString("items");
                    JSONArray items_json = new JSONArray(items);

                    // Unlike GetEncuesta, no opt-out entry is appended.
                    List<EncuestaItem> encuestaItems = new ArrayList<EncuestaItem>();
                    for(int i = 0; i < items_json.length(); i++)
                    {
                        JSONObject item_json = items_json.getJSONObject(i);
                        EncuestaItem encuestaItem = new EncuestaItem();

                        encuestaItem.id = item_json.getInt("id");
                        encuestaItem.item = item_json.getString("item");
                        encuestaItem.resultado = item_json.getString("resultado");
                        encuestaItem.show_result = item_json.getInt("show_result");
                        encuestaItem.correct_result = item_json.getInt("correct_result");

                        encuestaItems.add(encuestaItem);
                    }

                    encuesta.items = encuestaItems;

                    setEncuesta.setEncuesta(encuesta, true);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Posts a block_encuesta request for this poll and device. The reply and any failure are
     * discarded, so callers get no confirmation.
     */
    public static void Block(final Encuesta encuesta, final Context context){
        Gson gson = new GsonBuilder().setLenient().create();

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.server_url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        EncuestaAPI encuestaAPI = retrofit.create(EncuestaAPI.class);
        Call<ResponseBody> call = encuestaAPI.block("app","block_encuesta", Constants.email, Integer.toString(encuesta.id), Device.getDeviceId(context));

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    public interface EncuestaAPI {
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=UTF-8")
        @FormUrlEncoded
        @POST("index.php")
        Call<ResponseBody> vote(
                @Field("apartado") String apartado,
                @Field("action") String action,
                @Field("email") String email,
                @Field("encuesta_id") String encuesta_id,
                @Field("item_id") String item,
                @Field("device_id") String device_id,
                @Field("email_concurso") String email_concurso
        );

        @Headers("Content-Type: application/x-www-form-urlencoded;charset=UTF-8")
        @FormUrlEncoded
        @POST("index.php")
        Call<ResponseBody> block(
                @Field("apartado") String apartado,
                @Field("action") String action,
                @Field("email") String email,
                @Field("encuesta_id") String encuesta_id,
                @Field("device_id") String device_id
        );
    }
}
