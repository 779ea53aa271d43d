/*
 * Forwards the full-screen canvas's paint, key, visibility and size callbacks to static Sprite
 * methods. It also runs Sprite.gameLoop when a thread starts it as its Runnable.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The full-screen canvas: runs the game loop and hands paint, keys and show/hide to Sprite
public class GameCanvas extends Canvas implements Runnable
{
    public GameCanvas()
    {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g)
    {
        Sprite.paint(g);
    }

    protected void keyPressed(int keyCode)
    {
        Sprite.keyEvent(keyCode, true);
    }

    protected void keyReleased(int keyCode)
    {
        Sprite.keyEvent(keyCode, false);
    }

    protected void showNotify()
    {
        // While Sprite.ignoreNotify is set, showing and hiding the canvas neither resumes nor
        // pauses the game.
        if (!Sprite.ignoreNotify)
        {
            Sprite.resumeGame();
        }
    }

    protected void hideNotify()
    {
        if (!Sprite.ignoreNotify)
        {
            Sprite.pauseGame(true);
        }
    }

    protected void sizeChanged(int w, int h)
    {
        Sprite.setScreenSize(w, h);
    }

    public void run()
    {
        Sprite.gameLoop();
    }
}
