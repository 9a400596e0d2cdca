/*
 * Wraps an android.os.Message so senders and handlers pass typed values by key in its data Bundle,
 * with objects carried as Message.obj or inside a FrameHolder.
 */
package app.mode;

import android.os.Bundle;
import android.os.Message;

import java.io.Serializable;

/**
 * The message that every part of the app passes: an android.os.Message whose keyed values live in its data Bundle,
 * objects wrapped in a FrameHolder.
 */
public class UiMessage {
    private final Message message;

    /**
     * Carries an object through the data Bundle; in-process, the Bundle keeps the reference.
     */
    public static class FrameHolder implements Serializable {
        /**
         * Being transient, the value does not survive serialization of the Bundle; a serialized
         * copy reads back null.
         */
        private final transient Object value;

        public FrameHolder(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    public UiMessage(int what) {
        // Taken from Message's pool rather than newly allocated.
        message = Message.obtain();
        message.what = what;
    }

    public UiMessage(Message msg) {
        message = msg;
    }

    public Message getMessage() {
        return message;
    }

    public int getWhat() {
        return message.what;
    }

    public void setObject(Object obj) {
        message.obj = obj;
    }

    public Object getObject() {
        return message.obj;
    }

    public void put(String key, String value) {
        // Message.getData creates an empty Bundle on first use, so puts and gets work on a message
        // that had none.
        message.getData().putString(key, value);
    }

    public void put(String key, int value) {
        message.getData().putInt(key, value);
    }

    public void put(String key, long value) {
        message.getData().putLong(key, value);
    }

    public void put(String key, boolean value) {
        message.getData().putBoolean(key, value);
    }

    public void put(String key, byte[] value) {
        message.getData().putByteArray(key, value);
    }

    public void put(String key, FrameHolder value) {
        message.getData().putSerializable(key, value);
    }

    public String getString(String key) {
        return message.getData().getString(key);
    }

    public int getInt(String key) {
        // A missing key reads as 0 here, with no error; getBoolean gives false, and getString and
        // getHolder give null.
        return message.getData().getInt(key);
    }

    public long getLong(String key) {
        return message.getData().getLong(key);
    }

    public boolean getBoolean(String key) {
        return message.getData().getBoolean(key);
    }

    public FrameHolder getHolder(String key) {
        Bundle data = message.getData();
        // The cast throws ClassCastException when another Serializable sits under this key.
        return (FrameHolder) data.getSerializable(key);
    }
}
