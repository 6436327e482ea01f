/*
 * Downloads up to three text messages for a client and hands them to a GetMensajes callback. An
 * AsyncTask requests them by the client's email in the background and reads mensaje1 to mensaje3
 * from the first JSON object. On the main thread it then keeps only the non-empty ones, in that
 * order, after decoding a fixed set of HTML entities.
 */
package wseemann.media.show885.Models;

import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.show885.interfaces.GetMensajes;
import wseemann.media.show885.libs.Constants;
import wseemann.media.show885.libs.JSONParser;

public class Mensaje {

    public static void Getmensajes(final GetMensajes getMensajes, final Cliente cliente){
        new AsyncTask<Void, Void, Void>() {
            ArrayList<String> mensaje = new ArrayList<String>();
            // These start as empty strings, so a failed parse leaves all three empty and an empty
            // list is delivered, not a null.
            String mensaje1 = "";
            String mensaje2 = "";
            String mensaje3 = "";

            @Override
            protected Void doInBackground(Void... params) {

                JSONParser json = new JSONParser();

                try {
                    // Only the at sign of the email is left unencoded, and this request carries no
                    // device id.
                    String jsonString = json.getJSONFromUrl(Constants.server_url+"index.php?apartado=app&action=getmensaje&email="+Uri.encode(cliente.email, "@"));

                    JSONArray resultado = new JSONArray(jsonString);

                    JSONObject mensaje_json = resultado.getJSONObject(0);
                    mensaje1 = mensaje_json.getString("mensaje1");
                    mensaje2 = mensaje_json.getString("mensaje2");
                    mensaje3 = mensaje_json.getString("mensaje3");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(Void v) {
                // Example: "Hola", "", "Ma&ntilde;ana" gives the list ["Hola", "Mañana"].
                if(!mensaje1.isEmpty())
                    mensaje.add(replace_html(mensaje1));

                if(!mensaje2.isEmpty())
                    mensaje.add(replace_html(mensaje2));

                if(!mensaje3.isEmpty())
                    mensaje.add(replace_html(mensaje3));
                getMensajes.SetMensajes(mensaje);
            }
        }.execute();
    }

    /**
     * Decodes only these entities. replaceAll takes regular expressions, but none of these
     * patterns holds a special character. Any other entity, such as &amp;, stays encoded.
     */
    private static String replace_html(String string){
        return string
                .replaceAll("&aacute;", "á")
                .replaceAll("&eacute;", "é")
                .replaceAll("&iacute;", "í")
                .replaceAll("&oacute;", "ó")
                .replaceAll("&uacute;", "ú")
                .replaceAll("&Aacute;", "Á")
                .replaceAll("&Eacute;", "É")
                .replaceAll("&Iacute;", "Í")
                .replaceAll("&Oacute;", "Ó")
                .replaceAll("&Uacute;", "Ú")
                .replaceAll("&ntilde;", "ñ")
                .replaceAll("&Ntilde;", "Ñ")
                .replaceAll("&ordm;", "º")
                .replaceAll("&#8226;", "•");
    }
}
