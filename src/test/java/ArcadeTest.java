/*
 * Drives the game through the harness from the main menu into arcade. It checks that moving right
 * onto a locked vehicle or track and pressing fire leaves the state unchanged, finishes one race
 * and reads the kept arrays. From state 51 it races again, then goes back to vehicle choice, and
 * starts a fresh game to see the results outlast the stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Arcade picks only unlocked vehicles and tracks, keeps the medal, races again or changes
public class ArcadeTest
{
    @Test
    public void onlyUnlockedChoicesRaceAndTheMedalIsKept() throws Exception
    {
        GameHarness game = GameHarness.toMainMenu("");
        game.choose(1);
        game.waitState(41, 2000);
        game.press(GameHarness.FIRE);
        game.waitState(42, 2000);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
        Thread.sleep(300);
        // The sleep gives the fire press time to act before the state is read.
        assertEquals("a locked vehicle is not taken", 42, game.state());
        game.press(GameHarness.LEFT);
        game.press(GameHarness.FIRE);
        game.waitState(43, 2000);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
        Thread.sleep(300);
        assertEquals("a locked track is not taken", 43, game.state());
        game.press(GameHarness.LEFT);
        game.press(GameHarness.FIRE);
        Object race = game.raceStarted();
        game.finishLastLap(race);
        game.waitState(44, 20000);
        byte medal = ((byte[]) game.get("trackMedals"))[0];
        assertTrue("a medal C, B, A or S is kept", medal >= 0 && medal <= 3);
        assertEquals(1, ((byte[]) game.get("trackCompleted"))[0]);
        // An arcade finish marks track 0 completed but leaves track 1 locked.
        assertEquals(0, ((byte[]) game.get("trackUnlocked"))[1]);

        game.press(GameHarness.FIRE);
        game.waitState(51, 2000);
        // Option 1 at state 51 races again, and option 0 below returns to vehicle choice (42).
        game.choose(1);
        race = game.raceStarted();
        game.finishLastLap(race);
        game.waitState(44, 20000);
        game.press(GameHarness.FIRE);
        game.waitState(51, 2000);
        game.choose(0);
        game.waitState(42, 2000);
        game.stop();

        // Starts over from what restart returns, so these asserts show the completion and medal
        // were kept.
        game = GameHarness.toMainMenu(GameHarness.restart(""));
        assertEquals(1, ((byte[]) game.get("trackCompleted"))[0]);
        assertTrue(((byte[]) game.get("trackMedals"))[0] >= 0);
        game.stop();
    }
}
