/*
 * Checks, on one boot and in name order, where the game comes back after interruptions: MIDlet
 * pauseApp and startApp in the menus and in flight, the canvas hidden behind another Displayable,
 * and the menu music after sound is switched off from the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Pause, interruptions and the sound switch around a free-battle flight; one boot, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlightScreensTest {
    /**
     * A missing iPlayer counts as Player.CLOSED, so the state checks work before any player
     * exists.
     */
    static int player() throws Exception {
        Player p = (Player) Phone.get("GameCanvas", "iPlayer");
        return p == null ? Player.CLOSED : p.getState();
    }

    @Test
    public void a_interruptionInMenusComesBackWhereItWas() throws Exception {
        Phone.toMainMenu(true);
        assertEquals("sound on: menu music plays", Player.STARTED, player());
        // Entry 3 is selected before the interruption; FIRE afterwards must open screen 7, which
        // shows the selection survived pauseApp and startApp.
        Phone.pick(3);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(Phone.at(0));
        Phone.key(Phone.FIRE);
        assertTrue("still the main menu, on the same entry", Phone.at(7));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.at(0));
    }

    @Test
    public void b_pauseOpensMenu9AndResumeReturnsToFlight() throws Exception {
        Phone.toFreeFlight();
        Phone.hold(42, 300);
        assertTrue("pause menu", Phone.at(9));
        assertTrue("its entries drawn", Phone.light(60, 150, 120, 25) > 20);
        Phone.pick(30);
        Phone.key(Phone.FIRE);
        assertTrue("flying again", Phone.waitFor("appState", 4, 5000));
    }

    @Test
    public void c_hideAndShowDuringFlightComeBackPaused() throws Exception {
        // timeLeft is sampled before a Form replaces the canvas for 2 s; on return the game must
        // be in the pause menu, and the value may have moved by less than 1000 ms.
        long flown = ((Long) Phone.get("GameCanvas", "timeLeft")).longValue();
        Phone.display().setCurrent(new Form("call"));
        Thread.sleep(2000);
        Phone.display().setCurrent((javax.microedition.lcdui.Displayable) Phone.get("MID", "gameCanvas"));
        assertTrue("paused in the pause menu", Phone.at(9));
        long away = ((Long) Phone.get("GameCanvas", "timeLeft")).longValue() - flown;
        assertTrue("no flight time passed while hidden: " + away, away < 1000);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor("appState", 4, 5000));

        // The same must hold when the MIDlet itself is paused and started again during flight.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(500);
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("pauseApp/startApp: paused in the pause menu", Phone.at(9));
    }

    @Test
    public void d_soundOffInOptionsKeepsTheMenuMusicStopped() throws Exception {
        // From the pause menu, opens options (screen 8) and then screen 15 and picks label 120;
        // going back to the main menu through screens 9 and 19 must leave the player not started.
        Phone.open(27, 8);
        Phone.open(28, 15);
        Phone.pick(120);
        Phone.key(Phone.FIRE);
        assertTrue("back in options", Phone.at(8));
        assertFalse(((Boolean) Phone.get("GameCanvas", "isBackPressed")).booleanValue());
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.at(9));
        Phone.open(5, 19);
        Phone.pick(23);
        Phone.key(Phone.FIRE);
        assertTrue("main menu", Phone.at(0));
        assertFalse("menu music stopped", player() == Player.STARTED);
    }
}
