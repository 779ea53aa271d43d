import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The rules a race rests on, on one arcade race: scoring, places, collisions, the road's edge, nitro, laps
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest
{
    static final int ROW = 64 << 10;
    static GameHarness game;
    static Object race, player, rival;

    @BeforeClass
    public static void startRace() throws Exception
    {
        game = GameHarness.toMainMenu("");
        race = game.arcadeRace();
        player = game.get(race, "player");
        Object[] racers = (Object[]) game.get(race, "racers");
        rival = racers[1];
        for (int i = 1; i < racers.length; i++)
        {
            game.set(racers[i], "collidable", Boolean.FALSE); // the others drive on, out of the way
        }
        put(rival, "speedLimit", 0, "speed", 0); // the rival stays where it is put
    }

    @AfterClass
    public static void stop() throws Exception
    {
        game.stop();
    }

    static int num(Object owner, String name) throws Exception
    {
        return num(game.get(owner, name));
    }

    static int num(Object value)
    {
        return ((Number) value).intValue();
    }

    // Sets int fields: name, value, name, value...
    static void put(Object owner, Object... namesAndValues) throws Exception
    {
        for (int i = 0; i < namesAndValues.length; i += 2)
        {
            game.set(owner, (String) namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    // Calls a TrackRaceView hook (or, on the player, a Car method) with no arguments
    static Object hook(String name) throws Exception
    {
        boolean car = name.equals("roadEdge");
        Method m = (car ? player.getClass().getSuperclass() : race.getClass()).getDeclaredMethod(name, new Class[0]);
        m.setAccessible(true);
        return m.invoke(car ? player : race, new Object[0]);
    }

    // Puts a car stopped at a lap, row and distance short of the next row, in the road's middle
    static void place(Object car, int lap, int row, int offset) throws Exception
    {
        put(car, "speed", 0, "lap", lap, "segment", row, "segmentOffset", offset, "lateral", 0, "lane", 0, "rel", 0);
    }

    static void assertAhead(String what, Object first, Object second) throws Exception
    {
        Thread.sleep(250);
        assertTrue(what + ": places " + num(first, "place") + ", " + num(second, "place"), num(first, "place") < num(second, "place"));
    }

    static void stopPlayer() throws Exception
    {
        game.key(GameHarness.UP, false); // a release clears every held key
        put(player, "speed", 0);
        game.waitValue(player, "blinking", Boolean.FALSE, 5000);
        game.waitValue(player, "airborne", Boolean.FALSE, 5000);
    }

    @Test
    public void t1_driftsAndJumpsScoreByLengthAndChargeTheNitro() throws Exception
    {
        stopPlayer();
        put(race, "points", 0, "boostCharge", 0, "boostLevel", 0);
        String[][] hooks = { { "driftStartTime", "startDrift", "endDrift" }, { "boostStartTime", "startBoost", "endBoost" } };
        long[] lengths = { 500, 2000, 4000, 6000, 2500 };
        int[] gains = { 0, 100, 300, 800, 100 };
        int charges = 0;
        for (int h = 0; h < hooks.length; h++)
        {
            int start = num(race, "points");
            hook(hooks[h][2]); // ending one that never started scores nothing
            assertEquals(start, num(race, "points"));
            for (int k = 0; k < lengths.length; k++)
            {
                int before = num(race, "points");
                game.set(race, hooks[h][0], new Long(System.currentTimeMillis() - lengths[k]));
                if (k == 4)
                {
                    hook(hooks[h][1]); // starting again while one runs keeps its start
                }
                hook(hooks[h][2]);
                assertEquals(hooks[h][2] + " after " + lengths[k] + " ms", gains[k], num(race, "points") - before);
                assertEquals(0, num(race, hooks[h][0]));
                charges += gains[k] > 0 ? 1 : 0;
                assertEquals("charge", charges * 400 % 1600, num(race, "boostCharge"));
                assertEquals("nitro level", charges / 4, num(race, "boostLevel"));
            }
        }
        for (int i = 0; i < 8; i++)
        {
            hook("addBoostCharge");
        }
        assertEquals("two nitros at most", 2, num(race, "boostLevel"));
        put(race, "boostLevel", 0);
    }

    @Test
    public void t2_placesGoByLapThenRowFromTheLineThenDistance() throws Exception
    {
        stopPlayer();
        place(player, 1, 44, ROW / 2);
        place(rival, 1, 60, ROW / 2);
        assertAhead("further on the same lap", rival, player);
        put(player, "lap", 2);
        assertAhead("a lap up on a lower row", player, rival);
        place(player, 1, 1, ROW / 2);
        place(rival, 1, 150, ROW / 2);
        assertAhead("rows 0..2 end the lap, after row 150", player, rival);
        place(rival, 2, 4, ROW / 2);
        assertAhead("just over the line at row 3 is a lap up on row 1", rival, player);
        place(player, 1, 44, ROW * 3 / 4);
        place(rival, 1, 44, ROW / 4);
        assertAhead("same row, less left of it", rival, player);
        place(player, 1, 44, ROW / 8);
        assertAhead("same row, passed", player, rival);
    }

    @Test
    public void t3_overlappingCarsArePushedApartAndThePlayerPaysForTheBump() throws Exception
    {
        stopPlayer();
        int bumps = num(race, "bumps"), score = num(race, "score");
        place(player, 1, 44, ROW / 2);
        place(rival, 1, 44, ROW / 2 - 2048);
        game.set(rival, "collidable", Boolean.TRUE);
        for (long end = System.currentTimeMillis() + 1000; num(race, "bumps") == bumps && System.currentTimeMillis() < end; )
        {
            Thread.sleep(5);
        }
        Thread.sleep(100);
        game.set(rival, "collidable", Boolean.FALSE); // touching still counts: see the report
        Thread.sleep(100);
        int hits = num(race, "bumps") - bumps;
        double apart = Math.hypot(num(player, "worldX") - num(rival, "worldX"), num(player, "worldZ") - num(rival, "worldZ"));
        assertTrue("bumped: " + hits, hits > 0);
        assertEquals("20 off the score a bump", Math.max(0, score - 20 * hits), num(race, "score"));
        assertTrue("pushed a car's length apart: " + apart, apart > num(player, "size") * 0.9);
    }

    @Test
    public void t4_theWallHoldsTheCarAndAFastHitIsACrash() throws Exception
    {
        stopPlayer();
        place(player, 1, 44, ROW);
        int crashes = num(race, "crashes"), score = num(race, "score"), coins = num(race, "coins"), bumps = num(race, "bumps");
        int edge = num(hook("roadEdge"));
        game.key(GameHarness.UP, true);
        Thread.sleep(1300);
        game.key(GameHarness.LEFT, true);
        boolean blinked = false;
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(5))
        {
            int lateral = num(player, "lateral");
            assertTrue("within the road: " + lateral, Math.abs(lateral) <= edge);
            blinked |= num(race, "crashes") > crashes && ((Boolean) game.get(player, "blinking")).booleanValue();
        }
        int hit = num(race, "crashes") - crashes;
        assertTrue("steered hard into the wall at speed: a crash", hit > 0 && blinked);
        assertEquals("50 off the score a crash", score - 50 * hit - 10 * (num(race, "coins") - coins) - 20 * (num(race, "bumps") - bumps), num(race, "score"));

        // slowly against the wall: it scrapes along, no crash
        stopPlayer();
        crashes = num(race, "crashes");
        game.key(GameHarness.LEFT, true);
        put(player, "rel", 35, "lateral", 2048 - edge, "speed", num(player, "speedLimit") / 4);
        game.waitValue(player, "lateral", new Integer(-num(hook("roadEdge"))), 2000);
        Thread.sleep(300);
        assertEquals("no crash at a quarter speed", crashes, num(race, "crashes"));
        assertEquals(Boolean.FALSE, game.get(player, "blinking"));
        game.key(GameHarness.LEFT, false);
    }

    @Test
    public void t5_nitroIsFireInTheAirAndSpendsACharge() throws Exception
    {
        stopPlayer();
        place(player, 1, 44, ROW);
        int top = num(player, "speedLimit");
        game.key(GameHarness.UP, true);
        Thread.sleep(1300);
        put(race, "boostLevel", 0); // overtakes charge it too
        game.key(GameHarness.FIRE, true);
        game.waitValue(player, "airborne", Boolean.TRUE, 1000);
        game.key(GameHarness.FIRE, false);
        Thread.sleep(150);
        game.hold(GameHarness.FIRE, 150);
        assertEquals("no nitro without a charge", 0, num(race, "nitroStartTime"));
        assertTrue(num(player, "powerUp") != 3);
        game.waitValue(player, "airborne", Boolean.FALSE, 5000);

        put(race, "boostLevel", 1);
        game.key(GameHarness.UP, true);
        game.key(GameHarness.FIRE, true);
        game.waitValue(player, "airborne", Boolean.TRUE, 1000);
        game.key(GameHarness.FIRE, false);
        while (num(player, "hopTime") > 6)
        {
            Thread.sleep(5);
        }
        game.key(GameHarness.UP, true);
        game.key(GameHarness.FIRE, true);
        game.waitValue(race, "boostLevel", new Integer(0), 1000);
        assertTrue("nitro started", num(race, "nitroStartTime") != 0);
        game.key(GameHarness.FIRE, false);
        game.key(GameHarness.UP, true);
        int fastest = 0;
        while (num(race, "nitroStartTime") != 0)
        {
            if (num(player, "powerTimer") < 4)
            {
                fastest = Math.max(fastest, num(player, "speed"));
            }
            Thread.sleep(5);
        }
        int acc = num(player, "acceleration");
        assertTrue("past the top speed " + top + ": " + fastest, fastest > top + acc);
        assertTrue("within a third over it: " + fastest, fastest <= top * 4 / 3 + 2 * acc);
        Thread.sleep(1500);
        assertEquals("the burst gives the limit back", top, num(player, "speedLimit"));
        assertTrue("back to the top speed", num(player, "speed") < top + acc);
    }

    @Test
    public void t6_lapsCountAtRowThreeAndTheLastEndsTheRace() throws Exception
    {
        stopPlayer();
        int rows = num(race, "trackLength") - 1;
        place(player, 0, rows - 3, ROW);
        put(player, "lapTimes", new int[2], "lapTime", 0, "speed", num(player, "speedLimit"));
        game.key(GameHarness.UP, true);
        game.waitValue(player, "lap", new Integer(1), 5000);
        assertEquals("the start's crossing stores no time", 0, ((int[]) game.get(player, "lapTimes"))[0]);
        Thread.sleep(1000);
        put(player, "segment", rows - 3);
        game.waitValue(player, "lap", new Integer(2), 5000);
        int first = ((int[]) game.get(player, "lapTimes"))[0];
        assertTrue("lap 1 timed: " + first, first > 10);
        assertTrue("lap 2 timed from the line", num(player, "lapTime") < first);
        assertEquals(0, num(race, "raceState"));
        put(player, "segment", rows - 3);
        game.waitValue(race, "raceState", new Integer(2), 5000);
        assertEquals(3, num(player, "lap"));
        assertTrue("lap 2 timed", ((int[]) game.get(player, "lapTimes"))[1] > 0);
        assertEquals(num(player, "place"), num(race, "finishPlace"));
        game.key(GameHarness.UP, false);
        game.waitState(44, 10000);
    }

    @Test
    public void t7_theBestLapBonusIsLostToAFasterRivalLapOnly() throws Exception
    {
        game.press(GameHarness.FIRE);
        game.waitState(51, 2000);
        game.choose(1); // race again
        race = game.raceStarted();
        player = game.get(race, "player");
        game.stop(); // nothing moves while the finish is scored
        Object[] racers = (Object[]) game.get(race, "racers");
        Method finish = race.getClass().getMethod("finishRace", new Class[] { boolean.class });
        int[] rivalLaps = { 90, 110 }; // the player's best is 100; a rival's unfinished lap (0) is no time
        for (int k = 0; k < rivalLaps.length; k++)
        {
            put(player, "place", 4, "lapTimes", new int[] { 120, 100 });
            for (int i = 1; i < racers.length; i++)
            {
                put(racers[i], "lapTimes", new int[] { i == 1 ? rivalLaps[k] : 150, 0 });
            }
            put(race, "points", 0, "score", 0);
            finish.invoke(race, new Object[] { Boolean.FALSE });
            assertEquals("bonus against a rival lap of " + rivalLaps[k], k * 2000, num(race, "points"));
        }
    }
}
