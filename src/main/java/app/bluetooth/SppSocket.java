/*
 * Opens a Bluetooth RFCOMM connection to a device by address and offers blocking write and read
 * with an optional time limit. open must succeed before write or read, since both use the streams
 * it creates. Each write or read runs the stream call on a new thread while the caller polls a
 * volatile flag every 20 ms, until the thread ends or the time limit runs out. The worker-thread
 * fields let a thread that finishes after its call gave up leave the flags of a newer call alone.
 * Public operations return 0 on success and -1 on failure.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public class SppSocket
{
    /**
     * Static, so it holds the address from the most recent open call of any instance.
     */
    private static String address;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothSocket bluetoothSocket = null;

	private DataOutputStream outputStream = null;
	private DataInputStream inputStream = null;
	/**
	 * Time limit in milliseconds for write and read, spent as 20 ms sleeps; 0 means wait until the
	 * worker thread ends.
	 */
	private int timeout = 0;

    private volatile boolean isWriting = false;
    private volatile boolean isReading = false;

    private volatile boolean writeFailed = false;
    private volatile boolean readFailed = false;

    /**
     * Marks the worker of the latest call. A worker updates the flags only while it is still
     * current, so a thread left running after a time-out cannot clear or fail the flags of a newer
     * call.
     */
    private volatile Thread writeWorker = null;
    private volatile Thread readWorker = null;

    /**
     * The well-known Serial Port Profile service UUID.
     */
    private final static UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * debug function
     */
    static void log(String debugString, int level)
    {
        Logger.log("SppSocket", debugString, level);
    }

    public SppSocket()
    {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
	
	public int open(String address)
	{
        log("Open S, Address: " + address, 3);

        SppSocket.address = address;

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

		try
		{
			bluetoothSocket = device.createRfcommSocketToServiceRecord(sppUuid);
		} catch (IOException e1)
		{
			e1.printStackTrace();
            return -1;
		}

        log("go check 1", 4);

		// A running discovery scan slows connection attempts, so it is stopped before connect.
		bluetoothAdapter.cancelDiscovery();
		try
		{
			bluetoothSocket.connect();
		} catch (IOException e)
		{
			// A failed connect closes the socket, and -1 is returned whether or not that close
			// succeeds.
			try
			{
                bluetoothSocket.close();
			} catch (IOException e1)
			{
				e1.printStackTrace();
                return -1;
			}

			e.printStackTrace();
			return -1;
		}

        log("go check 2", 4);

		try
		{
			inputStream = new DataInputStream(bluetoothSocket.getInputStream());
		} catch (IOException e2)
		{
			e2.printStackTrace();
			log("getInputStream IOException", 0);
			return -1;
		}

        log("go check 3", 4);

		try
		{
			outputStream = new DataOutputStream(bluetoothSocket.getOutputStream());
		} catch (IOException e3)
		{
			e3.printStackTrace();
			log("getOutputStream IOException", 0);
			return -1;
		}

        log("Open E", 3);

		return 0;
	}
	
	public int close()
	{
        log("Close S", 3);

        // A socket that exists but is not connected returns 0 without closing; the socket and
        // stream fields are kept.
        if (bluetoothSocket != null)
        {
            if (bluetoothSocket.isConnected())
            {
                try
                {
                    bluetoothSocket.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                    return -1;
                }
            }

            log("Close E", 3);
            return 0;
        } else
        {
            log("btSocket is null", 1);
            return -1;
        }
	}
	
	/**
	 * Writes length bytes from data at offset. Example: a timeout of 100 gives 100 / 20 = 5
	 * sleeps, about 100 ms. A nonzero timeout below 20 gives 0 sleeps, so the flags are checked at
	 * once and the call usually returns -1 while the worker still runs.
	 */
	public int write(final byte[] data, final int offset, final int length)
	{
        Thread writeThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    outputStream.write(data, offset, length);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    log("getPackageInfo OutStream IOException", 0);
                    if (writeWorker == Thread.currentThread())
                    {
                        writeFailed = true;
                    }
                }
                if (writeWorker == Thread.currentThread())
                {
                    isWriting = false; //end of thread
                }
            }
        });

        // These are set before start so the new thread already sees itself as current; otherwise a
        // fast worker could skip clearing isWriting, and a timeout of 0 would then wait forever.
        writeWorker = writeThread;
        writeFailed = false;
        isWriting = true;

        writeThread.start();

        int loop = 1;
        int printfCount = 0;
        int sleepCount = timeout / 20;
        log("w_TimeOut: " + timeout, 4);
        log("w_bIsWriteRunning: " + isWriting, 4);

        // a timeout of 0 waits until the write thread finishes
        if (timeout != 0)
        {
            loop = sleepCount;
        }

        // With timeout 0, loop stays 1, so only the worker clearing isWriting ends the wait.
        while (loop > 0 && isWriting == true)
        {
            if (timeout == 0)
            {
                if (printfCount % 100 == 0)
                {
                    log("wait write data forever, w_printfCount: " + printfCount, 4);
                }

                printfCount++;
            } else
            {
                loop--;
            }

            try
            {
                Thread.sleep(20);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
                log("getPackageInfo OutStream InterruptedException", 0);
            }
        }

        int ret = 0;

        // Failure and time-out both interrupt the worker and return -1; after a time-out that
        // thread may still finish writing later.
        if (writeFailed)
        {
            writeThread.interrupt();
            ret = -1;
        } else if (isWriting)
        {
            writeThread.interrupt();
            ret = -1;
        } else
        {
            ret = 0;
        }

		return ret;
	}

	/**
	 * Uses the same timing and flag scheme as write, but readFully succeeds only once exactly
	 * length bytes are stored in data from offset; a stream that ends first throws EOFException,
	 * an IOException, so the call reports -1.
	 */
	public int read(final byte[] data, final int offset, final int length)
	{
        Thread readThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    inputStream.readFully(data, offset, length);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    log("getPackageInfo InStream IOException", 0);
                    if (readWorker == Thread.currentThread())
                    {
                        readFailed = true;
                    }
                }
                if (readWorker == Thread.currentThread())
                {
                    isReading = false; //end of thread
                }
            }
        });

        readWorker = readThread;
        readFailed = false;
        isReading = true;

        readThread.start();

        int loop = 1;
        int printfCount = 0;
        int sleepCount = timeout / 20;
        log("r_TimeOut: " + timeout, 4);
        log("r_bIsReadRunning: " + isReading, 4);

        // a timeout of 0 waits until the read thread finishes
        if (timeout != 0)
        {
            loop = sleepCount;
        }

        while (loop > 0 && isReading == true)
        {
            if (timeout == 0)
            {
                if (printfCount % 100 == 0)
                {
                    log("wait read data forever, r_printfCount: " + printfCount, 4);
                }

                printfCount++;
            } else
            {
                loop--;
            }

            try
            {
                Thread.sleep(20);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
                log("getPackageInfo InStream InterruptedException", 0);
            }
        }

        int ret = 0;

        if (readFailed)
        {
            readThread.interrupt();
            ret = -1;
        } else if (isReading)
        {
            readThread.interrupt();
            ret = -1;
        } else
        {
            ret = 0;
        }

        return ret;
	}

    public boolean isConnected()
    {
        if (bluetoothSocket != null)
            return bluetoothSocket.isConnected();
        else
            return false;
    }

	/**
	 * Always returns 0. A negative value makes the wait count nonpositive, so write and read stop
	 * waiting at once.
	 */
	public int setTimeout(int ms)
	{
		timeout = ms;
		return 0;
	}
}
