/*
 * Drives RemoteServer through CameraLink by request id, the way the app does, against a test
 * camera served by CameraServer. Each test starts from a new camera folder holding IMG_0001.JPG
 * and VID_0002.MP4, plus an empty phone folder for downloads. It opens a session with the router
 * address and waits for two confirmations. Inside a test, each ask is followed by awaits for the
 * event ids its job produces. CameraLink keeps replies that arrive out of turn, so an event that
 * comes before its await is not lost. After each test the session is closed and the server is
 * stopped.
 */
package app.mode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import app.ble.cgi.DatabaseEntry;
import app.ble.cgi.Frame;
import app.ble.cgi.ResultRecord;
import app.ble.cgi.ServiceConfig;
import stubs.camera.Camera;
import stubs.camera.CameraServer;

/**
 * The camera's Wi-Fi jobs, sent to RemoteServer as the app sends them, against the stand-in
 * camera on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteServerWifiTest {

    /**
     * Gives each test new camera and phone folders, so files deleted or downloaded in one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The camera's files, settings and status are what the server answers from, and tests change
     * them directly to set up cases.
     */
    Camera camera;
    CameraServer server;
    CameraLink app;
    /**
     * The folder where the phone side saves downloads and the database file.
     */
    File phone;

    @Before
    public void openSession() throws Exception {
        // The camera starts with two files, so the video is file index 2 and the database holds
        // two items.
        camera = CameraLink.camera(tmp.newFolder("camera"));
        server = CameraServer.start(camera);
        phone = tmp.newFolder("phone");
        app = new CameraLink();
        // The camera's router address setting, which the connection controller passes as "IP".
        assertEquals(0, app.ask(16896, "IP", System.getProperty("camera.routerIp"), "timeout", 5000).getInt("result"));
        // The connect reply alone is not enough; the body runs only after the separate 17957 reply
        // also reports 0.
        assertEquals(0, app.await(17957).getInt("result"));
    }

    @After
    public void closeSession() throws Exception {
        // Sends the close request and waits for its reply before stopping the server, so the
        // session ends while the camera still answers.
        app.send(16897);
        app.await(16897);
        server.stop();
    }

    @Test(timeout = 30000)
    public void statusAndSettingsAreReadAndSet() throws Exception {
        assertEquals("idle", app.ask(17249).getString("dsc_status"));
        assertEquals("2", app.ask(17173).getString("value"));
        assertEquals(0, app.ask(17174, "value", "3").getInt("result"));
        assertEquals("3", app.ask(17173).getString("value"));

        // value1 must match the camera's remaining shot count and value2 must be 0.
        UiMessage remain = app.ask(17153);
        assertEquals(camera.remainShots(), remain.getInt("value1"));
        assertEquals(0, remain.getInt("value2"));

        UiMessage all = app.ask(17229);
        assertEquals(0, all.getInt("result"));
        assertEquals("3", all.getString("cf_sound"));
        // Values the settings list reads as its entries: 3840x1920 video, 5 s time-lapse, EV 0.
        assertEquals(0, ParamCodec.parseResolution(all.getString("cf_video_setting")));
        assertEquals(0, ParamCodec.parseIntervalCode(all.getString("cf_interval_rec_interval_time")));
        // A code the camera does not list is not read as "2".
        assertNotEquals(ParamCodec.parseIntervalCode("2"), ParamCodec.parseIntervalCode("7"));
        // EV 0 is entry 6 of the list.
        assertEquals(6, ParamCodec.parseEvbCode(all.getString("cf_evb")));
        assertEquals("camera", all.getString("mode"));
        assertEquals("photo_single", all.getString("photo_type"));
        assertEquals(String.valueOf(camera.remainShots()), all.getString("s_remain_number"));
    }

    @Test(timeout = 30000)
    public void resetAndFormatReportWhenDone() throws Exception {
        // Reset: the settings screen waits for its event, then reads the restored settings.
        assertEquals(0, app.ask(17174, "value", "3").getInt("result"));
        // Reset restores cf_sound from the "3" set just before to its starting "2", read only
        // after event 17932.
        assertEquals(0, app.ask(16944).getInt("result"));
        app.await(17932);
        assertEquals("2", app.ask(17229).getString("cf_sound"));
        // Format: its event comes once the card is empty.
        assertEquals(0, app.ask(16929).getInt("result"));
        // After the format event the camera holds no files, so the database request reports
        // bHaveFile false.
        app.await(17933);
        assertEquals(0, app.ask(16899, "DatabasePath", phone.getPath() + "/", "DatabaseName", "CameraDatabase.bin").getInt("result"));
        assertFalse(app.await(16900).getBoolean("bHaveFile"));
    }

    @Test(timeout = 30000)
    public void databaseListsTheCameraFiles() throws Exception {
        // The path needs its trailing slash because the name is appended to it.
        assertEquals(0, app.ask(16899, "DatabasePath", phone.getPath() + "/", "DatabaseName", "CameraDatabase.bin").getInt("result"));
        UiMessage db = app.await(16900);
        assertTrue(db.getBoolean("bHaveFile"));
        ResultRecord record = (ResultRecord) db.getHolder("ReplyDatabase").getValue();
        // The camera sends the 2048 layout that CgiMainDatabaseTest checks field by field.
        assertEquals(2048, record.version);
        assertEquals(2, record.items.size());
        DatabaseEntry video = record.items.get(1);
        assertEquals(Camera.DIR + "VID_0002.MP4", video.fileFullPath);
        assertEquals(camera.lens.length, video.fileSize);
        assertEquals(1, video.fileType);
        // The first item is the photo, whose width the camera reports as 16.
        assertEquals(16, record.items.get(0).width);
        assertTrue(video.is360File);
    }

    @Test(timeout = 30000)
    public void noDatabaseWhenTheCameraHoldsNoFiles() throws Exception {
        // With every file deleted, the reply still carries a ResultRecord, just with no items.
        for (File f : camera.files()) f.delete();
        assertEquals(0, app.ask(16899, "DatabasePath", phone.getPath() + "/", "DatabaseName", "CameraDatabase.bin").getInt("result"));
        UiMessage db = app.await(16900);
        assertFalse(db.getBoolean("bHaveFile"));
        assertEquals(0, ((ResultRecord) db.getHolder("ReplyDatabase").getValue()).items.size());
    }

    @Test(timeout = 30000)
    public void mediaInfoDownloadAndDelete() throws Exception {
        // Asks for file index 2, the video; its ServiceConfig list comes in the reply, and event
        // 17986 follows on its own.
        UiMessage info = app.ask(17248, "FileIndex", "2");
        ServiceConfig file = ((ArrayList<ServiceConfig>) info.getHolder("ReceiveFileInfo").getValue()).get(0);
        assertEquals(Camera.DIR + "VID_0002.MP4", file.fileFullPath);
        assertEquals(camera.lens.length, file.fileSize);
        app.await(17986);

        assertEquals(0, app.ask(17025, "TargetFilePath", Camera.DIR, "TargetFileName", "VID_0002.MP4",
                "StorageFilePath", phone.getPath() + "/", "StorageFileName", "VID_0002.MP4").getInt("result"));
        // The first progress event carries the whole file length as ChunkSize, and 18185 marks the
        // end of the download.
        assertEquals(camera.lens.length, app.await(18177).getInt("ChunkSize"));
        app.await(18185);
        assertArrayEquals(camera.lens, Files.readAllBytes(new File(phone, "VID_0002.MP4").toPath()));
        // A video's thumbnail (LRG) is its preview picture, which the gallery decodes.
        assertEquals(0, app.ask(17026, "TargetFilePath", Camera.DIR, "TargetFileName", "VID_0002.MP4",
                "StorageFilePath", phone.getPath() + "/", "StorageFileName", "VID_0002.thm").getInt("result"));
        // The thumbnail comes back as the camera's still picture, not as part of the video.
        app.await(18185);
        assertArrayEquals(camera.still, Files.readAllBytes(new File(phone, "VID_0002.thm").toPath()));
        // Its description file comes the same way.
        assertEquals(0, app.ask(16903, "TargetFilePath", Camera.DIR, "TargetFileName", "VID_0002.MP4",
                "StorageFilePath", phone.getPath() + "/", "StorageFileName", "VID_0002.dsc").getInt("result"));
        // The description download ends with 18188 instead of 18185.
        app.await(18188);
        assertArrayEquals(camera.still, Files.readAllBytes(new File(phone, "VID_0002.dsc").toPath()));

        // A file the camera does not hold gives result 1.
        assertEquals(1, app.ask(17025, "TargetFilePath", Camera.DIR, "TargetFileName", "NONE.JPG",
                "StorageFilePath", phone.getPath() + "/", "StorageFileName", "NONE.JPG").getInt("result"));

        // A quick view of a photo the camera does not hold still gets its answer.
        app.ask(16902, "StorageFilePath", phone.getPath() + "/", "StorageFileName", "NONE.JPG", "FileFullPath", Camera.DIR + "NONE.JPG");

        // Deleting over the link removes the file from the camera's folder.
        assertEquals(0, app.ask(17029, "TargetFullPath", Camera.DIR + "IMG_0001.JPG").getInt("result"));
        assertFalse(new File(camera.folder, "IMG_0001.JPG").exists());
    }

    @Test(timeout = 30000)
    public void cancelStopsADownloadAndDropsThePart() throws Exception {
        // Slows the camera's transfer so that the cancel arrives while the download is still
        // running.
        camera.linkRate = 500;
        app.ask(17025, "TargetFilePath", Camera.DIR, "TargetFileName", "VID_0002.MP4",
                "StorageFilePath", phone.getPath() + "/", "StorageFileName", "VID_0002.MP4");
        app.await(18177);
        assertEquals(0, app.ask(17030).getInt("result"));
        // After the cancel event 18186, the partly written file must be gone from the phone
        // folder.
        app.await(18186);
        assertFalse(new File(phone, "VID_0002.MP4").exists());
    }

    @Test(timeout = 30000)
    public void remoteModeStreamsLiveViewFrames() throws Exception {
        // Switches to remote mode with live view on; event 17951 confirms the target mode before
        // frames arrive.
        assertEquals(0, app.ask(17156, "Mode", "remote", "Liveview_Enable", "on",
                "photo_type", "photo_single", "video_type", "video_normal").getInt("result"));
        assertEquals("remote", app.await(17951).getString("target_mode"));
        Frame frame = (Frame) app.await(18176).getHolder("LiveViewFrame").getValue();
        assertEquals(32, frame.width);
        assertEquals(16, frame.height);
        byte[] data = frame.buffer.getData();
        // After a 4-byte H.264 Annex B start code, the low five bits of the NAL header give type
        // 7, a sequence parameter set, so the first frame starts with stream setup data.
        assertEquals(7, data[4] & 0x1F);
        // The frame's payloadSize must equal the filled size of its buffer.
        assertEquals(frame.payloadSize, frame.buffer.size);

        // Returns to camera mode with live view off, so frames stop before the session closes.
        app.ask(17156, "Mode", "camera", "Liveview_Enable", "off", "photo_type", "photo_single", "video_type", "video_normal");
        assertEquals("camera", app.await(17951).getString("target_mode"));
    }

    @Test(timeout = 30000)
    public void firmwareUploadIsCheckedByItsSum() throws Exception {
        // The 1000 bytes follow (i * 7 + 1) cut to a byte, so no chunk of 256 repeats another.
        byte[] firmware = new byte[1000];
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7 + 1);
        Files.write(new File(phone, "FPUPDATE.DAT").toPath(), firmware);
        // Twice: the second upload's sum must not carry the first one's.
        for (int round = 0; round < 2; round++) {
            assertEquals(0, app.ask(17032, "filePath", phone.getPath() + "/", "fileName", "FPUPDATE.DAT", "ChunkSize", 256).getInt("result"));
            UiMessage progress;
            do {
                // Every progress event carries the full size of 1000, and the loop ends once the
                // offset reaches it.
                progress = app.await(18182);
                assertEquals(firmware.length, progress.getInt("fileSize"));
            } while (progress.getInt("CurrentFilePartialOffset") < firmware.length);
            // The settings screen asks for the update once the camera reports the file received.
            app.await(18183);
            // The update request is sent only after event 18183.
            assertEquals(0, app.ask(16954).getInt("result"));
        }
    }

    @Test(timeout = 30000)
    public void shootingSendsItsEventsWithTheNewFiles() throws Exception {
        // Starting a recording gives event 17934 and turns the camera's status to video_recording.
        assertEquals(0, app.ask(16932).getInt("result"));
        app.await(17934);
        assertEquals("video_recording", app.ask(17249).getString("dsc_status"));
        // A photo while recording: IMG_0003.JPG, second of three files.
        assertEquals(0, app.ask(16938).getInt("result"));
        assertEquals("2", app.await(17977).getString("FileIndex"));
        // Stopping gives stop_reason "0", then file index "4" for the new video, whose info names
        // VID_0004.MP4.
        assertEquals(0, app.ask(16933).getInt("result"));
        assertEquals("0", app.await(17937).getString("stop_reason"));
        assertEquals("4", app.await(17976).getString("FileIndex"));
        UiMessage info = app.ask(17248, "FileIndex", "4");
        assertEquals(Camera.DIR + "VID_0004.MP4", ((ArrayList<ServiceConfig>) info.getHolder("ReceiveFileInfo").getValue()).get(0).fileFullPath);
        // Event 17985 follows the info reply for this new file.
        app.await(17985);
        // A photo alone: IMG_0005.JPG, third of five files.
        assertEquals(0, app.ask(16936).getInt("result"));
        // The photo on its own is reported as file index "3".
        assertEquals("3", app.await(17975).getString("FileIndex"));
        // Time-lapse: started and stopped by its events; the live view takes its photos between.
        assertEquals(0, app.ask(16941).getInt("result"));
        // Time-lapse start gives event 17963 and status timelapse_capturing; stopping it gives
        // 17965.
        app.await(17963);
        assertEquals("timelapse_capturing", app.ask(17249).getString("dsc_status"));
        assertEquals(0, app.ask(16942).getInt("result"));
        app.await(17965);
    }

    @Test(timeout = 30000)
    public void aFailedReplyClosesTheSession() throws Exception {
        // Drops every open connection, so the next request fails with -1 and event 18179 reports
        // that the session is closed.
        server.dropLinks();
        assertEquals(-1, app.ask(17249).getInt("result"));
        app.await(18179);
        // Later requests keep failing with -1.
        assertEquals(-1, app.ask(17173).getInt("result"));
    }
}
