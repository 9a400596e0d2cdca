/*
 * Keeps a process-wide cache of the camera's settings in a RecordSettings object, fills it from
 * response messages and sends setting and request messages back out. The constructor must run
 * before anything else: it stores the UI_ModeMain and its appState.recordSettings in static
 * fields, and every static getter, setter and sender uses them. handleMessage switches on
 * msg.what, turns the message's string fields into ints through ParamCodec and stores them through
 * the setters. Each send or request method picks one of two message codes depending on whether
 * getCurrentMode() returns 33, then passes the message to mainMode.sendUiMessage; replies to
 * requests come back through handleMessage.
 */
package GeneralFunction.camera;

import GeneralFunction.Logger;

import app.mode.ParamCodec;

import android.content.SharedPreferences;
import android.os.Message;

import com.abilitycorp.Pocket360.R;

import ui_Controller.state.RecordSettings;
import ui_Controller.ui_StartMode.UI_ModeMain;

import app.mode.UiMessage;
import GeneralFunction.prefs.PrefsUtil;

public class DscMessageHandler
{
  /**
   * Shared by every static method and null until the constructor runs, so any getter or setter
   * called earlier throws NullPointerException. It is the same object as
   * mainMode.appState.recordSettings, so writes through this class change that object.
   */
  public static RecordSettings dscState = null;
  /**
   * Used for preferences, resources, the current mode and sending messages; also null before
   * construction, so the send and request methods need an instance to have been created.
   */
  public static UI_ModeMain mainMode = null;
  
  public DscMessageHandler(UI_ModeMain modeMain)
  {
    mainMode = modeMain;
    // Must be assigned before setConnectionSwitch below, because that method writes into dscState.
    dscState = mainMode.appState.recordSettings;
    // Defaults to true when nothing is saved yet. Passing the value to setConnectionSwitch writes
    // it back, so after the first construction the key is present in preferences.
    boolean bool = PrefsUtil.getPreferences(modeMain).getBoolean("bIsConnectionSwitchOn", true);
    setConnectionSwitch(bool);
  }
  
  private void log(String msg, int level)
  {
      // Every line is tagged with the fixed "[ABC]" prefix; the level is passed through unchanged.
      Logger.log("[ABC]", msg, level);
  }
  
  // Updates the cached camera settings from a response message.
  public void handleMessage(Message msg)
  {
    UiMessage uiMessage = new UiMessage(msg);
    // A result of -1 returns before the switch, so no cached field changes and earlier values stay
    // in place.
    if (uiMessage.getInt("result") == -1) {
      log("Get message:" + Integer.toHexString(msg.what) + " FAILED , CONNECTION ERROR!", 0);
      return;
    }
    // Most cases list two codes that reach the same setter. These match the code pairs the send
    // and request methods choose between: for example requestApModeSsid sends 17191 or 17669, and
    // both are handled by the SSID case here. Codes listed alone are handled for one of the pair
    // only.
    switch (msg.what) {
    case 17159:
    case 17678:
      setDscPhotoResolution(ParamCodec.parsePhotoResolutionCode(uiMessage.getString("value")));
      return;
    case 17162:
    case 17681:
      setDscVideoSetting(ParamCodec.parseResolution(uiMessage.getString("value")));
      return;
    case 17157:
      setDscEvBias(ParamCodec.parseEvbCode(uiMessage.getString("value")));
      return;
    case 17165:
    case 17674:
      setDscBurstShot(ParamCodec.parseBurstShotCode(uiMessage.getString("value")));
      return;
    case 17167:
    case 17676:
      setDscIntervalTime(ParamCodec.parseIntervalCode(uiMessage.getString("value")));
      return;
    case 17169:
      setDscLoopRecordingTime(ParamCodec.parseLoopRecordingTimeCode(uiMessage.getString("value")));
      return;
    case 17171:
    case 17702:
      setDscCyclic(ParamCodec.parseCyclicCode(uiMessage.getString("value")));
      return;
    case 17173:
    case 17696:
      setDscSoundVolume(ParamCodec.parseSoundCode(uiMessage.getString("value")));
      return;
    case 17175:
    case 17686:
      setDscEis(ParamCodec.parseEisCode(uiMessage.getString("value")));
      return;
    case 17177:
      setDscTriggerAutoMode(ParamCodec.parseTriggerAutoModeCode(uiMessage.getString("value")));
      return;
    case 17179:
      setDscOledStandbyType(ParamCodec.parseOledStandbyTypeCode(uiMessage.getString("value")));
      return;
    case 17181:
    case 17692:
      setDscDateStamp(ParamCodec.parseDateStampCode(uiMessage.getString("value")));
      return;
    case 17183:
    case 17694:
      setDscVideoDateStamp(ParamCodec.parseVideoDateStampCode(uiMessage.getString("value")));
      return;
    case 17185:
      setDscAutoPowerOff(ParamCodec.parseAutoPowerOffCode(uiMessage.getString("value")));
      return;
    case 17187:
    case 17688:
      setDscLdc(ParamCodec.parseOnOff(uiMessage.getString("value")));
      return;
    case 17189:
    case 17690:
      setDscZoom(ParamCodec.parseZoomCode(uiMessage.getString("value")));
      return;
    case 17191:
    case 17669:
      setApModeSsid(uiMessage.getString("value"));
      return;
    case 17193:
    case 17671:
      setApModePassword(uiMessage.getString("value"));
      return;
    // Bulk reply to requestAllSettings. Each key is read on its own, and a missing key only logs
    // and leaves that field unchanged while the other keys still apply.
    case 17229:
    case 17673:
      String intervalTime = uiMessage.getString("cf_interval_rec_interval_time");
      if (intervalTime != null) {
        setDscIntervalTime(ParamCodec.parseIntervalCode(intervalTime));
      } else {
        log("Get all setting fail: cf_interval_rec_interval_time", 1);
      }
      String wdr = uiMessage.getString("cf_wdr");
      if (wdr != null) {
        setDscWdr(ParamCodec.parseEnabledFlag(wdr));
      } else {
        log("Get all setting fail: cf_wdr", 1);
      }
      String photoResolution = uiMessage.getString("cf2_photo_resolution");
      if (photoResolution != null) {
        // A parse result of -1 is skipped so the cached photo resolution is not overwritten with -1.
        if (ParamCodec.parsePhotoResolutionCode(photoResolution) == -1) {
          log("Workaround for wait DSC photo resolution ready!", 1);
        } else {
          setDscPhotoResolution(ParamCodec.parsePhotoResolutionCode(photoResolution));
        }
      } else {
        log("Get all setting fail: cf2_photo_resolution", 1);
      }
      String videoSetting = uiMessage.getString("cf_video_setting");
      if (videoSetting != null) {
        setDscVideoSetting(ParamCodec.parseResolution(videoSetting));
      } else {
        log("Get all setting fail: cf_video_setting", 1);
      }
      String customName = uiMessage.getString("cf_dsc_customize_name");
      if (customName != null) {
        setDscCustomName(customName);
      } else {
        log("Get all setting fail: cf_dsc_customize_name", 1);
      }
      String sound = uiMessage.getString("cf_sound");
      if (sound != null) {
        setDscSoundVolume(ParamCodec.parseSoundCode(sound));
      } else {
        log("Get all setting fail: cf_sound", 1);
      }
      String apSsid = uiMessage.getString("cf_apmode_ssid");
      if (apSsid != null) {
        // Writes dscState.ssid directly, the same field setApModeSsid writes.
        dscState.ssid = apSsid;
      } else {
        log("Get all setting fail: cf_apmode_ssid", 1);
      }
      String evb = uiMessage.getString("cf_evb");
      if (evb != null) {
            setDscEvBias(ParamCodec.parseEvbCode(evb));
      } else {
        log("Get all setting fail: cf_evb", 1);
      }
      String remainNumber = uiMessage.getString("s_remain_number");
      log("s_remain_number:" + remainNumber, 2);
      if (remainNumber != null) {
        // Integer.parseInt throws NumberFormatException on a non-numeric string. That exception
        // leaves handleMessage, and every key after this one is skipped; s_remain_time below can
        // fail in the same way.
        setDscRemainNumber(Integer.parseInt(remainNumber));
      } else {
        log("Get all setting fail: s_remain_number", 1);
      }
      String remainTime = uiMessage.getString("s_remain_time");
      log("s_remain_time:" + remainTime, 2);
      if (remainTime != null) {
        setDscRemainTime(Integer.parseInt(remainTime));
      } else {
        log("Get all setting fail: s_remain_time", 1);
      }
      String autoPowerOff = uiMessage.getString("cf_auto_power_off");
      if (autoPowerOff != null) {
        setDscAutoPowerOff(ParamCodec.parseAutoPowerOffCode(autoPowerOff));
      } else {
        log("Get all setting fail: cf_auto_power_off", 1);
      }
      String mode = uiMessage.getString("mode");
      if (mode != null)
      {
        // photo_type is read only when mode is exactly "remote". Any other non-null mode leaves
        // the capture mode unchanged and logs nothing.
        if (mode.equals("remote"))
        {
          String photoType = uiMessage.getString("photo_type");
          if (photoType != null) {
            setDscCaptureMode(ParamCodec.parseCaptureMode(photoType));
          } else {
            log("Get all setting fail: photo_type", 1);
          }
        }
      }
      else {
        log("Get all setting fail: mode", 1);
      }
      String videoType = uiMessage.getString("video_type");
      if (videoType == null) {
        log("Get all setting fail: video_type", 1);
      }
      log("Get all setting end: ", 4);
      return;
    case 17154:
      // value1 and value2 are read as ints. The status int is turned back into a decimal string
      // because parseCardStatusCode takes a string. The 17153 case below has the same shape but
      // stores value1 as the remain number.
      int remainTimeValue = uiMessage.getInt("value1");
      setDscRemainTime(remainTimeValue);
      int remainTimeStatus = uiMessage.getInt("value2");
      setDscSdCardStatus(ParamCodec.parseCardStatusCode(Integer.toString(remainTimeStatus)));
      return;
    case 17153:
      int remainNumberValue = uiMessage.getInt("value1");
      setDscRemainNumber(remainNumberValue);
      int remainNumberStatus = uiMessage.getInt("value2");
      setDscSdCardStatus(ParamCodec.parseCardStatusCode(Integer.toString(remainNumberStatus)));
      return;
    case 17410:
    case 16898:
      // All three strings are stored as received. dscVersion must hold a dot with a hex number on
      // each side. Otherwise the next line throws: NullPointerException if the field is missing,
      // ArrayIndexOutOfBoundsException if there is no dot, and NumberFormatException if a part is
      // not hex.
      dscState.dscName = uiMessage.getString("DscName");
      dscState.dscVersion = uiMessage.getString("DscVersion");
      dscState.dscGuid = uiMessage.getString("DscGuid");
      // Version "major.minor" in hex, packed as major * 16^4 + minor
      dscState.dscFirmwareVersion = (Integer.parseInt(dscState.dscVersion.split("\\.")[1], 16) + (int)Math.pow(16.0D, 4.0D) * Integer.parseInt(dscState.dscVersion.split("\\.")[0], 16));
      // The text after "fw" in the raw resource's entry name is parsed as hex. For fw11c00 that is
      // 0x11c00 = 72704, which is major 1, minor 0x1c00 in the same packing as dscFirmwareVersion.
      String upgradeVersion = mainMode.getResources().getResourceEntryName(R.raw.fw11c00).substring("fw".length());
      dscState.upgradeFirmwareVersion = Integer.parseInt(upgradeVersion, 16);
      // Both values use the same packing. A camera reporting "1.1c00" gets 65536 + 7168 = 72704,
      // the same number as upgradeFirmwareVersion for fw11c00.
      log("DscVersion:" + dscState.dscFirmwareVersion + "UpgradeVersion:" + dscState.upgradeFirmwareVersion, 4);
      return;
    case 17504:
    case 16992:
      String level = uiMessage.getString("value");
      // The battery string is converted by ParamCodec.parseBatteryLevel and stored as it comes
      // back.
      setDscBatteryLevel(ParamCodec.parseBatteryLevel(level));
      return;
    // Unlisted codes are ignored and leave the cache as it was.
    default:
      return;
    }
    
  }
  /**
   * Like every getter and setter below, reads or writes dscState directly with no range check or
   * conversion. A -1 from a ParamCodec parse is stored as is, except for photo resolution in the
   * bulk case.
   */
  public static int getDscPhotoResolution()
  {
    return dscState.photoResolution;
  }
  
  public static int getDscBurstShot()
  {
    return dscState.burstShot;
  }
  
  public static int getDscEvBias()
  {
    return dscState.evBias;
  }
  
  public static int getDscIntervalTime()
  {
    return dscState.intervalTime;
  }
  
  public static int getDscVideoSetting()
  {
    return dscState.videoSetting;
  }
  
  public static int getDscSoundVolume()
  {
    return dscState.soundVolume;
  }
  
  public static int getDscBatteryLevel()
  {
    return dscState.batteryLevel;
  }
  
  public static int getDscRemainNumber()
  {
    return dscState.remainNumber;
  }
  
  public static int getDscRemainTime()
  {
    return dscState.remainTime;
  }
  
  public static int getDscCaptureMode()
  {
    return dscState.captureMode;
  }
  
  public static int getDscWdr()
  {
    return dscState.wdr;
  }
  
  /**
   * Maps the stored capture mode: 0 gives 0, 1 gives 1, 2 falls through both inner branches and
   * gives 0, and any other value such as 3 gives -1.
   */
  public static int getDscRemoteCaptureMode()
  {
    int remoteCaptureMode = 0;
    if (getDscCaptureMode() != 0) {
      if (getDscCaptureMode() == 1) {
        remoteCaptureMode = 1;
      } else if (getDscCaptureMode() != 2) {
        remoteCaptureMode = -1;
      }
    }
    return remoteCaptureMode;
  }
  
  public static boolean isConnectionSwitchOn()
  {
    return dscState.connectionSwitchOn;
  }
  
  public static boolean isDscAutoBackup()
  {
    return dscState.autoBackup;
  }
  
  public static boolean isDscDrivingRecorder()
  {
	return dscState.drivingRecorder;
  }
  
  public static String getDscCustomName()
  {
    return dscState.customName;
  }
  
  public static int getDscSdCardStatus()
  {
    return dscState.sdCardStatus;
  }
  
  public static boolean isDscReady()
  {
    return dscState.ready;
  }
  
  public static void setDscPhotoResolution(int value)
  {
    dscState.photoResolution = value;
  }
  
  public static void setDscBurstShot(int value)
  {
    dscState.burstShot = value;
  }
  
  public static void setDscEvBias(int value)
  {
    dscState.evBias = value;
  }
  
  public static void setDscIntervalTime(int value)
  {
    dscState.intervalTime = value;
  }
  
  public static void setDscVideoSetting(int value)
  {
    dscState.videoSetting = value;
  }
  
  public static void setDscLoopRecordingTime(int value)
  {
    dscState.loopRecordingTime = value;
  }
  
  public static void setDscCyclic(int value)
  {
    dscState.cyclic = value;
  }
  
  public static void setDscSoundVolume(int value)
  {
    dscState.soundVolume = value;
  }
  
  public static void setDscLdc(int value)
  {
    dscState.ldc = value;
  }
  
  public static void setDscEis(int value)
  {
    dscState.eis = value;
  }
  
  public static void setDscWdr(int value)
  {
    dscState.wdr = value;
  }
  
  public static void setDscTriggerAutoMode(int value)
  {
    dscState.triggerAutoMode = value;
  }
  
  public static void setDscOledStandbyType(int value)
  {
    dscState.oledStandbyType = value;
  }
  
  public static void setDscDateStamp(int value)
  {
    dscState.dateStamp = value;
  }
  
  public static void setDscVideoDateStamp(int value)
  {
    dscState.videoDateStamp = value;
  }
  
  public static void setDscAutoPowerOff(int value)
  {
    dscState.autoPowerOff = value;
  }
  
  public static void setDscZoom(int value)
  {
    dscState.zoom = value;
  }
  
  public static void setApModeSsid(String value)
  {
    dscState.ssid = value;
  }
  
  public static void setApModePassword(String value)
  {
    dscState.password = value;
  }
  
  public static void setDscBatteryLevel(int value)
  {
    dscState.batteryLevel = value;
  }
  
  public static void setDscRemainNumber(int value)
  {
    dscState.remainNumber = value;
  }
  
  public static void setDscRemainTime(int value)
  {
    dscState.remainTime = value;
  }
  
  public static void setDscCaptureMode(int value)
  {
    dscState.captureMode = value;
  }
  
  /**
   * Updates memory first, then preferences. commit() writes synchronously on the calling thread.
   * The method needs mainMode to be set, because it gets the editor from it.
   */
  public static void setConnectionSwitch(boolean value)
  {
    dscState.connectionSwitchOn = value;
    SharedPreferences.Editor editor = PrefsUtil.getEditor(mainMode);
    editor.putBoolean("bIsConnectionSwitchOn", value);
    editor.commit();
  }
  
  public static void setDscAutoBackup(boolean value)
  {
    dscState.autoBackup = value;
  }
  
  public static void setDscDrivingRecorder(boolean value)
  {
    dscState.drivingRecorder = value;
  }
  
  public static void setDscCustomName(String name)
  {
    dscState.customName = name;
  }
  
  public static void setDscSdCardStatus(int value)
  {
    dscState.sdCardStatus = value;
  }
  
  public static void setDscReadyFlag(boolean value)
  {
    dscState.ready = value;
  }

  // The user dropped the camera link from the settings screen (connection reset).
  public static void setManualDisconnect(boolean value)
  {
    dscState.manualDisconnect = value;
  }

  // An on/off option of the live view and its code ("1"/"0"), always set together (8787).
  private static boolean optionEnabled = false;
  private static String optionCode = "0";

  public static boolean isOptionEnabled()
  {
    return optionEnabled;
  }

  public static void setOptionEnabled(boolean value)
  {
    optionEnabled = value;
  }

  public static void setOptionCode(String value)
  {
    optionCode = value;
  }
  
  /**
   * The argument named ssid is sent as the "value" field of the interval message. When
   * getCurrentMode() is 33 the first code is used, and any other mode uses the second, as in every
   * send and request method below.
   */
  public static void sendIntervalTime(String ssid)
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(17168);
    } else {
      outMsg = new UiMessage(17677);
    }
    outMsg.put("value", ssid);
    mainMode.sendUiMessage(outMsg);
  }
  
  /**
   * The string is passed through unchanged; the cache is not updated here. It changes only when a
   * reply reaches handleMessage.
   */
  public static void sendPhotoResolution(String value)
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(17161);
    } else {
      outMsg = new UiMessage(17680);
    }
    outMsg.put("value", value);
    mainMode.sendUiMessage(outMsg);
  }
  
  public static void sendVideoSetting(String value)
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(17164);
    } else {
      outMsg = new UiMessage(17683);
    }
    outMsg.put("value", value);
    mainMode.sendUiMessage(outMsg);
  }
  
  /**
   * Sends the WDR value. In this class the cached wdr is set only from the cf_wdr key of the bulk
   * reply.
   */
  public static void sendWdr(String value)
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(17250);
    } else {
      outMsg = new UiMessage(17707);
    }
    outMsg.put("value", value);
    mainMode.sendUiMessage(outMsg);
  }
  
  public static void sendCustomName(String value)
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(17232);
    } else {
      outMsg = new UiMessage(17698);
    }
    outMsg.put("value", value);
    mainMode.sendUiMessage(outMsg);
  }
  
  public static void sendSoundVolume(String value)
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(17174);
    } else {
      outMsg = new UiMessage(17697);
    }
    outMsg.put("value", value);
    mainMode.sendUiMessage(outMsg);
  }
  
  /**
   * Sends only the message code, with no payload, like requestInitialize below.
   */
  public static void requestFormatSd()
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(16929);
    } else {
      outMsg = new UiMessage(17442);
    }
    mainMode.sendUiMessage(outMsg);
  }
  
  public static void requestInitialize()
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(16944);
    } else {
      outMsg = new UiMessage(17443);
    }
    mainMode.sendUiMessage(outMsg);
  }
  
  /**
   * Handles the camera profile like the other senders, but no case in handleMessage stores a
   * profile value.
   */
  public static void sendCameraProfile(String value)
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(17234);
    } else {
      outMsg = new UiMessage(17705);
    }
    outMsg.put("value", value);
    mainMode.sendUiMessage(outMsg);
  }
  
  /**
   * Sends the value without touching dscState.autoBackup; that flag changes only through
   * setDscAutoBackup.
   */
  public static void sendAutoBackup(String value)
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(17230);
    } else {
      outMsg = new UiMessage(17664);
    }
    outMsg.put("value", value);
    mainMode.sendUiMessage(outMsg);
  }
  
  /**
   * The reply arrives as 17191 or 17669 and handleMessage stores its "value" as the SSID. The
   * password request below works the same way through 17193 or 17671.
   */
  public static void requestApModeSsid()
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(17191);
    } else {
      outMsg = new UiMessage(17669);
    }
    mainMode.sendUiMessage(outMsg);
  }
  
  public static void requestApModePassword()
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(17193);
    } else {
      outMsg = new UiMessage(17671);
    }
    mainMode.sendUiMessage(outMsg);
  }
  
  /**
   * The new password is not written to the cache here; dscState.password changes only when a reply
   * reaches handleMessage.
   */
  public static void sendApModePassword(String value)
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(17194);
    } else {
      outMsg = new UiMessage(17672);
    }
    outMsg.put("value", value);
    mainMode.sendUiMessage(outMsg);
  }
  
  /**
   * Unlike the other senders, this one has no second code. Outside mode 33 nothing is sent and it
   * returns -1, so callers must check the result. A return of 0 only means the message was handed
   * to sendUiMessage.
   */
  public static int sendVideoStitch(String mode)
  {
    int result = 0;
    if (mainMode.getCurrentMode() == 33)
    {
      UiMessage outmsg = new UiMessage(17240);
      outmsg.put("value", mode);
      mainMode.sendUiMessage(outmsg);
    }
    else
    {
      result = -1;
    }
    return result;
  }
  
  /**
   * The reply comes back as 17229 or 17673 and is unpacked key by key in the bulk case of
   * handleMessage.
   */
  public static void requestAllSettings()
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(17229);
    } else {
      outMsg = new UiMessage(17673);
    }
    mainMode.sendUiMessage(outMsg);
  }
}
