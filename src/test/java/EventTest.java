/*
 * Checks two map 1 scripts in the running game. An event shape on column 4 opens its text only
 * once and records that as a bit in saveData. The boss's death runs a cutscene, ends the level and
 * removes the goal, and the stored record marks the game ended.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.Test;

/** Map 1: event 1 (text 263) across column 4; the boss (type 9) and the goal in the east room. */
class EventTest {

    @Test
    void anEventShapeShowsItsTextOnce() throws Exception {
        ExitTest.enter(1, 1);
        EnemyTest.put(Game.player, 3, 2);
        EnemyTest.resume();
        assertTrue(ExitTest.walkUntil(Canvas.RIGHT, 20, () -> Game.message == 263));
        DoorTest.close();
        assertTrue(UiEngine.isBitSet(Game.saveData, 1, 0, 1, Game.bitTable), "recorded as shown");
        // Walking left twelve ticks takes the player back across the event column before the
        // second try.
        Phone.hold(AppState.instance.getKeyCode(Canvas.LEFT), 12);
        assertFalse(ExitTest.walkUntil(Canvas.RIGHT, 12, () -> Game.message != -1), "not again");
    }

    @Test
    void theBossDeathEndsTheGameWhichIsSaved() throws Exception {
        ExitTest.enter(1, 1);
        MapUnit boss = EnemyTest.find(1, 9);
        EnemyTest.put(Game.player, 9, 3);
        boss.posX = Game.player.posX;
        boss.posY = Game.player.posY - (18 << 8);
        // Health 1, so the single strike kills the boss.
        boss.health = 1;
        EnemyTest.resume();
        Phone.hold(AppState.instance.getKeyCode(Canvas.FIRE), 1);
        // stateFlags bit 512 is set while the death cutscene runs.
        assertTrue(EnemyTest.within(5, () -> (Game.stateFlags & 512) != 0), "its death cutscene");
        assertTrue(EnemyTest.within(140, () -> Game.gameState != 0), "then the level's end");
        assertTrue(EnemyTest.within(5, () -> Game.message == 292), "the goal plays out: the end");
        assertEquals(4, Game.gameState);
        assertNull(EnemyTest.find(3, 1), "the goal is gone");
        // Reads back what was written to storage, not the live saveData.
        byte[] record = ExitTest.saved();
        assertEquals(1, record[32], "saved as ended");
        assertEquals(4, record[31] & 4, "the next round's units are tougher");
    }
}
