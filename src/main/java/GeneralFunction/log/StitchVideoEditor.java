/*
 * Re-encodes a video file into an AVC MP4 on a worker thread. Each decoded frame passes through GL
 * stitching before it reaches the encoder's input surface, and audio is muxed alongside. startEdit
 * stores the config and starts that thread. runEdit builds extractors, codecs and the muxer, then
 * runCodecLoop feeds and drains the codecs until the encoders report end of stream or the thread
 * is interrupted. An OpenCV HandlerThread matches read-back RGBA frames and publishes new stitch
 * parameters through a lock-guarded clone. Semaphores make the edit thread wait for the first
 * match and, with preview on, for each preview render.
 */
package GeneralFunction.log;

import GeneralFunction.Logger;
import GeneralFunction.SemaphoreLock;
import GeneralFunction.log.render.DisplaySurface;
import GeneralFunction.log.render.EglRenderer;
import GeneralFunction.log.render.EncoderInputSurface;
import GeneralFunction.log.render.VideoFrameSource;

import ThirdParty.OpenCV.OpenCVFunc;
import ThirdParty.OpenCV.StitchParams;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class StitchVideoEditor {
    /**
     * Created on the display thread when it handles message 1 and used there for message 2; the
     * edit thread only posts messages to it.
     */
    private DisplaySurface objDisplaySurface;
    /**
     * Renders the preview onto objSurfaceTexture using m_eglContext; built and used on the display
     * thread.
     */
    private EglRenderer objEglRender;
    private Context objContext = null;
    /**
     * Preview target; a null value at construction turns m_boMonitorEnable off, so no display
     * thread is started.
     */
    private SurfaceTexture objSurfaceTexture = null;
    /**
     * Replaced by the caller's config object in configure; runEdit also writes durationMs into it.
     */
    private EditConfig objEditConfig = new EditConfig();
    /**
     * Each cost field first holds a currentTimeMillis reading and is then overwritten with the
     * elapsed milliseconds, so a value read mid-step is a raw timestamp.
     */
    private Timing objTiming = new Timing();
    /**
     * Read and written on the edit thread to schedule matches; matchDone is also set by the OpenCV
     * thread.
     */
    private FrameCounter objFrameCounter = new FrameCounter();

    /**
     * Gates the video feed, drain and track-add steps; runCodecLoop also fetches the video codec
     * buffers only when it is set.
     */
    private boolean m_boVideoEnable = true;
    /**
     * Set per edit by configure and again in runEdit once the audio track is looked up; when
     * false, the loop waits only for video EOS and no audio track is added.
     */
    private boolean m_boAudioEnable = true;
    /**
     * Chooses the audio path: true decodes and re-encodes to AAC through the codec steps, false
     * copies compressed samples straight into the muxer with pumpAudioSamples.
     */
    private boolean m_boAudioHQ = true;
    /**
     * Turns on the display thread and the per-frame preview handshake in the video drain steps.
     */
    private boolean m_boMonitorEnable = true;
    /**
     * Turns on the OpenCV thread and the match schedule; with it off no frame is read back and
     * doProgress stays false, so the edit thread does not wait on m_semaphoreEncode.
     */
    private boolean m_boMonitorShowPipeline = true;


    private String m_strInPath = null;
    /**
     * Second input, opened only when twoPathSurfaces is set.
     */
    private String m_strInPath2 = null;

    private String m_strOutPath = null;
    /**
     * Set to the encoder input surface's EGL context before the display thread starts, and passed
     * to EglRenderer there.
     */
    private EGLContext m_eglContext = EGL14.EGL_NO_CONTEXT;

    /**
     * Assigned by EditTask.start and interrupted by cancelEdit.
     */
    private Thread m_threadEdit = null;

    /**
     * Checked first in each display message; set before quit so messages still queued are dropped.
     */
    private boolean m_boDisplayQuit = false;
    private Handler m_objDisplayHandler = null;
    private HandlerThread m_objDisplayThread = null;

    /**
     * Checked first in each OpenCV message; set before quit so queued matches or thumbnails are
     * dropped.
     */
    private boolean m_boOpenCVQuit = false;
    private Handler m_objOpenCVHandler = null;
    private HandlerThread m_objOpenCVThread = null;

    /**
     * Starts with no permits: each acquire in waitDisplay blocks until the display thread renders
     * a frame and releases one.
     */
    private Semaphore m_semaphoreDecode = new Semaphore(0);
    /**
     * Starts with no permits; each match message releases one whether the match succeeded or not,
     * so a failed match still unblocks the edit thread.
     */
    private Semaphore m_semaphoreEncode = new Semaphore(0);

    private EditState objEditState = new EditState();
    /**
     * Guards stitchParams; held only around a clone in setStitchParams and copyStitchParams.
     */
    private SemaphoreLock stitchLock = new SemaphoreLock();
    /**
     * Created on the OpenCV thread by message 1, so it is null until that message runs; apart from
     * the cancel call, it is used only on that thread.
     */
    private OpenCVFunc objOpenCVFunc = null;
    /**
     * Shared parameters read by the edit and display threads and replaced by the OpenCV thread
     * after a match with a non-negative result.
     */
    private StitchParams  stitchParams = null;

    /**
     * May be null; then notifyState only records the state and notifyProgress does nothing.
     */
    private ProgressListener m_Listener = null;

    /**
     * Per-edit progress bookkeeping shared by runEdit, the decoder drain steps and cancelEdit.
     * startProgress is where progress stood when the first match finished, so encoder progress
     * spreads the rest of the range up to 100 from there.
     */
    private class EditState {
        public int state = 0;
        /**
         * Set by cancelEdit or by an IOException in runEdit; when set after cleanup, the output
         * and thumbnail files are deleted and state 3 is reported.
         */
        public boolean canceled = false;
        /**
         * Set right after the thumbnail message is posted, so each edit posts at most one.
         */
        public boolean thumbnailSaved = false;
        public long frameDelayUs = 0;
        public float speedFactor = 0;
        public long stepTimeoutMs = 0;
        /**
         * Stays 0 until runEdit sets it from the input duration; it is the divisor of the encode
         * progress formula.
         */
        public int totalStep = 0;
        public int startProgress = 0;
        public int progress = 0;
    }

    /**
     * Schedules OpenCV matches. firstStart marks that the first rendered frame was sent,
     * frameCounter counts rendered frames after it, and matchDone is set by the OpenCV thread
     * after each continue-loop match so the next one is posted only when the last has finished.
     */
    private class FrameCounter {
        public boolean matchDone = false;
        public boolean firstStart = false;
        public int frameCounter = 0;
        public boolean firstMatchDone = false;
        public int totalFrameForMatch = 0;
    }

    /**
     * Costs in milliseconds, logged by logTiming after each match and after the codec loop.
     */
    private class Timing {
        public long lFindMatchFirstLoopCostTime = 0;
        public long lFindMatchContinueLoopCostTime = 0;
        public long lTotalProgressTime = 0;
        /**
         * Filled in at the end of runCodecLoop from the encoded frame count, in whole seconds
         * times 1000.
         */
        public long lSourceFileDuration = 0;

        @Override
        public String toString() {
            return "SDEBUG_INFO(lFindMatchFirstLoopCostTime:" + lFindMatchFirstLoopCostTime + ","
                    + "lFindMatchContinueLoopCostTime:" + lFindMatchContinueLoopCostTime + ","
                    + "lTotalProgressTime:" + lTotalProgressTime + ","
                    + "lSourceFileDuration:" + lSourceFileDuration + ","
                    + ")";
        }
    }

    /**
     * Output settings given to startEdit; configure only warns when width or height is not a
     * multiple of 16.
     */
    public static class EditConfig {
        public int width = 1920;
        public int height = 1080;
        public int bitrate = 6 * 1024 * 1024; // 6 megabits
        public int frameRate = 30;
        /**
         * KEY_I_FRAME_INTERVAL is in seconds, so 15 asks for a key frame every 15 seconds, 450
         * frames at 30 fps.
         */
        public int iFrameInterval = 15;
        /**
         * Sets the AAC channel count and the audio input-size limit; four or more channels turn
         * audio off in configure.
         */
        public int audioChannels = 2;
        public int audioBitrate = 128 * 1024; // 128 kilobits
        public int sampleRate = 48000; // 48 kHz
        /**
         * When true, one stitched frame after the first is saved through the OpenCV thread as a
         * .thm file next to the output.
         */
        public boolean thumbnailEnabled = false;

        /**
         * Decodes m_strInPath and m_strInPath2 into the two surfaces of one VideoFrameSource and
         * draws frames at twice the decoded width.
         */
        private boolean twoPathSurfaces = false;
        /**
         * Input duration in milliseconds, filled in by runEdit.
         */
        private long durationMs = 0;
    }

    /**
     * Called on the thread that makes the change: the states from the constructor and startEdit
     * arrive on their caller's thread, and everything else arrives on the edit thread. Progress
     * stays at or under 99 from the encoder drain and is set to 100 when runEdit ends.
     */
    public interface ProgressListener {
        void onProgress(int nProgress);
        /**
         * nState is 0 after construction, 1 after startEdit, 2 after a finished edit and 3 after a
         * cancelled or failed one.
         */
        void onState(int nState);
    }

    /**
     * Disables preview when surfaceTexture is null. It also installs default stitch parameters, so
     * copyStitchParams has a value before any preset or match, and reports state 0.
     */
    public StitchVideoEditor(Context context, SurfaceTexture surfaceTexture, ProgressListener listener) {
        objContext = context;
        objSurfaceTexture = surfaceTexture;
        m_Listener = listener;
        if (objSurfaceTexture == null) {
            m_boMonitorEnable = false;
        }

        // init stitch parames
        setStitchParams(new StitchParams(1.0, 0, 0, 0.0f, 0, 0, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f));
        // The listener receives state 0 from inside the constructor, on the constructing thread.
        notifyState(0); // init
    }

    /**
     * Tags every message with one fixed tag and passes the level through unchanged.
     */
    private static void log(String msg, int level) {
        Logger.log("DecodeEditEncode", msg, level);
    }

    /**
     * Presets 0 and 1 replace the shared stitch parameters with fixed sets; any other value
     * returns without a change. During an edit the new set takes effect at the next
     * copyStitchParams call, until a match result replaces it.
     */
    public void applyPreset(int nPreset) {
        StitchParams objedit = null;
        switch (nPreset) {
            case 0:
                objedit = new StitchParams(0.9473684210526316, 3, -3, 0.3f, -3, -3, 0.1f, 1.0299996f, 0.0f, 0.0f, 0.0f);
                break;
            case 1:
                objedit = new StitchParams(0.91, -2, -17, -0.2f, -13, -28, 0.3f, 1.0f, 0.0f, 0.0f, 0.0f);
                break;
            default:
                return;
        }
        setStitchParams(objedit);
    }

    /**
     * Logs all four Timing values at level 3; called after each match and after the codec loop.
     */
    public void logTiming() {
        log(objTiming.toString(), 3);
    }

    /**
     * configure runs on the calling thread and can throw before any thread starts. A failure to
     * start the thread is only printed.
     */
    public void startEdit(EditConfig config, final String strInPath, final String strOutPath){
        configure(config, strInPath, strOutPath);
        try {
            EditTask.start(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Reported even if starting the thread failed; because the edit thread is already running,
        // its own state reports can come before or after this one.
        notifyState(1);
    }

    public void cancelEdit(){
        // This sets the flag checked after cleanup to delete the output, stops a running match,
        // and interrupts the edit thread. The interrupt either ends its loop or makes a blocking
        // semaphore wait throw InterruptedException. A cancel right after startEdit may come
        // before the OpenCV thread has created its OpenCVFunc.
        objEditState.canceled = true;
        if (objOpenCVFunc != null) {
            objOpenCVFunc.cancelStitchMatch();
        }
        if (m_threadEdit != null) {
            m_threadEdit.interrupt();
        }
    }

    /**
     * Blocks the edit thread until the display thread has rendered the frame posted in message 2,
     * and throws InterruptedException when cancelEdit interrupts it.
     */
    private void waitDisplay() throws InterruptedException {
        m_semaphoreDecode.acquire();
    }

    /**
     * Called by the display thread after each preview render.
     */
    private void signalDisplay() {
        m_semaphoreDecode.release();
    }

    /**
     * Waits on the encode semaphore, which the OpenCV thread releases after a match. False means
     * the wait timed out.
     */
    private boolean tryWaitEncode(long timeoutMs) throws InterruptedException {
        return m_semaphoreEncode.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS);
    }
    /**
     * Blocks without a time limit until the OpenCV thread finishes a match; the second decode path
     * uses it instead of the progress loop.
     */
    private void waitEncode() throws InterruptedException {
        m_semaphoreEncode.acquire();
    }

    /**
     * Released after every match message, successful or not.
     */
    private void signalEncode() {
        m_semaphoreEncode.release();
    }

    /**
     * Stores a clone of objParam under stitchLock; if clone throws, the previous parameters stay.
     */
    private void setStitchParams(StitchParams objParam) {
        stitchLock.acquire();
        try {
            stitchParams = (StitchParams)objParam.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        stitchLock.release();
    }

    /**
     * Returns a clone taken under stitchLock, or null if clone throws, so each caller works on its
     * own object while the OpenCV thread may replace the shared one.
     */
    private StitchParams copyStitchParams() {
        stitchLock.acquire();
        StitchParams buf = null;
        try {
            buf = (StitchParams)stitchParams.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        stitchLock.release();
        return buf;
    }

    /**
     * Records the state before calling the listener, so objEditState.state matches the last
     * reported value even with no listener.
     */
    private void notifyState(int nState) {
        objEditState.state = nState;
        if (m_Listener != null) {
            m_Listener.onState(objEditState.state);
        }
    }

    private void notifyProgress(int nProgress) {
        if (m_Listener != null) {
            m_Listener.onProgress(nProgress);
        }
    }

    /**
     * Keeps the caller's config object itself, so runEdit's durationMs write is visible to the
     * caller. The extension is lowercased with Locale.US before the check, so .MOV and .mov match
     * alike.
     */
    private void configure(EditConfig editConfig, final String strInPath, final String strOutPath){
        // Only a warning: 1920x1080 still goes ahead although 1080 is 67.5 × 16.
        if (editConfig.width % 16 != 0 || editConfig.height % 16 != 0) {
            log("WARNING: width or height not multiple of 16", 1);
        }
        objEditConfig = editConfig;

        m_strInPath = strInPath;
        m_strOutPath = strOutPath;

        // The input path must contain a dot, because lastIndexOf returns -1 otherwise and
        // substring(-1) throws before any thread starts. For /a/b.MOV the suffix is .MOV, lowered
        // to .mov.
        String verify = strInPath.substring(strInPath.lastIndexOf("."));
        verify = verify.toLowerCase(Locale.US);
        // Any extension containing "mov" disables audio for this edit. Otherwise audio is turned
        // on for fewer than four channels and off for four or more.
        if (verify.contains("mov")) {
            log("Input file is MOV may cause some problem, disable audio.", 1);
            m_boAudioEnable = false;
        } else {
            m_boAudioEnable = editConfig.audioChannels < 4;
        }
    }

    /**
     * Drops the message with a log line if the display thread has not been started or has been
     * stopped.
     */
    private void postDisplayMessage(Message msg) {
        if (m_objDisplayHandler != null) {
            m_objDisplayHandler.sendMessage(msg);
        } else {
            log("objDisplayHandler is null", 1);
        }
    }

    /**
     * Runs the preview on its own Looper. Message 1 builds the EglRenderer and DisplaySurface from
     * the frame source's SurfaceTexture and texture ids. Message 2 draws one frame with current
     * stitch parameters and releases m_semaphoreDecode so the edit thread can go on. Messages are
     * handled in posting order, so message 1 finishes before any message 2.
     */
    private void startDisplayThread() {
        m_objDisplayThread = new HandlerThread("DisplayThread");
        m_objDisplayThread.start();
        m_objDisplayHandler = new Handler(m_objDisplayThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (m_boDisplayQuit) {
                    return;
                }

                switch(msg.what) {
                    case 1: {
                        // Built with the encoder's EGL context in m_eglContext, which runEdit sets
                        // before posting this message.
                        objEglRender = new EglRenderer(objSurfaceTexture, m_eglContext);
                        objEglRender.init();

                        if(msg.arg2 != -1) { // for second video path
                            // arg1 carries the first texture id and arg2 the second; -1 in arg2
                            // means a single input path.
                            objDisplaySurface = new DisplaySurface(objContext, (SurfaceTexture)msg.obj, msg.arg1, msg.arg2);
                        } else {
                            objDisplaySurface = new DisplaySurface(objContext, (SurfaceTexture) msg.obj, msg.arg1);
                        }
                        break; }
                    case 2: //Display
                    {
                        // Each frame reapplies the latest parameters with the width and height in
                        // arg1 and arg2, which are already doubled in two-path mode.
                        objDisplaySurface.setRendererPerformDraw(true);
                        objDisplaySurface.setInputResolution(copyStitchParams(), msg.arg1, msg.arg2);
                        objDisplaySurface.freeze(true);

                        objEglRender.render();

                        // Releasing after the render is what lets waitDisplay on the edit thread
                        // return.
                        signalDisplay();

                        break; }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Sets the quit flag and clears the handler before quitting, so queued messages are ignored
     * and later posts only log. It then polls every 10 ms until the thread has ended; an interrupt
     * during the sleep is printed and polling continues.
     */
    private void stopDisplayThread() {
        if (m_objDisplayHandler != null) {
            m_boDisplayQuit = true;
            m_objDisplayHandler = null;
            m_objDisplayThread.quit();
            while(m_objDisplayThread.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            m_objDisplayThread = null;
        }
    }

    /**
     * Drops the message with a log line if the OpenCV thread has not been started or has been
     * stopped.
     */
    private void postOpenCVMessage(Message msg) {
        if (m_objOpenCVHandler != null) {
            m_objOpenCVHandler.sendMessage(msg);
        } else {
            log("objOpenCVHandler is null", 1);
        }
    }

    /**
     * Runs matching and thumbnail saving on a separate Looper. Message 1 creates OpenCVFunc.
     * Messages 2 and 3 run findStitchMatch on an RGBA buffer, store the result when non-negative
     * and release m_semaphoreEncode. Message 4 writes a thumbnail. Because messages run in order,
     * message 1 finishes before any match.
     */
    private void startOpenCVThread() {
        m_objOpenCVThread = new HandlerThread("OpenCVThread");
        m_objOpenCVThread.start();
        m_objOpenCVHandler = new Handler(m_objOpenCVThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (m_boOpenCVQuit) {
                    return;
                }
                switch(msg.what) {
                    case 1: {
                        objOpenCVFunc = new OpenCVFunc();
                        break; }
                    case 2: //findStitchMatch for first loop
                    {
                        // Holds the start timestamp until the match returns, then the elapsed
                        // milliseconds.
                        objTiming.lFindMatchFirstLoopCostTime = System.currentTimeMillis();
                        // The match works on a copy and writes its result into it; the copy
                        // becomes the shared parameters only if the result is non-negative.
                        StitchParams copyParam = copyStitchParams();
                        log("[F]findStitchMatch S", 3);

                        // Message 2 passes the flags true, false and message 3 passes false,
                        // false; arg1 and arg2 are the buffer's width and height.
                        int nFindMatchResult = objOpenCVFunc.findStitchMatch((ByteBuffer)msg.obj,
                                msg.arg1, msg.arg2,
                                copyParam,
                                true, false);
                        log("[F]findStitchMatch E:"+nFindMatchResult, 3);

                        objTiming.lFindMatchFirstLoopCostTime = System.currentTimeMillis() - objTiming.lFindMatchFirstLoopCostTime;
                        log("[F]SMETA_DATA:" + copyParam, 3);

                        if (nFindMatchResult < 0) {
                            log("[F]findStitchMatch result:"+nFindMatchResult, 1);
                        } else {
                            setStitchParams(copyParam);
                        }
                        // Released even after a failed match, so a failed first match still ends
                        // the progress loop on the edit thread.
                        signalEncode();
                        logTiming();
                        break; }
                    case 3: //findStitchMatch for continue loop
                    {
                        objTiming.lFindMatchContinueLoopCostTime = System.currentTimeMillis();
                        StitchParams copyParam = copyStitchParams();
                        log("[C]findStitchMatch S", 3);
                        int nFindMatchResult = objOpenCVFunc.findStitchMatch((ByteBuffer)msg.obj,
                                msg.arg1, msg.arg2,
                                copyParam,
                                false, false);

                        log("[C]findStitchMatch E:"+nFindMatchResult, 3);
                        objTiming.lFindMatchContinueLoopCostTime = System.currentTimeMillis() - objTiming.lFindMatchContinueLoopCostTime;

                        log("[C]SMETA_DATA:" + copyParam, 3);
                        if (nFindMatchResult < 0) {
                            log("[C]findStitchMatch result:"+nFindMatchResult, 1);
                        } else {
                            setStitchParams(copyParam);
                        }
                        // The semaphore is released before matchDone is set; the edit thread polls
                        // matchDone on each rendered frame to decide when to post the next
                        // continue match.
                        signalEncode();
                        objFrameCounter.matchDone = true;
                        logTiming();
                        break; }
                    case 4: { // save thumbnail
                        // For /d/clip.mp4 the JPEG goes to /d/clip.jpg; an output without .mp4,
                        // such as /d/clip.mov, gives /d/clip.mov.jpg.
                        String strThumbPath = m_strOutPath.replace(".mp4", ".jpg");
                        if (strThumbPath.equals(m_strOutPath)) {
                            strThumbPath = m_strOutPath + ".jpg";
                        }
                        // Any old file at the JPEG path is removed first.
                        File fCheck = new File(strThumbPath);
                        if (fCheck.exists()) {
                            fCheck.delete();
                        }
                        // The buffer holds the stitched frame read back on the edit thread; arg1
                        // and arg2 are its width and height.
                        objOpenCVFunc.saveImageBufferToJPG(strThumbPath,(ByteBuffer)msg.obj, msg.arg1, msg.arg2);
                        // The JPEG is then renamed to the .thm name after any existing .thm is
                        // removed, so /d/clip.jpg becomes /d/clip.thm.
                        File fThm = new File(strThumbPath.replace(".jpg",".thm") );
                        if (fThm.exists()) {
                            fThm.delete();
                        }
                        fCheck.renameTo(fThm);
                        log("SAVE_THUMBNAIL:"+strThumbPath.replace(".jpg",".thm"), 3);
                        break; }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Same shutdown as stopDisplayThread: quit flag, handler cleared, then 10 ms polling until the
     * thread ends.
     */
    private void stopOpenCVThread() {
        if (m_objOpenCVHandler != null) {
            m_boOpenCVQuit = true;
            m_objOpenCVHandler = null;
            m_objOpenCVThread.quit();
            while(m_objOpenCVThread.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            m_objOpenCVThread = null;
        }
    }

    /**
     * Static wrapper so the Runnable holds only the editor reference. start stores the thread in
     * m_threadEdit before starting it, so cancelEdit can interrupt it from then on.
     */
    private static class EditTask implements Runnable {
        private StitchVideoEditor objEditor;
        private EditTask(StitchVideoEditor editor){
            objEditor = editor;
        }

        @Override
        public void run() {
            objEditor.runEdit();
        }

        public static void start(StitchVideoEditor editor) {
            EditTask editorWrapper = new EditTask(editor);
            editor.m_threadEdit = new Thread(editorWrapper, "VideoStitchTask");
            editor.m_threadEdit.start();
        }
    }

    /**
     * Runs the whole edit on the edit thread. It sets up the encoder and its EGL input surface
     * first, then inputs, decoders, helper threads, the muxer and the audio codecs, and then runs
     * runCodecLoop. Both normal and IOException exits pass through the finally block, then report
     * progress 100, pause 300 ms, and either delete the outputs with state 3 or report state 2.
     */
    private void runEdit(){
        log("editVideoFile S " + objEditConfig.width + "x" + objEditConfig.height, 4);
        long lStartTime = System.currentTimeMillis();
        MediaCodec videoDecoder = null;
        MediaCodec videoEncoder = null;
        MediaCodec audioDecoder = null;
        MediaCodec audioEncoder = null;

        // 2 path
        MediaExtractor extractor2 = null;
        MediaCodec videoDecoder2 = null;

        MediaMuxer muxer = null;

        MediaExtractor audioExtractor = null;

        // support 2 codec
        VideoFrameSource videoFrameSource = null;

        EncoderInputSurface inputSurface = null;
        MediaExtractor extractor = null;
        // Created before the try block so the finally block can check muxerStarted.
        CodecState state = new CodecState();
        try {
            int bitRate = objEditConfig.bitrate;
            MediaFormat outputVideoFormat =
                    MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, objEditConfig.width, objEditConfig.height);

            // COLOR_FormatSurface makes the encoder take frames from its input surface instead of
            // from byte buffers.
            outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, objEditConfig.frameRate);
            outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, objEditConfig.iFrameInterval);

            // Create a MediaCodec for the desired codec, then configure it as an encoder with
            // our desired properties.
            videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // createInputSurface has to follow configure and precede start, which is the order
            // MediaCodec requires for surface input.
            videoEncoder.configure(outputVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = new EncoderInputSurface(videoEncoder.createInputSurface());
            // The encoder surface's EGL context is made current on the edit thread before
            // VideoFrameSource is built, and the same context is later handed to the display
            // thread.
            inputSurface.makeCurrent();
            videoEncoder.start();

            extractor = createExtractor(m_strInPath);
            // The second extractor is opened only in two-path mode.
            if (objEditConfig.twoPathSurfaces) {
                extractor2 = createExtractor(m_strInPath2);
            }

            // support 2 codec
            videoFrameSource = new VideoFrameSource(objContext, objEditConfig.twoPathSurfaces);

            // An input that does not open, or holds no video, ends the edit as failed.
            MediaFormat format = extractor == null ? null : selectTrack(extractor, "video/");
            if (format == null) {
                throw new IOException("no video track in " + m_strInPath);
            }

            // KEY_DURATION is in microseconds. After dividing by 1000, the durationMs field holds
            // milliseconds, and later arithmetic treats it that way.
            objEditConfig.durationMs = format.getLong(MediaFormat.KEY_DURATION)/1000; // us to ms
            // Example: 60,000 ms at 30 fps gives 1,800 steps.
            objEditState.totalStep = (int)((objEditConfig.durationMs * objEditConfig.frameRate) / 1000);

            log("Video input format:"+format, 3);

            // The decoder type comes from the track's MIME, and its output goes to
            // VideoFrameSource's surface, so the drain step never reads decoded bytes.
            videoDecoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            // support 2 codec
            videoDecoder.configure(format, videoFrameSource.getSurface(), null, 0);
            videoDecoder.start();

            if (objEditConfig.twoPathSurfaces) {
                // In two-path mode the second input's first video track feeds a second decoder
                // writing to the frame source's second surface.
                MediaFormat format2 = selectTrack(extractor2, "video/");

                videoDecoder2 = MediaCodec.createDecoderByType(format2.getString(MediaFormat.KEY_MIME));
                videoDecoder2.configure(format2, videoFrameSource.getSecondSurface(), null, 0);
                videoDecoder2.start();
            }

            // Preview setup needs the encoder's EGL context, so it comes after the input surface
            // exists; message 1 carries the frame source's SurfaceTexture and texture ids.
            if (m_boMonitorEnable) {
                m_eglContext = inputSurface.getEGLContext();
                startDisplayThread();
                Message msg_init = new Message();
                msg_init.what = 1;
                msg_init.obj = videoFrameSource.getSurfaceTexture();
                msg_init.arg1 = videoFrameSource.getTextureId();

                if(objEditConfig.twoPathSurfaces)
                    msg_init.arg2 = videoFrameSource.getSecondTextureId();
                else
                    msg_init.arg2 = -1;

                postDisplayMessage(msg_init);
            }

            // Message 1 creates OpenCVFunc on that thread before any match message can arrive.
            if (m_boMonitorShowPipeline) {
                startOpenCVThread();
                Message msg_init = new Message();
                msg_init.what = 1;
                postOpenCVMessage(msg_init);
            }

            log("output file is " + m_strOutPath, 3);
            try {
                // The muxer is started only later, in addMuxerTracks. A failure to open it here is
                // rethrown unchecked, which skips both catch blocks and leaves runEdit after the
                // finally block, with no final progress or state reported.
                muxer = new MediaMuxer(m_strOutPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                throw new RuntimeException("MediaMuxer creation failed", e);
            }

            if (m_boAudioEnable) {
                // Audio has its own extractor, so its track selection and read position are
                // separate from the video extractor.
                audioExtractor = new MediaExtractor();
                try {
                    // A failure to open the audio source is only printed here.
                    audioExtractor.setDataSource(m_strInPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                format = selectTrack(audioExtractor, "audio/");
                log("Audio input format:"+format, 3);
                // An input without an audio track is edited as video only.
                m_boAudioEnable = format != null;

                MediaFormat inputFormat = format;
                // The AAC output uses the config's sample rate and channel count, not the input's.
                MediaFormat outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, objEditConfig.sampleRate, objEditConfig.audioChannels);
                outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, objEditConfig.audioBitrate);
                outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                // The limit is channels × 1024 × 2 bytes, 4,096 for stereo.
                outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, objEditConfig.audioChannels * 1024 * 2);

                // This lookup and its failure check run before the track check below, so a device
                // without an AAC encoder ends the edit as failed even for an input with no audio.
                final MediaCodecInfo audioCodecInfo = findEncoderInfo(MediaFormat.MIMETYPE_AUDIO_AAC);
                log("Audio output format:"+outputFormat, 3);
                if (audioCodecInfo == null) {
                    log("Unable to find an appropriate codec for " + MediaFormat.MIMETYPE_AUDIO_AAC, 0);
                    throw new IOException("no " + MediaFormat.MIMETYPE_AUDIO_AAC + " encoder");
                }

                // Audio codecs are created only when the input has an audio track.
                if (m_boAudioEnable) {
                    audioEncoder = createEncoderFor(audioCodecInfo, outputFormat);
                    audioDecoder = createDecoderFor(inputFormat);
                    if (audioDecoder == null) {
                        throw new IOException("no decoder for " + getMimeType(inputFormat));
                    }
                }
            }

            // Measures the codec loop alone; setup and cleanup are not included.
            objTiming.lTotalProgressTime = System.currentTimeMillis();
            runCodecLoop(state, extractor, extractor2, audioExtractor, videoDecoder, videoDecoder2, videoEncoder, audioDecoder, audioEncoder, muxer, inputSurface, videoFrameSource);
            objTiming.lTotalProgressTime = System.currentTimeMillis() - objTiming.lTotalProgressTime;
            logTiming();

        } catch (IOException ioe) {
            ioe.printStackTrace();
            // A failed edit ends like a cancelled one: no output, state 3.
            objEditState.canceled = true;
        } catch (InterruptedException ie) {
            // An interrupt from cancelEdit lands here; cancelEdit has already set canceled, so the
            // output is still removed below.
            ie.printStackTrace();
        } finally {
            // release encoder, decoder, input buffer, if needed
            log("shutting down encoder, decoder", 3);
            // Release order: frame source and encoder input surface first, then the codecs, then
            // the muxer and the extractors, and the worker threads last.
            if (videoFrameSource != null) {
                videoFrameSource.release();
            }
            if (inputSurface != null) {
                inputSurface.release();
            }
            if (videoEncoder != null) {
                videoEncoder.stop();
                videoEncoder.release();
            }
            if (videoDecoder != null) {
                videoDecoder.stop();
                videoDecoder.release();
            }
            // support 2 codec
            if (videoDecoder2 != null) {
                videoDecoder2.stop();
                videoDecoder2.release();
            }
            if (audioEncoder != null) {
                audioEncoder.stop();
                audioEncoder.release();
            }
            if (audioDecoder != null) {
                audioDecoder.stop();
                audioDecoder.release();
            }
            if(muxer != null) {
                // MediaMuxer.stop throws if start was never called, so it is skipped when no track
                // was added.
                if (state.muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            }
            if (extractor != null) {
                extractor.release();
            }
            if (extractor2 != null) {
                extractor2.release();
            }
            if (audioExtractor != null) {
                audioExtractor.release();
            }
            // Helper threads stop after every codec and surface is released, and each stop waits
            // for its thread to end.
            if (m_boMonitorEnable) {
                stopDisplayThread();
            }

            if (m_boMonitorShowPipeline) {
                stopOpenCVThread();
            }
        }

        // Reported after success, cancel and IOException alike.
        objEditState.progress = 100;
        notifyProgress(objEditState.progress);
        try {
            // Short pause before the final state; an interrupt here is printed and the edit goes
            // on.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Runs after every resource is released, so the muxer no longer holds the file when it is
        // deleted.
        if (objEditState.canceled) {
            // delete generated file if canceled
            File fCheck = new File(m_strOutPath);
            if (fCheck.exists()) {
                fCheck.delete();
            }
            // delete generated thumbnail if canceled
            File fThmCheck = new File(m_strOutPath.replace(".mp4",".thm"));
            // The name comes from replacing .mp4 with .thm, which matches the name the OpenCV
            // thread uses for .mp4 outputs.
            if (fThmCheck.exists()) {
                fThmCheck.delete();
            }
            notifyState(3);
        } else {
            notifyState(2);
        }

        log("editVideoFile E:" + (System.currentTimeMillis()-lStartTime) + "ms", 3);
    }

    /**
     * Returns an extractor with its data source set, or null if setDataSource throws; the
     * exception is only printed.
     */
    private MediaExtractor createExtractor(final String strInPath){
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(strInPath);
        } catch (IOException e) {
            e.printStackTrace();
            extractor = null;
        }
        return extractor;
    }

    /**
     * Caches codec buffer arrays and BufferInfo objects in state, then runs one step of each stage
     * per pass. A pass feeds the decoders, renders decoded frames through stitching into the
     * encoder, moves decoded audio into the AAC encoder, drains the encoders into the muxer and
     * adds muxer tracks when ready. Codec waits use 50 µs timeouts; the video drain can still
     * block on its semaphores.
     */
    private void runCodecLoop(CodecState state, MediaExtractor extractor, MediaExtractor extractor2, MediaExtractor audioExtractor, MediaCodec decoder, MediaCodec decoder2, MediaCodec encoder, MediaCodec audioDecoder, MediaCodec audioEncoder, MediaMuxer muxer, EncoderInputSurface inputSurface, VideoFrameSource inputFrameSource) throws InterruptedException {
        if (m_boVideoEnable) {
            // init encoder, decoder ByteBuffer and BufferInfo
            state.decInputBuffers = decoder.getInputBuffers();
            state.decOutputBuffers = decoder.getOutputBuffers();
            state.encOutputBuffers = encoder.getOutputBuffers();

            state.decBufferInfo = new MediaCodec.BufferInfo();
            state.encBufferInfo = new MediaCodec.BufferInfo();

            // support 2 codec
            if (objEditConfig.twoPathSurfaces) {
                state.decInputBuffers2 = decoder2.getInputBuffers();
                state.decOutputBuffers2 = decoder2.getOutputBuffers();
                state.decBufferInfo2 = new MediaCodec.BufferInfo();
            }
        }

        if (m_boAudioEnable) {
            // init audio encoder, audio decoder ByteBuffer and BufferInfo
            state.audioDecInputBuffers = audioDecoder.getInputBuffers();
            state.audioDecOutputBuffers = audioDecoder.getOutputBuffers();

            state.audioEncInputBuffers = audioEncoder.getInputBuffers();
            state.audioEncOutputBuffers = audioEncoder.getOutputBuffers();
            state.audioDecBufferInfo = new MediaCodec.BufferInfo();
            state.audioEncBufferInfo = new MediaCodec.BufferInfo();
        }

        // Loop until the output side is done.
        while ((!state.videoEncEos || m_boAudioEnable && !state.audioEncEos) && !Thread.interrupted()) {
            // The loop runs until the video encoder and, with audio on, the audio encoder report
            // end of stream, or until the thread is interrupted; Thread.interrupted also clears
            // the interrupt flag. Each pass logs its counters at level 4.
            log(String.format("loop: " +
                                "V(%b){" +
                                "extracted:%d/%d(done:%b) " +
                                "decoded:%d/%d(done:%b) " +
                                "encoded:%d(done:%b)} " +
                                "A(%b){extracted:%d(done:%b) " +
                                "decoded:%d(done:%b) " +
                                "encoded:%d/%d(done:%b) " +
                                "pending:%d} " +
                                "muxing:%b(V:%d,A:%d)",
                        m_boVideoEnable, state.videoFedCount, state.videoFedCount2, state.videoInputEos,
                        state.videoDecodedCount, state.videoDecodedCount2, state.videoOutputEos,
                        state.videoEncodedCount, state.videoEncEos,
                        m_boAudioEnable, state.audioFedCount, state.audioInputEos,
                        state.audioPendingCount, state.audioDecEos,
                        state.audioEncFedCount, state.audioMuxedCount, state.audioEncEos,
                        state.pendingAudioIndex,
                        state.muxerStarted, state.videoTrack, state.audioTrack), 4);
            // With m_boAudioHQ false, compressed audio is copied straight into the muxer instead
            // of going through the audio codecs.
            if (!m_boAudioHQ) {
                pumpAudioSamples(state, audioExtractor, muxer);
            }
            feedVideoDecoder(state, decoder, extractor);
            if (objEditConfig.twoPathSurfaces) {
                feedVideoDecoderSecond(state, decoder2, extractor2);
            }
            if (m_boAudioHQ) {
                feedAudioDecoder(state, audioDecoder, audioExtractor);
            }
            if (objEditConfig.twoPathSurfaces) {
                // use two variable to register, register two when both path done.
                if(!state.twoPathDecodeToSurfaceDone[0]) { // first path
                    drainVideoDecoder(state, decoder, encoder, inputSurface, inputFrameSource);
                }

                if(!state.twoPathDecodeToSurfaceDone[1]) { // second path
                    drainVideoDecoderSecond(state, decoder2, encoder, inputSurface, inputFrameSource);
                }
            } else {
                drainVideoDecoder(state, decoder, encoder, inputSurface, inputFrameSource);
            }

            if (m_boAudioHQ) {
                drainAudioDecoder(state, audioDecoder);
                feedAudioEncoder(state, audioDecoder, audioEncoder);
            }
            drainVideoEncoder(state, encoder, muxer);
            if (m_boAudioHQ) {
                drainAudioEncoder(state, audioEncoder, muxer);
            }
            // Runs last in each pass; until it starts the muxer, the feed and drain steps stop
            // once their encoder format is known.
            addMuxerTracks(state, muxer);
        }
        // Integer division truncates to whole seconds: 1,805 frames at 30 fps gives 60, then
        // 60,000 ms.
        objTiming.lSourceFileDuration = ((state.videoEncodedCount / objEditConfig.frameRate) * 1000);
    }

    /**
     * Copies compressed audio samples from the extractor into the muxer without re-encoding. The
     * source track format stands in as audioEncFormat so addMuxerTracks can add the audio track.
     * Once the muxer starts, one call copies every remaining sample, and audio EOS is set together
     * with input EOS.
     */
    private void pumpAudioSamples(CodecState state, MediaExtractor audioExtractor, MediaMuxer muxer) {
        if (state.audioEncFormat == null) {
            state.audioEncFormat = audioExtractor.getTrackFormat(audioExtractor.getSampleTrackIndex());
        }

        while (m_boAudioEnable) {
            if (state.audioInputEos) {
                break;
            }
            // Before the muxer starts this breaks out at once, because audioEncFormat is already
            // set from the extractor.
            if (state.audioEncFormat == null || state.muxerStarted) {
                // A new buffer of channels × 1024 × 2 bytes, 4,096 for stereo, receives each
                // sample.
                int bufferSize = objEditConfig.audioChannels * 1024 * 2;
                ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
                state.audioEncBufferInfo = new MediaCodec.BufferInfo();

                state.audioEncBufferInfo.size = audioExtractor.readSampleData(buffer, 0);
                state.audioEncBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                state.audioEncBufferInfo.offset = 0;
                state.audioEncBufferInfo.flags = audioExtractor.getSampleFlags();

                // EOS
                state.audioInputEos = !audioExtractor.advance();

                state.audioFedCount++;

                // readSampleData gives -1 when no sample is left; such a read is counted but not
                // written.
                if(state.audioEncBufferInfo.size >= 0) {
                    muxer.writeSampleData(state.audioTrack, buffer, state.audioEncBufferInfo);
                }

                if (state.audioInputEos) {
                    state.audioEncEos = true;
                }

                state.audioMuxedCount++;
            } else {
                break;
            }
        }
    }

    /**
     * Queues at most one compressed sample per call. The gate on videoEncFormat and muxerStarted
     * pauses feeding between the encoder reporting its format and the muxer starting, while the
     * muxer waits for the other track's format.
     */
    private void feedVideoDecoder(CodecState state, MediaCodec decoder, MediaExtractor extractor) {
        if (m_boVideoEnable && !state.videoInputEos) {
            if (state.videoEncFormat == null || state.muxerStarted) {
                final int DEC_INPUT_BUFFERING_TIMEOUT_US = 50;
                int decInputBufIndex = decoder.dequeueInputBuffer(DEC_INPUT_BUFFERING_TIMEOUT_US);
                // -1 is INFO_TRY_AGAIN_LATER: no input buffer was free within 50 µs, and the next
                // pass retries.
                if (decInputBufIndex == -1) {
                    log("no video decoder input buffer", 4);
                } else {
                    log("video decoder: returned input buffer: " + decInputBufIndex, 4);

                    ByteBuffer decInputBuffer = state.decInputBuffers[decInputBufIndex];
                    int chunkSize = extractor.readSampleData(decInputBuffer, 0);
                    long presentationTimeUs = extractor.getSampleTime();
                    log("video extractor: returned buffer of size " + chunkSize, 4);
                    log("video extractor: returned buffer for time " + presentationTimeUs, 4);

                    if (chunkSize >= 0) {
                        // The extractor's timestamp and flags go with the sample, and advance
                        // moves to the next sample only after this one is queued.
                        decoder.queueInputBuffer(decInputBufIndex, 0, chunkSize, presentationTimeUs, extractor.getSampleFlags());
                        extractor.advance();
                    }

                    // EOS
                    state.videoInputEos = chunkSize < 0;

                    // When readSampleData reports no further sample, an empty buffer flagged
                    // END_OF_STREAM is queued on the unused input index. The decoder flushes and
                    // later reports EOS on its output.
                    if (state.videoInputEos) {
                        log("video extractor: EOS", 3);
                        decoder.queueInputBuffer(decInputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }

                    // Counted for the loop log, the EOS call included.
                    state.videoFedCount++;
                }
            }
        }
    }

    // support 2 codec
    private void feedVideoDecoderSecond(CodecState state, MediaCodec decoder2, MediaExtractor extractor2) {
        // Same as feedVideoDecoder for the second extractor and decoder, with its own EOS flag and
        // counter; it shares the muxer gate.
        if (m_boVideoEnable && !state.videoInputEos2) {
            if (state.videoEncFormat == null || state.muxerStarted) {
                final int DEC_INPUT_BUFFERING_TIMEOUT_US = 50;
                int decInputBufIndex = decoder2.dequeueInputBuffer(DEC_INPUT_BUFFERING_TIMEOUT_US);
                if (decInputBufIndex == -1) {
                    log("no video decoder input buffer", 4);
                } else {
                    log("video decoder: returned input buffer: " + decInputBufIndex, 4);

                    ByteBuffer decInputBuffer = state.decInputBuffers2[decInputBufIndex];
                    int chunkSize = extractor2.readSampleData(decInputBuffer, 0);
                    long presentationTimeUs = extractor2.getSampleTime();
                    log("video extractor: returned buffer of size " + chunkSize, 4);
                    log("video extractor: returned buffer for time " + presentationTimeUs, 4);
                    if (chunkSize >= 0) {
                        decoder2.queueInputBuffer(decInputBufIndex, 0, chunkSize, presentationTimeUs, extractor2.getSampleFlags());
                        extractor2.advance();
                    }

                    // EOS
                    state.videoInputEos2 = chunkSize < 0;

                    if (state.videoInputEos2) {
                        log("video extractor2: EOS", 3);
                        decoder2.queueInputBuffer(decInputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    state.videoFedCount2++;
                }
            }
        }
    }

    /**
     * Queues one compressed audio sample into the decoder, stamped with a time derived from how
     * many samples were fed instead of the extractor's own timestamp.
     */
    private void feedAudioDecoder(CodecState state, MediaCodec audioDecoder, MediaExtractor audioExtractor) {
        // Feed audio data to audio decoder
        if (m_boAudioEnable && !state.audioInputEos) {
            if (state.audioEncFormat == null || state.muxerStarted) {
                final int DEC_INPUT_BUFFERING_TIMEOUT_US = 50;
                int decInputBufIndex = audioDecoder.dequeueInputBuffer(DEC_INPUT_BUFFERING_TIMEOUT_US);
                if (decInputBufIndex == -1) {
                    log("no audio decoder input buffer", 4);
                } else {
                    log("audio decoder: returned input buffer: " + decInputBufIndex, 4);

                    ByteBuffer decInputBuffer = state.audioDecInputBuffers[decInputBufIndex];
                    int chunkSize = audioExtractor.readSampleData(decInputBuffer, 0);
                    // PTS
                    long presentationTimeUs = audioPtsUs(state.audioFedCount);
                    // The first sample is stamped 0, because audioFedCount starts at 0 and grows
                    // by one per queued sample.
                    log("audio extractor: returned buffer of size " + chunkSize, 4);
                    log("audio extractor: returned buffer for time " + presentationTimeUs, 4);
                    // send buffer to decoder
                    if (chunkSize >= 0) {
                        // Flags come from the extractor while the time comes from audioPtsUs.
                        audioDecoder.queueInputBuffer(decInputBufIndex, 0, chunkSize, presentationTimeUs, audioExtractor.getSampleFlags());
                        audioExtractor.advance();
                    }

                    // EOS
                    state.audioInputEos = chunkSize < 0;
                    if (state.audioInputEos) {
                        log("audio extractor: EOS", 3);
                        // The EOS marker reuses the dequeued index and carries time 0.
                        audioDecoder.queueInputBuffer(decInputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    state.audioFedCount++;
                }
            }
        }
    }

    /**
     * Takes at most one decoded frame per call. For a frame with data, it renders to
     * VideoFrameSource, runs the match schedule, draws the stitched image into the encoder surface
     * with its timestamp, and hands the frame to the preview. It waits in awaitNewImage, in the
     * first-match progress loop and, with preview on, in waitDisplay.
     */
    private void drainVideoDecoder(CodecState state, MediaCodec decoder, MediaCodec encoder, EncoderInputSurface inputSurface, VideoFrameSource videoFrameSource) throws InterruptedException {
        // Get video data from decoder output
        if (m_boVideoEnable && !state.videoOutputEos) {
            if (state.videoEncFormat == null || state.muxerStarted) {
                final int DEC_OUTPUT_BUFFERING_TIMEOUT_US = 50;
                int decOutputBufIndex = decoder.dequeueOutputBuffer(state.decBufferInfo, DEC_OUTPUT_BUFFERING_TIMEOUT_US);

                if (decOutputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    log("no video decoder output buffer", 4);
                } else if (decOutputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    log("video decoder: output buffers changed", 4);
                    // Refetched so later indices refer to the new array.
                    state.decOutputBuffers = decoder.getOutputBuffers();
                } else if (decOutputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Gives the width and height used for read-back and stitching; it has to
                    // arrive before the first rendered frame, which reads it.
                    state.videoDecFormat = decoder.getOutputFormat();
                    log("video decoder: output format changed: " + state.videoDecFormat, 3);
                } else {
                    log("video decoder: returned output buffer: " + decOutputBufIndex, 4);
                    log("video decoder: returned buffer of size " + state.decBufferInfo.size, 4);

                    ByteBuffer decOutputBuffer = state.decOutputBuffers[decOutputBufIndex];
                    // Codec config output carries no picture and is released without rendering.
                    if ((state.decBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        log("video decoder: codec config buffer", 4);
                        decoder.releaseOutputBuffer(decOutputBufIndex, false);
                    } else {
                        log("video decoder: returned buffer for time " + state.decBufferInfo.presentationTimeUs, 4);
                        // A zero-size buffer, such as a bare EOS, is released without rendering
                        // but is still checked for EOS below.
                        boolean render = state.decBufferInfo.size != 0;
                        // Releasing with render true sends the frame to the decoder's output
                        // surface, which belongs to VideoFrameSource.
                        decoder.releaseOutputBuffer(decOutputBufIndex, render);
                        // In two-path mode a frame is drawn only once both decoders have rendered
                        // one. The first to arrive sets its flag, waits for its image and skips
                        // drawing; the second clears both flags and draws the pair. runCodecLoop
                        // skips a path whose flag is set.
                        if (objEditConfig.twoPathSurfaces) {
                            if (render) {
                                state.twoPathDecodeToSurfaceDone[0] = true;
                                if (!state.twoPathDecodeToSurfaceDone[0] || !state.twoPathDecodeToSurfaceDone[1]) {
                                    render = false;
                                    log("output surface: await new image", 4);
                                    videoFrameSource.awaitNewImage();
                                } else {
                                    state.twoPathDecodeToSurfaceDone[0] = false;
                                    state.twoPathDecodeToSurfaceDone[1] = false;
                                }
                            }
                        }
                        if (render) {
                            log("output surface: await new image", 4);

                            // support 2 codec
                            videoFrameSource.awaitNewImage();

                            log("output surface: draw image", 4);
                            // 1920x1080 input reads back as 1920x1080 on one path and as 3840x1080
                            // on two paths.
                            int nWidth = state.videoDecFormat.getInteger(MediaFormat.KEY_WIDTH);
                            int nHeight = state.videoDecFormat.getInteger(MediaFormat.KEY_HEIGHT);

                            if (objEditConfig.twoPathSurfaces) {
                                nWidth *= 2; // two path input
                            }

                            boolean doFirstDone = false;
                            boolean doMatch = false;
                            boolean doProgress = false;
                            // The first rendered frame posts message 2 and waits for it. The 301st
                            // rendered frame, with counter 300, posts the first message 3. After
                            // that, a frame posts another message 3 only once matchDone shows the
                            // last one finished. With the pipeline off, nothing is posted.
                            if (m_boMonitorShowPipeline) {
                                if (objFrameCounter.firstStart == false) {
                                    objFrameCounter.firstStart = true;
                                    doFirstDone = true;
                                    doMatch = true;
                                    doProgress = true;
                                } else {
                                    objFrameCounter.frameCounter++;
                                    if (objFrameCounter.frameCounter == 300) { // 300 frames
                                        doFirstDone = false;
                                        doMatch = true;
                                        doProgress = false;
                                    } else if (objFrameCounter.frameCounter > 300) {
                                        if (objFrameCounter.matchDone) {
                                            objFrameCounter.matchDone = false;
                                            doFirstDone = false;
                                            doMatch = true;
                                            doProgress = false;
                                        }
                                    }
                                }
                            }

                            // The frame is drawn without stitching and read back for matching, so
                            // matches see the decoded image; the stitched draw below is what goes
                            // to the encoder.
                            if (doMatch) {
                                videoFrameSource.setStitchEnabled(false);
                                videoFrameSource.drawImage();
                                // RGBA uses 4 bytes per pixel, so 1920x1080 needs 8,294,400 bytes;
                                // each match gets a new direct buffer that is handed to the OpenCV
                                // thread.
                                ByteBuffer bData = ByteBuffer.allocateDirect(nWidth * nHeight * 4); // RGBA x nWidth x nHeight
                                videoFrameSource.readPixels(bData, nWidth, nHeight);

                                Message msg_init = new Message();
                                // Message 2 runs the first-loop match and message 3 the
                                // continue-loop match.
                                if (doFirstDone) {
                                    msg_init.what = 2;
                                } else {
                                    msg_init.what = 3;
                                }
                                msg_init.obj = bData;
                                msg_init.arg1 = nWidth;
                                msg_init.arg2 = nHeight;
                                postOpenCVMessage(msg_init);
                            }

                            // Only the first rendered frame waits for a match; later frames keep
                            // encoding while continue matches run, using whatever parameters are
                            // current.
                            if (doProgress) {
                                if (doFirstDone) {
                                    // advance progress while waiting for the first match
                                    boolean acquired = false;
                                    // The division inside sqrt is integer. 1920x1080 gives
                                    // 2,073,600 / 8,000,000 = 0, so both values drop to their
                                    // floors of 40,000 and 1.15. 7680x3840 gives 3, so sqrt 3 ≈
                                    // 1.732 gives a delay of 103,923 and a factor of about 2.944.
                                    objEditState.frameDelayUs = (long) (60.0f * 1000.0f * (float) Math.sqrt((nWidth * nHeight) / (4 * 2000000)));
                                    objEditState.speedFactor = 1.7f * (float) Math.sqrt((nWidth * nHeight) / (4 * 2000000));
                                    if (objEditState.frameDelayUs < 40000) objEditState.frameDelayUs = 40000;
                                    if (objEditState.speedFactor < 1.15f) objEditState.speedFactor = 1.15f;
                                    // durationMs holds milliseconds. A 60,000 ms clip with
                                    // factor 1.15 and delay 40,000 gives 109,000, and dividing by
                                    // 100 gives 1,090, which is used as the per-step timeout in
                                    // milliseconds.
                                    objEditState.stepTimeoutMs = (long) ((float) objEditConfig.durationMs * objEditState.speedFactor) + objEditState.frameDelayUs;
                                    objEditState.stepTimeoutMs = objEditState.stepTimeoutMs / 100;

                                    // Progress rises by one per wait, the final successful one
                                    // included; with a 1,090 ms step, a 5 s match moves progress
                                    // from 0 to 5.
                                    while (!acquired) {
                                        acquired = tryWaitEncode(objEditState.stepTimeoutMs);

                                        objEditState.progress++;
                                        notifyProgress(objEditState.progress);
                                    }
                                    // The value reached here becomes the base that encoder
                                    // progress rises from.
                                    objEditState.startProgress = objEditState.progress;
                                } else {
                                    waitEncode();
                                }
                            }

                            // Stitching is turned back on, and the latest parameters, possibly
                            // just updated by a match, are applied before drawing the frame that
                            // gets encoded.
                            videoFrameSource.setStitchEnabled(true);
                            videoFrameSource.updateStitchParams(copyStitchParams(), nWidth, nHeight);
                            videoFrameSource.drawImage();

                            // Skipped on the first frame, so the thumbnail comes from the second
                            // rendered frame at the earliest; it is read after the stitched draw,
                            // so it shows the stitched image.
                            if (!doFirstDone && objEditConfig.thumbnailEnabled && !objEditState.thumbnailSaved) {
                                ByteBuffer bData = ByteBuffer.allocateDirect(nWidth * nHeight * 4); // RGBA x nWidth x nHeight
                                videoFrameSource.readPixels(bData, nWidth, nHeight);

                                Message msg_init = new Message();
                                msg_init.what = 4;
                                msg_init.obj = bData;
                                msg_init.arg1 = nWidth;
                                msg_init.arg2 = nHeight;
                                postOpenCVMessage(msg_init);
                                objEditState.thumbnailSaved = true;
                            }

                            // Multiplying by 1000 turns the decoder's microsecond timestamp into
                            // nanoseconds for the encoder surface; swapBuffers then submits the
                            // frame to the encoder.
                            inputSurface.setPresentationTime(state.decBufferInfo.presentationTimeUs * 1000);
                            log("input surface: swap buffers", 4);
                            inputSurface.swapBuffers();
                            log("video encoder: notified of new frame", 4);


                            // With preview on, the edit thread waits until the display thread has
                            // drawn this frame, so preview and encoding stay in step and each
                            // frame costs its preview render time.
                            if (m_boMonitorEnable) {
                                Message msg = new Message();
                                msg.what = 2;
                                msg.arg1 = nWidth;
                                msg.arg2 = nHeight;
                                postDisplayMessage(msg);
                                waitDisplay();
                            }
                        }

                        // Decoder EOS is passed on with signalEndOfInputStream, the surface-input
                        // way to end the encoder's stream; drainVideoEncoder sees the resulting
                        // EOS later.
                        if ((state.decBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            log("video decoder: EOS", 3);
                            state.videoOutputEos = true;
                            encoder.signalEndOfInputStream();
                        }

                        state.videoDecodedCount++;
                    }
                }
            }
        }
    }

    // support 2 codec
    private void drainVideoDecoderSecond(CodecState state, MediaCodec decoder2, MediaCodec encoder, EncoderInputSurface inputSurface, VideoFrameSource videoFrameSource) throws InterruptedException {
        // Get video data from decoder2 output
        if (m_boVideoEnable && !state.videoOutputEos) {
            // Mirror of drainVideoDecoder for the second decoder, with these differences. It waits
            // with awaitSecondImage. Its first-frame wait is a plain waitEncode with no progress
            // steps. It takes no thumbnail. The encoder timestamp and logged time are read from
            // the first decoder's BufferInfo.
            if (state.videoEncFormat == null || state.muxerStarted) {
                final int DEC_OUTPUT_BUFFERING_TIMEOUT_US = 50;
                int decOutputBufIndex = decoder2.dequeueOutputBuffer(state.decBufferInfo2, DEC_OUTPUT_BUFFERING_TIMEOUT_US);

                if (decOutputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    log("no video decoder output buffer", 4);
                } else if (decOutputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    log("video decoder: output buffers changed", 4);
                    state.decOutputBuffers2 = decoder2.getOutputBuffers();
                } else if (decOutputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Width and height for frames drawn from this path come from this format.
                    state.decFormat2 = decoder2.getOutputFormat();
                    log("video decoder2: output format changed: " + state.decFormat2, 3);
                } else {
                    log("video decoder: returned output buffer: " + decOutputBufIndex, 4);
                    log("video decoder: returned buffer of size " + state.decBufferInfo2.size, 4);

                    ByteBuffer decOutputBuffer = state.decOutputBuffers2[decOutputBufIndex];
                    if ((state.decBufferInfo2.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        log("video decoder: codec config buffer", 4);
                        decoder2.releaseOutputBuffer(decOutputBufIndex, false);
                    } else {
                        log("video decoder: returned buffer for time " + state.decBufferInfo.presentationTimeUs, 4);
                        boolean render = state.decBufferInfo2.size != 0;
                        decoder2.releaseOutputBuffer(decOutputBufIndex, render);
                        if (objEditConfig.twoPathSurfaces) {
                            if (render) {
                                state.twoPathDecodeToSurfaceDone[1] = true;
                                if (!state.twoPathDecodeToSurfaceDone[0] || !state.twoPathDecodeToSurfaceDone[1]) {
                                    render = false;
                                    log("output surface: await new image", 4);
                                    videoFrameSource.awaitSecondImage(); // decoder index 2
                                } else {
                                    state.twoPathDecodeToSurfaceDone[0] = false;
                                    state.twoPathDecodeToSurfaceDone[1] = false;
                                }
                            }
                        }
                        if (render) {
                            log("output surface: await new image", 4);
                            videoFrameSource.awaitSecondImage(); // decoder index 2

                            log("output surface: draw image", 4);
                            int nWidth = state.decFormat2.getInteger(MediaFormat.KEY_WIDTH);
                            int nHeight = state.decFormat2.getInteger(MediaFormat.KEY_HEIGHT);

                            if (objEditConfig.twoPathSurfaces) {
                                nWidth *= 2; // two path input
                            }

                            boolean doFirstDone = false;
                            boolean doMatch = false;
                            boolean doProgress = false;
                            if (m_boMonitorShowPipeline) {
                                if (objFrameCounter.firstStart == false) {
                                    objFrameCounter.firstStart = true;
                                    doFirstDone = true;
                                    doMatch = true;
                                    doProgress = true;
                                } else {
                                    objFrameCounter.frameCounter++;
                                    if (objFrameCounter.frameCounter == 300) { // 300 frames
                                        doFirstDone = false;
                                        doMatch = true;
                                        doProgress = false;
                                    } else if (objFrameCounter.frameCounter > 300) {
                                        if (objFrameCounter.matchDone) {
                                            objFrameCounter.matchDone = false;
                                            doFirstDone = false;
                                            doMatch = true;
                                            doProgress = false;
                                        }
                                    }
                                }
                            }

                            if (doMatch) {
                                videoFrameSource.setStitchEnabled(false);
                                videoFrameSource.drawImage();
                                ByteBuffer bData = ByteBuffer.allocateDirect(nWidth * nHeight * 4); // RGBA x nWidth x nHeight
                                videoFrameSource.readPixels(bData, nWidth, nHeight);

                                Message msg_init = new Message();
                                if (doFirstDone) {
                                    msg_init.what = 2;
                                } else {
                                    msg_init.what = 3;
                                }
                                msg_init.obj = bData;
                                msg_init.arg1 = nWidth;
                                msg_init.arg2 = nHeight;
                                postOpenCVMessage(msg_init);
                            }

                            if (doProgress) {
                                // Blocks with no timeout until the OpenCV thread releases a permit
                                // after the match posted above.
                                waitEncode();
                            }

                            videoFrameSource.setStitchEnabled(true);
                            videoFrameSource.updateStitchParams(copyStitchParams(), nWidth, nHeight);
                            videoFrameSource.drawImage();

                            // The timestamp comes from state.decBufferInfo, the first decoder's
                            // last buffer.
                            inputSurface.setPresentationTime(state.decBufferInfo.presentationTimeUs * 1000);
                            log("input surface: swap buffers", 4);
                            inputSurface.swapBuffers();
                            log("video encoder: notified of new frame", 4);


                            //Display
                            if (m_boMonitorEnable) {
                                Message msg = new Message();
                                msg.what = 2;
                                msg.arg1 = nWidth;
                                msg.arg2 = nHeight;
                                postDisplayMessage(msg);
                                waitDisplay();
                            }
                        }

                        // Either decoder reaching EOS sets the shared videoOutputEos, which stops
                        // both drain steps and ends the encoder stream.
                        if ((state.decBufferInfo2.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            log("video decoder: EOS", 3);
                            state.videoOutputEos = true;
                            encoder.signalEndOfInputStream();
                        }

                        state.videoDecodedCount2++;
                    }
                }
            }
        }
    }

    /**
     * Dequeues at most one decoded audio buffer and keeps it pending by index. The
     * pendingAudioIndex guard stops a new dequeue while one is held, because dequeueOutputBuffer
     * would overwrite audioDecBufferInfo, which feedAudioEncoder still reads.
     */
    private void drainAudioDecoder(CodecState state, MediaCodec audioDecoder) {
        // Get audio data from audio decoder output
        if (m_boAudioEnable && !state.audioDecEos && state.pendingAudioIndex == -1) {
            if (state.audioEncFormat == null || state.muxerStarted) {
                final int DEC_OUTPUT_BUFFERING_TIMEOUT_US = 50;
                int decOutputBufIndex = audioDecoder.dequeueOutputBuffer(state.audioDecBufferInfo, DEC_OUTPUT_BUFFERING_TIMEOUT_US);

                if (decOutputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    log("no audio decoder output buffer", 4);
                } else if (decOutputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    log("audio decoder: output buffers changed", 4);
                    state.audioDecOutputBuffers = audioDecoder.getOutputBuffers();
                } else if (decOutputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    state.audioDecFormat = audioDecoder.getOutputFormat();
                    log("audio decoder: output format changed: " + state.audioDecFormat, 3);
                } else {
                    log("audio decoder: returned output buffer: " + decOutputBufIndex, 4);
                    log("audio decoder: returned buffer of size " + state.audioDecBufferInfo.size, 4);

                    ByteBuffer decOutputBuffer = state.audioDecOutputBuffers[decOutputBufIndex];
                    if ((state.audioDecBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        log("audio decoder: codec config buffer", 4);
                        audioDecoder.releaseOutputBuffer(decOutputBufIndex, false);
                    } else {
                        log("audio decoder: returned buffer for time " + state.audioDecBufferInfo.presentationTimeUs, 4);
                        log("audio decoder: output buffer is now pending: " + state.pendingAudioIndex, 4);
                        // Held, not released, until feedAudioEncoder copies it into the encoder.
                        state.pendingAudioIndex = decOutputBufIndex;
                        state.audioPendingCount++;
                    }
                }
            }
        }
    }

    /**
     * Copies the pending decoded buffer into one AAC encoder input buffer with the decoder's time
     * and flags, then releases the decoder buffer. If no encoder input buffer is free within 50
     * µs, the buffer stays pending for the next pass.
     */
    private void feedAudioEncoder(CodecState state, MediaCodec audioDecoder, MediaCodec audioEncoder) {
        // Feed audio data to audio encoder
        if (m_boAudioEnable && state.pendingAudioIndex != -1) { // if audio data pending
            log("audio decoder: attempting to process pending buffer: " + state.pendingAudioIndex, 4);
            final int ENC_INPUT_BUFFERING_TIMEOUT_US = 50;
            int encInputBufIndex = audioEncoder.dequeueInputBuffer(ENC_INPUT_BUFFERING_TIMEOUT_US);
            if (encInputBufIndex == -1) {
                log("no audio encoder input buffer", 4);
            } else {
                log("audio encoder: returned input buffer: " + encInputBufIndex, 4);

                ByteBuffer encInputBuffer = state.audioEncInputBuffers[encInputBufIndex];
                int size = state.audioDecBufferInfo.size;
                long presentationTimeUs = state.audioDecBufferInfo.presentationTimeUs;

                log("audio decoder: processing pending buffer: " + state.pendingAudioIndex, 4);
                log("audio decoder: pending buffer of size " + size, 4);
                log("audio decoder: pending buffer for time " + presentationTimeUs, 4);
                if (size >= 0) {
                    // duplicate lets position and limit mark the valid bytes, from offset to
                    // offset plus size, without changing the decoder's own buffer state.
                    ByteBuffer decOutputBuffer = state.audioDecOutputBuffers[state.pendingAudioIndex].duplicate();
                    decOutputBuffer.position(state.audioDecBufferInfo.offset);
                    decOutputBuffer.limit(state.audioDecBufferInfo.offset + size);

                    encInputBuffer.position(0);
                    encInputBuffer.put(decOutputBuffer);

                    // The decoder's flags are passed on, so an EOS buffer from the decoder also
                    // ends the encoder's input.
                    audioEncoder.queueInputBuffer(encInputBufIndex, 0, size, presentationTimeUs, state.audioDecBufferInfo.flags);
                }
                audioDecoder.releaseOutputBuffer(state.pendingAudioIndex, false);
                state.pendingAudioIndex = -1;
                if ((state.audioDecBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    log("audio decoder: EOS", 3);
                    state.audioDecEos = true;
                }
                state.audioEncFedCount++;
            }
        }
    }

    /**
     * Moves at most one encoded video buffer into the muxer and updates progress from the encoded
     * frame count. The first INFO_OUTPUT_FORMAT_CHANGED stores the format for addMuxerTracks, and
     * codec config output is dropped because the muxer takes that data from the format.
     */
    private void drainVideoEncoder(CodecState state, MediaCodec encoder, MediaMuxer muxer) {
        // Get video data from video encoder output
        if (m_boVideoEnable && !state.videoEncEos) {
            if (state.videoEncFormat == null || state.muxerStarted) {
                final int ENC_OUTPUT_BUFFERING_TIMEOUT_US = 50;
                int encOutputBufIndex = encoder.dequeueOutputBuffer(state.encBufferInfo, ENC_OUTPUT_BUFFERING_TIMEOUT_US);
                if (encOutputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    log("no video encoder output buffer", 4);
                } else if (encOutputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    log("video encoder: output buffers changed", 4);
                    state.encOutputBuffers = encoder.getOutputBuffers();
                } else if (encOutputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    log("video encoder: output format changed", 4);
                    if (state.videoTrack >= 0) {
                        // has target muxer track already
                        log("video encoder changed its output format again?", 0);
                    }
                    state.videoEncFormat = encoder.getOutputFormat();
                } else {
                    if (!state.muxerStarted) {
                        log("should have added track before processing output", 0);
                    }

                    log("video encoder: returned output buffer: " + encOutputBufIndex, 4);
                    log("video encoder: returned buffer of size " + state.encBufferInfo.size, 4);

                    ByteBuffer encOutputBuffer = state.encOutputBuffers[encOutputBufIndex];
                    if ((state.encBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        log("video encoder: codec config buffer", 4);
                        encoder.releaseOutputBuffer(encOutputBufIndex, false); // Ignore it.
                    } else {
                        log("video encoder: returned buffer for time " + state.encBufferInfo.presentationTimeUs, 4);
                        // Empty buffers, such as a bare EOS, are not written; EOS is still
                        // detected from the flags.
                        if (state.encBufferInfo.size != 0) {
                            muxer.writeSampleData(state.videoTrack, encOutputBuffer, state.encBufferInfo);
                        }
                        if ((state.encBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            log("video encoder: EOS", 3);
                            state.videoEncEos = true;
                        }
                        encoder.releaseOutputBuffer(encOutputBufIndex, false);
                        state.videoEncodedCount++;
                        int oldProgress = objEditState.progress;
                        // Example: startProgress 5 with 900 of 1,800 frames gives 5 + 95 × 900 /
                        // 1,800 = 5 + 47 = 52, because the multiply runs before the integer
                        // division.
                        objEditState.progress = objEditState.startProgress + (100 - objEditState.startProgress) * state.videoEncodedCount / objEditState.totalStep;
                        // Held at 99 here; runEdit reports 100 after cleanup.
                        if (objEditState.progress > 99) {
                            objEditState.progress = 99;
                        }

                        if (oldProgress != objEditState.progress) { // prevent update on same value
                            notifyProgress(objEditState.progress);
                        }

                    }
                }
            }
        }
    }

    /**
     * Creates, configures and starts a byte-buffer decoder for the format's MIME type; it returns
     * null if creation throws, which runEdit turns into a failed edit.
     */
    private MediaCodec createDecoderFor(MediaFormat inputFormat) {
        MediaCodec decoder = null;

        try {
            decoder = MediaCodec.createDecoderByType(getMimeType(inputFormat));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        decoder.configure(inputFormat, null, null, 0);
        decoder.start();
        return decoder;
    }

    /**
     * Creates the codec by the exact name from findEncoderInfo, configures it as an encoder with
     * no surface, and starts it.
     */
    private MediaCodec createEncoderFor(MediaCodecInfo codecInfo, MediaFormat outputFormat) {
        MediaCodec encoder = null;

        try {
            encoder = MediaCodec.createByCodecName(codecInfo.getName());
        } catch (IOException e) {
            e.printStackTrace();
        }
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        return encoder;
    }

    /**
     * Audio counterpart of drainVideoEncoder, without progress: each call moves one encoded AAC
     * buffer to the muxer's audio track, and the first format change is stored for addMuxerTracks.
     */
    private void drainAudioEncoder(CodecState state, MediaCodec encoder, MediaMuxer muxer) {
        // Get audio data from audio encoder output
        if (m_boAudioEnable && !state.audioEncEos) {
            if (state.audioEncFormat == null || state.muxerStarted) {
                final int ENC_OUTPUT_BUFFERING_TIMEOUT_US = 50;
                int encOutputBufIndex = encoder.dequeueOutputBuffer(state.audioEncBufferInfo, ENC_OUTPUT_BUFFERING_TIMEOUT_US);
                if (encOutputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    log("no audio encoder output buffer", 4);
                } else if (encOutputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    log("audio encoder: output buffers changed", 4);
                    state.audioEncOutputBuffers = encoder.getOutputBuffers();
                } else if (encOutputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    log("audio encoder: output format changed:" + encoder.getOutputFormat(), 3);
                    if (state.audioTrack >= 0) {
                        log("audio encoder changed its output format again?", 0);
                    }
                    state.audioEncFormat = encoder.getOutputFormat();
                } else {
                    if (!state.muxerStarted) {
                        log("should have added track before processing output", 0);
                    }

                    log("audio encoder: returned output buffer: " + encOutputBufIndex, 4);
                    log("audio encoder: returned buffer of size " + state.audioEncBufferInfo.size, 4);
                    ByteBuffer encOutputBuffer = state.audioEncOutputBuffers[encOutputBufIndex];
                    if ((state.audioEncBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        log("audio encoder: codec config buffer", 4);
                        encoder.releaseOutputBuffer(encOutputBufIndex, false);
                    } else {
                        log("audio encoder: returned buffer for time " + state.audioEncBufferInfo.presentationTimeUs, 4);
                        if (state.audioEncBufferInfo.size != 0) {
                            muxer.writeSampleData(state.audioTrack, encOutputBuffer, state.audioEncBufferInfo);
                        }
                        if ((state.audioEncBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            log("audio encoder: EOS", 3);
                            state.audioEncEos = true;
                        }
                        encoder.releaseOutputBuffer(encOutputBufIndex, false);
                        state.audioMuxedCount++;
                    }
                }
            }
        }
    }

    /**
     * Starts the muxer once every enabled stream has an output format. For example, if the video
     * encoder reports first, the video feed and drain steps pause on their gates until the audio
     * format arrives, and then both tracks are added and the muxer started in one call. The
     * muxerStarted check means tracks are added only once.
     */
    private void addMuxerTracks(CodecState state, MediaMuxer muxer) {
        // Add tracks to muxer
        // ONLY add tracks to muxer when muxer not started and both audio & video encoder are ready.
        if (!state.muxerStarted) {
            // MuxerStarted already means both audio & video muxer tracks successfully added.
            if ((!m_boAudioEnable || state.audioEncFormat != null) && (!m_boVideoEnable || state.videoEncFormat != null)) {
                if (m_boVideoEnable) {
                    state.videoTrack = muxer.addTrack(state.videoEncFormat);
                    log("muxer: adding video track:" + state.videoTrack, 3);
                }
                if (m_boAudioEnable) {
                    state.audioTrack = muxer.addTrack(state.audioEncFormat);
                    log("muxer: adding audio track:" + state.audioTrack, 3);
                }
                log("muxer: starting", 3);
                muxer.start();
                state.muxerStarted = true;
            }
        }
    }

    /**
     * Time of the frameIndex-th fed sample, counting 1024 audio samples per fed sample at
     * sampleRate. At 48,000 Hz the divisor is 480, so index 10 gives 10 × 10,000 × 1,024 / 480 =
     * 213,333 µs. The long literals keep the product from overflowing int, and sampleRate must be
     * at least 100 or the divisor is 0.
     */
    private long audioPtsUs(int frameIndex) {
        // PTS
        return frameIndex * 10000L * 1024L / (objEditConfig.sampleRate / 100);
    }

    /**
     * Selects and returns the first track whose MIME starts with mimePrefix, so "video/" matches
     * "video/avc"; it returns null with nothing selected if none matches. Selecting makes later
     * reads return only that track's samples.
     */
    private MediaFormat selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i); // select track
                return format;
            }
        }

        return null;
    }

    private static String getMimeType(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * The first pass only logs each encoder's index and supported types at level 4. The second
     * returns the first encoder in MediaCodecList order whose type matches name ignoring case, or
     * null.
     */
    private static MediaCodecInfo findEncoderInfo(String name){

        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();

            log("Codec:" + i, 4);

            for (int j = 0; j < types.length; j++) {
                log("types[" + j + "]:" + types[j], 4);
            }

        }
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(name)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Per-run codec state for runCodecLoop and its steps, used on the edit thread. It holds cached
     * buffer arrays and BufferInfo objects, encoder output formats, muxer track indices that stay
     * -1 until added, EOS flags per stage, counters for the loop log and the pending audio index.
     */
    private class CodecState {
        public ByteBuffer[] decInputBuffers = null;
        public ByteBuffer[] decOutputBuffers = null;
        public ByteBuffer[] encOutputBuffers = null;
        public MediaCodec.BufferInfo decBufferInfo = null;
        public MediaCodec.BufferInfo encBufferInfo = null;
        public ByteBuffer[] audioDecInputBuffers = null;
        public ByteBuffer[] audioDecOutputBuffers = null;
        public ByteBuffer[] audioEncInputBuffers = null;
        public ByteBuffer[] audioEncOutputBuffers = null;
        public MediaCodec.BufferInfo audioDecBufferInfo = null;
        public MediaCodec.BufferInfo audioEncBufferInfo = null;
        public MediaFormat videoDecFormat = null;
        public MediaFormat audioDecFormat = null;
        public MediaFormat videoEncFormat = null;
        public MediaFormat audioEncFormat = null;
        public int videoTrack = -1;
        public int audioTrack = -1;

        /**
         * EOS flags in pipeline order: the extractor ran out, the decoder output ended, the
         * encoder output ended; the loop ends on the encoder flags.
         */
        public boolean videoInputEos = false;
        public boolean videoOutputEos = false;
        public boolean videoEncEos = false;
        public boolean audioInputEos = false;
        public boolean audioDecEos = false;
        public boolean audioEncEos = false;

        /**
         * -1 when no decoded audio buffer is waiting for the encoder; otherwise the decoder output
         * index being held.
         */
        public int pendingAudioIndex = -1;

        public int videoFedCount = 0;
        public int videoDecodedCount = 0;
        public int videoEncodedCount = 0;
        public int audioFedCount = 0;
        public int audioPendingCount = 0;
        public int audioEncFedCount = 0;
        public int audioMuxedCount = 0;
        /**
         * True once addMuxerTracks has added every enabled track and started the muxer; the feed
         * and drain gates and the muxer.stop call in runEdit depend on it.
         */
        public boolean muxerStarted = false;

        /**
         * One flag per input path, set when that path has rendered a frame not yet drawn; both are
         * cleared when the pair is drawn.
         */
        public boolean[] twoPathDecodeToSurfaceDone = {false, false};
        public ByteBuffer[] decInputBuffers2 = null;
        public ByteBuffer[] decOutputBuffers2 = null;
        public MediaCodec.BufferInfo decBufferInfo2 = null;
        public MediaFormat decFormat2 = null;
        public boolean videoInputEos2 = false;
        public int videoFedCount2 = 0;
        public int videoDecodedCount2 = 0;
    }
}
