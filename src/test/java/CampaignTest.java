/*
 * Plays the campaign through the Phone helper on one boot, with JUnit running the tests in name
 * order so each starts on the screen and with the saved state the one before left. record2 reads
 * the stored progress straight from record 2, while loaded, clearMessages and fly take the game
 * from a briefing into a running stage and past any message over it. Objectives are met by writing
 * GameCanvas.bonusB and the counters array directly, and a landing is provoked by placing the hero
 * just outside the AirUnit base bounds. The last test restarts every stage through the pause menu
 * and checks what each one loads against its objective.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign: a new campaign's first stage won and scored, the next one lost, Continue after a
 * restart, and every stage's data against its objective; one boot, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    /** Record 2 as the game stores it: stages cleared (byte 1) and the campaign total (int at 4). */
    static int[] record2() throws Exception {
        // GameCanvas.loadRecord is called by reflection with record number 2, and its result is
        // cast to ByteArrayInputStream.
        ByteArrayInputStream in = (ByteArrayInputStream) Phone.call("GameCanvas", "loadRecord", new Class<?>[] {int.class}, 2);
        DataInputStream d = new DataInputStream(in);
        // The first byte is skipped; the second holds the number of stages cleared.
        d.readByte();
        int cleared = d.readByte();
        // Skipping the short in bytes 2 and 3 leaves the stream at offset 4 (1 + 1 + 2), where the
        // campaign total is read as a big-endian int.
        d.readShort();
        return new int[] {cleared, d.readInt()};
    }

    /** Waits until a level has loaded and runs (flying, or a tutorial message over it). */
    static void loaded() throws Exception {
        // Polls appState every 50 ms for at most 20 s; both 4 and 8 count as loaded, so a stage
        // that opens with a message over it still passes.
        long t0 = System.currentTimeMillis();
        int s = Phone.num("GameCanvas", "appState");
        while (s != 4 && s != 8 && System.currentTimeMillis() - t0 < 20000) {
            Thread.sleep(50);
            s = Phone.num("GameCanvas", "appState");
        }
        assertTrue("level loaded", s == 4 || s == 8);
        // Once the state is reached, the helper still waits 300 ms before it returns.
        Thread.sleep(300);
    }

    /** Closes the message shown over the flight, if any. */
    static void clearMessages() throws Exception {
        // Dismisses at most ten times and stops as soon as appState leaves 8; a message that keeps
        // reopening fails the test with GameCanvas.frameCounter's value in the text rather than
        // looping forever.
        for (int i = 0; i < 10 && Phone.num("GameCanvas", "appState") == 8; i++) {
            Phone.dismiss();
        }
        if (Phone.num("GameCanvas", "appState") == 8) {
            throw new AssertionError("message " + Phone.num("GameCanvas", "frameCounter") + " stays open");
        }
    }

    /** Selects the entry of the briefing once it has scrolled through, which loads the stage. */
    static void fly() throws Exception {
        // Requires screen 21 first, then waits up to 30 s for GameCanvas.autoAdvance to turn true
        // before pressing FIRE, and finally waits for the stage to run.
        assertTrue("briefing", Phone.at(21));
        assertTrue("briefing scrolled through", waitTrue("autoAdvance", 30000));
        Phone.key(Phone.FIRE);
        loaded();
    }

    /**
     * Reads the named GameCanvas field as a Boolean every 50 ms and returns false once more than
     * ms milliseconds pass without it turning true; if it is already true, it returns true at
     * once.
     */
    static boolean waitTrue(String field, long ms) throws Exception {
        long t0 = System.currentTimeMillis();
        while (!((Boolean) Phone.get("GameCanvas", field)).booleanValue()) {
            if (System.currentTimeMillis() - t0 > ms) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    @Test
    public void a_stageWonAtBaseRaisesSavedProgressAndShowsScore() throws Exception {
        // menuSelectY holds the selected entry's label: 10 with no saved progress, and RIGHT
        // leaving it at 10 shows there is no second entry to move to.
        Phone.toMainMenu(true);
        Phone.open(1, 2);
        assertEquals("fresh: new game only", 10, Phone.num("GameCanvas", "menuSelectY"));
        Phone.key(Phone.RIGHT);
        assertEquals("no continue without progress", 10, Phone.num("GameCanvas", "menuSelectY"));
        Phone.key(Phone.FIRE);
        // FIRE on the new game entry must already have written record 2 with zero stages cleared,
        // before the briefing appears.
        assertEquals("new campaign saved at stage 0", 0, record2()[0]);
        fly();
        assertEquals(0, Phone.num("GameCanvas", "currentStage"));
        assertEquals(3, Phone.num("GameCanvas", "stageMode"));
        // The tutorial's opening hints, one after another, until it waits for a turn to the right.
        long t0 = System.currentTimeMillis();
        // Closes each hint as it comes until GameCanvas.elapsedMs2 reads -1, giving up after 30 s;
        // the final clearMessages closes a hint still open when the loop ends, so the flight is
        // running when the counters are written.
        while (((Long) Phone.get("GameCanvas", "elapsedMs2")).longValue() != -1 && System.currentTimeMillis() - t0 < 30000) {
            clearMessages();
            Thread.sleep(50);
        }
        clearMessages();

        // Six under bonusB and six under counter 9 meet the first stage's objective, which must
        // bring up message 107 within 3 s.
        Phone.set("GameCanvas", "bonusB", Integer.valueOf(6));
        Phone.counters()[9] = 6; // stand-in for six bunkers bombed
        assertEquals("objective met: back to base", 107, Phone.message(3000));
        // From the west, just outside the airfield near its south edge, flying east into it.
        Phone.place(Phone.get("GameCanvas", "hero"), AirUnitZone.minX() - 8, AirUnitZone.maxY() - 12);
        // Message 107 is dismissed only after the hero has been placed, so the flight resumes from
        // that spot.
        Phone.dismiss();
        assertEquals("landed: won", 110, Phone.message(15000));
        // timeLeft is read in milliseconds while message 110 is still open, then cut to whole
        // seconds by integer division; the expected score below uses this same value.
        long seconds = ((Long) Phone.get("GameCanvas", "timeLeft")).longValue() / 1000;
        Phone.dismiss();

        assertTrue("stage score screen", Phone.at(23));
        assertEquals("one stage cleared", 1, Phone.num("GameCanvas", "continueCount"));
        int score = Phone.num("GameCanvas", "lastScore");
        // The expected score is 9000 minus 10 per second, clamped at 0: for example, 95 s gives
        // 9000 - 950 = 8050, and from 900 s on the expected score is 0.
        assertEquals("6 ground targets x 1500 - 10 per second", Math.max(0, 9000 - (int) seconds * 10), score);
        // The saved record must now show one stage cleared and a total equal to this stage's
        // lastScore.
        assertEquals("progress saved", 1, record2()[0]);
        assertEquals("total saved", score, record2()[1]);
        Phone.key(Phone.FIRE);
        assertTrue("next briefing", Phone.at(21));
        // FIRE on the score screen leads to the next briefing, whose first menu item is label 70.
        assertEquals("stage 2's title", 70, ((int[]) Phone.get("GameCanvas", "menuItems"))[0]);
    }

    @Test
    public void b_stageLostShowsLossThenHighScores() throws Exception {
        // The total is taken before the flight, so the check below can show that the lost run does
        // not change it.
        int total = record2()[1];
        fly();
        assertEquals(1, Phone.num("GameCanvas", "currentStage"));
        // Losing the hero must lead through the high-score screens, and afterwards record 2 keeps
        // both the cleared count and the total.
        Phone.heroDestroyed();
        Phone.throughHighScores();
        assertEquals("progress kept", 1, record2()[0]);
        assertEquals("total kept", total, record2()[1]);
    }

    @Test
    public void c_continueAfterRestartResumesSavedStage() throws Exception {
        // From the screen the lost stage left, entry 0 and FIRE lead back to the main menu, screen
        // 0.
        Phone.pick(0);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.at(0));
        assertNotNull("main menu labels loaded again", ((String[]) Phone.get("GameCanvas", "s_Texts_"))[1]);
        // Closed and started again: the progress fields as a fresh start has them, then the
        // start-up's own read of record 2.
        Phone.set("GameCanvas", "continueCount", Byte.valueOf((byte) 0));
        // continueCount reading 1 after loadSettings shows that the value came from record 2 and
        // was not kept from the earlier tests.
        Phone.set("GameCanvas", "unlockedMapCount", Byte.valueOf((byte) 1));
        Phone.set("GameCanvas", "bombType", Byte.valueOf((byte) 0));
        Phone.set("GameCanvas", "currentStage", Integer.valueOf(0));
        Phone.set("GameCanvas", "bestScore", Integer.valueOf(0));
        Phone.call("GameCanvas", "loadSettings", new Class<?>[0]);
        assertEquals(1, Phone.num("GameCanvas", "continueCount"));

        Phone.open(1, 2);
        // With progress saved, the menu opens on label 11 instead of 10.
        assertEquals("continue offered and preselected", 11, Phone.num("GameCanvas", "menuSelectY"));
        // Choosing label 10 with progress saved must show screen 3 first; label 24 there returns
        // to screen 2 and leaves one stage cleared in record 2.
        Phone.pick(10);
        Phone.key(Phone.FIRE);
        assertTrue("new game over progress asks first", Phone.at(3));
        Phone.pick(24);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.at(2));
        assertEquals("answered no: progress kept", 1, record2()[0]);

        // Label 11 opens the briefing whose first item is 70, the same one test a ended on.
        Phone.pick(11);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.at(21));
        assertEquals("stage 2's briefing", 70, ((int[]) Phone.get("GameCanvas", "menuItems"))[0]);
        fly();
        assertEquals("stage 2 flown", 1, Phone.num("GameCanvas", "currentStage"));
        assertEquals(3, Phone.num("GameCanvas", "stageMode"));
        // After loading, bestScore must equal the total in record 2, so the campaign total carries
        // over into the resumed stage.
        assertEquals("total carried on", record2()[1], Phone.num("GameCanvas", "bestScore"));
    }

    @Test
    public void d_secondStageWonShowsTheUnlockNoticeBeforeTheScore() throws Exception {
        // Continues the flight that test c started on the second stage; five under counter 6 meets
        // its objective.
        clearMessages();
        Phone.counters()[6] = 5; // stand-in for five planes shot down
        assertEquals(107, Phone.message(3000));
        // The landing repeats test a's placement and timing.
        Phone.place(Phone.get("GameCanvas", "hero"), AirUnitZone.minX() - 8, AirUnitZone.maxY() - 12);
        Phone.dismiss();
        assertEquals(110, Phone.message(15000));
        Phone.dismiss();
        // Winning the second stage shows screen 5 before the score screen, with unlockedMapCount
        // at 2 and record 2 now at two stages cleared.
        assertTrue("unlock notice", Phone.at(5));
        assertEquals("a second free battle map unlocked", 2, Phone.num("GameCanvas", "unlockedMapCount"));
        Phone.key(Phone.FIRE);
        assertTrue("then the stage score", Phone.at(23));
        assertEquals(2, record2()[0]);
    }

    /** Counts the loaded objects per objective counter, and the enemies' among them. */
    static int count(List<Object> objs, int counter) throws Exception {
        // This count ignores which side an object belongs to; enemies adds the condition that
        // fireMode is not 0.
        int n = 0;
        for (Object o : objs) {
            n += Phone.num(o, "counterIndex") == counter ? 1 : 0;
        }
        return n;
    }

    static int enemies(List<Object> objs, int counter) throws Exception {
        int n = 0;
        for (Object o : objs) {
            n += Phone.num(o, "counterIndex") == counter && Phone.num(o, "fireMode") != 0 ? 1 : 0;
        }
        return n;
    }

    /** Pauses the flight and restarts it on stage n, through the pause menu's restart. */
    static List<Object> load(int n) throws Exception {
        // Pauses by holding key 42 for 300 ms, then writes the stage number into both currentStage
        // and bombType before restart entry 23 of screen 16 is picked.
        clearMessages();
        Phone.hold(42, 300);
        assertTrue("paused", Phone.at(9));
        Phone.set("GameCanvas", "currentStage", Integer.valueOf(n));
        Phone.set("GameCanvas", "bombType", Byte.valueOf((byte) n));
        Phone.set("AirUnit", "maxY", Short.valueOf((short) -1)); // set again only by the map's settings, its last section
        Phone.open(31, 16);
        Phone.pick(23);
        Phone.key(Phone.FIRE);
        // Passes if appState 3 is seen within 5 s or if appState is already at 4.
        assertTrue(Phone.waitFor("appState", 3, 5000) || Phone.num("GameCanvas", "appState") == 4);
        loaded();
        assertEquals(n, Phone.num("GameCanvas", "currentStage"));
        return Phone.objects();
    }

    @Test
    public void e_eachStageLoadsWithHeroUnitsAndReachableObjective() throws Exception {
        // FIRE on the score screen that test d left opens the next briefing, and fly enters it so
        // there is a flight to pause.
        Phone.key(Phone.FIRE);
        fly();
        // Stages run from 8 down to 0, and each is restarted from the flight the one before left.
        for (int n = 8; n >= 0; n--) {
            List<Object> objs = load(n);
            String at = "stage " + n + ": ";
            Object hero = Phone.get("GameCanvas", "hero");
            assertNotNull(at + "hero", hero);
            assertTrue(at + "hero in play", objs.contains(hero));
            assertEquals(at + "hero is counter 0 (its loss)", 0, Phone.num(hero, "counterIndex"));
            int air = 0, ground = 0;
            for (Object o : objs) {
                // air and ground count only non-hero objects whose fireMode is not 0, split by
                // their runtime class.
                if (o != hero && Phone.num(o, "fireMode") != 0) {
                    air += o.getClass().getName().equals("AirUnit") ? 1 : 0;
                    ground += o.getClass().getName().equals("Enemy") ? 1 : 0;
                }
                // Every AirUnit with hasSupport set must have a leader.
                if (o.getClass().getName().equals("AirUnit") && ((Boolean) Phone.get(o, "hasSupport")).booleanValue()) {
                    assertNotNull(at + "a plane that covers the hero has it as leader", Phone.get(o, "leader"));
                }
            }
            assertTrue(at + "enemies " + air + "+" + ground, air + ground > 0);
            // maxY was set to -1 before the restart, so a non-negative value shows that the map's
            // settings section was read.
            assertTrue(at + "map read to its end (settings applied)", AirUnitZone.maxY() >= 0);
            // The base bounds must lie within 0..cursorX and 0..cursorY and span a non-empty
            // rectangle.
            assertTrue(at + "base zone inside the map",
                AirUnitZone.minX() >= 0 && AirUnitZone.maxX() <= Phone.num("GameCanvas", "cursorX")
                && AirUnitZone.minY() >= 0 && AirUnitZone.maxY() <= Phone.num("GameCanvas", "cursorY")
                && AirUnitZone.minX() < AirUnitZone.maxX() && AirUnitZone.minY() < AirUnitZone.maxY());
            boolean timed = ((Boolean) Phone.get("GameCanvas", "isRecordSaved")).booleanValue();
            long limit = ((Long) Phone.get("GameCanvas", "timeLimit")).longValue();
            // A stage counts as timed only when isRecordSaved is true and timeLimit is positive,
            // and this must hold exactly for n = 4 and n = 7.
            assertEquals(at + "time limit only on stages 4 and 7 (the 5th and 8th)", n == 4 || n == 7, timed && limit > 0);
            // Each stage's objective counter must have enough objects loaded; stages 3 and 4
            // require that their counter holds only objects with fireMode 0, and stage 7 has no
            // check here beyond its time limit.
            switch (n) {
                case 0:
                    assertTrue(at + "six targets under 9", enemies(objs, 9) >= 6 && ground > 0);
                    break;
                case 1:
                    assertTrue(at + "five planes under 6 and 11", enemies(objs, 6) + enemies(objs, 11) >= 5);
                    break;
                case 2:
                    assertTrue(at + "target 3", enemies(objs, 3) >= 1);
                    break;
                case 3:
                    assertTrue(at + "own escorts under 7", count(objs, 7) >= 1 && enemies(objs, 7) == 0);
                    break;
                case 4:
                    assertTrue(at + "4 own objects under 10 can be lost", count(objs, 10) >= 4 && enemies(objs, 10) == 0);
                    break;
                case 5:
                    assertTrue(at + "target 2 and 13 planes", enemies(objs, 2) >= 1 && enemies(objs, 6) + enemies(objs, 11) >= 13);
                    break;
                case 6:
                    assertTrue(at + "target 8", enemies(objs, 8) >= 1);
                    break;
                case 8:
                    assertTrue(at + "target 1", enemies(objs, 1) >= 1);
                    break;
                default:
                    break;
            }
            // On a timed stage the flight is paused, timeLeft is set to 1500 ms and play resumes
            // with entry 30, after which message 107 must appear within 5 s; dismissing it leaves
            // the flight running for the next load.
            if (timed) {
                // Stand-in for the minutes of holding out: the last second and a half of the limit.
                clearMessages();
                Phone.hold(42, 300);
                assertTrue(Phone.at(9));
                Phone.set("GameCanvas", "timeLeft", Long.valueOf(1500));
                Phone.pick(30);
                Phone.key(Phone.FIRE);
                assertEquals(at + "held out: objective met", 107, Phone.message(5000));
                Phone.dismiss();
            }
        }
    }

    /** The base zone, AirUnit's static bounds. */
    static final class AirUnitZone {
        /**
         * Each call reads the AirUnit static afresh, because load resets maxY and every stage sets
         * the bounds again.
         */
        static int minX() throws Exception {
            return Phone.num("AirUnit", "minX");
        }

        static int minY() throws Exception {
            return Phone.num("AirUnit", "minY");
        }

        static int maxX() throws Exception {
            return Phone.num("AirUnit", "maxX");
        }

        static int maxY() throws Exception {
            return Phone.num("AirUnit", "maxY");
        }
    }
}
