/*
 * Drives the single booted game from its main menu (screen 0) through the help, about, purchase
 * check and exit screens, with each test starting on the screen the previous one left. Game state
 * is read through Phone's reflection helpers, because the game classes live in the emulator's
 * MIDlet class loader. Drawing is checked by counting light pixels in screen rectangles. Only the
 * first test boots, so the name order must hold and exit must stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Help, about, the purchase check and exit, opened from the main menu as a user does; one boot, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
    @Test
    public void a_helpShowsItsTextsAndScrolls() throws Exception {
        // Boots the emulator if no earlier test in this JVM has, then answers the sound prompt
        // with sound on.
        Phone.toMainMenu(true);
        Phone.open(3, 7);
        // Every help text id from 33 to 62 must be loaded while help is shown.
        String[] texts = (String[]) Phone.get("GameCanvas", "s_Texts_");
        for (int id = 33; id <= 62; id++) {
            assertNotNull("help text " + id, texts[id]);
        }
        // light counts pixels whose red, green and blue values are all above 180, so over 200 here
        // means lines of text were drawn.
        assertTrue("help lines drawn", Phone.light(20, 100, 200, 120) > 200);
        Phone.key(Phone.DOWN);
        assertTrue("scrolled down", Phone.num("GameCanvas", "scrollY") > 0);
        Phone.key(Phone.UP);
        // UP must undo DOWN exactly, bringing scrollY back to 0 rather than just lowering it.
        assertEquals("scrolled back up", 0, Phone.num("GameCanvas", "scrollY"));
        Phone.key(Phone.FIRE);
        // at(0) also waits for the fade to end, so the next test's keys are not dropped.
        assertTrue(Phone.at(0));
    }

    @Test
    public void b_aboutShowsTheVersionAndText132() throws Exception {
        Phone.open(4, 6);
        // While the about screen shows, playerName holds the version string.
        assertEquals("1.0.0", Phone.get("GameCanvas", "playerName"));
        assertTrue(((String[]) Phone.get("GameCanvas", "s_Texts_"))[132].indexOf("V1.0.0") >= 0);
        assertTrue("\"V1.0.0\" drawn at the top left", Phone.light(20, 62, 50, 20) > 20);
        assertTrue("text 132 drawn", Phone.light(10, 80, 220, 60) > 100);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.at(0));
    }

    @Test
    public void c_purchaseCheckStaysClosedUnpaidAndOpensPaid() throws Exception {
        Phone.pick(112);
        Phone.key(Phone.FIRE);
        // The purchase check replaces the game canvas with a plain LCDUI Form.
        assertEquals("purchase screen", "javax.microedition.lcdui.Form", Phone.current().getClass().getName());
        // command finds the labelled Command through Displayable.getCommands and hands it to the
        // display's commandAction, as a soft-key press would.
        Phone.command("OK");
        assertEquals("answered unpaid: back on the game", "GameCanvas", Phone.current().getClass().getName());
        assertEquals("free battle stays closed", 0, Phone.num("GameCanvas", "screenId"));
        assertEquals(Boolean.FALSE, Phone.get("MID", "isRunning"));

        // The purchase screen opens again on the next press, so an unpaid answer is not remembered
        // as paid.
        Phone.key(Phone.FIRE);
        Phone.command("Back");
        assertEquals("GameCanvas", Phone.current().getClass().getName());
        assertEquals(0, Phone.num("GameCanvas", "screenId"));

        // The paid answer is given by calling setSoundEnabled(true) on the canvas directly,
        // without a Form.
        Phone.answerPaid();
        assertTrue("paid: free battle modes open", Phone.at(11));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.at(0));
        // A second press goes straight to mode list 11, so the paid state persists without another
        // check.
        Phone.key(Phone.FIRE);
        assertTrue("and stay open", Phone.at(11));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.at(0));
    }

    @Test
    public void d_exitAsksAndDestroysTheMidlet() throws Exception {
        MIDlet mid = MIDletBridge.getCurrentMIDlet();
        assertNotNull(MIDletBridge.getMIDletContext(mid));
        Phone.open(5, 18);
        Phone.key(Phone.FIRE);
        long t0 = System.currentTimeMillis();
        // Polls every 50 ms for up to 5 s, since the MIDlet is destroyed asynchronously after the
        // confirming press.
        while (MIDletBridge.getMIDletContext(mid) != null && System.currentTimeMillis() - t0 < 5000) {
            Thread.sleep(50);
        }
        assertNull("MIDlet destroyed", MIDletBridge.getMIDletContext(mid));
    }
}
