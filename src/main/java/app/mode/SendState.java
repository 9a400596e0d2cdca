/*
 * Shared send and link state in public fields with no locking; both queues start null and must be
 * assigned before use.
 */
package app.mode;

import java.util.concurrent.BlockingQueue;

public class SendState {
    public int sentCount = 0;
    public BlockingQueue<UiMessage> sendQueue = null;
    public BlockingQueue<UiMessage> receiveQueue = null;
    public int wifiLinkState = 0;
    public int bleLinkState = 0;
    public boolean wifiDirectReady = false;

    public SendState() {
        sentCount = 0;
        wifiDirectReady = false;
    }
}
