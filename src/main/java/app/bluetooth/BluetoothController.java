/*
 * Wraps the default Bluetooth adapter so callers can check and switch its power, and keeps a
 * broadcast receiver that appends each found device's name and address to two lists and then logs
 * the whole list.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.Logger;

import java.util.ArrayList;

public class BluetoothController
{
    private BluetoothAdapter adapter = null;
    /**
     * Parallel to deviceAddresses: index i of both lists describes the same device, because the
     * receiver appends to both in the same step.
     */
    private ArrayList<String> deviceNames = null;
    private ArrayList<String> deviceAddresses = null;
    private Context context = null;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // A device reported more than once is appended again; nothing removes entries or
                // checks for duplicates, so both lists only grow.
                deviceNames.add(device.getName());
                deviceAddresses.add(device.getAddress());

                log("===================", 4);

                for (int i = 0; i < deviceAddresses.size(); i++)
                {
                    log(deviceNames.get(i) + " " + deviceAddresses.get(i), 4);
                }
            }
        }
    };

    public BluetoothController(Context context)
    {
        adapter = BluetoothAdapter.getDefaultAdapter();
        deviceNames = new ArrayList<String>();
        deviceAddresses = new ArrayList<String>();

        this.context = context;
    }

    /**
     * debug function
     */
    static void log(String debugString, int level)
    {
        Logger.log("BluetoothControler", debugString, level);
    }

    public boolean isEnabled()
    {
        return this.adapter.isEnabled();
    }

    public void setEnabled(boolean enabled)
    {
        if (enabled)
        {
            // enable and disable only request the change, so isEnabled may still report the old
            // state right after this call.
            this.adapter.enable();
        } else
        {
            this.adapter.disable();
        }
    }
}
