import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Boots the real MID on MicroEmulator, headless, once per test JVM, and drives it as a user
 * does: key presses, waits and screenshots. Game classes are loaded by the emulator's MIDlet
 * class loader, so their state is read through reflection, never linked statically.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static boolean booted;

    static synchronized void boot() throws Exception {
        if (booted) {
            return;
        }
        booted = true;
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
            "--propertiesjad", "src/main/jad/app.jad", "--logCallLocation", "false", "MID"});
        long t0 = System.currentTimeMillis();
        while ((display() == null || display().getCurrent() == null) && System.currentTimeMillis() - t0 < 20000) {
            Thread.sleep(50);
        }
    }

    static DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key once the screen has settled: the game drops keys during fades. */
    static void key(int code) throws Exception {
        hold(code, 80);
        Thread.sleep(20);
    }

    static void settle() throws Exception {
        long t0 = System.currentTimeMillis();
        while (((Boolean) get("GameCanvas", "drawPending")).booleanValue() && System.currentTimeMillis() - t0 < 5000) {
            Thread.sleep(50);
        }
    }

    /** Holds a key down for the given time, as a pilot does; released on the display it was pressed on. */
    static void hold(int code, long ms) throws Exception {
        settle();
        DisplayAccess d = display();
        d.keyPressed(code);
        Thread.sleep(ms);
        d.keyReleased(code);
        Thread.sleep(100);
    }

    static Class<?> game(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    static Object get(String cls, String field) throws Exception {
        Field f = game(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int num(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    static void set(String cls, String field, Object value) throws Exception {
        Field f = game(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String cls, String method, Class<?>[] types, Object... args) throws Exception {
        Method m = game(cls).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** A field of a game object, found on its class or a superclass. */
    static Field member(Object obj, String name) throws Exception {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object obj, String field) throws Exception {
        return member(obj, field).get(obj);
    }

    static int num(Object obj, String field) throws Exception {
        return ((Number) get(obj, field)).intValue();
    }

    /** The game's objects of the loaded level, copied out of the list without moving its cursor. */
    static java.util.List<Object> objects() throws Exception {
        Object list = get("GameObject", "objectPool");
        Object[] items = (Object[]) get(list, "items");
        int n = num(list, "size");
        java.util.List<Object> out = new java.util.ArrayList<Object>();
        for (int i = 0; i < n && i < items.length; i++) {
            out.add(items[i]);
        }
        return out;
    }

    /** Waits for a message over the flight (state 8) and gives its text id; -1 on time-out. */
    static int message(long ms) throws Exception {
        return waitFor("appState", 8, ms) ? num("GameCanvas", "frameCounter") : -1;
    }

    /** Closes the shown message with a key held, as the game only takes a held key there. */
    static void dismiss() throws Exception {
        Thread.sleep(700);
        for (int i = 0; i < 20 && num("GameCanvas", "appState") == 8; i++) {
            hold(FIRE, 300);
        }
    }

    /** Waits until the game's static int field has the value; false on time-out. */
    static boolean waitFor(String field, int value, long ms) throws Exception {
        long t0 = System.currentTimeMillis();
        while (System.currentTimeMillis() - t0 < ms) {
            if (num("GameCanvas", field) == value) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** From a fresh start: splash, title, the sound prompt answered, then the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        boot();
        if (num("GameCanvas", "screenId") == 0 && num("GameCanvas", "appState") == 7) {
            return;
        }
        long t0 = System.currentTimeMillis();
        // During the splash every press is dropped; the first one after the title leaves it.
        while (num("GameCanvas", "appState") <= 2 && System.currentTimeMillis() - t0 < 20000) {
            DisplayAccess d = display();
            d.keyPressed(53);
            Thread.sleep(80);
            d.keyReleased(53);
            Thread.sleep(300);
        }
        if (!at(15)) {
            throw new AssertionError("no sound prompt");
        }
        if (!sound) {
            key(RIGHT);
        }
        // The prompt can still drop a press, so FIRE again until the main menu shows, as a user does.
        for (int i = 0; i < 5 && num("GameCanvas", "screenId") == 15; i++) {
            key(FIRE);
            waitFor("screenId", 0, 2000);
        }
        if (!at(0)) {
            throw new AssertionError("no main menu after the sound prompt");
        }
    }

    static BufferedImage screen() {
        J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage bi = new BufferedImage(dd.getFullWidth(), dd.getFullHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        dd.paintDisplayable(g, 0, 0, bi.getWidth(), bi.getHeight());
        g.dispose();
        return bi;
    }

    static void shot(String file) throws Exception {
        new File(file).getParentFile().mkdirs();
        ImageIO.write(screen(), "png", new File(file));
    }

    /** Counts the light pixels (the game's white text and arrows) in a rectangle of the screen. */
    static int light(int x, int y, int w, int h) {
        BufferedImage bi = screen();
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                int rgb = bi.getRGB(i, j);
                n += (rgb >> 16 & 255) > 180 && (rgb >> 8 & 255) > 180 && (rgb & 255) > 180 ? 1 : 0;
            }
        }
        return n;
    }

    /** Presses RIGHT until the shown entry of the current list has this label text. */
    static void pick(int label) throws Exception {
        for (int i = 0; i < 8 && num("GameCanvas", "menuSelectY") != label; i++) {
            key(RIGHT);
        }
        if (num("GameCanvas", "menuSelectY") != label) {
            throw new AssertionError("no entry " + label + " on menu " + num("GameCanvas", "screenId"));
        }
    }

    /** Waits until the menu is shown and its fade is over, so that it takes keys; false on time-out. */
    static boolean at(int menu) throws Exception {
        boolean shown = waitFor("screenId", menu, 8000) && waitFor("appState", 7, 8000);
        Thread.sleep(600);
        return shown && num("GameCanvas", "screenId") == menu;
    }

    /** Selects the entry with this label and waits for the menu it leads to. */
    static void open(int label, int menu) throws Exception {
        pick(label);
        key(FIRE);
        if (!at(menu)) {
            throw new AssertionError("menu " + menu + " did not open");
        }
    }

    /** Gives the command of this label on the current screen (a Form such as the purchase screen). */
    static void command(String label) throws Exception {
        Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object o : (java.util.Vector<?>) m.invoke(d)) {
            if (((Command) o).getLabel().equals(label)) {
                display().commandAction((Command) o, d);
                Thread.sleep(500);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** The test's paid answer to the purchase check, which only a test may give. */
    static void answerPaid() throws Exception {
        Object canvas = get("GameCanvas", "instance");
        canvas.getClass().getMethod("setSoundEnabled", boolean.class).invoke(canvas, Boolean.TRUE);
    }

    /**
     * From the main menu to the free battle mode list. The entry sits behind the purchase check,
     * which the test answers paid the first time.
     */
    static void toModes() throws Exception {
        pick(112);
        if (!((Boolean) get("MID", "isRunning")).booleanValue()) {
            answerPaid();
        } else {
            key(FIRE);
        }
        if (!at(11)) {
            throw new AssertionError("no mode list");
        }
    }

    /** From the main menu into a survival (mode 1) flight on the first map. */
    static void toFreeFlight() throws Exception {
        toModes();
        open(64, 12);
        key(FIRE);
        at(13);
        key(FIRE);
        if (!waitFor("appState", 4, 20000)) {
            throw new AssertionError("no flight");
        }
        Thread.sleep(500);
    }

    /** The objective counters, GameObject.damageCounts. */
    static int[] counters() throws Exception {
        return (int[]) get("GameObject", "damageCounts");
    }

    /** Puts a unit at a world point, flying right (heading 0). */
    static void place(Object unit, int x, int y) throws Exception {
        unit.getClass().getMethod("setPosition", int.class, int.class).invoke(unit, x, y);
        unit.getClass().getMethod("setHome", int.class, int.class).invoke(unit, x, y);
        member(unit, "heading").set(unit, Short.valueOf((short) 0));
    }

    /**
     * The hero is shot down by the game's own rules: left with 1 health, it meets an enemy plane
     * put on it, and the loop's body collision (10 health) ends it; the stage's hints on the way are
     * closed. Then the loss message 111, closed.
     */
    static void heroDestroyed() throws Exception {
        Object hero = get("GameCanvas", "hero");
        long t0 = System.currentTimeMillis();
        while (System.currentTimeMillis() - t0 < 20000) {
            if (num("GameCanvas", "appState") == 8) {
                if (num("GameCanvas", "frameCounter") == 111) {
                    break;
                }
                dismiss(); // a hint of the stage, closed as a pilot does
            }
            for (Object o : objects()) {
                if (o != hero && o.getClass() == hero.getClass() && num(o, "fireMode") != num(hero, "fireMode")
                    && ((Boolean) get(o, "isActive")).booleanValue()) {
                    member(hero, "health").set(hero, Integer.valueOf(1));
                    place(o, num(hero, "posX"), num(hero, "posY"));
                    break;
                }
            }
            Thread.sleep(100);
        }
        int shown = message(10000);
        if (shown != 111) {
            throw new AssertionError("lost: message " + shown);
        }
        dismiss();
    }

    /** After a scored game: the new-record entry if the result ranks, the table, then menu 25. */
    static void throughHighScores() throws Exception {
        int menu = 0;
        for (int i = 0; i < 100 && menu != 17 && menu != 1; i++) {
            Thread.sleep(100);
            menu = num("GameCanvas", "screenId");
        }
        if (!at(menu) || menu != 17 && menu != 1) {
            throw new AssertionError("high-score entry or table, not " + menu);
        }
        if (menu == 17) {
            key(FIRE);
            if (!at(1)) {
                throw new AssertionError("no high-score table");
            }
        }
        key(FIRE);
        if (!at(25)) {
            throw new AssertionError("no after-game menu");
        }
    }
}
