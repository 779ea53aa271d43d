import javax.microedition.lcdui.Graphics;

// Anything in the race's world: position in world units << 10, angle in degrees (forward is (cos, -sin) in x, z)
public abstract class Entity {
    static TrackRaceView race;
    Animation sprite;
    int worldX;
    int worldY;
    int worldZ;
    int angle;
    int segment;                          // the track row it is on
    int depth;                            // distance ahead of the camera, set by TrackRaceView.update
    int screenX;
    int screenY;
    int size;                             // length, world units << 10
    int mass;
    boolean collidable = true;

    abstract void update();

    abstract void afterProject();

    abstract void reset();

    abstract void collide(Entity other, int contactX, int contactZ, int pushX, int pushZ);

    // bottom-centred at the screen point
    void draw(Graphics g, int dx, int dy) {
        sprite.x = screenX - (sprite.getWidth() >> 1);
        sprite.y = screenY - sprite.getHeight();
        sprite.draw(g, dx, dy);
    }

    // through the pre-scaled copies of the first frame; 1024 is the player's size
    void drawScaled(Graphics g, int dx, int dy, int scale) {
        if (depth <= 1024) {
            return;                       // level with or behind the camera
        }
        Sprite frame = sprite.frames[0];
        frame.scale(scale, false, 4);
        frame.drawScaledCentered(g, screenX + dx, screenY + dy, 4);
    }
}
