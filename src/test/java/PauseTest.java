import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The pause menu in a race: continue, restart, music, help, quit (confirmed)
public class PauseTest
{
    @Test
    public void pauseMenuContinuesRestartsTogglesMusicShowsHelpAndQuits() throws Exception
    {
        GameHarness game = GameHarness.toMainMenu("");
        Object race = game.arcadeRace();
        game.hold(GameHarness.UP, 1000);
        game.press(GameHarness.SOFT_RIGHT);
        game.waitState(32, 2000);
        game.press(GameHarness.FIRE);
        game.waitState(101, 2000);

        game.press(GameHarness.SOFT_RIGHT);
        game.waitState(32, 2000);
        game.choose(1);
        game.waitValue(race, "raceState", new Integer(1), 2000);
        game.waitState(101, 2000);
        assertEquals(0, ((Integer) game.get(game.get(race, "player"), "lap")).intValue());

        game.press(GameHarness.SOFT_RIGHT);
        game.waitState(32, 2000);
        boolean music = ((Boolean) game.get("musicOn")).booleanValue();
        game.choose(2);
        game.waitValue(game.sprite, "musicOn", Boolean.valueOf(!music), 3000);
        game.waitValue(game.sprite, "musicPlaying", Boolean.valueOf(!music), 5000);
        game.press(GameHarness.UP);
        game.press(GameHarness.UP);
        game.choose(3);
        game.waitState(28, 2000);
        game.press(GameHarness.SOFT_RIGHT);
        game.waitState(32, 2000);

        game.press(GameHarness.UP);
        game.press(GameHarness.UP);
        game.press(GameHarness.UP);
        game.choose(4);
        game.press(GameHarness.FIRE);
        Thread.sleep(300);
        assertEquals("quitting asks first", 32, game.state());
        game.press(GameHarness.FIRE);
        game.press(GameHarness.LEFT);
        game.press(GameHarness.FIRE);
        game.waitState(22, 2000);
        game.stop();
    }
}
