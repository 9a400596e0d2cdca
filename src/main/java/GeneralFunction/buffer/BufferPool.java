/*
 * Holds a fixed set of equal-sized byte buffers and lends them out round-robin. acquire takes the
 * first free buffer after the last one lent, under the lock, and marks it used; callers free it
 * with markFree. release drops all data and the list, so it comes after the last acquire.
 */
package GeneralFunction.buffer;

import GeneralFunction.SemaphoreLock;

import java.util.ArrayList;

public class BufferPool {
    final SemaphoreLock lock = new SemaphoreLock();
    private int capacity = 0;
    private ArrayList<PooledBuffer> buffers = null;
    private int cursor = 0;

    public BufferPool(int capacity, int bufferSize)
    {
        this.capacity = capacity;

        this.buffers = new ArrayList<PooledBuffer>();

        for (int index = 0; index < capacity;index++)
        {
            this.buffers.add(new PooledBuffer(new byte[bufferSize]));
        }

    }

    /**
     * Returns the next free buffer after the last one handed out and marks it used,
     * or null if every buffer is in use.
     */
    public PooledBuffer acquire()
    {
        PooledBuffer ret = null;
        int index = 0;
        lock.acquire();
        while(index < this.capacity)
        {
            // With capacity 4 and cursor 2, the slots tried are 3, 0, 1, 2. Cursor starts at 0, so
            // the first scan begins at slot 1.
            int position = (cursor + index + 1) % this.capacity;

            if (!buffers.get(position).isInUse())
            {
                ret = buffers.get(position);
                ret.markUsed();
                cursor = position;
                break;
            }

            index++;
        }
        lock.release();

        // index reaches capacity only when the loop found no free slot.
        if (index == capacity)
            ret = null;

        return ret;
    }

    public void release()
    {
        for (int i=0; i < buffers.size(); ++i)
        {
            buffers.get(i).clearData();
        }
        buffers.clear();
        buffers = null;
    }
}
