// A vehicle held to the track: `segmentOffset` short of row `segment + 1`, `lateral` right of the road's
// middle, turned `rel` degrees left of the road and `jump` above it (world units << 10)
public abstract class Car extends Entity {
    static final int ROW = 64 << 10;      // rows are 64 units apart
    int[] gearRatios = {4, 3, 2, 1};
    int[] lapTimes;                       // per lap, in 90 ms frames
    boolean exhaustVisible;
    int segmentOffset;
    int lateral;
    int lane;                             // the lateral it took on the grid
    int rel;
    int jump;
    int road;                             // the road's heading where it is

    void placeOnGrid(int row, int side) {
        segment = row % rows();
        segmentOffset = ROW;
        lateral = side << 10;
        lane = lateral;
        rel = 0;
        jump = 0;
        locate();
    }

    // the rows of a lap: the last track point is the first again
    static int rows() {
        return race.trackLength - 1;
    }

    static int direction(int row) {
        int[] a = race.trackPoints[row];
        int[] b = race.trackPoints[row + 1];
        return FixedMath.angleBetween(a[0], a[1], b[0], b[1]);
    }

    // degrees the road turns left from this row to the next, -180..179
    int bend() {
        return (direction((segment + 1) % rows()) - direction(segment) + 540) % 360 - 180;
    }

    // 0 at row `segment`, 1024 at the next
    int along() {
        return ROW - segmentOffset >> 6;
    }

    // how far the car's middle may be from the road's middle: half the road less half the car
    int roadEdge() {
        int w = race.trackWidths[segment];
        w += (race.trackWidths[segment + 1] - w) * along() >> 10;
        return Math.max(0, (w << 9) - (size >> 1));
    }

    // world position and angle from the place on the track
    void locate() {
        int t = along();
        int[] a = race.trackPoints[segment];
        int[] b = race.trackPoints[segment + 1];
        road = (direction(segment) + (bend() * t >> 10) + 360) % 360;
        worldX = a[0] + ((b[0] - a[0]) * t >> 10) + (lateral * FixedMath.sin(road) >> 10);
        worldZ = a[1] + ((b[1] - a[1]) * t >> 10) + (lateral * FixedMath.cos(road) >> 10);
        int h = race.trackHeights[segment];
        worldY = (h << 10) + (race.trackHeights[segment + 1] - h) * t + jump;
        angle = (road + rel + 360) % 360;
    }
}
