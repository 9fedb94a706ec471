/*
 * Checks map 1's locked door in the running game. Touching it without the key opens message 290
 * once per touch, and the door keeps the player west of column 7. After the key on map 0 is walked
 * over and counted, the same walk on map 1 opens the door and lets the player pass. close is the
 * shared way to dismiss the panel; it waits for state 34 and presses the left soft key.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.Test;

/** Map 1's door on (7,4) opens with the key that lies on map 0's (4,5). */
class DoorTest {

    /** Closes the panel once it shows, with the left soft key. */
    static void close() throws Exception {
        assertTrue(EnemyTest.within(10, () -> UiEngine.state == 34));
        // -6 is the left soft key code, which closes the panel without paging.
        Phone.hold(-6, 1);
        Phone.ticks(2);
        // -1 means no message is open.
        assertEquals(-1, Game.message);
    }

    @Test
    void theLockedDoorRefusesOncePerTouchThenOpensWithItsKey() throws Exception {
        ExitTest.enter(1, 1);
        EnemyTest.put(Game.player, 6, 4);
        EnemyTest.resume();
        assertTrue(ExitTest.walkUntil(Canvas.RIGHT, 10, () -> Game.message == 290), "locked");
        close();
        // Holding right against the door must not raise the message again while the touch lasts.
        assertFalse(ExitTest.walkUntil(Canvas.RIGHT, 10, () -> Game.message != -1), "once per touch");
        // The player's right extent, posX plus vertices[2], must stay at or left of the door
        // cell's west edge.
        assertTrue(Game.player.posX + Game.player.vertices[2] <= 7 * EnemyTest.TILE, "the door blocks");
        // Stepping back four ticks ends the touch, so the next walk counts as a new one.
        Phone.hold(AppState.instance.getKeyCode(Canvas.LEFT), 4);
        assertTrue(ExitTest.walkUntil(Canvas.RIGHT, 10, () -> Game.message == 290), "a new touch: again");
        close();

        // Walking onto the key counts it into saveData[24], counter 6 of the HUD.
        ExitTest.enter(0, 0);
        Game.saveData[26] = 1;  // the first-pickup message was seen before
        EnemyTest.put(Game.player, 3, 5);
        EnemyTest.resume();
        assertTrue(ExitTest.walkUntil(Canvas.RIGHT, 20, () -> Game.saveData[24] == 1), "the key is taken");
        assertTrue(EnemyTest.within(60, () -> (Game.player.flags & 2) == 0), "it flies to the player");
        // hud[10] mirrors the key count.
        assertEquals(1, Game.hud[10]);

        ExitTest.enter(1, 1);
        // Category 3, type 0 is the door unit, looked up so its drawn state can be checked
        // afterwards.
        MapUnit door = EnemyTest.find(3, 0);
        EnemyTest.put(Game.player, 6, 4);
        EnemyTest.resume();
        assertTrue(ExitTest.walkUntil(Canvas.RIGHT, 30, () -> Game.player.posX > 8 * EnemyTest.TILE),
                "the door opens and lets the player through");
        assertEquals(PackData.OPEN, Actor.currentStateIndex(door), "drawn open");
        assertEquals(-1, Game.message);
    }
}
