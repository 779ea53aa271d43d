import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

// A career race on the saved track; a win unlocks the next track and a vehicle, kept across restarts
public class CareerTest
{
    @Test
    public void winningTheSavedTrackUnlocksTheNextAndAVehicleAndIsKept() throws Exception
    {
        GameHarness game = GameHarness.toMainMenu("");
        // Career skips the vehicle choice: 41 goes straight to 43.
        game.choose(0);
        game.waitState(41, 2000);
        game.press(GameHarness.FIRE);
        game.waitState(43, 2000);
        game.press(GameHarness.FIRE);
        Object race = game.raceStarted();
        assertEquals(0, ((Integer) game.get(race, "trackIndex")).intValue());
        game.finishLastLap(race);
        assertEquals(1, ((Integer) game.get(race, "finishPlace")).intValue());
        game.waitState(44, 20000);
        assertNotNull(game.get(race, "lapTime1"));
        game.press(GameHarness.FIRE);
        // The win shows 46, then 45 with the unlocked vehicle, then the track choice.
        game.waitState(46, 2000);
        game.press(GameHarness.FIRE);
        game.waitState(45, 2000);
        game.press(GameHarness.FIRE);
        game.waitState(43, 2000);
        assertEquals(1, ((Integer) game.get("trackIdx")).intValue());
        game.stop();

        game = GameHarness.toMainMenu(GameHarness.restart(""));
        assertEquals(1, ((Integer) game.get("careerTrack")).intValue());
        assertEquals(1, ((byte[]) game.get("trackUnlocked"))[1]);
        assertEquals(1, ((byte[]) game.get("vehicleUnlocked"))[1]);
        game.choose(0);
        game.waitState(43, 2000);
        assertEquals(1, ((Integer) game.get("trackIdx")).intValue());
        game.stop();
    }

    @Test
    public void aLowerPlaceUnlocksNothingAndTheLastTrackEndsTheCareer() throws Exception
    {
        GameHarness game = GameHarness.toMainMenu("");
        // Sets savedSlot to 0 before this career starts.
        game.set(game.sprite, "savedSlot", new Integer(0));
        game.choose(0);
        game.waitState(43, 2000);
        game.press(GameHarness.FIRE);
        Object race = game.raceStarted();
        Object[] racers = (Object[]) game.get(race, "racers");
        for (int i = 1; i < racers.length; i++)
        {
            // Opponents already on lap 3 finish first, so the player is last.
            game.set(racers[i], "lap", new Integer(3));
        }
        game.finishLastLap(race);
        assertEquals(racers.length, ((Integer) game.get(race, "finishPlace")).intValue());
        game.waitState(44, 20000);
        game.press(GameHarness.FIRE);
        game.waitState(43, 2000);
        // Last place misses track 0's goal, so nothing unlocks and the career stays on track 0.
        assertEquals(0, ((byte[]) game.get("trackUnlocked"))[1]);
        assertEquals(0, ((Integer) game.get("careerTrack")).intValue());

        game.press(GameHarness.SOFT_RIGHT);
        game.waitState(22, 2000);
        // Jumps the career to track 6, which unlocks no vehicle and ends the career on a win.
        game.set(game.sprite, "careerTrack", new Integer(6));
        ((byte[]) game.get("trackUnlocked"))[6] = 1;
        game.choose(0);
        game.waitState(43, 2000);
        game.press(GameHarness.FIRE);
        race = game.raceStarted();
        game.finishLastLap(race);
        game.waitState(44, 20000);
        game.press(GameHarness.FIRE);
        // A win on the last track shows 48, then returns to the main menu at 22.
        game.waitState(48, 2000);
        game.press(GameHarness.FIRE);
        game.waitState(22, 2000);
        game.stop();
    }
}
