import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Options (music, reset progress), help and about, exit; each back soft key returns
public class MenuTest
{
    @Test
    public void optionsHelpAboutAndExitWork() throws Exception
    {
        GameHarness game = GameHarness.toMainMenu("");
        // Career, arcade and the two-mode menu open their screens; the back soft key returns
        int[] opened = { 41, 41, 40 };
        for (int item = 0; item < opened.length; item++)
        {
            game.choose(item);
            game.waitState(opened[item], 2000);
            game.press(GameHarness.SOFT_RIGHT);
            game.waitState(22, 2000);
        }
        // Options: music toggles, reset progress asks and clears the career
        game.choose(3);
        game.waitState(27, 2000);
        boolean music = ((Boolean) game.get("musicOn")).booleanValue();
        game.press(GameHarness.FIRE);
        game.waitValue(game.sprite, "musicOn", Boolean.valueOf(!music), 3000);
        game.press(GameHarness.FIRE);
        game.waitValue(game.sprite, "musicOn", Boolean.valueOf(music), 3000);

        game.set(game.sprite, "careerTrack", new Integer(4));
        game.set(game.sprite, "savedSlot", new Integer(0));
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE); // the confirm starts on "no": nothing is reset
        assertEquals(4, ((Integer) game.get("careerTrack")).intValue());
        game.press(GameHarness.FIRE);
        game.press(GameHarness.LEFT);
        game.press(GameHarness.FIRE);
        assertEquals(0, ((Integer) game.get("careerTrack")).intValue());
        assertEquals(-1, ((Integer) game.get("savedSlot")).intValue());
        game.press(GameHarness.FIRE);
        game.press(GameHarness.SOFT_RIGHT);
        game.waitState(22, 2000);

        // Help scrolls and goes back
        game.choose(4);
        game.waitState(28, 2000);
        assertTrue(((Integer) game.get("totalLines")).intValue() > ((Integer) game.get("visibleLines")).intValue());
        game.press(GameHarness.DOWN);
        assertEquals(1, ((Integer) game.get("scrollPos")).intValue());
        game.press(GameHarness.SOFT_RIGHT);
        game.waitState(22, 2000);

        // About shows the version line
        game.choose(5);
        game.waitState(29, 2000);
        assertTrue(new String(((char[][]) game.get("textLines"))[0]).indexOf("\n%") >= 0);
        assertEquals("1.0.0", game.get("version"));
        game.press(GameHarness.SOFT_RIGHT);
        game.waitState(22, 2000);

        // Exit asks; "no" stays, "yes" quits
        game.choose(6);
        game.waitState(50, 2000);
        game.press(GameHarness.FIRE);
        game.waitState(22, 2000);
        game.choose(6);
        game.waitState(50, 2000);
        game.press(GameHarness.LEFT);
        game.press(GameHarness.FIRE);
        game.waitState(39, 2000);
    }

    @Test
    public void reversedSoftKeysSwapSelectAndBack() throws Exception
    {
        GameHarness game = GameHarness.toMainMenu("Glu-Softkey-Reverse: true\n");
        game.choose(0);
        game.waitState(41, 2000);
        game.press(GameHarness.SOFT_LEFT);
        game.waitState(22, 2000);
        game.stop();
    }
}
