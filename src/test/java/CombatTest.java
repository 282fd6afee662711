import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Flying and fighting with the keys: the flying keys reach the hero, a bomb destroys the ground
 * target under it and a gun burst shoots down the plane ahead, each counted, and two bombs in a
 * row both burst; one boot, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    static Object hero() throws Exception {
        return Phone.get("GameCanvas", "hero");
    }

    /** The first loaded enemy of this class (AirUnit or Enemy). */
    static Object enemy(String kind) throws Exception {
        for (Object o : Phone.objects()) {
            if (o.getClass().getName().equals(kind) && Phone.num(o, "fireMode") != Phone.num(hero(), "fireMode")) {
                return o;
            }
        }
        throw new AssertionError("no enemy " + kind);
    }

    @Test
    public void a_flyingKeysTurnBoostAndSlowTheHero() throws Exception {
        Phone.toMainMenu(true);
        Phone.toFreeFlight();
        Object hero = hero();
        for (int i = 0; i < 100 && !((Boolean) Phone.get(hero, "isActive")).booleanValue(); i++) {
            Thread.sleep(100); // flying in from the map's edge
        }
        Phone.member(hero, "heading").set(hero, Short.valueOf((short) 180));
        Phone.hold(Phone.LEFT, 400);
        int left = Phone.num(hero, "heading");
        assertTrue("LEFT turns left (counter-clockwise): " + left, left > 180);
        Phone.hold(Phone.RIGHT, 800);
        assertTrue("RIGHT turns right", Phone.num(hero, "heading") < left);
        Phone.hold(Phone.UP, 200);
        assertTrue("UP boosts", ((Boolean) Phone.get(hero, "speedBoost")).booleanValue());
        Phone.hold(Phone.DOWN, 200);
        assertEquals("DOWN slows", 30, Phone.num(hero, "speedTarget"));
    }

    @Test
    public void b_bombDestroysTheGroundTargetUnderTheHeroAndCountsIt() throws Exception {
        Object target = enemy("Enemy");
        int counter = Phone.num(target, "counterIndex");
        int before = Phone.counters()[counter];
        int bombs = Phone.num(hero(), "lockCount");
        int tx = Phone.num(target, "offsetX");
        int ty = Phone.num(target, "offsetY");
        // Flown in from the west; the key goes down once the hero is over the target's tile.
        Phone.place(hero(), tx - 60, ty);
        Phone.member(hero(), "hitCooldown").set(hero(), Integer.valueOf(1000));
        long t0 = System.currentTimeMillis();
        while (Phone.num(hero(), "offsetX") < tx - 16 || Math.abs(Phone.num(hero(), "offsetY") - ty) > 8) {
            assertTrue("over the target", System.currentTimeMillis() - t0 < 3000);
            if (Math.abs(Phone.num(hero(), "offsetY") - ty) > 8) {
                Phone.place(hero(), tx - 60, ty);
            }
            Thread.sleep(2);
        }
        Phone.hold(51, 60);
        assertEquals("one bomb dropped", bombs - 1, Phone.num(hero(), "lockCount"));
        for (int i = 0; i < 50 && !((Boolean) Phone.get(target, "disabled")).booleanValue(); i++) {
            Thread.sleep(100); // the bomb's fall
        }
        assertTrue("target destroyed", ((Boolean) Phone.get(target, "disabled")).booleanValue());
        assertEquals("counted under its counter", before + 1, Phone.counters()[counter]);
    }

    @Test
    public void c_gunShootsDownThePlaneAheadAndCountsIt() throws Exception {
        Object plane = enemy("AirUnit");
        int counter = Phone.num(plane, "counterIndex");
        int before = Phone.counters()[counter];
        boolean hit = false;
        for (int i = 0; i < 60 && Phone.counters()[counter] == before; i++) {
            // Both put back each round: the hero away from the map's edge, where it turns back,
            // the plane 60 px straight ahead, as a chased plane would be, and the gun kept cool.
            // A body collision stuns and holds the fire for 2 s, so the rounds go on past it.
            Phone.place(hero(), 200, 300);
            Phone.place(plane, 260, 300);
            Phone.member(hero(), "reloadProgress").set(hero(), Integer.valueOf(0));
            Phone.hold(53, 250);
            hit |= Phone.num(plane, "health") < Phone.num(plane, "maxHealth");
        }
        assertTrue("gun hits cost health", hit);
        assertEquals("shot down and counted", before + 1, Phone.counters()[counter]);
    }

    @Test
    public void d_twoBombsInARowBothBurstAndFreeTheirSlots() throws Exception {
        int bombs = Phone.num(hero(), "lockCount");
        // Put back each round away from the map's edge; a stun from the dogfight holds the bombs.
        for (int i = 0; i < 40 && Phone.num(hero(), "lockCount") > bombs - 2; i++) {
            Phone.place(hero(), 200, 300);
            Phone.member(hero(), "hitCooldown").set(hero(), Integer.valueOf(1000));
            Phone.hold(51, 60);
        }
        assertEquals("two bombs dropped", bombs - 2, Phone.num(hero(), "lockCount"));
        int[][] slots = (int[][]) Phone.get("AirUnit", "lockData");
        for (int i = 0; i < 50 && (slots[0][0] != 0 || slots[1][0] != 0); i++) {
            Thread.sleep(100);
        }
        assertTrue("both bombs burst and their slots are free", slots[0][0] == 0 && slots[1][0] == 0);
    }
}
