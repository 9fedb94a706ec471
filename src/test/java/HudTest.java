/*
 * Checks that the HUD values in Game.hud follow health, ammo and counted items. PlayerSprite's
 * private damage and pickup rules are called through reflection between ticks, and each pickup is
 * fed a bare unit built by item with only a type set.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;

class HudTest {

    /** Calls one of PlayerSprite's own private rules (damage, pickup) between ticks. */
    static void call(String name, Object target, Object... args) throws Exception {
        // Takes the first declared method with that name, whatever its parameters, and fails the
        // test when none exists.
        for (Method m : PlayerSprite.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                MessageTest.betweenTicks(() -> {
                    try {
                        m.invoke(target, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                return;
            }
        }
        fail(name);
    }

    static MapUnit item(int type) {
        MapUnit item = new MapUnit(16);
        item.id = -1;
        item.typeIndex = type;
        return item;
    }

    @Test
    void hudFollowsHealthAmmoAndCounters() throws Exception {
        Phone.start();
        int max = Game.maxHealthFor(0);
        assertEquals(max, Game.hud[0], "full health");
        assertEquals(max, Game.hud[1]);
        // A hit of 3 sets stateFlags bit 0x2, and the next tick redraws the health.
        call("applyDamage", Game.player, 3, false);
        assertEquals(max - 3, Game.hud[0]);
        // Let type 5, the pack's refill of state 2, refill state 0's ammo (the first matching row
        // wins); type 6, the pack's gem, counts into counter 0.
        Game.stateRules[0] = 5;
        assertEquals(0, Game.hud[2], "state 0");
        int ammo = Game.hud[3];
        // The null target works only because collectItem is invoked as a static method.
        call("collectItem", null, item(5));
        assertEquals(ammo + 1, Game.hud[3], "a refill shows in the ammo");
        call("collectItem", null, item(6));
        call("collectItem", null, item(6));
        assertEquals(2, Game.hud[4], "two counted items");
    }
}
