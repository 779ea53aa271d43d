import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The locale menu with Glu-Locale multi; demo and upsell modes from their ms-* keys
public class LocaleDemoUpsellTest
{
    @Test
    public void multiLocaleShowsTheLocaleMenuThenGoesOn() throws Exception
    {
        GameHarness game = GameHarness.start("Glu-Locale: multi\n");
        game.waitState(4, 20000);
        assertEquals(1, ((String[]) game.get("localeNames")).length);
        game.press(GameHarness.FIRE);
        game.waitState(6, 5000);
        assertEquals(0, ((Integer) game.get("selectedLocale")).intValue());
        game.stop();
    }

    @Test
    public void demoModeOffersItsMenuAndItsRaceSavesNothing() throws Exception
    {
        GameHarness game = GameHarness.toMainMenu("ms-demoUrl: http://localhost/demo\nms-demoMode: 1\n");
        String[] menu = (String[]) game.get("mainMenu");
        assertEquals(6, menu.length);
        game.choose(0);
        game.waitState(58, 2000);
        game.press(GameHarness.SOFT_RIGHT);
        game.waitState(22, 2000);
        game.choose(1);
        game.waitState(55, 2000);
        game.press(GameHarness.FIRE);
        game.waitState(41, 2000);
        game.press(GameHarness.FIRE);
        game.waitState(43, 2000);
        game.press(GameHarness.FIRE);
        game.waitState(101, 20000);
        Object race = game.race();
        game.set(game.get(race, "player"), "place", new Integer(1));
        race.getClass().getMethod("finishRace", new Class[] { boolean.class }).invoke(race, new Object[] { Boolean.FALSE });
        assertEquals(0, ((byte[]) game.get("trackUnlocked"))[1]);
        assertEquals(0, ((Integer) game.get("careerTrack")).intValue());
        game.waitState(44, 30000);
        game.press(GameHarness.FIRE);
        game.waitState(56, 2000);
        game.stop();
    }

    @Test
    public void upsellModeShowsMoreGames() throws Exception
    {
        GameHarness game = GameHarness.toMainMenu("ms-upSellUrl: http://localhost/more\nms-upSell: 1\n");
        assertEquals(8, ((String[]) game.get("mainMenu")).length);
        game.choose(0);
        game.waitState(52, 2000);
        assertTrue(((Integer) game.get("totalLines")).intValue() > 0);
        game.press(GameHarness.SOFT_RIGHT);
        game.waitState(22, 2000);
        game.stop();
    }
}
