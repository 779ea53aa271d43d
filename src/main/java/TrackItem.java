// A thing beside or on the road at one track row
public class TrackItem {
    Animation sprite;
    byte type;
    int side;
    int state;
    byte[] params = new byte[2];

    TrackItem(Animation sprite, byte type, int side) {
        this.sprite = sprite;
        this.type = type;
        this.side = side;
    }
}
