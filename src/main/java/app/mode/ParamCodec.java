/*
 * Converts between the string codes and words exchanged with the remote side and the integer
 * indexes the app uses. Each parse method turns a code into an index, and each format method turns
 * an index back into a code, giving null for an index it does not list. Some pairs round-trip
 * exactly, such as parseEvbCode with formatEvbCode, but some parsers fold several codes into one
 * index (zoom "4" and "8", capture mode "photo_none", sound "5"), and many parsers have no format
 * method here. parseSoundCode is the one method with a side effect, logging through logRemote.
 */
package app.mode;

import app.Logger;

// 파라미터 코드/상수 변환
public class ParamCodec {
    /**
     * Forwards msg and level unchanged to Logger under the tag "RemoteParser"; parseSoundCode uses
     * it to record an unusual code.
     */
    static void logRemote(String msg, int level) {
        Logger.log("RemoteParser", msg, level);
    }

    /**
     * All parse methods match exactly and case-sensitively. They return -1 for any unknown string
     * and, being string switches, throw NullPointerException on null. formatPhotoResolutionCode is the
     * inverse: "31" is 0, "29" is 1 and "28" is 2.
     */
    public static int parsePhotoResolutionCode(String c) {
        return switch (c) {
            case "31" -> 0;
            case "29" -> 1;
            case "28" -> 2;
            default -> -1;
        };
    }

    /**
     * Index is the code minus one, so "1" gives 0 and "8" gives 7; "0" and "9" give -1.
     */
    public static int parseBurstShotCode(String c) {
        return switch (c) {
            case "1" -> 0;
            case "2" -> 1;
            case "3" -> 2;
            case "4" -> 3;
            case "5" -> 4;
            case "6" -> 5;
            case "7" -> 6;
            case "8" -> 7;
            default -> -1;
        };
    }

    /**
     * Codes descend as indexes rise: "13" is 0 and "1" is 12. formatEvbCode produces these same
     * strings for 0 to 12.
     */
    public static int parseEvbCode(String c) {
        return switch (c) {
            case "13" -> 0;
            case "12" -> 1;
            case "11" -> 2;
            case "10" -> 3;
            case "9" -> 4;
            case "8" -> 5;
            case "7" -> 6;
            case "6" -> 7;
            case "5" -> 8;
            case "4" -> 9;
            case "3" -> 10;
            case "2" -> 11;
            case "1" -> 12;
            default -> -1;
        };
    }

    /**
     * Indexes run from -2 to 3, with "5" at 0. formatIntervalCode maps them back to the same
     * strings. An unknown code gives Integer.MIN_VALUE, because -1 is the index of "2".
     */
    public static int parseIntervalCode(String c) {
        return switch (c) {
            case "1" -> -2;
            case "2" -> -1;
            case "5" -> 0;
            case "10" -> 1;
            case "30" -> 2;
            case "60" -> 3;
            default -> Integer.MIN_VALUE;
        };
    }

    /**
     * Same mapping as parseEnabledFlag, lowercase only: "ON" as written by formatOnOffLabel gives
     * -1 here, while formatOnOff output parses back.
     */
    public static int parseOnOff(String v) {
        return switch (v) {
            case "on" -> 1;
            case "off" -> 0;
            default -> -1;
        };
    }

    /**
     * Uppercase only, so "uhd" gives -1; formatResolution writes the same two words back.
     */
    public static int parseResolution(String v) {
        return switch (v) {
            case "UHD" -> 0;
            case "FHD" -> 1;
            default -> -1;
        };
    }

    /**
     * "1" gives 0 and "2" gives 1, the reverse of parseVideoDateStampCode.
     */
    public static int parseLoopRecordingTimeCode(String v) {
        return switch (v) {
            case "1" -> 0;
            case "2" -> 1;
            default -> -1;
        };
    }

    /**
     * Same mapping as parseLoopRecordingTimeCode and parseEisCode: "1" gives 0 and "2" gives 1.
     */
    public static int parseCyclicCode(String v) {
        return switch (v) {
            case "1" -> 0;
            case "2" -> 1;
            default -> -1;
        };
    }

    // "5"는 로그만 남기고 2로 처리
    public static int parseSoundCode(String v) {
        // Index is 4 minus the code for "1" to "4", so "4" gives 0 and "1" gives 3. A received "5"
        // becomes 2, and formatSoundCode(2) writes "2", so "5" does not survive a round trip.
        return switch (v) {
            case "4" -> 0;
            case "3" -> 1;
            case "1" -> 3;
            case "2" -> 2;
            case "5" -> { logRemote("set cf_sound : 5", 0); yield 2; }
            default -> -1;
        };
    }

    public static int parseEisCode(String v) {
        return switch (v) {
            case "1" -> 0;
            case "2" -> 1;
            default -> -1;
        };
    }

    public static int parseEnabledFlag(String v) {
        return switch (v) {
            case "on" -> 1;
            case "off" -> 0;
            default -> -1;
        };
    }

    /**
     * Index is the code minus one for "1" to "3"; parseOledStandbyTypeCode uses the same mapping.
     */
    public static int parseTriggerAutoModeCode(String v) {
        return switch (v) {
            case "1" -> 0;
            case "2" -> 1;
            case "3" -> 2;
            default -> -1;
        };
    }

    public static int parseOledStandbyTypeCode(String v) {
        return switch (v) {
            case "1" -> 0;
            case "2" -> 1;
            case "3" -> 2;
            default -> -1;
        };
    }

    /**
     * The order is rotated, not code minus one: "2" gives 0, "3" gives 1 and "1" gives 2. No
     * format method here reverses it.
     */
    public static int parseDateStampCode(String v) {
        return switch (v) {
            case "1" -> 2;
            case "2" -> 0;
            case "3" -> 1;
            default -> -1;
        };
    }

    public static int parseVideoDateStampCode(String v) {
        return switch (v) {
            case "1" -> 1;
            case "2" -> 0;
            default -> -1;
        };
    }

    /**
     * Index is the code minus one for "1" to "4", so "4" gives 3 and "5" gives -1.
     */
    public static int parseAutoPowerOffCode(String v) {
        return switch (v) {
            case "1" -> 0;
            case "2" -> 1;
            case "3" -> 2;
            case "4" -> 3;
            default -> -1;
        };
    }

    /**
     * "4" and "8" both give 2 and "3" gives -1, so index 2 cannot tell which zoom code was
     * received.
     */
    public static int parseZoomCode(String v) {
        return switch (v) {
            case "1" -> 0;
            case "2" -> 1;
            case "4", "8" -> 2;
            default -> -1;
        };
    }

    /**
     * The codes do not follow their index order: "6" gives 0, "0" gives 1 and "4" gives 2. "0" is
     * a real code here, not a failure.
     */
    public static int parseCardStatusCode(String v) {
        return switch (v) {
            case "6" -> 0;
            case "0" -> 1;
            case "4" -> 2;
            default -> -1;
        };
    }

    /**
     * The digit equals the index, "0" to "5"; "6" or a multi-digit string gives -1.
     */
    public static int parseBatteryLevel(String v) {
        return switch (v) {
            case "0" -> 0;
            case "1" -> 1;
            case "2" -> 2;
            case "3" -> 3;
            case "4" -> 4;
            case "5" -> 5;
            default -> -1;
        };
    }

    /**
     * Pairs with formatScreenName, which writes the same four names for 0 to 3.
     */
    public static int parseScreenName(String screenName) {
        return switch (screenName) {
            case "remote" -> 0;
            case "gallery" -> 1;
            case "camera" -> 2;
            case "setup" -> 3;
            default -> -1;
        };
    }

    // 촬영 모드 문자열 -> index
    public static int parseCaptureMode(String captureMode) {
        // "photo_none" shares index 0 with "photo_single", and formatCaptureMode(0) writes
        // "photo_single", so "photo_none" turns into "photo_single" on a round trip.
        return switch (captureMode) {
            case "photo_single" -> 0;          // 단일 촬영
            case "photo_timelapse" -> 1;       // 인터벌 촬영
            case "photo_burst" -> 2;           // 버스트 촬영
            case "video_normal" -> 3;          // 일반 동영상
            case "video_loop" -> 4;            // 루프
            case "video_quick" -> 5;
            case "photo_none" -> 0;
            default -> -1;
        };
    }

    // 카메라 상태 문자열 -> index
    public static int parseCameraState(String state) {
        // Twelve states map to 0 to 11, and no format method here turns them back into strings.
        return switch (state) {
            case "idle" -> 0;                     // 대기
            case "error" -> 1;                    // 오류
            case "notready" -> 2;                 // 미준비
            case "photo_capturing" -> 3;          // 사진 촬영중
            case "photo_saving" -> 4;             // 사진 저장중
            case "video_recording" -> 5;          // 동영상 녹화중
            case "video_saving" -> 6;             // 동영상 저장중
            case "timelapse_capturing" -> 7;      // 타임랩스 촬영중
            case "timelapse_capturing_with_dual" -> 8;  // 타임랩스 촬영중 (Dual)
            case "video_recording_with_dual" -> 9;      // 동영상 녹화중 (Dual)
            case "timelapse_capturing_no_dual" -> 10;   // 타임랩스 촬영중 (No Dual)
            case "video_recording_no_dual" -> 11;       // 동영상 녹화중 (No Dual)
            default -> -1;
        };
    }

    /**
     * Callers must check for null before sending, since any index outside 0 to 2 gives null rather
     * than a code.
     */
    public static String formatPhotoResolutionCode(int index) {
        return switch (index) {
            case 0 -> "31";
            case 1 -> "29";
            case 2 -> "28";
            default -> null;
        };
    }

    public static String formatEvbCode(int index) {
        return switch (index) {
            case 0 -> "13";
            case 1 -> "12";
            case 2 -> "11";
            case 3 -> "10";
            case 4 -> "9";
            case 5 -> "8";
            case 6 -> "7";
            case 7 -> "6";
            case 8 -> "5";
            case 9 -> "4";
            case 10 -> "3";
            case 11 -> "2";
            case 12 -> "1";
            default -> null;
        };
    }

    /**
     * Accepts -2 to 3, matching parseIntervalCode; index 4 or -3 gives null.
     */
    public static String formatIntervalCode(int index) {
        return switch (index) {
            case -2 -> "1";
            case -1 -> "2";
            case 0 -> "5";
            case 1 -> "10";
            case 2 -> "30";
            case 3 -> "60";
            default -> null;
        };
    }

    public static String formatResolution(int index) {
        return switch (index) {
            case 0 -> "UHD";
            case 1 -> "FHD";
            default -> null;
        };
    }

    /**
     * Writes 4 minus the index, so 0 gives "4" and 3 gives "1", the reverse of parseSoundCode for
     * those codes.
     */
    public static String formatSoundCode(int index) {
        return switch (index) {
            case 0 -> "4";
            case 1 -> "3";
            case 2 -> "2";
            case 3 -> "1";
            default -> null;
        };
    }

    public static String formatOnOff(int index) {
        return switch (index) {
            case 1 -> "on";
            case 0 -> "off";
            default -> null;
        };
    }

    public static String formatScreenName(int index) {
        return switch (index) {
            case 0 -> "remote";
            case 1 -> "gallery";
            case 2 -> "camera";
            case 3 -> "setup";
            default -> null;
        };
    }

    public static String formatCaptureMode(int index) {
        return switch (index) {
            case 0 -> "photo_single";     // 단일 촬영
            case 1 -> "photo_timelapse";  // 인터벌 촬영
            case 2 -> "photo_burst";      // 버스트 촬영
            case 3 -> "video_normal";     // 일반 동영상
            case 4 -> "video_loop";       // 루프
            case 5 -> "video_quick";
            default -> null;
        };
    }

    /**
     * Writes uppercase labels, unlike formatOnOff's lowercase "on" and "off", so its output does
     * not parse with parseOnOff.
     */
    public static String formatOnOffLabel(boolean onOff) {
        return onOff ? "ON" : "OFF";
    }

    /**
     * true gives "car_recording" and false gives "action_cam"; no parser in this class reads these
     * words back.
     */
    public static String formatRecordingType(boolean recordStart) {
        return recordStart ? "car_recording" : "action_cam";
    }

    /**
     * true gives "1" and false gives "0"; no parser in this class reads them back.
     */
    public static String formatBinaryFlag(boolean flag) {
        return flag ? "1" : "0";
    }
}
