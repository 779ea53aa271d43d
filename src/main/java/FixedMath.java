// Integer maths: degrees in, 1024 = 1.0 out
public final class FixedMath {
    private static long seed;

    static void initTables() {
        Sprite.sin(0);
    }

    static void initRandom() {
        seed = System.currentTimeMillis();
    }

    // 0 .. n - 1
    static int random(int n) {
        seed = seed * 0x5DEECE66DL + 0xBL & 0xFFFFFFFFFFFFL;
        return (int) ((seed >>> 17) % n);
    }

    static int sin(int angle) {
        return Sprite.sin(angle);
    }

    static int cos(int angle) {
        return Sprite.cos(angle);
    }

    // The angle a from point 1 to point 2, 0..359, such that x2 - x1 = d * cos a and z2 - z1 = -d * sin a
    static int angleBetween(int x1, int z1, int x2, int z2) {
        long dx = (long) x2 - x1;
        long up = (long) z1 - z2;
        long ax = Math.abs(dx);
        long ay = Math.abs(up);
        int lo = 0;
        int hi = 90;
        while (lo < hi) {
            int mid = lo + hi >> 1;
            if (Sprite.sin(mid) * ax >= Sprite.cos(mid) * ay) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        if (dx < 0) {
            lo = 180 - lo;
        }
        if (up < 0) {
            lo = 360 - lo;
        }
        return lo % 360;
    }
}
