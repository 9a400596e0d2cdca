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

/**
 * Holds the camera settings cache in static fields, so every static getter, setter and sender
 * works only after an instance has been constructed. A later construction rebinds all of them to
 * the new mode's state.
 */
public class DscMessageHandler
{
  public static RecordSettings dscState = null;
  public static UI_ModeMain mainMode = null;
  
  public DscMessageHandler(UI_ModeMain modeMain)
  {
    // mainMode must be assigned before dscState and before setConnectionSwitch, which reads
    // mainMode for the preferences editor.
    mainMode = modeMain;
    dscState = mainMode.appState.recordSettings;
    // With no stored value, the switch starts on. The value written back by setConnectionSwitch is
    // what a later construction reloads.
    boolean bool = PrefsUtil.getPreferences(modeMain).getBoolean("bIsConnectionSwitchOn", true);
    setConnectionSwitch(bool);
  }
  
  private void log(String msg, int level)
  {
      Logger.log("[ABC]", msg, level);
  }
  
  // Updates the cached camera settings from a response message.
  public void handleMessage(Message msg)
  {
    UiMessage uiMessage = new UiMessage(msg);
    // A result of -1 returns before any field is touched, so the cache keeps its previous values.
    if (uiMessage.getInt("result") == -1) {
      log("Get message:" + Integer.toHexString(msg.what) + " FAILED , CONNECTION ERROR!", 0);
      return;
    }
    // Most settings arrive under two message codes. The send methods below pick between such pairs
    // by device type 33 versus any other type.
    switch (msg.what) {
    case 17159:
    case 17678:
      setDscShutterSpeed(ParamCodec.parseRateCode(uiMessage.getString("value")));
      return;
    case 17162:
    case 17681:
      setDscVideoSetting(ParamCodec.parseResolution(uiMessage.getString("value")));
      return;
    case 17157:
      setDscIsoValue(ParamCodec.parseTimerCode(uiMessage.getString("value")));
      return;
    case 17165:
    case 17674:
      setDscApertureValue(ParamCodec.parseSlotCode(uiMessage.getString("value")));
      return;
    case 17167:
    case 17676:
      setDscPhotoResolution(ParamCodec.parseIntervalCode(uiMessage.getString("value")));
      return;
    case 17169:
      setDscWhiteBalance(ParamCodec.parseSwitchCode(uiMessage.getString("value")));
      return;
    case 17171:
    case 17702:
      setDscRemainNumber(ParamCodec.parseToggleCode(uiMessage.getString("value")));
      return;
    case 17173:
    case 17696:
      setDscSound(ParamCodec.parseSoundCode(uiMessage.getString("value")));
      return;
    case 17175:
    case 17686:
      setDscFocusMode(ParamCodec.parseSourceCode(uiMessage.getString("value")));
      return;
    case 17177:
      setDscRemainTime(ParamCodec.parseLevel(uiMessage.getString("value")));
      return;
    case 17179:
      setDscExposure(ParamCodec.parseMode(uiMessage.getString("value")));
      return;
    case 17181:
    case 17692:
      setDscFlashMode(ParamCodec.parseOrientation(uiMessage.getString("value")));
      return;
    case 17183:
    case 17694:
      setDscColorMode(ParamCodec.parseInvertFlag(uiMessage.getString("value")));
      return;
    case 17185:
      setDscAutoPowerOff(ParamCodec.parseCountCode(uiMessage.getString("value")));
      return;
    case 17187:
    case 17688:
      setDscZoomLevel(ParamCodec.parseOnOff(uiMessage.getString("value")));
      return;
    case 17189:
    case 17690:
      setDscVideoType(ParamCodec.parseMeteringCode(uiMessage.getString("value")));
      return;
    case 17191:
    case 17669:
      setApModeSsid(uiMessage.getString("value"));
      return;
    case 17193:
    case 17671:
      setApModePassword(uiMessage.getString("value"));
      return;
    // Reply to requestAllSettings, which sends these same two codes. Each key is optional. A
    // missing key is logged at level 1 and its field keeps its old value, while the remaining keys
    // are still applied.
    case 17229:
    case 17673:
      String intervalTime = uiMessage.getString("cf_interval_rec_interval_time");
      if (intervalTime != null) {
        setDscPhotoResolution(ParamCodec.parseIntervalCode(intervalTime));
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
        // A parse result of -1 is skipped so the cached shutter speed is not overwritten with -1.
        if (ParamCodec.parseRateCode(photoResolution) == -1) {
          log("Workaround for wait DSC photo resolution ready!", 1);
        } else {
          setDscShutterSpeed(ParamCodec.parseRateCode(photoResolution));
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
        setDscSound(ParamCodec.parseSoundCode(sound));
      } else {
        log("Get all setting fail: cf_sound", 1);
      }
      String apSsid = uiMessage.getString("cf_apmode_ssid");
      if (apSsid != null) {
        // Writes the same field that setApModeSsid writes.
        dscState.ssid = apSsid;
      } else {
        log("Get all setting fail: cf_apmode_ssid", 1);
      }
      String evb = uiMessage.getString("cf_evb");
      if (evb != null) {
            setDscIsoValue(ParamCodec.parseTimerCode(evb));
      } else {
        log("Get all setting fail: cf_evb", 1);
      }
      String remainNumber = uiMessage.getString("s_remain_number");
      log("s_remain_number:" + remainNumber, 2);
      if (remainNumber != null) {
        // Integer.parseInt throws NumberFormatException on a non-numeric value. That exception
        // leaves handleMessage, and none of the keys after this one are applied.
        setDscBatteryLevel(Integer.parseInt(remainNumber));
      } else {
        log("Get all setting fail: s_remain_number", 1);
      }
      String remainTime = uiMessage.getString("s_remain_time");
      log("s_remain_time:" + remainTime, 2);
      if (remainTime != null) {
        setDscStorageStatus(Integer.parseInt(remainTime));
      } else {
        log("Get all setting fail: s_remain_time", 1);
      }
      String autoPowerOff = uiMessage.getString("cf_auto_power_off");
      if (autoPowerOff != null) {
        setDscAutoPowerOff(ParamCodec.parseCountCode(autoPowerOff));
      } else {
        log("Get all setting fail: cf_auto_power_off", 1);
      }
      String mode = uiMessage.getString("mode");
      if (mode != null)
      {
        // photo_type is read only when mode is exactly "remote". In any other mode it is ignored
        // without a log entry.
        if (mode.equals("remote"))
        {
          String photoType = uiMessage.getString("photo_type");
          if (photoType != null) {
            setDscPhotoType(ParamCodec.parseCaptureMode(photoType));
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
      int statusValue = uiMessage.getInt("value1");
      setDscStorageStatus(statusValue);
      int statusExtra = uiMessage.getInt("value2");
      // The int from value2 is turned back into its decimal text so it can go through the
      // string-based ParamCodec parser.
      setDscFirmwareLevel(ParamCodec.parseExposureCode(Integer.toString(statusExtra)));
      return;
    case 17153:
      int batteryValue = uiMessage.getInt("value1");
      setDscBatteryLevel(batteryValue);
      int batteryExtra = uiMessage.getInt("value2");
      setDscFirmwareLevel(ParamCodec.parseExposureCode(Integer.toString(batteryExtra)));
      return;
    case 17410:
    case 16898:
      dscState.dscName = uiMessage.getString("DscName");
      dscState.dscVersion = uiMessage.getString("DscVersion");
      dscState.dscGuid = uiMessage.getString("DscGuid");
      // Version "major.minor" in hex, packed as major * 16^4 + minor
      dscState.widthPx = (Integer.parseInt(dscState.dscVersion.split("\\.")[1], 16) + (int)Math.pow(16.0D, 4.0D) * Integer.parseInt(dscState.dscVersion.split("\\.")[0], 16));
      // The text after "fw" in the raw resource's entry name is parsed as hex. For fw11c00 that is
      // 0x11c00 = 72704, which is major 1, minor 0x1c00 in the same packing as widthPx.
      String upgradeVersion = mainMode.getResources().getResourceEntryName(R.raw.fw11c00).substring("fw".length());
      dscState.heightPx = Integer.parseInt(upgradeVersion, 16);
      log("DscVersion:" + dscState.widthPx + "UpgradeVersion:" + dscState.heightPx, 4);
      return;
    case 17504:
    case 16992:
      String level = uiMessage.getString("value");
      setDscDeviceStatus(ParamCodec.parseLevelIndex(level));
      return;
    default:
      return;
    }
    
  }
  public static int getDscShutterSpeed()
  {
    return dscState.shutterSpeed;
  }
  
  public static int getDscApertureValue()
  {
    return dscState.apertureValue;
  }
  
  public static int getDscIsoValue()
  {
    return dscState.isoValue;
  }
  
  public static int getDscPhotoResolution()
  {
    return dscState.photoResolution;
  }
  
  public static int getDscVideoSetting()
  {
    return dscState.videoSetting;
  }
  
  public static int getDscWhiteBalance()
  {
    return dscState.whiteBalance;
  }
  
  public static int getDscRemainNumber()
  {
    return dscState.remainNumber;
  }
  
  public static int getDscRemainTime()
  {
    return dscState.remainTime;
  }
  
  public static int getDscSound()
  {
    return dscState.sound;
  }
  
  public static int getDscMode()
  {
    return dscState.dscMode;
  }
  
  public static int getDscWdr()
  {
    return dscState.wdr;
  }
  
  /**
   * Maps dscMode 0 to 0, 1 to 1, 2 to 0, and any other value to -1.
   */
  public static int getDscZoomLevel()
  {
    int zoomLevel = 0;
    if (getDscMode() != 0) {
      if (getDscMode() == 1) {
        zoomLevel = 1;
      } else if (getDscMode() != 2) {
        zoomLevel = -1;
      }
    }
    return zoomLevel;
  }
  
  public static boolean isDscRecording()
  {
    return dscState.connectionSwitchOn;
  }
  
  public static boolean isDscConnected()
  {
    return dscState.connected;
  }
  
  public static boolean isDscBusy()
  {
	return dscState.busy;
  }
  
  public static int getDscAutoPowerOff()
  {
    return getDscPhotoResolution();
  }
  
  public static String getDscCustomName()
  {
    return dscState.customName;
  }
  
  public static int getDscRawSetting()
  {
    return dscState.rawSetting;
  }
  
  public static boolean isDscReady()
  {
    return dscState.ready;
  }
  
  public static void setDscShutterSpeed(int value)
  {
    dscState.shutterSpeed = value;
  }
  
  public static void setDscApertureValue(int value)
  {
    dscState.apertureValue = value;
  }
  
  public static void setDscIsoValue(int value)
  {
    dscState.isoValue = value;
  }
  
  public static void setDscPhotoResolution(int value)
  {
    dscState.photoResolution = value;
  }
  
  public static void setDscVideoSetting(int value)
  {
    dscState.videoSetting = value;
  }
  
  public static void setDscWhiteBalance(int value)
  {
    dscState.whiteBalanceCode = value;
  }
  
  public static void setDscRemainNumber(int value)
  {
    dscState.remainNumberCode = value;
  }
  
  public static void setDscSound(int value)
  {
    dscState.whiteBalance = value;
  }
  
  public static void setDscZoomLevel(int value)
  {
    dscState.zoomLevel = value;
  }
  
  public static void setDscFocusMode(int value)
  {
    dscState.focusMode = value;
  }
  
  public static void setDscWdr(int value)
  {
    dscState.wdr = value;
  }
  
  public static void setDscRemainTime(int value)
  {
    dscState.remainTimeCode = value;
  }
  
  public static void setDscExposure(int value)
  {
    dscState.exposure = value;
  }
  
  public static void setDscFlashMode(int value)
  {
    dscState.flashMode = value;
  }
  
  public static void setDscColorMode(int value)
  {
    dscState.colorMode = value;
  }
  
  public static void setDscAutoPowerOff(int value)
  {
    dscState.autoPowerOff = value;
  }
  
  public static void setDscVideoType(int value)
  {
    dscState.videoType = value;
  }
  
  public static void setApModeSsid(String value)
  {
    dscState.ssid = value;
  }
  
  public static void setApModePassword(String value)
  {
    dscState.password = value;
  }
  
  public static void setDscDeviceStatus(int value)
  {
    dscState.remainNumber = value;
  }
  
  public static void setDscBatteryLevel(int value)
  {
    dscState.remainTime = value;
  }
  
  public static void setDscStorageStatus(int value)
  {
    dscState.sound = value;
  }
  
  public static void setDscPhotoType(int value)
  {
    dscState.dscMode = value;
  }
  
  public static void setConnectionSwitch(boolean value)
  {
    dscState.connectionSwitchOn = value;
    // commit() writes synchronously on the calling thread, so the value is on disk before this
    // returns.
    SharedPreferences.Editor editor = PrefsUtil.getEditor(mainMode);
    editor.putBoolean("bIsConnectionSwitchOn", value);
    editor.commit();
  }
  
  public static void setDscRecordingFlag(boolean value)
  {
    dscState.connected = value;
  }
  
  public static void setDscBusyFlag(boolean value)
  {
    dscState.busy = value;
  }
  
  public static void setDscCustomName(String name)
  {
    dscState.customName = name;
  }
  
  public static void setDscFirmwareLevel(int value)
  {
    dscState.rawSetting = value;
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
  
  public static void sendApModeSsid(String ssid)
  {
    UiMessage outMsg = null;
    // Device type 33 uses the first code of each pair and every other type uses the second. The
    // same split applies to all the send and request methods below.
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(17168);
    } else {
      outMsg = new UiMessage(17677);
    }
    outMsg.put("value", ssid);
    mainMode.sendUiMessage(outMsg);
  }
  
  public static void sendVideoSetting(String value)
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
  
  public static void sendWhiteBalance(String value)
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
  
  public static void sendExposure(String value)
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
  
  public static void sendSound(String value)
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
  
  public static void sendZoomLevel(String value)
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
  
  public static void requestStatus()
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(16929);
    } else {
      outMsg = new UiMessage(17442);
    }
    mainMode.sendUiMessage(outMsg);
  }
  
  public static void requestSettings()
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(16944);
    } else {
      outMsg = new UiMessage(17443);
    }
    mainMode.sendUiMessage(outMsg);
  }
  
  public static void sendFocusMode(String value)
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
  
  public static void sendWdr(String value)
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
  
  public static void requestRecordStart()
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(17191);
    } else {
      outMsg = new UiMessage(17669);
    }
    mainMode.sendUiMessage(outMsg);
  }
  
  public static void requestRecordStop()
  {
    UiMessage outMsg = null;
    if (mainMode.getCurrentMode() == 33) {
      outMsg = new UiMessage(17193);
    } else {
      outMsg = new UiMessage(17671);
    }
    mainMode.sendUiMessage(outMsg);
  }
  
  public static void sendFlashMode(String value)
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
   * Returns 0 after sending. Only device type 33 has a color mode message. For other types nothing
   * is sent and -1 is returned.
   */
  public static int sendColorMode(String mode)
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
   * The reply is handled by the 17229/17673 case in handleMessage, which applies whichever keys it
   * carries.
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
