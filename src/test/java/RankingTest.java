/*
 * Checks the high-score table against its defaults, a ranking result and results that do not rank,
 * by flying survival games on the booted phone and reading GameCanvas.highScoreValues and saved
 * record 3 through reflection. The tests share one emulator and run in name order: each starts on
 * the screen the previous one left, either the main menu or the after-game menu 25. fly picks how
 * to start a flight from that screen, and record3 snapshots the stored bytes so a later comparison
 * can show a write did or did not happen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** High scores: the defaults, a ranking result through the new-record screen, and results that do not rank. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {
    static int[] table() throws Exception {
        // Returns the game's own array, not a copy, so writes to it change the game state; it is
        // null while the table is freed.
        return (int[]) Phone.get("GameCanvas", "highScoreValues");
    }

    static byte[] record3() throws Exception {
        ByteArrayInputStream in = (ByteArrayInputStream) Phone.call("GameCanvas", "loadRecord", new Class<?>[] {int.class}, 3);
        // available() on a ByteArrayInputStream is the count of all remaining bytes, so the single
        // read fills the whole array.
        byte[] b = new byte[in.available()];
        in.read(b);
        return b;
    }

    /** A survival flight that ends with the given kills when the hero is shot down; waits for the result screen. */
    static void fly(int kills, int resultMenu) throws Exception {
        // Menu 25 is where a previous flight ended; entry 130 there starts a new flight at once,
        // skipping the main menu route and its purchase check.
        if (Phone.num("GameCanvas", "screenId") == 25) {
            Phone.pick(130);
            Phone.key(Phone.FIRE);
            assertTrue(Phone.waitFor("appState", 4, 20000));
        } else {
            Phone.toFreeFlight();
        }
        // The kill count is written straight into bonusA during the flight, before heroDestroyed
        // ends it.
        Phone.set("GameCanvas", "bonusA", Integer.valueOf(kills));
        Phone.heroDestroyed();
        // A ranking result lands on the new-record entry 17, and any other result on table 1.
        assertTrue("result screen " + resultMenu, Phone.at(resultMenu));
    }

    @Test
    public void a_defaultsOnFirstStart() throws Exception {
        Phone.toMainMenu(true);
        Phone.open(2, 1);
        // First start gives three nonzero defaults, 75000, 40000 and 10000, then seven zeros.
        assertArrayEquals(new int[] {75000, 40000, 10000, 0, 0, 0, 0, 0, 0, 0}, table());
        assertTrue("saved to record 3", record3().length > 40);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.at(0));
    }

    @Test
    public void b_rankingResultIsStoredAndReadBackAfterRestart() throws Exception {
        fly(15, 17);
        int score = Phone.num("GameCanvas", "bestScore");
        // Between 10000 and 40000, the score must slot third.
        assertTrue("score " + score, score > 10000 && score < 40000);
        assertTrue("rank and initials drawn", Phone.light(80, 108, 80, 14) > 10 && Phone.light(70, 144, 100, 40) > 30);
        Phone.key(Phone.UP);
        // cursorCells holds letter indices, so 0 is A and one UP makes it 1.
        assertEquals("first cell steps from A to B", 1, ((byte[]) Phone.get("GameCanvas", "cursorCells"))[0]);
        Phone.key(Phone.FIRE);
        assertTrue("high scores", Phone.at(1));
        Phone.key(Phone.FIRE);
        assertTrue("after-game menu", Phone.at(25));
        // Leaving the table frees it (clearScores), so opening it again reads record 3 back.
        assertEquals(null, table());
        Phone.open(2, 1);
        // The score slots in after 40000, pushing 10000 to fourth place and the last zero off the
        // ten-entry table.
        assertArrayEquals(new int[] {75000, 40000, score, 10000, 0, 0, 0, 0, 0, 0}, table());
        Phone.key(Phone.FIRE);
        assertTrue(Phone.at(0));
    }

    @Test
    public void c_emptyOrUnrankedResultLeavesTheTable() throws Exception {
        byte[] before = record3();
        fly(0, 1);
        // Zero kills go straight to the table (menu 1) and leave record 3 unchanged byte for byte.
        assertArrayEquals("empty result", before, record3());
        Phone.key(Phone.FIRE);
        assertTrue(Phone.at(25));

        // The table was freed on leaving, so loadScores refills it before it is overwritten in
        // place.
        Phone.call("GameCanvas", "loadScores", new Class<?>[0]);
        int[] full = table();
        for (int i = 0; i < 10; i++) {
            // Fills the table with 90000 down to 81000 in steps of 1000, so a result must beat
            // 81000 to rank.
            full[i] = 90000 - 1000 * i;
        }
        Phone.call("GameCanvas", "saveScores", new Class<?>[0]);
        before = record3();
        fly(20, 1);
        // The test expects 20 kills to score under 81000, so record 3 keeps its bytes.
        assertArrayEquals("unranked result", before, record3());
    }
}
