package app.mode;

import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.camera.Camera;

/**
 * The app's side of a test: a started RemoteServer whose replies are collected, and the stand-in
 * camera's media folder made from the test resources.
 */
class CameraLink implements RemoteServer.ReplyListener {

    final LinkedBlockingQueue<UiMessage> replies = new LinkedBlockingQueue<>();
    final List<UiMessage> seen = new ArrayList<>();
    final RemoteServer remote;

    CameraLink() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        remote = new RemoteServer(app, this);
        remote.start();
    }

    @Override
    public void onMessage(UiMessage reply) {
        replies.add(reply);
    }

    void send(int what, Object... keyValues) {
        UiMessage msg = new UiMessage(what);
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Integer) msg.put((String) keyValues[i], (Integer) v);
            else if (v instanceof UiMessage.FrameHolder) msg.put((String) keyValues[i], (UiMessage.FrameHolder) v);
            else msg.put((String) keyValues[i], (String) v);
        }
        remote.send(msg);
    }

    /** The next reply with this id, waiting up to 10 s; other replies are kept for later calls. */
    UiMessage await(int what) throws InterruptedException {
        for (UiMessage m : seen) {
            if (m.getWhat() == what) {
                seen.remove(m);
                return m;
            }
        }
        long until = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < until) {
            UiMessage m = replies.poll(100, TimeUnit.MILLISECONDS);
            if (m == null) continue;
            if (m.getWhat() == what) return m;
            seen.add(m);
        }
        fail("no reply " + what);
        return null;
    }

    /** Forgets the replies not yet awaited. */
    void clear() {
        seen.clear();
        replies.clear();
    }

    /** A request and its reply under the same id. */
    UiMessage ask(int what, Object... keyValues) throws InterruptedException {
        send(what, keyValues);
        return await(what);
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = CameraLink.class.getResourceAsStream("/camera/" + name)) {
            return in.readAllBytes();
        }
    }

    /** A camera whose folder holds the test photo and the test video. */
    static Camera camera(File folder) throws IOException {
        Files.write(new File(folder, "IMG_0001.JPG").toPath(), resource("photo.jpg"));
        Files.write(new File(folder, "VID_0002.MP4").toPath(), resource("live.h264"));
        return new Camera(folder, resource("live.h264"), resource("photo.jpg"));
    }
}
