/*
 * Drives each job once against a running server and prints what each callback delivers. The test
 * acts as every callback interface: each callback stores what it needs and raises the called flag,
 * and waitForCallback runs the main looper until that flag is up, then lowers it. The order
 * matters: GetEncuesta must fill encuesta before the vote and Block read it, and SetEmail relies
 * on that same field.
 */
package wseemann.media.show885;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wseemann.media.show885.Models.Cliente;
import wseemann.media.show885.Models.Encuesta;
import wseemann.media.show885.Models.EncuestaItem;
import wseemann.media.show885.Models.Mensaje;
import wseemann.media.show885.Models.Player;
import wseemann.media.show885.interfaces.GetEmailConcurso;
import wseemann.media.show885.interfaces.GetMensajes;
import wseemann.media.show885.interfaces.GetMetadata;
import wseemann.media.show885.interfaces.SetEncuesta;
import wseemann.media.show885.libs.Constants;

/**
 * The calling app's part, run against stubs/RadioServer.java (see README): each job once, printing
 * what comes back. Left out of mvn test; run it with -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example implements SetEncuesta, GetEmailConcurso, GetMensajes, GetMetadata {
    /**
     * Robolectric's application, whose content resolver Device.getDeviceId reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Volatile so the polling loop rereads it on every pass; one flag serves every job, so jobs
     * must run one after another.
     */
    private volatile boolean called;
    /**
     * The poll from the latest setEncuesta, which SetEmail and the vote step read.
     */
    private Encuesta encuesta;

    @Override
    public void setEncuesta(Encuesta encuesta, Boolean concluded) {
        // concluded picks the heading: the JobsTest cases show it false for a freshly fetched poll
        // and true after a vote.
        System.out.println((concluded ? "Results of " : "Poll ") + encuesta.id + " (" + encuesta.tipo + "): " + encuesta.nombre);
        // items is null when the server has no poll for this device, as in JobsTest's empty-reply
        // case.
        if (encuesta.items != null)
            for (EncuestaItem item : encuesta.items)
                System.out.println("  " + item.id + " " + item.item + " " + item.resultado + (item.correct_result == 1 ? " (right)" : ""));
        this.encuesta = encuesta;
        called = true;
    }

    // A contest asks for the listener's email before the vote goes out.
    @Override
    public void SetEmail(String email, EncuestaItem encuestaItem) {
        // Reads the poll stored by setEncuesta, so this works only after GetEncuesta has called
        // back.
        Encuesta.Vote(encuesta, encuestaItem, email, this, context);
    }

    @Override
    public void SetMensajes(ArrayList<String> mensaje) {
        System.out.println("Messages: " + mensaje);
        called = true;
    }

    @Override
    public void setMetadata(String metadata) { }

    @Override
    public void setCover(String url_cover) {
        System.out.println("Cover: " + url_cover);
        called = true;
    }

    private void waitForCallback(String job) throws InterruptedException {
        for (int i = 0; !called; i++) {
            // 1000 passes of about 10 ms each give a job roughly ten seconds.
            if (i == 1000)
                throw new AssertionError(job + ": no callback came");
            // Running the main looper's queued tasks lets callbacks posted there be delivered.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Lowered so the next job waits for its own callback rather than this one's.
        called = false;
    }

    @Test
    public void run() throws Exception {
        // -Dserver overrides the default, which matches RadioServer's default port 8885.
        String server = System.getProperty("server", "http://127.0.0.1:8885/");
        Constants.server_url = server;
        // Sends the cover search to the same server, whose /search path answers it.
        Constants.search_url = server + "search";
        Constants.email = "oyente@example.com";
        // Sets the ANDROID_ID that RadioServer uses to track votes and blocks per device.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

        Encuesta.GetEncuesta(this, context);
        waitForCallback("GetEncuesta");
        if (encuesta.items == null) {
            System.out.println("No poll left for this device");
        } else {
            // Index 0 is a real choice: when results are hidden the opt-out (id -1) is appended
            // after the server's items.
            EncuestaItem first = encuesta.items.get(0);
            // A contest goes through SetEmail, which passes the email as the contest entry.
            if (Encuesta.TIPO_CONCURSO.equals(encuesta.tipo))
                SetEmail(Constants.email, first);
            else
                Encuesta.Vote(encuesta, first, null, this, context);
            waitForCallback("Vote");
            // Once a device has voted RadioServer already skips the poll for it; Block also adds
            // it to the blocked set.
            Encuesta.Block(encuesta, context);
            System.out.println("Blocked poll " + encuesta.id);
        }

        Cliente cliente = new Cliente();
        cliente.email = Constants.email;
        Mensaje.Getmensajes(this, cliente);
        waitForCallback("Getmensajes");

        // RadioServer finds this only if every word of artist and track appears in a song line of
        // its data file.
        Player.getCover("Ritchie Valens", "La Bamba", this);
        waitForCallback("getCover");
    }
}
