import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The two modes under the third main-menu item, with their win and lose endings
public class ModesTest
{
    static Object startMode(GameHarness game, int item) throws Exception
    {
        game.choose(2);
        game.waitState(40, 2000);
        game.choose(item);
        game.waitState(41, 2000);
        game.press(GameHarness.FIRE);
        game.waitState(42, 2000);
        game.press(GameHarness.FIRE);
        game.waitState(43, 2000);
        game.press(GameHarness.FIRE);
        return game.raceStarted();
    }

    @Test
    public void twoRivalsAndTheDuelWinAndLose() throws Exception
    {
        GameHarness game = GameHarness.toMainMenu("");
        Object race = startMode(game, 0);
        assertEquals(3, ((Object[]) game.get(race, "racers")).length);
        game.finishLastLap(race);
        assertEquals(Boolean.FALSE, game.get(race, "lost"));
        game.waitState(44, 20000);
        game.press(GameHarness.FIRE);
        game.waitState(51, 2000);
        game.choose(2);
        game.waitState(22, 2000);

        // the duel: a rival who leads for 10 s wins it
        race = startMode(game, 1);
        assertEquals(2, ((Object[]) game.get(race, "racers")).length);
        game.waitValue(race, "raceState", new Integer(2), 30000);
        assertEquals(Boolean.TRUE, game.get(race, "lost"));
        game.waitState(44, 20000);
        game.press(GameHarness.FIRE);
        game.waitState(51, 2000);
        game.choose(1);
        race = game.raceStarted();
        game.finishLastLap(race);
        assertEquals(Boolean.FALSE, game.get(race, "lost"));
        game.stop();
    }
}
