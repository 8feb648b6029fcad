/*
 * Runs the game rather than checking it. It starts a LorrovanServer on the port named in the app's
 * lorrovan_server_url string, seeded with a user, a coins stat and an experiment, then takes
 * KandActivity through create, start, resume and visible. It calls the renderer's surface
 * callbacks with Host.GL and, for about three seconds, draws a frame whenever KandGL2View.drawing
 * is set. Then it pauses, stops and destroys the activity and stops the server. Robolectric's log,
 * including the KAND engine calls, goes to standard output so the run can be watched.
 */
package com.quanenia.minininjasmobiletm;

import android.net.Uri;
import android.opengl.GLSurfaceView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.LorrovanServer;
import support.Host;

/**
 * README's start: the game as Android starts it, with the engine stand-in and the Lorrovan server
 * stand-in on the app's setting, playing the GL host's part for a few seconds. Not part of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String url = RuntimeEnvironment.getApplication().getString(R.string.lorrovan_server_url);
        // The port is taken from the app's own URL so that the SDK reaches this server. The URL
        // must carry an explicit port, since getPort gives -1 without one and InetSocketAddress
        // rejects -1.
        LorrovanServer server = new LorrovanServer(Uri.parse(url).getPort());
        server.user.put("name", "Ninja");
        Map<String, Object> stat = new HashMap<>();
        stat.put("name", "coins");
        stat.put("value", 10);
        server.stats.add(stat);
        server.experiments.put("difficulty", 2);
        System.out.println("== Lorrovan server stand-in at " + server.url());

        // Each lifecycle step is called explicitly, so the teardown below can run the opposite
        // steps in turn.
        ActivityController<KandActivity> game = Robolectric.buildActivity(KandActivity.class).create().start().resume().visible();
        System.out.println("== KandActivity created and resumed");
        GLSurfaceView.Renderer renderer = KandActivity.view.ninRenderer;
        renderer.onSurfaceCreated(Host.GL, null);
        renderer.onSurfaceChanged(Host.GL, 800, 480);
        // The three-second end comes before await's own five-second limit, so the condition
        // returns true before await would fail.
        long end = System.currentTimeMillis() + 3000;
        Host.await("the game to run a while", () -> {
            // A frame is drawn only while the view's drawing flag is set, and the loop keeps
            // idling the main looper between frames.
            if (KandGL2View.drawing) renderer.onDrawFrame(Host.GL);
            return System.currentTimeMillis() > end;
        });
        game.pause().stop().destroy();
        System.out.println("== KandActivity paused, stopped and destroyed");
        server.stop();
    }
}
