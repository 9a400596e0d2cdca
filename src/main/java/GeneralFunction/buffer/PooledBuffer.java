/*
 * Wraps one byte array with its size, frame dimensions and timing fields, plus an in-use flag that
 * BufferPool reads and sets; markFree clears the flag so the buffer can be lent again.
 */
package GeneralFunction.buffer;

public class PooledBuffer {
    private byte[] data;
    public int size;
    public int width, height;
    public long startTime, endTime;
    public long decodeStart, decodeEnd;
    private boolean inUse = false;


    public PooledBuffer(byte[] data)
    {
        this.data = data;
        // size keeps this length; setData does not change it.
        this.size = data.length;
        this.startTime = 0;
        this.endTime = 0;
        this.decodeStart = 0;
        this.decodeEnd = 0;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }

    public boolean isInUse()
    {
        return inUse;
    }

    public void markUsed()
    {
        inUse = true;
    }

    public void markFree()
    {
        inUse = false;
    }

    public void clearData()
    {
        this.data = null;
    }
}
