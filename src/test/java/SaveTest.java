/*
 * Checks that saved progress survives a quit and restart in the same JVM. The test walks the
 * player through map 0's exit with ExitTest, so the level change writes the save. It then damages
 * the player so the saved health and the live health differ. Finally it restarts and reads
 * position, health, key and ammo back from saveData and the HUD.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.Test;

class SaveTest {

    /**
     * Quits (destroyApp) and starts again in this JVM: init reads record 1 of "savNW" from the
     * emulator's record store, which outlives the MIDlet. The statics init restores get their
     * first values, as in a new JVM.
     */
    static void restart() throws Exception {
        MainApp app = (MainApp) AppState.midlet;
        // Pauses first and sleeps 150 ms so the loop stops ticking before destroyApp, as StartTest
        // shows a pause does.
        app.pauseApp();
        Thread.sleep(150);
        app.destroyApp(true);
        // Resets these statics to the values a new JVM starts with, so only what init reads from
        // the record store can change them.
        Game.settingsFlags = 1;
        Renderer.musicMuted = true;
        AppState.init();
        app.startApp();
        Phone.ticks(2);
    }

    static int health() {
        // Health is the short at offset 2 of saveData.
        return UiEngine.readShort(Game.saveData, 2);
    }

    @Test
    void aRestartResumesWhereTheGameWasSaved() throws Exception {
        // Into map 1 with the key, 9 health and 3 ammo for state 1: the level change saves it.
        ExitTest.enter(0, 0);
        EnemyTest.put(Game.player, 14, 5);
        Game.saveData[24] = 1;
        Game.saveData[11] = 3;
        UiEngine.writeShort(Game.saveData, 2, (short) 9);
        EnemyTest.resume();
        assertTrue(ExitTest.walkUntil(Canvas.RIGHT, 20, () -> Game.saveData[8] == 1));
        // Not saved: a later hit.
        HudTest.call("applyDamage", Game.player, 2, false);
        // 9 - 2 = 7 in memory, while the saved record still holds 9.
        assertEquals(7, health());

        restart();
        assertEquals(1, UiEngine.layerState[22], "on map 1");
        // Pixel position (72, 216) after the shift by 8, read from the save rather than from where
        // the walk ended.
        assertEquals(72, Game.player.posX >> 8, "in the middle of entrance 1");
        assertEquals(216, Game.player.posY >> 8);
        assertEquals(9, health(), "with the saved health");
        assertEquals(9, Game.hud[0]);
        assertEquals(1, Game.saveData[24], "the key");
        assertEquals(1, Game.hud[10]);
        assertEquals(3, Game.saveData[11], "the ammo");
        int x = Game.player.posX;
        Phone.hold(AppState.instance.getKeyCode(Canvas.RIGHT), 3);
        assertTrue(Game.player.posX > x, "and playing");
    }
}
