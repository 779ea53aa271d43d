// What Sprite and TrackRaceView share about the race screen
public class GameScreen {
    int viewHeight = 204;
    long resumeTime;
    long pausedTotal;
    int blinkCounter;
}
