package ThirdParty.OpenCV;

/**
 * Stand-in for the stitching parameters of the project's native OpenCV wrapper (not served by
 * Maven Central): the eleven values that the stitch editor's presets pass, in their order.
 */
public class StitchParams implements Cloneable {
    public double p0;
    public int p1;
    public int p2;
    public float p3;
    public int p4;
    public int p5;
    public float p6;
    public float p7;
    public float p8;
    public float p9;
    public float p10;

    public StitchParams(double p0, int p1, int p2, float p3, int p4, int p5, float p6, float p7, float p8, float p9, float p10) {
        this.p0 = p0;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
        this.p5 = p5;
        this.p6 = p6;
        this.p7 = p7;
        this.p8 = p8;
        this.p9 = p9;
        this.p10 = p10;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return "StitchParams(" + p0 + "," + p1 + "," + p2 + "," + p3 + "," + p4 + "," + p5 + "," + p6 + "," + p7 + ","
                + p8 + "," + p9 + "," + p10 + ")";
    }
}
