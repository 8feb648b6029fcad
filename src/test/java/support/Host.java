package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.shadows.ShadowLog;

/**
 * What the tests need of the host: waiting on the main looper, the GL context Android would give
 * (it names its renderer, every other call does nothing), and the engine stand-in's log.
 */
public final class Host {

    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> method.getName().equals("glGetString") ? "Stand-in GL" : null);

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** The engine calls logged so far, oldest first. */
    public static List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KAND")) calls.add(item.msg);
        return calls;
    }
}
