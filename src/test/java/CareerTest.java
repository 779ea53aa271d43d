import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

// Job 2: a career race on the saved track; a win unlocks the next track and a vehicle, kept across restarts
public class CareerTest
{
    // Starts the chosen race and lets the countdown run out
    static Object raceStarted(GameHarness game) throws Exception
    {
        game.waitState(101, 20000);
        Object race = game.race();
        game.waitValue(race, "raceState", new Integer(0), 10000);
        return race;
    }

    @Test
    public void winningTheSavedTrackUnlocksTheNextAndAVehicleAndIsKept() throws Exception
    {
        GameHarness game = GameHarness.toMainMenu("");
        game.choose(0);
        game.waitState(41, 2000);
        game.press(GameHarness.FIRE);
        game.waitState(43, 2000);
        game.press(GameHarness.FIRE);
        Object race = raceStarted(game);
        assertEquals(0, ((Integer) game.get(race, "trackIndex")).intValue());
        Object player = game.get(race, "player");
        game.set(player, "lap", new Integer(2));
        game.set(player, "segment", new Integer(1));
        game.key(GameHarness.UP, true);
        game.waitValue(race, "raceState", new Integer(2), 10000);
        game.key(GameHarness.UP, false);
        assertEquals(1, ((Integer) game.get(race, "finishPlace")).intValue());
        game.waitState(44, 20000);
        assertNotNull(game.get(race, "lapTime1"));
        game.press(GameHarness.FIRE);
        game.waitState(46, 2000);
        game.press(GameHarness.FIRE);
        game.waitState(45, 2000);
        game.press(GameHarness.FIRE);
        game.waitState(43, 2000);
        assertEquals(1, ((Integer) game.get("carIdx")).intValue());
        game.stop();

        game = GameHarness.toMainMenu("");
        assertEquals(1, ((Integer) game.get("savedCar")).intValue());
        assertEquals(1, ((byte[]) game.get("carUnlocked"))[1]);
        assertEquals(1, ((byte[]) game.get("trackUnlocked"))[1]);
        game.choose(0);
        game.waitState(43, 2000);
        assertEquals(1, ((Integer) game.get("carIdx")).intValue());
        game.stop();
    }
}
