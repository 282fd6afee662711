/*
 * Runs free battle on one boot, with the tests in name order so each picks up on the screen the
 * last one left. The pickers are driven with RIGHT and FIRE, and menuSelectY is read as the label
 * on show, so the entries offered are checked as label sequences. Each mode test reads its chosen
 * settings back from GameCanvas fields, then writes the counters array or destroys the hero to
 * trigger the end, and follows the screens that come after.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Free battle, answered paid: the pickers offer what the progress unlocks, and each mode starts
 * with the picked settings and ends by its own rule; one boot, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreeBattleTest {
    static int label() throws Exception {
        return Phone.num("GameCanvas", "menuSelectY");
    }

    /** The labels the list shows while RIGHT is pressed n times. */
    static int[] cycle(int n) throws Exception {
        // Records the label after each RIGHT; a list with one entry wraps onto itself, which gives
        // {68, 68} for two presses.
        int[] seen = new int[n];
        for (int i = 0; i < n; i++) {
            Phone.key(Phone.RIGHT);
            seen[i] = label();
        }
        return seen;
    }

    /** From the main menu or the after-game menu to the mode list. */
    static void toModes() throws Exception {
        // Screen 25 is the after-game menu; entry 0 there goes back to the main menu before the
        // mode list opens.
        if (Phone.num("GameCanvas", "screenId") == 25) {
            Phone.pick(0);
            Phone.key(Phone.FIRE);
            assertTrue(Phone.at(0));
        }
        Phone.toModes();
    }

    static void flying() throws Exception {
        // Waits up to 20 s for appState 4, then 300 ms more.
        assertTrue("flying", Phone.waitFor("appState", 4, 20000));
        Thread.sleep(300);
    }

    /** The enemy objects loaded under this counter, planes (AirUnit) or ground objects (Enemy). */
    static int loaded(String kind, int counter) throws Exception {
        // Counts objects of the named runtime class under the given counter whose fireMode differs
        // from the hero's, leaving the hero itself out.
        Object hero = Phone.get("GameCanvas", "hero");
        assertNotNull("hero", hero);
        List<Object> objs = Phone.objects();
        assertTrue("hero in play", objs.contains(hero));
        int n = 0;
        for (Object o : objs) {
            n += o != hero && o.getClass().getName().equals(kind) && Phone.num(o, "counterIndex") == counter
                && Phone.num(o, "fireMode") != Phone.num(hero, "fireMode") ? 1 : 0;
        }
        return n;
    }

    static void assertStillFlying(String why) throws Exception {
        // After 800 ms the game must still be at appState 4, so nothing the test just wrote has
        // ended the battle.
        Thread.sleep(800);
        assertEquals(why, 4, Phone.num("GameCanvas", "appState"));
    }

    /** A won game: message 110, then the score screen, then the after-game menu. */
    static void won() throws Exception {
        // Expects 110 within 5 s, then score screen 23, and FIRE from there to screen 25.
        assertEquals("won", 110, Phone.message(5000));
        Phone.dismiss();
        assertTrue("score screen", Phone.at(23));
        Phone.key(Phone.FIRE);
        assertTrue("after-game menu", Phone.at(25));
    }

    /** From the after-game menu, the same battle again. */
    static void again() throws Exception {
        // Label 130 on the after-game menu starts the same battle again with the same settings.
        Phone.pick(130);
        Phone.key(Phone.FIRE);
        flying();
    }

    @Test
    public void a_onlyMapsVariantsAndTargetsOfTheProgressAreOffered() throws Exception {
        Phone.toMainMenu(true);
        toModes();
        // Entry 66 leads to screen 12; with no progress, only map label 68 is offered, then one
        // variant (108) on screen 13 and one target (115) on screen 14.
        Phone.open(66, 12);
        assertEquals("fresh progress: map 1", 68, label());
        assertArrayEquals("and no other map", new int[] {68, 68}, cycle(2));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.at(13));
        assertArrayEquals("one variant", new int[] {108, 108}, cycle(2));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.at(14));
        assertArrayEquals("one target", new int[] {115, 115}, cycle(2));

        // The progress the campaign leaves after six stages (GameCanvas.updateAchievements):
        // six maps, two variants, two targets.
        Phone.set("GameCanvas", "continueCount", Byte.valueOf((byte) 6));
        Phone.set("GameCanvas", "unlockedMapCount", Byte.valueOf((byte) 6));
        Phone.set("GameCanvas", "hudScale", Byte.valueOf((byte) 6));
        assertArrayEquals("two targets", new int[] {116, 115}, cycle(2));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.at(13));
        assertArrayEquals("two variants", new int[] {109, 108}, cycle(2));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.at(12));
        assertArrayEquals("six maps, the seventh not offered", new int[] {70, 72, 74, 76, 78, 68}, cycle(6));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.at(11));
    }

    @Test
    public void b_killsModeWinsAtTheChosenKillsAndLosesWithTheHero() throws Exception {
        // Entry 63 is kills mode: map label 72 gives currentStage 2 and variant label 109 gives
        // highScore 1, so the labels run 68 + 2 × map index and 108 + variant index; two RIGHT
        // presses on screen 24 set bonusTimer to 3.
        Phone.open(63, 12);
        Phone.pick(72);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.at(13));
        Phone.pick(109);
        Phone.key(Phone.FIRE);
        assertTrue("kill count", Phone.at(24));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        flying();
        assertEquals("mode 0", 0, Phone.num("GameCanvas", "stageMode"));
        assertEquals("map 3", 2, Phone.num("GameCanvas", "currentStage"));
        assertEquals("variant 2", 1, Phone.num("GameCanvas", "highScore"));
        assertEquals("3 kills", 3, Phone.num("GameCanvas", "bonusTimer"));
        assertTrue("enough planes counted under 4", loaded("AirUnit", 4) >= 3);

        // Counter 4 at 2 of the 3 chosen kills keeps the flight going; at 3 the battle is won.
        Phone.counters()[4] = 2; // stand-in for the kills
        assertStillFlying("two kills of three");
        Phone.counters()[4] = 3;
        won();
        // continueCount stays at the 6 that test a wrote.
        assertEquals("free battle leaves the campaign progress", 6, Phone.num("GameCanvas", "continueCount"));

        again();
        assertEquals("same map", 2, Phone.num("GameCanvas", "currentStage"));
        assertEquals("same count", 3, Phone.num("GameCanvas", "bonusTimer"));
        // In this mode, losing the hero goes straight to screen 25 with no high-score screens.
        Phone.heroDestroyed();
        assertTrue("straight to the after-game menu", Phone.at(25));
    }

    @Test
    public void c_survivalModeHasNoWinAndEndsThroughTheHighScores() throws Exception {
        // Entry 64 is survival: the flight starts right after the variant, with no kill-count
        // screen, here with map label 70 (currentStage 1) and variant 108 (highScore 0).
        toModes();
        Phone.open(64, 12);
        Phone.pick(70);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.at(13));
        Phone.pick(108);
        Phone.key(Phone.FIRE);
        flying();
        assertEquals("mode 1", 1, Phone.num("GameCanvas", "stageMode"));
        assertEquals("map 2", 1, Phone.num("GameCanvas", "currentStage"));
        assertEquals("variant 1", 0, Phone.num("GameCanvas", "highScore"));
        assertTrue("planes to fight", loaded("AirUnit", 4) > 0);

        // Fifty kills under counter 4 do not end the flight; only the hero's loss does, and that
        // leads through the high scores.
        Phone.counters()[4] = 50;
        assertStillFlying("kills do not end survival");
        Phone.heroDestroyed();
        Phone.throughHighScores();
    }

    @Test
    public void d_targetModeWinsWithTheChosenTargetAndLosesWithTheHero() throws Exception {
        toModes();
        // Target mode with map label 78 (currentStage 5), variant 109 and target label 116, which
        // sets exitIndex to counter 2.
        Phone.open(66, 12);
        Phone.pick(78);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.at(13));
        Phone.pick(109);
        Phone.key(Phone.FIRE);
        assertTrue("target", Phone.at(14));
        Phone.pick(116);
        Phone.key(Phone.FIRE);
        flying();
        assertEquals("mode 2", 2, Phone.num("GameCanvas", "stageMode"));
        assertEquals("map 6", 5, Phone.num("GameCanvas", "currentStage"));
        assertEquals("variant 2", 1, Phone.num("GameCanvas", "highScore"));
        int target = Phone.num("GameCanvas", "exitIndex");
        assertEquals("the second target type's counter", 2, target);
        assertTrue("that target on the map", loaded("Enemy", target) >= 1);

        // Counters 1 and 3 belong to other target types here; only the chosen counter reaching 1
        // wins.
        Phone.counters()[1] = 1; // stand-ins for the other target types destroyed
        Phone.counters()[3] = 1;
        assertStillFlying("other targets do not win");
        Phone.counters()[target] = 1;
        won();

        again();
        // again keeps exitIndex at 2, and losing the hero in this mode also goes straight to
        // screen 25.
        assertEquals("same target", 2, Phone.num("GameCanvas", "exitIndex"));
        Phone.heroDestroyed();
        assertTrue("straight to the after-game menu", Phone.at(25));
    }
}
