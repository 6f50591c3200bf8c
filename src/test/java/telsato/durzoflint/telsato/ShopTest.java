/*
 * Gives each test a fresh stub shop. startShop routes every HTTPS request through it and signs a
 * user in, and stopShop closes it. AsyncTasks run inline, but their onPostExecute still waits on
 * the main looper, so tests call idle() after the step that starts one.
 */
package telsato.durzoflint.telsato;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import shop.ShopServer;

/** Starts the shop server replacement for each test, trusts its certificate, signs in a user and runs server calls in order. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {

    static final String EMAIL = "asha@example.com";
    ServerSocket server;

    @Before
    public void startShop() throws IOException {
        // Port 0 lets the system pick a free port, which the proxy settings below read back.
        server = ShopServer.start(0, "stubs/shop/shop.txt");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        // Every HttpsURLConnection opened afterwards, the app's included, uses this factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(ShopServer.context().getSocketFactory());
        System.setProperty("signin.email", EMAIL);
        System.setProperty("signin.name", "Asha Rao");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopShop() throws IOException {
        server.close();
    }

    /**
     * Talks to the stub directly, outside the app, to set up data and to check what the app
     * stored.
     */
    static String shop(String call) throws IOException {
        try (InputStream in = new URL("https://shop.example/api/" + call).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
