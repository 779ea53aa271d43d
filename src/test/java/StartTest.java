/*
 * Drives a harnessed game from launch, pressing fire twice between awaited states, then checks
 * that the main menu array holds seven entries.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsThroughSplashPromptLoadingLogosAndTitleToTheMainMenu() throws Exception
    {
        GameHarness game = GameHarness.start("");
        game.waitState(6, 20000);
        game.press(GameHarness.FIRE);
        game.waitState(47, 30000);
        game.press(GameHarness.FIRE);
        game.waitState(22, 5000);
        assertEquals(7, ((String[]) game.get("mainMenu")).length);
    }
}
