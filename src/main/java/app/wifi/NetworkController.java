/*
 * Controls Wi-Fi and network choice through WifiManager and ConnectivityManager: switching Wi-Fi,
 * scanning, saving and joining networks by SSID, binding the process to a Wi-Fi or mobile network,
 * and checking reachability by running ping. The constructor caches the Wi-Fi manager, a snapshot
 * of its connection info, and three methods looked up by name through reflection. The connectivity
 * manager and the chosen network type are static, so all instances share them. connect builds a
 * WifiConfiguration, reuses the id of a saved entry with the same quoted SSID, then adds and
 * enables it. Most int-returning calls give 0 on success and -1 on failure.
 */
package app.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.Logger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class NetworkController
{
    /**
     * Static and replaced by every constructor call, so all instances share the one from the
     * latest context.
     */
    private static ConnectivityManager connectivityManager = null;
    /**
     * Read by getNetworkForType, so setNetworkType must be called first; while it is null that
     * method throws NullPointerException.
     */
    private static String networkType;
    /**
     * Captured once in the constructor, so getMacAddress reads this snapshot, not fresh connection
     * info.
     */
    private WifiInfo objWiFiInfo;
    private WifiManager objWiFiManager = null;

    private Method setWifiApMethod;
    private Method getWifiApConfigMethod;
    private Method getWifiApStateMethod;
    private int apState;

    /**
     * debug function
     */
    private static void log(String debugString, int level)
    {
        Logger.log("NetworkControler", debugString, level);
    }

    public NetworkController(Context context)
    {
        objWiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        objWiFiInfo = objWiFiManager.getConnectionInfo();
        // If one lookup throws, the lookups after it are skipped and those fields stay null, but
        // construction still completes.
        try
        {
            setWifiApMethod = objWiFiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            getWifiApConfigMethod = objWiFiManager.getClass().getMethod("getWifiApConfiguration");
            getWifiApStateMethod = objWiFiManager.getClass().getMethod("getWifiApState");
        } catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        apState = -1;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isWifiEnabled()
    {
        if (this.objWiFiManager != null)
        {
            return this.objWiFiManager.isWifiEnabled();
        } else
        {
            return false;
        }
    }

    public String getSsid()
    {
        String ssid = null;
        if (this.objWiFiManager != null)
        {
            WifiInfo aWiFiInfo = this.objWiFiManager.getConnectionInfo();
            if (aWiFiInfo != null)
            {
                // An IP address of 0 counts as not connected, so null is returned until an address
                // is assigned even if an SSID is present.
                if ((aWiFiInfo.getSSID() != null) && (aWiFiInfo.getIpAddress() != 0))
                {
                    int ipAddress = aWiFiInfo.getIpAddress();
                    log("getIpAddress:" + ipAddress, 4);
                    ssid = aWiFiInfo.getSSID();
                }
            }
        }

        return ssid;
    }

    public void enableWifi()
    {
        // Checks for WIFI_STATE_ENABLED, so a Wi-Fi still in the enabling state gets another
        // enable request.
        if (!isWifiOn())
        {
            objWiFiManager.setWifiEnabled(true);
        }
    }

    public void startScan()
    {
        objWiFiManager.startScan();
    }

    public List<ScanResult> getScanResults()
    {
        // Returns the results the system holds now, which need not come from the scan just
        // started, since startScan does not wait.
        return objWiFiManager.getScanResults();
    }

    public String getMacAddress()
    {
        // Returns the literal text NULL, not null, when no connection info was captured.
        return (objWiFiInfo == null) ? "NULL" : objWiFiInfo.getMacAddress();
    }

    /**
     * Maps NETWORK_TYPE_WIFI to 0 and NETWORK_TYPE_LTE to 1; any other text reaches the default
     * branch, which clears the process binding. Returns 0 only when a bind to a connected network
     * of the wanted type succeeds. Below Lollipop both bind branches do nothing, so -1 is
     * returned.
     */
    public int bindProcessTo(String strType, Context context)
    {
        boolean bRet = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //get the different network

        int iType = -1;
        // A null strType makes this string switch throw NullPointerException.
        switch (strType)
        {
            case "NETWORK_TYPE_WIFI":
                iType = 0;
                break;
            case "NETWORK_TYPE_LTE":
                iType = 1;
                break;
        }

        switch (iType)
        {
            case 0:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    Network[] networks = cm.getAllNetworks();
                    for (int i = 0; i < networks.length; i++)
                    {
                        Network n = networks[i];
                        NetworkInfo ni = cm.getNetworkInfo(n);
                        if (ni == null)
                            continue;
                        if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                        {
                            if (ni.getState().equals(NetworkInfo.State.CONNECTED))
                            {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                {
                                    bRet = cm.bindProcessToNetwork(n);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                {
                                    bRet = ConnectivityManager.setProcessDefaultNetwork(n);
                                }
                                // This break leaves only the for loop, so the first connected
                                // Wi-Fi network found is used.
                                break;
                            }
                        }
                    }
                }
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    Network[] networks = cm.getAllNetworks();
                    for (int i = 0; i < networks.length; i++)
                    {
                        Network n = networks[i];
                        NetworkInfo ni = cm.getNetworkInfo(n);
                        if (ni == null)
                            continue;
                        // Logs the type of every connected network passed while searching, as a
                        // debugging aid.
                        if (ni.getState().equals(NetworkInfo.State.CONNECTED))
                            log("Network type:" + ni.getType(), 3);
                        if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                        {
                            if (ni.getState().equals(NetworkInfo.State.CONNECTED))
                            {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                {
                                    bRet = cm.bindProcessToNetwork(n);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                {
                                    bRet = ConnectivityManager.setProcessDefaultNetwork(n);
                                }
                                // Leaves the for loop only, so the first connected mobile network
                                // is the one bound.
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                // unbinding is always reported as a failure
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    cm.bindProcessToNetwork(null);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }

                break;
        }

        if (bRet)
        {
            log("Set Process Network " + strType + " Success", 3);
        } else
        {
            log("Set Process Network " + strType + " Fail", 3);
            return -1;
        }

        return 0;
    }

    /**
     * Returns the first connected Wi-Fi network, or null if there is none; connected networks of
     * other types are logged on the way.
     */
    public static Network findWifiNetwork(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        for (int i = 0; i < networks.length; i++)
        {
            Network n = networks[i];
            NetworkInfo ni = cm.getNetworkInfo(n);
            if (ni == null)
                continue;
            if (ni.getType() == ConnectivityManager.TYPE_WIFI)
            {
                if (ni.getState().equals(NetworkInfo.State.CONNECTED))
                {
                    return n;
                }
            }

            if (ni.getState().equals(NetworkInfo.State.CONNECTED))
                log("Network type:" + ni.getType(), 3);
        }

        return null;
    }

    /**
     * NETWORK_TYPE_WFD returns null, meaning no specific network; any other value throws. For
     * example NETWORK_TYPE_LTE, which bindProcessTo accepts, throws here.
     */
    public static Network getNetworkForType(Context context)
    {
        if (networkType.equals("NETWORK_TYPE_WIFI"))
        {
            log("Socket Bind to Wifi", 3);
            return findWifiNetwork(context);
        }

        if (networkType.equals("NETWORK_TYPE_WFD"))
        {
            log("Socket Bind to WFD", 3);
            return null;
        }

        throw new RuntimeException("No Such Network Type :" + networkType);

    }

    public static void setNetworkType(String networkType)
    {
        log("Set Socket Network :" + networkType, 3);
        NetworkController.networkType = networkType;
    }

    /**
     * Returns the highest priority among saved networks, or 0 if there are none or all are 0 or
     * lower. Example: priorities 3, 7, 5 give 7, so createConfiguration sets 8.
     */
    private int getMaxPriority()
    {
        final List<WifiConfiguration> configurations = objWiFiManager.getConfiguredNetworks();
        int pri = 0;
        if (configurations != null)
        {
            for (final WifiConfiguration config : configurations)
            {
                log("\nconfig.SSID" + config.SSID + "\nconfig.priority" + config.priority, 3);
                if (config.priority > pri)
                {
                    pri = config.priority;
                }
            }
        }
        return pri;
    }

    public void setWifiEnabled(boolean isEnabled)
    {
        if (this.objWiFiManager != null)
        {
            this.objWiFiManager.setWifiEnabled(isEnabled);
        }
    }

    public boolean isWifiOn()
    {
        boolean bRet = false;
        // Unlike isWifiEnabled, a missing manager is logged, and any state other than
        // WIFI_STATE_ENABLED gives false.
        if (this.objWiFiManager == null)
        {
            log("Error, objWiFiManager not initialized", 0);
        } else if (this.objWiFiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
        {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Compares with the stored SSID as it stands, so the caller must pass the quoted form; the
     * first match is returned.
     */
    private WifiConfiguration findConfiguredNetwork(String ssid)
    {
        final List<WifiConfiguration> configurations = objWiFiManager.getConfiguredNetworks();
        if (configurations != null)
        {
            for (final WifiConfiguration config : configurations)
            {
                if (config.SSID.equals(ssid))
                {
                    log("[CP]Find Same one! : " + ssid, 1);
                    return config;
                }
            }
        }
        return null;
    }

    public int connectWithSecurity(String ssid, String password, int security)
    {
        boolean res = true;
        if (!isWifiOn())
        {
            log("WiFi is disable -> enable WiFi", 1);
            // The enable request is not awaited before the configuration is built and added.
            setWifiEnabled(true);
        }

        final WifiConfiguration config = createConfiguration(ssid, password, security);

        /**
         * it must add "quota"
         */
        final WifiConfiguration oldConfiguration = findConfiguredNetwork('"' + ssid + '"');

        if (oldConfiguration == null)
        {
            log("New network setting -> add it !!!!", 2);
        } else
        {
            log("Find old one -> update it!!!!", 2);
            // The saved entry's id is copied into the new configuration and also serves as the
            // fallback if addNetwork fails.
            config.networkId = oldConfiguration.networkId;
        }
        final int configurationId = objWiFiManager.addNetwork(config);
        // addNetwork returns -1 on failure; with a saved entry the call falls back to enabling it,
        // keeping its stored settings.
        if (configurationId == -1)
        {
            if (oldConfiguration == null)
            {
                log("ERROR!! can't add or update network config ", 2);
                res = false;
            } else
            {
                log("WARNING! Workaround => use old one to connect!! " + ssid, 2);
                // Passing true asks the system to disable the other saved networks so this one is
                // chosen.
                res = objWiFiManager.enableNetwork(oldConfiguration.networkId, true);
            }
        } else
        {
            log("Enable network!! -> connect it: " + ssid, 2);
            res = objWiFiManager.enableNetwork(configurationId, true);
        }

        if (!res)
        {
            log("Failed to enable network " + config.SSID + " res:" + res, 0);
            return -1;
        }

        return 0;
    }

    /**
     * A null password gives an open network (1); any other password, even an empty one, gives WPA
     * (3). WEP (2) is reached only through connectWithSecurity.
     */
    public int connect(String ssid, String password)
    {
        if (password == null)
            return connectWithSecurity(ssid, password, 1);
        return connectWithSecurity(ssid, password, 3);
    }

    /**
     * Builds a configuration for security 1 (open), 2 (WEP) or 3 (WPA); any other value yields
     * only the quoted SSID with all allowed sets cleared. Quotes around SSID and key mark them as
     * plain text, not hex.
     */
    private WifiConfiguration createConfiguration(String ssid, String password, int security)
    {
        final WifiConfiguration config = new WifiConfiguration();

        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = '"' + ssid + '"';

        if (security == 1)
        {
            /**
             * it leads to OPEN SSID
             */
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.status = WifiConfiguration.Status.ENABLED;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        }

        if (security == 2)//wep
        {
            // A hidden SSID makes the system probe for this network by name, so it can join one
            // that does not broadcast.
            config.hiddenSSID = true;
            config.wepKeys[0] = '"' + password + '"';
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        }

        if (security == 3)//wpa
        {
            config.preSharedKey = '"' + password + '"';
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            // One above the highest saved priority, so the new entry is preferred over those
            // already saved.
            int tmp = getMaxPriority() + 1;
            log("Set wifi Config Priority =" + tmp, 4);
            config.priority = tmp;
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;
        }
        return config;
    }

    public static boolean pingGoogleIp()
    {
        Runtime runtime = Runtime.getRuntime();
        boolean bOK = false;
        try
        {
            Process proc = runtime.exec("/system/bin/ping -c 1 " + System.getProperty("network.pingIp", "8.8.8.8"));
            if (proc.waitFor() == 0)
            {
                bOK = true;
                log("PingGoogleIP true", 0);
            } else
            {
                bOK = false;
                log("PingGoogleIP false", 0);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (InterruptedException e)
        {
            e.printStackTrace();
            // Restores the interrupt flag so the caller can still see the interrupt; the result
            // stays false.
            Thread.currentThread().interrupt();
        }

        return bOK;
    }

    public static boolean pingGoogleDns()
    {
        Runtime runtime = Runtime.getRuntime();
        boolean bOK = false;
        try
        {
            // Pings a host name from the property network.pingHost, so success also needs DNS to
            // resolve it.
            Process proc = runtime.exec("/system/bin/ping -c 1 " + System.getProperty("network.pingHost", "www.google.com"));
            if (proc.waitFor() == 0)
            {
                bOK = true;
                log("PingGoogleDNS true", 0);
            } else
            {
                bOK = false;
                log("PingGoogleDNS false", 0);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return bOK;
    }

    /**
     * Returns false as soon as any network of mobile type is listed, connected or not; true only
     * when none is listed.
     */
    public static boolean isNoMobileNetwork(Context c)
    {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        for (int i = 0; i < networks.length; i++)
        {
            Network n = networks[i];
            NetworkInfo ni = cm.getNetworkInfo(n);
            if (ni == null)
                continue;
            if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                log("found network mobile", 0);
                return false;
            }
        }
        return true;
    }
}
