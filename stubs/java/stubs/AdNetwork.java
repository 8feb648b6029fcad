package stubs;

/**
 * Stand-in for the video ad network, which this source cannot reach. An ad asked for is loaded at
 * once; shown, it plays to its end at once and tells the listener. A shown or stopped ad is gone.
 */
public class AdNetwork {

    /** Told when a shown ad has played to its end. */
    public interface Listener {
        void completed();
    }

    private String ready;

    /** Loads an ad for the placement. */
    public synchronized void load(String placement) {
        ready = placement;
    }

    public synchronized boolean isReady() {
        return ready != null;
    }

    /** Plays the loaded ad, if there is one. */
    public void show(Listener listener) {
        synchronized (this) {
            if (ready == null) return;
            ready = null;
        }
        listener.completed();
    }

    public synchronized void stop() {
        ready = null;
    }
}
