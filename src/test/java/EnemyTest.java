/*
 * Checks enemy behaviour on map 0 by placing units and the player on exact cells, then letting the
 * real loop run a counted number of ticks. Helpers pause the MIDlet, reload the level and reset
 * the player, find units by category and type among slots 1 to 16, and poll a condition tick by
 * tick. The tests cover walkers turning and chasing, contact damage with knock-back, the shooter's
 * single shot, and the player's attack up to an enemy's death.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.nokia.mid.ui.DeviceControl;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.Test;

/**
 * Map 0 places walker 0 (facing up) on cell (12,9), walker 1 (facing right) on (3,9) and the
 * shooter (type 2, facing down) on (12,2). Each test reloads the level with the loop paused.
 */
class EnemyTest {

    /**
     * One 36-px cell in 8.8 fixed point: 36 << 8 = 9216.
     */
    static final int TILE = 36 << 8;

    /**
     * The sleep lets a tick in flight finish, so state is changed only between ticks.
     */
    static void pause() throws InterruptedException {
        ((MainApp) AppState.midlet).pauseApp();
        Thread.sleep(120);
    }

    static void resume() {
        ((MainApp) AppState.midlet).startApp();
    }

    /** Pauses, reloads the level and puts the player, at full health, on a cell. */
    static void fresh(int col, int row) throws Exception {
        Phone.start();
        pause();
        Game.loadLevel();
        // Clears player flag bits 0x20 and 0x40 and the mode left by earlier tests; 0x40 is the
        // knock-back the contact test waits out.
        Game.player.flags &= ~0x60;
        Game.player.mode = 0;
        // Health is a short at saveData offset 2, the value health() reads back.
        UiEngine.writeShort(Game.saveData, 2, (short) Game.maxHealthFor(0));
        put(Game.player, col, row);
    }

    static void put(Actor a, int col, int row) {
        // Cell centre in fixed point: column 12 gives 12 * 9216 + 4608 = 115200, which is pixel
        // 450.
        a.posX = col * TILE + TILE / 2;
        a.posY = row * TILE + TILE / 2;
    }

    static MapUnit find(int order, int type) {
        // Scans slots 1 to 16 only. Flag 8 marks a unit in play, category picks the kind, and a
        // negative type accepts any. The first match wins, and the result is null when none
        // matches.
        for (int slot = 1; slot <= 16; slot++) {
            MapUnit unit = Game.units[slot];
            if ((((Actor) unit).flags & 8) != 0 && unit.category == order
                    && (type < 0 || unit.typeIndex == type)) {
                return unit;
            }
        }
        return null;
    }

    static boolean alerted(MapUnit unit) {
        // Flag 32 is the alerted bit that the chase checks watch.
        return (((Actor) unit).flags & 32) != 0;
    }

    static int health() {
        return UiEngine.readShort(Game.saveData, 2);
    }

    static boolean within(int ticks, BooleanSupplier condition) throws Exception {
        // The condition is checked before each tick, so a condition already true costs no tick;
        // the final check covers the last tick.
        for (int i = 0; i < ticks && !condition.getAsBoolean(); i++) {
            Phone.ticks(1);
        }
        return condition.getAsBoolean();
    }

    @Test
    void walkersTurnAtWallsAndChaseWhatTheySee() throws Exception {
        // Walker 1 faces right with one free cell before the east wall; the player is far off.
        fresh(2, 2);
        MapUnit walker = find(1, 1);
        put(walker, 13, 9);
        resume();
        assertTrue(within(90, () -> walker.direction != 1), "the walker turns");
        // Cell 14 is the last free one before the east wall, so the walker turns at its centre: 14
        // * 9216 + 4608.
        assertEquals(14 * TILE + TILE / 2, walker.posX, "at the wall, from the last free cell");
        int y = walker.posY;
        Phone.ticks(20);
        assertNotEquals(y, walker.posY, "and walks on");
        assertFalse(alerted(walker));

        // Walker 0 sees the player three cells ahead and closes in faster than it walks.
        fresh(12, 6);
        MapUnit chaser = find(1, 0);
        resume();
        assertTrue(within(5, () -> alerted(chaser)), "seen");
        Phone.ticks(40);
        // The walker starts at row 9's centre; more than one cell above row 9's top edge means it
        // moved over one and a half cells in 40 ticks.
        assertTrue(9 * TILE - chaser.posY > TILE, "chased: " + (chaser.posY >> 8));

        // Behind the inner wall block, within reach and ahead, the player is not seen.
        fresh(5, 5);
        MapUnit blind = find(1, 1);
        put(blind, 9, 5);
        // Direction 3 aims the walker toward the player's column, so only the wall block stands
        // between them.
        blind.direction = 3;
        resume();
        Phone.ticks(10);
        assertFalse(alerted(blind));

        // Not alerted, a walker counts its tiles down in timer and pauses (mode 1) when it runs out.
        fresh(2, 2);
        MapUnit pauser = find(1, 1);
        resume();
        assertTrue(within(40, () -> pauser.mode == 2), "walking");
        pause();
        pauser.timer = 1;
        resume();
        assertTrue(within(90, () -> pauser.mode == 1), "pauses after its last tile");
        assertTrue(within(40, () -> pauser.mode == 2), "and walks on");
        assertFalse(alerted(pauser));
    }

    @Test
    void contactHurtsAndKnocksThePlayerBackWithVibration() throws Exception {
        fresh(12, 6);
        // The walker stands on the player's own cell, so contact comes within the first ticks.
        put(find(1, 0), 12, 6);
        // Reset, so the assert below reads only this hit's vibration.
        DeviceControl.lastDuration = 0;
        int y = Game.player.posY;
        resume();
        assertTrue(within(5, () -> health() < 12));
        // Full health is 12 here, and one contact takes it to 10.
        assertEquals(10, health(), "walker 0 hurts by 2");
        assertEquals(1000, DeviceControl.lastDuration, "vibration");
        Phone.ticks(2);
        // 4 << 8 is four pixels in fixed point.
        assertTrue(Game.player.posY < y - (4 << 8), "pushed along the walker's facing (up)");
        assertTrue(within(30, () -> (Game.player.flags & 0x40) == 0), "the knock-back ends");
    }

    @Test
    void shotFliesAtThePlayerHurtsItAndFreesTheShooter() throws Exception {
        // The shooter on (12,2) faces down at the player four cells away.
        fresh(12, 6);
        MapUnit shooter = find(1, 2);
        resume();
        assertTrue(within(90, () -> find(11, -1) != null), "the alerted shooter fires");
        MapUnit shot = find(11, -1);
        assertEquals(1, shooter.childCount);
        // The vertical gap before three ticks; it must shrink by more than 8 px.
        int gap = Game.player.posY - shot.posY;
        Phone.ticks(3);
        assertTrue(Game.player.posY - shot.posY < gap - (8 << 8), "toward the player");
        assertTrue(within(60, () -> health() < 12));
        assertEquals(10, health(), "the shot hurts by 2");
        // One shot may be out at a time, so a new one at the shooter means the first ended.
        assertTrue(within(60, () -> find(11, -1) != null && find(11, -1).posY < shooter.posY + TILE),
                "the freed shooter fires again");
        // Still one child: the first shot was released before the new one was counted.
        assertEquals(1, shooter.childCount);
    }

    @Test
    void theAttackHurtsKnocksBackAndKillsAnEnemy() throws Exception {
        fresh(12, 6);
        MapUnit enemy = find(1, 0);
        // saveData[9] counts damaging hits; it is read first so the total can be compared at the
        // end.
        int hits = Game.saveData[9];
        strike(enemy);
        assertEquals(2, enemy.health, "3 - 1");
        int y = enemy.posY;
        Phone.ticks(3);
        assertTrue(enemy.posY < y, "knocked back, away from the player");
        MapUnit spark = find(0, -1);
        assertTrue(spark != null && Actor.currentStateIndex(spark) == 230, "hit spark");
        assertTrue(within(20, () -> (((Actor) enemy).flags & 16) == 0), "the hurt state ends");
        strike(enemy);
        assertEquals(1, enemy.health);
        assertTrue(within(20, () -> (((Actor) enemy).flags & 16) == 0));
        // With vibration off in the settings, the last hit does not vibrate.
        Game.settingsFlags &= ~1;
        DeviceControl.lastDuration = 0;
        strike(enemy);
        // Bit value 1 of settingsFlags is vibration; it is restored right after the strike so
        // later tests vibrate again.
        Game.settingsFlags |= 1;
        assertEquals(0, enemy.health);
        assertEquals(0, DeviceControl.lastDuration);
        Phone.ticks(2);
        // Category 7 with state 230, the hit spark's state, shows the unit turned into its death
        // effect.
        assertEquals(7, enemy.category, "the unit became its death effect");
        assertEquals(230, Actor.currentStateIndex(enemy));
        assertEquals(hits + 3, Game.saveData[9], "every damaging hit is counted, the kill too");
        assertTrue(within(20, () -> (((Actor) enemy).flags & 8) == 0), "the effect ends");
    }

    /** Puts the enemy 18 px above the player, in its sweep but not touching it, and presses fire. */
    static void strike(MapUnit enemy) throws Exception {
        pause();
        Game.player.flags &= ~0x60;
        Game.player.mode = 0;
        put(Game.player, 12, 6);
        enemy.posX = Game.player.posX;
        enemy.posY = Game.player.posY - (18 << 8);
        resume();
        Phone.hold(AppState.instance.getKeyCode(Canvas.FIRE), 1);
    }
}
