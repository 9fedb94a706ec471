/*
 * Drives the player's fire and '0' keys through Phone and checks the effects on save bytes, unit
 * flags, the HUD and the tile grid. Each test first calls ready, which reloads the level through
 * EnemyTest.fresh and freezes unit slots 1..16, then EnemyTest.resume before pressing keys. act
 * waits for bit 0x10 of the player's flags to clear, which the tests take as the action having
 * ended, and count tallies units by category.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.Test;

/**
 * The pack's player states (saveData[5]): 0 hands, 1 sword, 2 throw (ammo saveData[12], shot
 * type 4), 3 hammer; 4..6 use ammo nothing refills. Map 0 has a breakable wall (tile type 3) on
 * cell (6,5). The enemies are held still (Actor.flags 2) so that only the player acts.
 */
class PlayerActionTest {

    static final int TILE = EnemyTest.TILE;

    static int fire() {
        return AppState.instance.getKeyCode(Canvas.FIRE);
    }

    /** Pauses, reloads the level, holds the enemies and puts the player on a cell, facing dir, in state s. */
    static void ready(int col, int row, int dir, int s) throws Exception {
        EnemyTest.fresh(col, row);
        // Slot 0 is left out, so only slots 1..16 get bit 2.
        for (int slot = 1; slot <= 16; slot++) {
            ((Actor) Game.units[slot]).flags |= 2;
        }
        // heading and moveFlags as a walk toward dir leaves them; update derives dirIndex from them
        Game.player.heading = new int[] {192, 0, 64, 128}[dir];
        Game.player.moveFlags = 1 << dir;
        // Clears bits 0x10 and 0x80, so a test does not start with the action bit that act waits
        // on still set from an earlier test.
        Game.player.flags &= ~0x90;
        // The state goes into both saveData[5] and stateIndex, because the tests check that the
        // two agree.
        Game.saveData[5] = (byte) s;
        Game.player.stateIndex = s;
    }

    /** Presses fire and waits for the action to end. */
    static void act() throws Exception {
        Phone.hold(fire(), 1);
        // EnemyTest.within bounds the wait at 20 frames; an action that runs longer fails the
        // test.
        assertTrue(EnemyTest.within(20, () -> (Game.player.flags & 0x10) == 0), "the action ends");
    }

    static int count(int order) {
        int n = 0;
        for (int slot = 1; slot <= 16; slot++) {
            // Counts units in slots 1..16 that have bit 8 of their flags set and whose category
            // equals order; count(10) finds the thrown shot and count(0) the wall's effect.
            n += (((Actor) Game.units[slot]).flags & 8) != 0 && Game.units[slot].category == order ? 1 : 0;
        }
        return n;
    }

    @Test
    void fireStrikesTowardTheFacingAndHurtsTheEnemyThere() throws Exception {
        // The sword facing left: the swing is the right one mirrored, and the walker 28 px to the
        // right, behind the player, is not hurt.
        ready(12, 6, 3, 1);
        MapUnit walker = EnemyTest.find(1, 0);
        // Positions are in 8-bit fixed point (the tests shift right by 8 to get pixels), so 28 <<
        // 8 is 28 px.
        walker.posX = Game.player.posX + (28 << 8);
        walker.posY = Game.player.posY;
        EnemyTest.resume();
        Phone.hold(fire(), 1);
        // The expected swing is entry 75*4 + 3 = 303 of Game.animStates.
        assertEquals(Game.animStates[75 * 4 + 3], Actor.currentStateIndex(Game.player), "the sword's swing");
        assertEquals(2, Game.player.mirror, "facing left");
        assertTrue(EnemyTest.within(20, () -> (Game.player.flags & 0x10) == 0));
        assertEquals(3, walker.health, "not behind");
        // In front, it takes the sword's 2.
        walker.posX = Game.player.posX - (28 << 8);
        act();
        // The walker's health goes from 3 to 1, so the sword takes 2.
        assertEquals(1, walker.health);
        Phone.ticks(2);
        assertEquals(0, Actor.currentStateIndex(Game.player), "back to the body");
    }

    @Test
    void throwingUsesOneAmmoPerPressThenFallsBackToTheSword() throws Exception {
        ready(9, 6, 1, 2);
        // Two ammo, so the first press throws and the second uses the last one.
        Game.saveData[12] = 2;
        MapUnit walker = EnemyTest.find(1, 0);
        // Cell (12,6) is three cells right of the player at (9,6), in the shot's path.
        EnemyTest.put(walker, 12, 6);
        EnemyTest.resume();
        act();
        assertEquals(1, Game.saveData[12], "one ammo a press");
        assertEquals(1, count(10), "the shot");
        // The player keeps the full health that maxHealthFor(0) gives.
        assertEquals(Game.maxHealthFor(0), EnemyTest.health(), "which spares the player");
        MapUnit shot = EnemyTest.find(10, -1);
        int x = shot.posX;
        Phone.ticks(2);
        // The shot must cover more than 16 px in two frames and stay on the player's row.
        assertTrue(shot.posX > x + (16 << 8), "flies right");
        assertEquals(shot.posY, Game.player.posY);
        assertTrue(EnemyTest.within(20, () -> walker.health == 0), "and hurts the walker in its way");
        assertEquals(1, Game.hud[3], "the HUD shows the ammo left");
        act();
        assertEquals(0, Game.saveData[12]);
        // With none left the press falls back to state 1 and throws nothing.
        assertTrue(EnemyTest.within(40, () -> count(10) == 0));
        act();
        assertEquals(1, Game.saveData[5]);
        assertEquals(1, Game.player.stateIndex);
        assertEquals(0, count(10));
        assertEquals(1, Game.hud[2], "the HUD shows state 1");
    }

    @Test
    void keyZeroCyclesTheStatesThePlayerCanUse() throws Exception {
        ready(2, 2, 2, 0);
        Game.saveData[12] = 0;
        EnemyTest.resume();
        // With saveData[12] at 0, starting from state 0, each press steps to 1, then 3, then back
        // to 0.
        int[] order = {1, 3, 0};
        for (int s : order) {
            Phone.hold('0', 1);
            assertEquals(s, Game.saveData[5], "without ammo, 2 and 4..6 are skipped");
            assertEquals(s, Game.player.stateIndex);
            assertEquals(s, Game.hud[2]);
        }
        Game.saveData[12] = 1;
        // From 0, the first press gives 1 and the second gives 2, now that there is one ammo.
        Phone.hold('0', 1);
        Phone.hold('0', 1);
        assertEquals(2, Game.saveData[5], "with ammo, 2 is used");
        assertEquals(1, Game.hud[3]);
    }

    @Test
    void theHammerBreaksTheWeakWall() throws Exception {
        // Row-major index of cell (6,5) in a 16-cell-wide grid: 5*16 + 6 = 86.
        int cell = 5 * 16 + 6;
        ready(5, 5, 1, 1);
        EnemyTest.resume();
        // 2 | 3 << 2 = 14: the low two bits hold 2 and the bits above hold tile type 3.
        assertEquals(2 | 3 << 2, UiEngine.tileGrid[cell], "a breakable cell of tile type 3");
        act();
        assertEquals(2 | 3 << 2, UiEngine.tileGrid[cell], "the sword does not break it");
        Game.saveData[5] = 3;
        Game.player.stateIndex = 3;
        Phone.hold(fire(), 1);
        assertTrue(EnemyTest.within(10, () -> UiEngine.tileGrid[cell] == 0), "the hammer does");
        assertEquals(1, count(0), "with an effect");
        assertEquals(1, UiEngine.tileMaps[0].cells[cell], "drawn as floor (sheet tile 0)");
        assertTrue(EnemyTest.within(20, () -> (Game.player.flags & 0x10) == 0));
        Phone.hold(AppState.instance.getKeyCode(Canvas.RIGHT), 10);
        // TILE is EnemyTest's cell size in fixed point, so the player must end more than 4 px
        // inside column 6, where the wall stood.
        assertTrue(Game.player.posX > 6 * TILE + (4 << 8), "the way into the cell is open");
    }
}
