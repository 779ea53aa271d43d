import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Game_SPDR extends MIDlet implements Runnable
{
    private static GameCanvas   mainCanvas;
    private static Displayable  currentDisplayable;

    public Game_SPDR()
    {
        // Sprite.midlet is assigned before createCanvas runs, so anything in that call that reads
        // it already sees this instance.
        Sprite.midlet = this;
        currentDisplayable = mainCanvas = Sprite.createCanvas();
    }

    public void destroyApp(boolean unconditional)
    {
        
    }

    public void pauseApp()
    {
        Sprite.pauseGame(true);
    }

    public void startApp()
    {
        if (currentDisplayable != null)
        {
            // setCurrent is called only when another screen is showing, so a resume with the
            // canvas already visible leaves the display as it is.
            if (Sprite.display.getCurrent() != currentDisplayable)
            {
                Sprite.display.setCurrent(currentDisplayable);
            }
        }
        // The game resumes only while the main canvas is the tracked screen, which the constructor
        // sets up.
        if (currentDisplayable == mainCanvas)
        {
            Sprite.resumeGame();
        }
    }

    public void run()
    {
        // The count goes down after loading even when loadAssets throws, because the catch absorbs
        // the exception.
        Sprite.threadCount++;
        try
        {
            Sprite.loadAssets();
        }
        catch (Exception e)
        {
            
        }
        Sprite.threadCount--;
        Sprite.threads[0] = null;
    }
    
    public final String getTrimmedProperty(String key, String def)
    {
        String ret = getAppProperty(key);
        // A missing property returns def as given; a present one is trimmed, so " 5 " becomes "5".
        if (ret == null)
            return def;
        return ret.trim();
    }
}
