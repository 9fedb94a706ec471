/*
 * Smoke tests on a started game. One checks that the level loads and that arrow keys move the
 * player until the left wall stops it. The other checks that pauseApp freezes
 * UiEngine.frameCounter until startApp lets it advance again.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void levelLoadsAndPlayerWalksUntilAWall() throws Exception {
        Phone.start();
        assertTrue(UiEngine.layerCount > 0 && UiEngine.tileGrid != null, "level loaded");
        int x = Game.player.posX;
        Phone.hold(AppState.instance.getKeyCode(Canvas.RIGHT), 5);
        assertTrue(Game.player.posX > x, "right moves the player");
        // The map's left wall stops a long walk left.
        Phone.hold(AppState.instance.getKeyCode(Canvas.LEFT), 60);
        int stopped = Game.player.posX;
        Phone.hold(AppState.instance.getKeyCode(Canvas.LEFT), 5);
        assertEquals(stopped, Game.player.posX, "the wall stops the player");
        // The stopping x must be at least 36 px.
        assertTrue(stopped >> 8 >= 36, "the player stays out of the wall");
    }

    @Test
    void pauseStopsTheTicks() throws Exception {
        Phone.start();
        ((MainApp) AppState.midlet).pauseApp();
        // One tick lets a frame already under way finish before the counter is sampled.
        Phone.ticks(1);
        int frame = UiEngine.frameCounter;
        Thread.sleep(300);
        assertEquals(frame, UiEngine.frameCounter);
        ((MainApp) AppState.midlet).startApp();
        Phone.ticks(2);
        assertTrue(UiEngine.frameCounter > frame);
    }
}
