/*
 * Checks item pickups on map 0 in the running game. Walking onto a refill adds to state 2's ammo
 * and shows the first-pickup message once, and the item then flies above the player and leaves.
 * After a reload, the collected refill stays away while the gem counts into saveData, itemCount
 * and the HUD. Items are found by their exact cell centre among the units in play.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.Test;

/**
 * Map 0 places refills of state 2's ammo (type 5) on (5,2) and (7,2) and a gem (type 6, counted
 * into saveData[18]) on (2,5).
 */
class ItemTest {

    static final int TILE = EnemyTest.TILE;

    static int key(int action) {
        return AppState.instance.getKeyCode(action);
    }

    /** The pickup in play on a cell, or null. */
    static MapUnit at(int col, int row) {
        for (int slot = 1; slot <= 16; slot++) {
            MapUnit unit = Game.units[slot];
            // Category 2 marks pickups; the position must equal the cell centre exactly, so an
            // item that has started to move is not found.
            if ((((Actor) unit).flags & 8) != 0 && unit.category == 2
                    && unit.posX == col * TILE + TILE / 2 && unit.posY == row * TILE + TILE / 2) {
                return unit;
            }
        }
        return null;
    }

    /** Walks right until the item starts docking (mode 10). */
    static void walkOnto(MapUnit item) throws Exception {
        AppState.instance.keyPressed(key(Canvas.RIGHT));
        boolean docking = EnemyTest.within(20, () -> item.mode == 10);
        AppState.instance.keyReleased(key(Canvas.RIGHT));
        assertTrue(docking, "picked up");
    }

    @Test
    void walkingOverAnItemPicksItUpOnce() throws Exception {
        // One cell left of the first refill, with the enemies held still.
        PlayerActionTest.ready(4, 2, 1, 0);
        MapUnit refill = at(5, 2);
        int ammo = Game.saveData[12];
        EnemyTest.resume();
        walkOnto(refill);
        assertEquals(ammo + 1, Game.saveData[12], "state 2's ammo");
        assertEquals(339, Game.message, "the first pickup's message");
        // When the panel closes, the item flies to 48 px above the player, waits there and goes.
        for (int i = 0; i < 6 && Game.message != -1; i++) {
            Phone.hold(key(Canvas.FIRE), 1);
        }
        assertEquals(-1, Game.message);
        assertTrue(EnemyTest.within(30, () -> refill.mode == 9), "at the player");
        // Tolerance of 8 << 8: within 8 px of the spot.
        assertEquals(Game.player.posY - (48 << 8), refill.posY, 8 << 8, "above the player");
        assertEquals(Game.player.posX, refill.posX, 8 << 8);
        assertTrue(EnemyTest.within(30, () -> (((Actor) refill).flags & 8) == 0), "gone");
        assertEquals(ammo + 1, Game.saveData[12], "taken once");

        // A reload leaves the collected refill away; the gem counts, without the message now.
        PlayerActionTest.ready(1, 5, 1, 0);
        assertNull(at(5, 2));
        // Only the collected refill is left out; the one on (7,2) is placed again.
        assertNotNull(at(7, 2));
        int gems = Game.saveData[18];
        EnemyTest.resume();
        walkOnto(at(2, 5));
        assertEquals(gems + 1, Game.saveData[18]);
        assertEquals(gems + 1, Game.itemCount);
        assertEquals(gems + 1, Game.hud[4], "the HUD's counter");
        assertEquals(-1, Game.message);
    }
}
