import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A race driven through the keys as a player would: throttle, brake, steer, drift, jump jacks, the HUD
public class DrivingTest
{
    static int num(GameHarness game, Object owner, String name) throws Exception
    {
        return ((Integer) game.get(owner, name)).intValue();
    }

    @Test
    public void theKeysDriveTheCarAndTheHudFollows() throws Exception
    {
        GameHarness game = GameHarness.toMainMenu("");
        Object race = game.arcadeRace();
        Object player = game.get(race, "player");
        assertEquals(0, num(game, player, "speed"));
        assertEquals(0, num(game, race, "speed"));
        int row = num(game, player, "segment");

        // UP: the speed rises, the car moves on, the HUD's km/h follows
        game.key(GameHarness.UP, true);
        Thread.sleep(400);
        int early = num(game, player, "speed");
        Thread.sleep(800);
        int fast = num(game, player, "speed");
        assertTrue("speed rises under throttle: " + early + " then " + fast, early > 0 && fast > early);
        assertTrue("the car moved on", num(game, player, "segment") != row);
        int hud = num(game, race, "speed");
        // The HUD shows speed * 200 / 15360 km/h, since 15 << 10 shows as 200 km/h.
        assertTrue("HUD shows the speed: " + hud, hud > 0 && Math.abs(hud - fast * 200 / 15360) < 60);

        // LEFT with UP held: rel turns left and the lateral falls; RIGHT turns it back and it rises
        int lateral = num(game, player, "lateral");
        game.key(GameHarness.LEFT, true);
        Thread.sleep(300);
        assertTrue("LEFT turns the car left", num(game, player, "rel") > 0);
        assertTrue("LEFT moves it left", num(game, player, "lateral") < lateral);
        game.key(GameHarness.LEFT, false); // a release clears every held key
        game.key(GameHarness.UP, true);
        game.key(GameHarness.RIGHT, true);
        // rel starts positive from the left turn, so this waits until RIGHT has swung it below 0.
        for (long end = System.currentTimeMillis() + 2000; num(game, player, "rel") >= 0 && System.currentTimeMillis() < end; )
        {
            Thread.sleep(10);
        }
        assertTrue("RIGHT turns the car right", num(game, player, "rel") < 0);
        lateral = num(game, player, "lateral");
        Thread.sleep(300);
        assertTrue("RIGHT moves it right", num(game, player, "lateral") > lateral);
        game.key(GameHarness.RIGHT, false);

        // DOWN brakes: far below the throttle's speed in half a second, the HUD falls with it
        game.hold(GameHarness.UP, 800);
        int before = num(game, player, "speed");
        int hudBefore = num(game, race, "speed");
        game.hold(GameHarness.DOWN, 500);
        int braked = num(game, player, "speed");
        // Braking removes twice the acceleration each 90 ms frame, so half a second cuts far below
        // half.
        assertTrue("DOWN brakes: " + before + " to " + braked, braked < before / 2);
        assertTrue("HUD falls", num(game, race, "speed") < hudBefore);

        // FIRE: up on the jump jacks, then down again
        game.key(GameHarness.UP, true);
        game.key(GameHarness.FIRE, true);
        // FIRE on the ground raises the jacks; a second press in the air would use nitro.
        game.waitValue(player, "airborne", Boolean.TRUE, 1000);
        Thread.sleep(250);
        assertTrue("off the road", num(game, player, "jump") > 0);
        game.key(GameHarness.FIRE, false);
        // The jacks last at most 12 + 100 / 4 = 37 frames, about 3.3 s, within the 5 s wait.
        game.waitValue(player, "airborne", Boolean.FALSE, 5000);
        assertEquals(0, num(game, player, "jump"));
        assertEquals(101, game.state());
        game.stop();
    }

    // UP, DOWN and LEFT held at speed into track 1's first bend (rows 16..31 turn left): a drift on the road, then its score
    @Test
    public void aDriftHeldThroughABendStaysOnTheRoadAndScores() throws Exception
    {
        GameHarness game = GameHarness.toMainMenu("");
        Object race = game.arcadeRace();
        Object player = game.get(race, "player");
        game.key(GameHarness.UP, true);
        // Waits until the car is in or near the bend, rows 15..40.
        for (long end = System.currentTimeMillis() + 20000; (num(game, player, "segment") < 15 || num(game, player, "segment") > 40) && System.currentTimeMillis() < end; )
        {
            Thread.sleep(10);
        }
        int points = num(game, race, "points");
        int charge = num(game, race, "boostCharge");
        // A drift needs steering, the brake key and over half the speed limit.
        game.key(GameHarness.DOWN, true);
        game.key(GameHarness.LEFT, true);
        game.waitValue(player, "drifting", Boolean.TRUE, 1000);
        Thread.sleep(1500);
        assertEquals("no crash in the drift", 0, num(game, race, "crashes"));
        // Still before row 32, so still inside the bend.
        assertTrue("still drifting in the bend", game.get(player, "drifting").equals(Boolean.TRUE) && num(game, player, "segment") < 32);
        assertTrue("over half the limit", num(game, player, "speed") > num(game, player, "speedLimit") / 2);
        game.key(GameHarness.LEFT, false); // a release clears every held key: the drift ends and scores
        game.waitValue(player, "drifting", Boolean.FALSE, 1000);
        assertTrue("points rise", num(game, race, "points") >= points + 100);
        assertTrue("the nitro charge rises", num(game, race, "boostCharge") > charge || num(game, race, "boostLevel") > 0);
        Thread.sleep(500);
        assertEquals("the car comes out of the drift on the road", 0, num(game, race, "crashes"));
        game.stop();
    }
}
