/*
 * Checks the message panel in the running game: paging of long text, the blinking more-text mark,
 * the colour marker, the breaking of an overlong word, and how keys end the reveal, turn pages and
 * close the panel. State is changed and frames are painted between ticks with the loop paused.
 * paint draws into an offscreen image, so single pixels can be read.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.Test;

class MessageTest {

    static int key(int action) {
        return AppState.instance.getKeyCode(action);
    }

    /** Runs r with the loop stopped, so that no tick runs meanwhile. */
    static void betweenTicks(Runnable r) throws Exception {
        MainApp app = (MainApp) AppState.midlet;
        app.pauseApp();
        // 150 ms for a running tick to finish before r touches state.
        Thread.sleep(150);
        r.run();
        app.startApp();
        // Two, so that one tick has run whole.
        Phone.ticks(2);
    }

    /** One frame drawn as paint draws it; returns the pixel at (x, y). */
    static int paintAndRead(int x, int y) {
        Image image = Image.createImage(AppState.instance.getWidth(), AppState.instance.getHeight());
        AppState.instance.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Opens text 300 and waits until its first page shows. */
    static void openLongMessage() throws Exception {
        // Opening between ticks keeps the loop from acting on a half-set message.
        betweenTicks(() -> Game.showMessage(300));
        Phone.ticks(2);
        assertEquals(34, UiEngine.state, "the panel shows the text");
    }

    @Test
    void longMessagePagesByThreeRowsWithBlinkingMarkAndColour() throws Exception {
        Phone.start();
        openLongMessage();
        assertEquals(3, UiEngine.pageTotal, "9 one-row lines make 3 pages of 3 rows");
        // The panel sits at the bottom of the view, menuHeight tall, so its top is the view's
        // bottom minus that height.
        int top = UiEngine.centerY + UiEngine.viewHeight - UiEngine.menuHeight;
        // The more-text mark's first full row, at the panel's bottom right.
        int markX = UiEngine.centerX + UiEngine.menuWidth - 6 - 2;
        int markY = top + UiEngine.menuHeight - UiEngine.lineHeight + 1;
        int[] mark = new int[4];
        int[] bar = new int[1];
        for (int page = 0; page < 3; page++) {
            assertEquals(page, UiEngine.currentPage);
            int shown = page;
            betweenTicks(() -> {
                // Frame 40 is a multiple of 20, the mark's off frame, while 41 is an on frame.
                UiEngine.frameCounter = 41;
                mark[shown] = paintAndRead(markX, markY);
                UiEngine.frameCounter = 40;
                mark[3] = paintAndRead(markX, markY);
                // A pixel just inside the panel's left edge, ten rows down, shows its border
                // colour.
                bar[0] = paintAndRead(UiEngine.centerX + 1, top + 10);
            });
            if (page < 2) {
                assertEquals(0xFFFFFF, mark[page], "the mark shows while pages follow");
                assertNotEquals(0xFFFFFF, mark[3], "and blinks off one frame in 20");
                assertEquals(-1, UiEngine.lastColor, "no colour marker yet");
            } else {
                assertNotEquals(0xFFFFFF, mark[page], "no mark on the last page");
                assertEquals(5, UiEngine.lastColor, "@f at the page top");
                assertEquals(0xD03030, bar[0], "the panel edge takes palette colour 5");
            }
            // A key ends the reveal if it runs, the next one turns the page.
            if (UiEngine.revealLimit != 0) {
                Phone.hold(key(Canvas.FIRE), 1);
            }
            Phone.hold(key(Canvas.FIRE), 1);
        }
        Phone.ticks(2);
        assertEquals(-1, Game.message, "passing the last page closes the panel");
    }

    @Test
    void aWordWiderThanThePanelIsBrokenAndPaged() throws Exception {
        Phone.start();
        // Text 339 as one word: its spaces become dots in the loaded pack.
        Field dataField = Renderer.class.getDeclaredField("resourceData");
        Field indexField = Renderer.class.getDeclaredField("resourceIndex");
        dataField.setAccessible(true);
        indexField.setAccessible(true);
        byte[] data = (byte[]) dataField.get(null);
        int[] index = (int[]) indexField.get(null);
        // Offsets are relative to index[0], and text 339 runs up to where text 340 starts.
        for (int at = index[339] - index[0]; at < index[340] - index[0]; at++) {
            if (data[at] == ' ') {
                data[at] = '.';
            }
        }
        betweenTicks(() -> Game.showMessage(339));
        Phone.ticks(2);
        assertEquals(34, UiEngine.state, "the pages are counted and the panel shows");
        assertEquals(1, UiEngine.pageTotal, "40 characters fill two rows of one page");
        Phone.hold(-6, 1);
        Phone.ticks(2);
        assertEquals(-1, Game.message);
    }

    @Test
    void keyEndsTheRevealThenTurnsThePage() throws Exception {
        Phone.start();
        openLongMessage();
        int[] flag = new int[2];
        betweenTicks(() -> {
            flag[0] = UiEngine.revealLimit;
            // paint advances the reveal, so one paint between the two reads shows the step per
            // frame.
            paintAndRead(0, 0);
            flag[1] = UiEngine.revealLimit;
        });
        assertTrue(flag[0] > 0, "the page is being revealed");
        assertEquals(flag[0] + 2, flag[1], "two more characters a frame");
        // Keys go to the panel, not to the player: right neither walks nor pages.
        int x = Game.player.posX;
        Phone.hold(key(Canvas.RIGHT), 4);
        assertEquals(x, Game.player.posX);
        // Right did not turn the page either.
        assertEquals(0, UiEngine.currentPage);
        assertTrue(UiEngine.revealLimit > 0, "still revealing");
        Phone.hold(key(Canvas.FIRE), 1);
        assertEquals(0, UiEngine.revealLimit, "fire shows the whole page");
        assertEquals(0, UiEngine.currentPage, "on the same page");
        Phone.hold(key(Canvas.FIRE), 1);
        assertEquals(1, UiEngine.currentPage, "the next fire turns the page");
        assertTrue(UiEngine.revealLimit > 0, "and the reveal starts again");
        // The left soft key skips the rest.
        Phone.hold(-6, 1);
        Phone.ticks(2);
        assertEquals(-1, Game.message);
        Phone.hold(key(Canvas.RIGHT), 4);
        assertTrue(Game.player.posX > x, "keys reach the player again");
    }
}
