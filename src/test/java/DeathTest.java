/*
 * Drives the running game by key presses to the death question and checks both answers. Yes
 * restores full health at the level's entrance and play goes on. No shuts the MIDlet down and
 * stops the loop. dieAndWaitForTheQuestion is the shared path: walk right, take a lethal hit
 * through PlayerSprite's private damage rule, then tick until panel state 34 shows message 291.
 * Each test starts the phone afresh, and the order annotation keeps the destroying test last,
 * since no game runs after it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The "no" answer ends the MIDlet, so it runs last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeathTest {

    /**
     * Maps a Canvas game action to the device key code that Phone presses.
     */
    static int key(int action) {
        return AppState.instance.getKeyCode(action);
    }

    /** Walks away from the entrance, dies, and waits for the question; returns the entrance x. */
    static int dieAndWaitForTheQuestion() throws Exception {
        // Read before walking, so the respawn can be checked against where the level first put the
        // player.
        int entrance = Game.player.posX;
        Phone.hold(key(Canvas.RIGHT), 5);
        assertTrue(Game.player.posX > entrance);
        // A 1000-point hit ends the player at once; the asserts below then check mode 3 and
        // stateFlags bit 0x10.
        HudTest.call("applyDamage", Game.player, 1000, false);
        assertEquals(3, Game.player.mode, "dead");
        assertEquals(0x10, Game.stateFlags & 0x10);
        // The death sequence runs 64 ticks, then the question opens and stays open.
        for (int i = 0; i < 100 && UiEngine.state != 34; i++) {
            Phone.ticks(1);
        }
        assertEquals(291, Game.message);
        assertEquals(34, UiEngine.state);
        // choiceState packs the asked choice in bits 8 to 15 and the current selection in bits 16
        // to 23.
        assertEquals(1, UiEngine.choiceState >> 8 & 255, "choice 1 asked");
        return entrance;
    }

    static int selection() {
        return UiEngine.choiceState >> 16 & 255;
    }

    @Test
    @Order(1)
    void yesContinuesAtTheEntranceWithFullHealth() throws Exception {
        Phone.start();
        int entrance = dieAndWaitForTheQuestion();
        assertEquals(0, selection(), "yes is preselected");
        Phone.hold(key(Canvas.RIGHT), 1);
        assertEquals(1, selection(), "right picks no");
        Phone.hold(key(Canvas.LEFT), 1);
        assertEquals(0, selection(), "left picks yes");
        // Fire is held two ticks to answer, then one free tick passes before the reply's start
        // line is read.
        Phone.hold(key(Canvas.FIRE), 2);
        Phone.ticks(1);
        assertEquals(3, UiEngine.startLine, "the reply to yes shows");
        Phone.hold(key(Canvas.FIRE), 1);
        Phone.ticks(2);
        assertEquals(-1, Game.message, "closed");
        assertEquals(0, Game.player.mode);
        // 0x4000010 covers both death bits, the 0x10 set on dying among them; both must be clear
        // after the yes.
        assertEquals(0, Game.stateFlags & 0x4000010, "the death flags are cleared");
        assertEquals(Game.maxHealthFor(0), UiEngine.readShort(Game.saveData, 2));
        assertEquals(Game.maxHealthFor(0), Game.hud[0]);
        assertEquals(entrance, Game.player.posX, "back at the entrance");
        Phone.hold(key(Canvas.RIGHT), 3);
        assertTrue(Game.player.posX > entrance, "and playing");
    }

    @Test
    @Order(2)
    void noEndsTheGame() throws Exception {
        Phone.start();
        dieAndWaitForTheQuestion();
        Phone.hold(key(Canvas.RIGHT), 1);
        Phone.hold(key(Canvas.FIRE), 2);
        Phone.ticks(1);
        assertEquals(4, UiEngine.startLine, "the reply to no shows");
        Phone.hold(key(Canvas.FIRE), 1);
        // The loop stops with the MIDlet, so wait in time rather than ticks.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        // Polls up to 50 times with 20 ms sleeps, about one second in all, for the loop thread to
        // call notifyDestroyed.
        for (int i = 0; i < 50 && !destroyed.getBoolean(AppState.midlet); i++) {
            Thread.sleep(20);
        }
        assertTrue(destroyed.getBoolean(AppState.midlet), "notifyDestroyed was called");
        assertNull(UiEngine.fontImages, "destroyApp released the game");
        // The frame counter is sampled now and again 200 ms later; an unchanged value shows no
        // frame ran meanwhile.
        int frame = UiEngine.frameCounter;
        Thread.sleep(200);
        assertEquals(frame, UiEngine.frameCounter, "the loop has stopped");
    }
}
