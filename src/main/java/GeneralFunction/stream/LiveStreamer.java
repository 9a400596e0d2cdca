package GeneralFunction.stream;

/**
 * The live broadcast's streamer as the live view holds it: a listener for its events, dropped
 * on release.
 */
public class LiveStreamer {

    /** Events of the streamer; the live view's listener takes none yet. */
    public interface Listener {
    }

    private Listener listener = null;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void release() {
        listener = null;
    }
}
