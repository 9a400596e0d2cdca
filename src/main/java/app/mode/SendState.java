package app.mode;

import java.util.concurrent.BlockingQueue;

public class SendState {
    public int sentCount = 0;
    /**
     * Both queues stay null until a caller assigns them.
     */
    public BlockingQueue<UiMessage> sendQueue = null;
    public BlockingQueue<UiMessage> receiveQueue = null;
    public int state = 0;
    public int errorCount = 0;
    public boolean ready = false;

    public SendState() {
        sentCount = 0;
        ready = false;
    }
}
