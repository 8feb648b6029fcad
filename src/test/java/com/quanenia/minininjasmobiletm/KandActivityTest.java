/*
 * Robolectric tests of KandActivity. The first test builds the activity and checks what the Kernel
 * reports about the app and device, that the game view fills the content frame and that alInit was
 * called. It then calls the renderer's surface callbacks itself, checking that the game loop
 * starts after glInit and that a second surface creation reloads shaders without starting the loop
 * again. The second test sends touch, menu, search and back input, then has a local LorrovanServer
 * put a toast on screen so the next back press closes it. Engine calls are read from the KAND log
 * through Host.engineCalls, and SdkProbe is reset before every test.
 */
package com.quanenia.minininjasmobiletm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static support.Host.await;
import static support.Host.engineCalls;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.lorrovan.sdk.Lorrovan;
import com.lorrovan.sdk.SdkProbe;

import stubs.LorrovanServer;
import support.Host;

@RunWith(RobolectricTestRunner.class)
public class KandActivityTest {

    /**
     * Set only by the second test, so stopServer checks for null before stopping it.
     */
    private LorrovanServer server;

    @Before
    public void freshSdk() {
        SdkProbe.reset();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void startLoadsTheEngineAndRunsTheGameOnceTheSurfaceExists() throws Exception {
        KandActivity act = Robolectric.buildActivity(KandActivity.class).setup().get();

        assertSame(act, KandActivity.context);
        assertEquals("com.quanenia.minininjasmobiletm", act.ker.GetPackageName());
        assertEquals(Locale.getDefault().getLanguage(), act.ker.GetLocaleLanguage());
        assertNotNull(act.ker.GetAppDataDir());
        assertNotNull(act.ker.GetAppSourceDir());
        // The address string must not begin with a literal "null" ahead of its @.
        assertFalse(act.ker.GetMacAddress().startsWith("null@"));
        // The game view must be the first child of the activity's content frame.
        assertSame(KandActivity.view, ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0));
        // alInit is already logged after setup, before any surface exists.
        assertTrue(engineCalls().contains("alInit()"));

        // The test calls the renderer directly in place of a GL thread, passing Host.GL:
        // glGetString returns a fixed name and every other GL call does nothing.
        GLSurfaceView.Renderer renderer = KandActivity.view.ninRenderer;
        renderer.onSurfaceCreated(Host.GL, null);
        renderer.onSurfaceChanged(Host.GL, 800, 480);
        // rungame may be logged later, so await polls for up to five seconds and idles the main
        // looper on each pass.
        await("the game loop", () -> engineCalls().contains("rungame()"));
        assertTrue(engineCalls().indexOf("glInit()") < engineCalls().indexOf("rungame()"));
        assertTrue(engineCalls().stream().anyMatch(c -> c.startsWith("glResize(800, 480")));

        // A second onSurfaceCreated stands for a lost and remade GL context: shaders are reloaded,
        // and the count check shows the loop is not started again.
        renderer.onSurfaceCreated(Host.GL, null);
        assertTrue(engineCalls().contains("ShaderReload()"));
        assertEquals(1, engineCalls().stream().filter("rungame()"::equals).count());
    }

    @Test
    public void touchAndKeysReachTheEngineUnlessLorrovanTakesTheBackPress() throws Exception {
        ActivityController<KandActivity> controller = Robolectric.buildActivity(KandActivity.class).setup();
        KandActivity act = controller.get();

        // ACTION_DOWN at x 10, y 20 is logged as TouchEventHandler(0, 0, 10, 20), with the
        // coordinates last.
        act.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        act.onBackPressed();
        assertTrue(engineCalls().contains("TouchEventHandler(0, 0, 10, 20)"));
        assertTrue(engineCalls().contains("menuButtonPressed()"));
        assertTrue(engineCalls().contains("searchButtonPressed()"));
        // The back press goes to the engine exactly once, and the check below shows the activity
        // is not finishing.
        assertEquals(1, engineCalls().stream().filter("backButtonPressed()"::equals).count());
        assertFalse(act.isFinishing());

        // A toast on screen: the back press closes it and does not reach the engine.
        server = new LorrovanServer(0);
        // Port 0 above gives the server a free port. The toast sits in the server's list, which
        // the server returns in its answer to connect.
        Map<String, Object> toast = new HashMap<>();
        toast.put("display_type", 1);
        toast.put("reward_type", 2);
        toast.put("notification", "<p>Hello</p>");
        server.toasts.add(toast);
        Map<String, Object> options = new HashMap<>();
        options.put("server_url", server.url());
        // server_url points the SDK at the local server, so this key's connect gets the queued
        // toast.
        Lorrovan.setApiKey(act, "key", options);
        await("the toast", SdkProbe::toastOnScreen);
        act.onBackPressed();
        await("the toast to close", () -> !SdkProbe.toastOnScreen());
        // The count is still one, so this second back press never reached the engine.
        assertEquals(1, engineCalls().stream().filter("backButtonPressed()"::equals).count());
    }
}
