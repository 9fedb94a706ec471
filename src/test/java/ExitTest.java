/*
 * Checks level changes through exits and supplies helpers that the other tests share. enter loads
 * a level at an entrance with the loop paused, walkUntil holds a direction key while polling a
 * condition, and saved reads the stored record. The test crosses map 0's east exit and comes back.
 * It checks that the vertical position carries over as a fraction of the exit's height, and that
 * the player lands on the entrance edge matching the side it crossed.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.Test;

/**
 * Map 0's exit 0 on (15,5..6) leads to map 1's entrance 1, between the centres of cells 1 and 2
 * of rows 5..6, and map 1's exit 0 on (0,5..6) back to map 0's entrance 1 by cell 14.
 */
class ExitTest {

    /** Holds the key of a game action until the condition holds, at most ticks ticks. */
    static boolean walkUntil(int action, int ticks, BooleanSupplier condition) throws Exception {
        int key = AppState.instance.getKeyCode(action);
        AppState.instance.keyPressed(key);
        boolean met = EnemyTest.within(ticks, condition);
        AppState.instance.keyReleased(key);
        // One more tick after the release, so the key-up is handled before the caller reads state.
        Phone.ticks(1);
        return met;
    }

    /** Pauses and loads a level at an entrance (0: the spawn); EnemyTest.resume plays on. */
    static void enter(int level, int entrance) throws Exception {
        Phone.start();
        EnemyTest.pause();
        // loadLevel reads the level from saveData[8] and the entrance from saveData[7].
        Game.saveData[8] = (byte) level;
        Game.saveData[7] = (byte) entrance;
        Game.loadLevel();
    }

    /** Record 1 of "savNW", as a restart reads it. */
    static byte[] saved() {
        // Sized like saveData, since the record has the same layout.
        byte[] record = new byte[Game.saveData.length];
        Renderer.loadSaveData(record);
        return record;
    }

    @Test
    void exitsLeadToTheOtherLevelAndBackKeepingTheCrossingPoint() throws Exception {
        enter(0, 0);
        // 30 px below the exit's top (y 180): fraction 30 * 256 / 72 = 106 of its height.
        EnemyTest.put(Game.player, 14, 5);
        Game.player.posY = 210 << 8;
        EnemyTest.resume();
        assertTrue(walkUntil(Canvas.RIGHT, 20, () -> Game.saveData[8] == 1), "right into the exit");
        assertEquals(1, UiEngine.layerState[22], "map 1 is loaded");
        assertEquals(54, Game.player.posX >> 8, "the west edge of entrance 1: the exit was met at its west edge");
        // 180 + (72 * 106 >> 8) = 180 + 29 = 209: the same fraction of entrance 1's 72-px height.
        assertEquals(180 + (72 * 106 >> 8), Game.player.posY >> 8, "at the height it crossed");
        assertEquals(1, Game.player.dirIndex, "facing the way in");
        assertNotNull(EnemyTest.find(3, 0), "map 1's door is placed");
        assertNull(EnemyTest.find(1, 0), "map 0's walkers are gone");
        byte[] record = saved();
        assertEquals(1, record[8], "the level change is saved");
        assertEquals(1, record[7]);
        Phone.ticks(5);
        assertEquals(1, Game.saveData[8], "standing at the entrance does not leave");

        assertTrue(walkUntil(Canvas.LEFT, 20, () -> Game.saveData[8] == 0), "left into map 1's exit");
        assertEquals(0, UiEngine.layerState[22]);
        // 486 + (36 * 255 >> 8) = 486 + 35 = 521: fraction 255 puts the player at the east edge of
        // map 0's entrance 1.
        assertEquals(486 + (36 * 255 >> 8), Game.player.posX >> 8, "the east edge of map 0's entrance 1");
        assertEquals(3, Game.player.dirIndex);
        assertEquals(0, saved()[8]);
    }
}
