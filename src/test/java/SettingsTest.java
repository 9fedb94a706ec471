/*
 * Checks that # and * flip the music and vibration settings and that the settings are saved at
 * once. It then checks that the saved values come back after SaveTest.restart.
 * DeviceControl.lastDuration, which the stub sets on each startVibra, shows whether a hit
 * vibrated.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.nokia.mid.ui.DeviceControl;
import org.junit.jupiter.api.Test;

/** # toggles the music (Renderer.musicMuted), * the vibration (settingsFlags 1). */
class SettingsTest {

    static void press(int key) throws Exception {
        Phone.hold(key, 1);
    }

    @Test
    void musicAndVibrationKeysToggleAndSurviveARestart() throws Exception {
        Phone.start();
        assertFalse(Renderer.musicMuted, "a new game plays music");
        assertEquals(1, Game.settingsFlags & 1, "and vibrates");
        press('#');
        assertTrue(Renderer.musicMuted, "# mutes");
        press('*');
        assertEquals(0, Game.settingsFlags & 1, "* stops vibration");
        // Zeroed so a nonzero value afterwards can only come from this hit.
        DeviceControl.lastDuration = 0;
        HudTest.call("applyDamage", Game.player, 1, false);
        assertEquals(0, DeviceControl.lastDuration, "a hit does not vibrate");
        byte[] record = ExitTest.saved();
        // record[0] holds the settings: 2 with music muted and vibration off, while the health
        // short at offset 2 is still 0 because no progress was saved.
        assertEquals(2, record[0], "saved at once: muted, no vibration");
        assertEquals(0, UiEngine.readShort(record, 2), "but not the progress");

        SaveTest.restart();
        assertTrue(Renderer.musicMuted, "still muted");
        assertEquals(0, Game.settingsFlags & 1, "still without vibration");
        press('#');
        press('*');
        assertFalse(Renderer.musicMuted);
        assertEquals(1, Game.settingsFlags & 1);
        // Turning both back on must also be saved, so the second restart restores the defaults.
        SaveTest.restart();
        assertFalse(Renderer.musicMuted, "music again after a restart");
        assertEquals(1, Game.settingsFlags & 1, "and vibration");
    }
}
