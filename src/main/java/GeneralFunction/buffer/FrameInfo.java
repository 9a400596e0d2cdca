/*
 * Holds one frame's size and presentation timestamp plus four public timing fields, and formats
 * them all into a two-line string.
 */
package GeneralFunction.buffer;

public class FrameInfo {
    public long timeRs;
    public long timeRe;
    public long timeDs;
    public long timeDe;

    private int orientation = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Stays -1 until setPts is called.
     */
    private long pts = -1;

    public FrameInfo()
    {

    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }


    public void setPts(long pts) {
        this.pts = pts;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getPts() {
        return pts;
    }


    @Override
    public String toString() {
        String str = "Ori:" + orientation+ " " + width + "x" + height+  " Pts:" + pts + "\n";
        // The second line lists the four public timing fields in declaration order.
        str += "Time RS:" + this.timeRs + " RE:" + this.timeRe + " DS:" + this.timeDs + " DE:" + this.timeDe;


        return str;


    }
}
