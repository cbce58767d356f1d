/**
 * Scales a box of axis size w by h, centred on the origin. values holds its corners as min x,
 * min y, max x, max y in pixels.
 */
public final class Matrix2 {
    int[] values = new int[4];
    private short axisX;
    private short axisY;
    private short scale;

    public void setAxis(short axisX, short axisY) {
        this.axisX = axisX;
        this.axisY = axisY;
    }

    /**
     * scale has 10 fractional bits, so 1024 keeps the size.
     */
    public void setScale(short scale) {
        this.scale = scale;
    }

    /**
     * Example: axis 32 by 16 at scale 512 gives a 16 by 8 box, values {-8, -4, 8, 4}.
     */
    public void compute() {
        int halfX = (axisX * scale >> 10) >> 1;
        int halfY = (axisY * scale >> 10) >> 1;
        values[0] = -halfX;
        values[1] = -halfY;
        values[2] = halfX;
        values[3] = halfY;
    }
}
