/*
 * Tests Kernel's network calls against a loopback HttpServer that is started before each test and
 * stopped after it. The server echoes the request path as the body, answers /missing with 404 and
 * /file with the 5000-byte FILE array. GetUrlData fills numbered response slots. downloadOnSDCard
 * writes a file behind a progress dialog and reports progress and errors to the engine. The
 * WebView calls load pages in an extra view, collect their HTML through a JavaScript interface and
 * keep each slot's error. Kernel calls the engine would make run on a thread of their own through
 * onEngine, and later results are polled with Host.await.
 */
package com.quanenia.minininjasmobiletm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Host.await;
import static support.Host.engineCalls;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrovan.sdk.SdkProbe;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Data over HTTP, downloads and the web view; HTTP and downloads against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * Shared across tests: 5000 bytes, zero except the last.
     */
    private static final byte[] FILE = new byte[5000];
    private HttpServer server;
    private String url;
    private KandActivity act;

    @Before
    public void start() throws Exception {
        SdkProbe.reset();
        // The non-zero last byte makes the array comparison fail for a file whose tail is missing
        // or zero-filled.
        FILE[4999] = 7;
        // Port 0 takes a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            // The request body is read fully before the reply is sent.
            ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            byte[] body = path.equals("/file") ? FILE : path.getBytes();
            // Only /missing gets 404; every other path gets 200 with a body of known length.
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The URL ends in "/", so tests append paths without a leading slash.
        url = "http://localhost:" + server.getAddress().getPort() + "/";
        act = Robolectric.buildActivity(KandActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * The call runs on a new thread, and the method returns only once that thread has ended, so
     * Kernel runs off the main thread. Work it posts to the main looper runs later, when await
     * idles the looper.
     */
    private static void onEngine(Runnable call) throws Exception {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }

    @Test
    public void urlDataLandsInItsSlotAndAnHttpErrorIsToldApart() throws Exception {
        Kernel ker = act.ker;
        // Right after the call, slot 2 still reads "3", before any answer has arrived.
        ker.GetUrlData(2, url + "hello", 5, 5);
        assertEquals("3", ker.GetResponseCode(2));
        ker.GetUrlData(15, url + "missing", 5, 5);
        // Waits until both slots have left "3". Then "1" marks a good answer with the echoed path,
        // and "2" marks an HTTP error with the status in the body text.
        await("the answers", () -> !ker.GetResponseCode(2).equals("3") && !ker.GetResponseCode(15).equals("3"));
        assertEquals("1", ker.GetResponseCode(2));
        assertEquals("/hello", ker.GetResponseBody(2));
        assertEquals("2", ker.GetResponseCode(15));
        assertEquals("Http error : 404", ker.GetResponseBody(15));
    }

    @Test
    public void downloadWritesTheFileBehindAProgressDialogOrReportsWhyNot() throws Exception {
        // A card mounted with room to spare.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100 blocks in all, 100 free and 100 available for the card's directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        File file = new File(Environment.getExternalStorageDirectory(), "dl/pack.bin");
        // Downloads from byte 0 for FILE.length bytes, with progress running from 0.25 to 0.75.
        // The second case below also waits for a second setDownloadProgress(2), so that call marks
        // the end of a download whether it succeeds or fails.
        act.ker.downloadOnSDCard("Loading", url + "file", file.getPath(), 0, FILE.length, 0.25f, 0.75f);
        await("the download", () -> engineCalls().contains("setDownloadProgress(2)"));
        // Idles the main looper once more so that dialog updates and dismissal posted to it have
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(FILE, Files.readAllBytes(file.toPath()));
        assertTrue(engineCalls().contains("setDownloadProgress(0.75)"));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading", shadowOf(dialog).getTitle());
        // The closing fraction 0.75 shows as 75 on the dialog.
        assertEquals(75, dialog.getProgress());
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        assertFalse(engineCalls().contains("collectHttpError(11)"));

        // Below a plain file: the file cannot be created (FILE_CREATION_FAILED, 11).
        act.ker.downloadOnSDCard("Loading", url + "file", new File(file, "x").getPath(), 0, 0, 0, 1);
        // The target's parent is the file written above, a plain file, so creation fails. The test
        // waits for error 11 and for a second end mark.
        await("the failure", () -> engineCalls().contains("collectHttpError(11)")
                && engineCalls().stream().filter("setDownloadProgress(2)"::equals).count() == 2);
    }

    @Test
    public void webViewKeepsEachPagesDataAndErrorUntilClosed() throws Exception {
        ViewGroup content = act.findViewById(android.R.id.content);
        // Slot 4, with a last argument of 1: the view is added but stays INVISIBLE, while the call
        // with 0 at the second load makes it VISIBLE.
        onEngine(() -> act.ker.WebViewLoadUrl(4, url + "page", 1));
        // The web view is added as the second child of the content frame, after the game view.
        await("the web view", () -> content.getChildCount() == 2);
        WebView web = (WebView) content.getChildAt(1);
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(url + "page", shadowOf(web).getLastLoadedUrl());
        // The test fires onPageFinished itself. Kernel answers by loading a javascript: URL that
        // hands the page's outerHTML to KandPage.content with the slot number.
        shadowOf(web).getWebViewClient().onPageFinished(web, url + "page");
        assertEquals("javascript:KandPage.content(4, document.documentElement.outerHTML)", shadowOf(web).getLastLoadedUrl());
        // The slot holds no data until the script's answer comes back.
        assertEquals(0, act.ker.getLengthOfDataFromWebView(4));
        // What the script does in the page:
        ((KandActivity.WebViewPage) shadowOf(web).getJavascriptInterface("KandPage")).content(4, "<html>hi</html>");
        // "<html>hi</html>" is 6 + 2 + 7 = 15 bytes.
        assertEquals(15, act.ker.getLengthOfDataFromWebView(4));
        assertArrayEquals("<html>hi</html>".getBytes(), act.ker.getDataFromWebView(4));

        // The second load reuses the same WebView under slot 5.
        onEngine(() -> act.ker.WebViewLoadUrl(5, url + "gone", 0));
        await("the second page", () -> shadowOf(web).getLastLoadedUrl().endsWith("gone"));
        assertEquals(View.VISIBLE, web.getVisibility());
        // The error is kept for slot 5 only: slot 4 has an empty error, and its 15 bytes of data
        // survive.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", url + "gone");
        assertArrayEquals("refused".getBytes(), act.ker.getErrorFromWebView(5));
        assertEquals(0, act.ker.getErrorFromWebView(4).length);
        assertEquals(15, act.ker.getDataFromWebView(4).length);

        // A cookie is set first so that hasCookies can show that WebViewDeleteCookies cleared it.
        // Closing removes the web view, leaving one child.
        CookieManager.getInstance().setCookie(url, "session=1");
        onEngine(() -> act.ker.WebViewDeleteCookies());
        onEngine(() -> act.ker.WebViewClose());
        await("the web view to close", () -> content.getChildCount() == 1);
        assertFalse(CookieManager.getInstance().hasCookies());
    }
}
