/**
 * One collision polyline of a map layer: points in 10-bit fixed point and the unit normal of each
 * segment, with one more for the closing segment of a closed line.
 */
public final class Polyline {
    int pointCount;
    boolean closed;
    int[][] points;
    int[][] normals;

    public Polyline(int pointCount, boolean closed) {
        this.pointCount = pointCount;
        this.closed = closed;
        points = new int[pointCount][2];
        // Filled by the reader; normals[i] belongs to the segment from point i to point i+1.
        normals = new int[pointCount][];
    }
}
