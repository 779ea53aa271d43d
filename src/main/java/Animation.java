import javax.microedition.lcdui.Graphics;

// Frames cut from one horizontal strip image (each frame as wide as the image is high), played in sequences
public class Animation {
    private static final int HOLD = 10;   // ticks a frame shows in a sequence played a set number of times

    Sprite[] frames;
    int[][] frameTable;                   // sequence k: every frame, starting at frame k
    int x;
    int y;
    boolean done = true;                  // nothing playing (or the last play has ended)
    boolean autoRemove;
    private int sequence;
    private int position;
    private int playsLeft;                // 0: loops for ever
    private int tick;

    Animation(String index) {
        Sprite strip = new Sprite(Sprite.loadImageData(GameData.SPRITE_IDS[Integer.parseInt(index)]));
        int side = strip.height;
        int count = Math.max(1, strip.width / side);
        frames = new Sprite[count];
        frameTable = new int[count][count];
        for (int i = 0; i < count; i++) {
            frames[i] = count == 1 ? strip : new Sprite(strip, i * side, 0, side, side);
            for (int j = 0; j < count; j++) {
                frameTable[i][j] = (i + j) % count;
            }
        }
    }

    // plays frameTable[sequence] `loops` times, or for ever with 0
    void setAnimation(int sequence, int loops) {
        this.sequence = sequence;
        playsLeft = loops;
        position = 0;
        tick = 0;
        done = false;
    }

    void advance() {
        if (done || playsLeft != 0 && ++tick < HOLD) {
            return;
        }
        tick = 0;
        if (++position < frameTable[sequence].length) {
            return;
        }
        if (playsLeft == 0 || --playsLeft > 0) {
            position = 0;
        } else {
            position--;
            done = true;
        }
    }

    private Sprite current() {
        return frames[frameTable[sequence][position]];
    }

    int getWidth() {
        return current().width;
    }

    int getHeight() {
        return current().height;
    }

    void draw(Graphics g, int dx, int dy) {
        current().draw(g, x + dx, y + dy);
    }
}
