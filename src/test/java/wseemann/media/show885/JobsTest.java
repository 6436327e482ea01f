/*
 * Checks each job's request and callback against a MockWebServer started fresh for every test,
 * with Constants pointed at it and a fixed device id. The test class is every callback: each one
 * stores its data and bumps calls, and waitForCall runs the main looper until a call is counted.
 * Requests come back in order through takeRequest, so each test enqueues exactly the replies its
 * job will ask for.
 */
package wseemann.media.show885;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wseemann.media.show885.Models.Cliente;
import wseemann.media.show885.Models.Encuesta;
import wseemann.media.show885.Models.EncuestaItem;
import wseemann.media.show885.Models.Mensaje;
import wseemann.media.show885.Models.Player;
import wseemann.media.show885.interfaces.GetMensajes;
import wseemann.media.show885.interfaces.GetMetadata;
import wseemann.media.show885.interfaces.SetEncuesta;
import wseemann.media.show885.libs.Constants;

/** Each job through its public call, with MockWebServer as the radio's server and the search. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest implements SetEncuesta, GetMensajes, GetMetadata {
    /**
     * A one-poll, one-item reply; the placeholders fill resultado and show_result, and show_result
     * decides whether the client appends an opt-out item.
     */
    private static final String POLL = "[{\"id\":7,\"nombre\":\"Canción\",\"tipo\":\"encuesta\",\"items\":"
            + "[{\"id\":1,\"item\":\"A\",\"resultado\":\"%s\",\"show_result\":%d,\"correct_result\":0}]}]";

    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test method, so calls starts at 0; the loop test resets
     * it by hand between rounds.
     */
    private volatile int calls;
    private Encuesta encuesta;
    private Boolean concluded;
    private ArrayList<String> mensajes;
    /**
     * Starts as "none" so that setCover(null) can be told apart from no call at all.
     */
    private String cover = "none";

    @Override public void setEncuesta(Encuesta encuesta, Boolean concluded) { this.encuesta = encuesta; this.concluded = concluded; calls++; }
    @Override public void SetMensajes(ArrayList<String> mensaje) { mensajes = mensaje; calls++; }
    @Override public void setMetadata(String metadata) { }
    @Override public void setCover(String url_cover) { cover = url_cover; calls++; }

    @Before
    public void setUp() throws Exception {
        server.start();
        // server.url("/") ends in '/', as Constants requires, so index.php follows it directly.
        Constants.server_url = server.url("/").toString();
        Constants.search_url = server.url("/search").toString();
        Constants.email = "oyente@example.com";
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void waitForCall() throws InterruptedException {
        // Fails after about ten seconds: 1000 passes of roughly 10 ms each.
        for (int i = 0; calls == 0; i++) {
            assertTrue("no callback", i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private RecordedRequest request() throws InterruptedException {
        // Gives null after five seconds with no request, so a following getPath() would throw and
        // fail the test.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    public void getEncuestaAddsOptOutWhileResultsHidden() throws Exception {
        // An empty resultado with show_result 0 is the results-hidden form.
        server.enqueue(new MockResponse().setBody(String.format(POLL, "", 0)));
        Encuesta.GetEncuesta(this, context);
        waitForCall();
        // In this GET query the @ in the email stays as written, while the POST bodies below
        // encode it as %40.
        assertEquals("/index.php?apartado=app&action=getencuesta&email=oyente@example.com&device_id=device-1", request().getPath());
        assertFalse(concluded);
        assertEquals(7, encuesta.id);
        assertEquals("Canción", encuesta.nombre);
        // The reply held one item; the client appended the opt-out, with id -1, as the second.
        assertEquals(2, encuesta.items.size());
        assertEquals(-1, encuesta.items.get(1).id);
    }

    @Test
    public void getEncuestaShowingResultsHasNoOptOut() throws Exception {
        // With show_result 1 the client keeps the item list exactly as sent.
        server.enqueue(new MockResponse().setBody(String.format(POLL, "100%", 1)));
        Encuesta.GetEncuesta(this, context);
        waitForCall();
        assertEquals(1, encuesta.items.size());
        assertEquals("100%", encuesta.items.get(0).resultado);
    }

    @Test
    public void getEncuestaCallsBackOnEmptyAndFailedReplies() throws Exception {
        // A 500 reaches the parser as "" (see JSONParser), yet both replies must still yield
        // exactly one callback.
        for (MockResponse reply : new MockResponse[] {new MockResponse().setBody("[]"), new MockResponse().setResponseCode(500)}) {
            calls = 0;
            server.enqueue(reply);
            Encuesta.GetEncuesta(this, context);
            waitForCall();
            assertFalse(concluded);
            // The callback gets an Encuesta with id 0 and no items rather than null.
            assertEquals(0, encuesta.id);
            assertNull(encuesta.items);
        }
    }

    @Test
    public void votePostsChoiceAndDeliversResults() throws Exception {
        server.enqueue(new MockResponse().setBody(String.format(POLL, "100%", 1)));
        Encuesta poll = new Encuesta();
        poll.id = 7;
        EncuestaItem item = new EncuestaItem();
        item.id = 1;
        Encuesta.Vote(poll, item, "ganador@example.com", this, context);
        waitForCall();
        // The form fields come in this fixed order: email from Constants, email_concurso from the
        // argument, both with @ encoded as %40.
        assertEquals("apartado=app&action=response_encuesta&email=oyente%40example.com&encuesta_id=7&item_id=1"
                + "&device_id=device-1&email_concurso=ganador%40example.com", request().getBody().readUtf8());
        assertTrue(concluded);
        // Vote fills and delivers the very Encuesta passed in, not a new one.
        assertSame(poll, encuesta);
        assertEquals("100%", poll.items.get(0).resultado);
        // With results shown no opt-out is added, so the single item stays alone.
        assertEquals(1, poll.items.size());
    }

    @Test
    public void voteLeavesOutNullEmailAndIgnoresErrorReply() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        Encuesta poll = new Encuesta();
        poll.id = 7;
        EncuestaItem optOut = new EncuestaItem();
        optOut.id = -1;
        Encuesta.Vote(poll, optOut, null, this, context);
        // A null contest email leaves email_concurso out of the body entirely.
        assertEquals("apartado=app&action=response_encuesta&email=oyente%40example.com&encuesta_id=7&item_id=-1&device_id=device-1",
                request().getBody().readUtf8());
        // Vote has no error callback, so the looper runs for about half a second to give any stray
        // callback time to arrive before asserting none did.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(0, calls);
    }

    @Test
    public void blockPostsPollAndDevice() throws Exception {
        // The reply only completes the exchange; Block has no listener, so the test checks the
        // request body alone.
        server.enqueue(new MockResponse().setBody("[]"));
        Encuesta poll = new Encuesta();
        poll.id = 7;
        Encuesta.Block(poll, context);
        assertEquals("apartado=app&action=block_encuesta&email=oyente%40example.com&encuesta_id=7&device_id=device-1",
                request().getBody().readUtf8());
    }

    @Test
    public void getMensajesDecodesEntitiesAndSkipsEmptySlots() throws Exception {
        server.enqueue(new MockResponse().setBody(
                "[{\"mensaje1\":\"M&aacute;s m&uacute;sica\",\"mensaje2\":\"\",\"mensaje3\":\"&#8226; Ma&ntilde;ana &amp; hoy\"}]"));
        Cliente cliente = new Cliente();
        cliente.email = "oyente@example.com";
        Mensaje.Getmensajes(this, cliente);
        waitForCall();
        assertEquals("/index.php?apartado=app&action=getmensaje&email=oyente@example.com", request().getPath());
        // &aacute;, &uacute;, &ntilde; and &#8226; are decoded while &amp; is kept as written, and
        // the empty mensaje2 is dropped rather than kept as an empty string.
        assertEquals(Arrays.asList("Más música", "• Mañana &amp; hoy"), mensajes);
    }

    @Test
    public void getMensajesGivesEmptyListOnFailedRequest() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        // A Cliente with a null email still makes the request, and a 404 yields an empty list
        // rather than null.
        Mensaje.Getmensajes(this, new Cliente());
        waitForCall();
        assertTrue(mensajes.isEmpty());
    }

    @Test
    public void getCoverGivesFirstMatch() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"resultCount\":1,\"results\":[{\"artworkUrl100\":\"http://art/1.jpg\"}]}"));
        // The ampersand in the artist checks that the term is encoded and cannot split the query.
        Player.getCover("Simon & Garfunkel", "Mrs. Robinson", this);
        waitForCall();
        // Artist and title are joined by a space, encoded as %20 with & as %26; media=music and
        // limit=1 ask for a single music result.
        assertEquals("/search?term=Simon%20%26%20Garfunkel%20Mrs.%20Robinson&media=music&limit=1", request().getPath());
        assertEquals("http://art/1.jpg", cover);
    }

    @Test
    public void getCoverGivesNullWithoutResults() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"resultCount\":0,\"results\":[]}"));
        Player.getCover("Nadie", "Nada", this);
        waitForCall();
        // An empty result list gives setCover(null), which replaces the initial "none".
        assertNull(cover);
    }
}
