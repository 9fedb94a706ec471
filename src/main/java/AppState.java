/*
 * Connects the MIDlet's lifecycle and input to the static Game. The constructor records the
 * MIDlet, and init passes this canvas's size to Game.init. The loop thread calls Game.tick, then
 * repaints and waits for paint before sleeping out the rest of the frame. Keys become bits in
 * UiEngine until they are released. paint clears the screen and hands all drawing to Game.paint.
 */
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen Canvas that MainApp drives. A loop thread ticks the game and repaints every
 * 50 ms; showNotify starts it and hideNotify stops it, and both may run twice in a row.
 */
final class AppState extends Canvas implements Runnable {

    static AppState instance;
    static Display display;
    static MIDlet midlet;
    /**
     * Volatile so the loop thread sees hideNotify or shutdown clear it; run goes on only while
     * this field still holds its own Thread.
     */
    private static volatile Thread loop;

    AppState(MIDlet owner) {
        midlet = owner;
        setFullScreenMode(true);
    }

    static void init() {
        // instance must be set before this call, because its size is read here.
        Game.init(midlet, instance.getWidth(), instance.getHeight());
    }

    static void shutdown() {
        loop = null;
        // The emulator calls destroyApp again after notifyDestroyed: release only once.
        if (UiEngine.fontImages == null) {
            return;
        }
        Renderer.shutdown();
        UiEngine.release();
        UiEngine.releaseAll();
        UiEngine.clearSlots();
        Game.player.dispose(true);
    }

    public void showNotify() {
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void hideNotify() {
        loop = null;
        UiEngine.resetKeys();
    }

    public void run() {
        Thread self = Thread.currentThread();
        while (loop == self) {
            long start = System.currentTimeMillis();
            Game.tick();
            // A tick can end the app and clear loop, so no repaint follows it.
            if (loop != self) {
                break;
            }
            repaint();
            // Waits for paint to finish, so the next tick never runs during a paint.
            serviceRepaints();
            // Example: a 30 ms frame sleeps 20 ms; a 60 ms frame gives -10 and sleeps 1 ms.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int key = Renderer.translateKey(this, keyCode);
        UiEngine.setKeyBit(key, true);
        // # mutes or plays the music, * turns vibration off or on. Only the settings byte of the
        // saved game changes, not the progress.
        if (key == KEY_POUND || key == KEY_STAR) {
            if (key == KEY_STAR) {
                Game.settingsFlags ^= 1;
            } else if (!Renderer.toggleMusic()) {
                Renderer.playMusic(midlet, Game.MUSIC);
            }
            byte[] saved = new byte[Game.saveData.length];
            Renderer.loadSaveData(saved);
            // Example: vibration on and music muted give 1 | 2 = 3.
            Game.saveData[0] = saved[0] = (byte) (Game.settingsFlags & 1 | (Renderer.musicMuted ? 2 : 0));
            Renderer.saveData(saved);
        }
        if (Game.message != -1) {
            UiEngine.handleKey(key);
        }
    }

    protected void keyReleased(int keyCode) {
        UiEngine.setKeyBit(Renderer.translateKey(this, keyCode), false);
    }

    protected void paint(Graphics g) {
        Renderer.directGraphics = DirectUtils.getDirectGraphics(g);
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        Game.paint(g);
    }
}
