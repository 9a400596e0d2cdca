package app.ble.cgi;

import GeneralFunction.buffer.PooledBuffer;

/**
 * One live-view or playback frame read from the object socket: its text header fields and the pooled payload.
 */
public class Frame {

	public String type;
	public int sequence;
	public int payloadSize;
	public int width;
	public int height;
	public int quality;
	public int flags;
	public long timestamp;
	public PooledBuffer buffer;

	public Frame(PooledBuffer buffer) {
		this.buffer = buffer;
	}
}
