/*
 * Boots MainApp under headless MicroEmulator at most once per JVM and gives tests a clock counted
 * in UiEngine.frameCounter. start waits for the first frames, ticks waits for more, and hold
 * presses a key on AppState's canvas for a number of frames, then releases it.
 */
import org.microemu.app.Headless;

/**
 * Starts MainApp once per test JVM in headless MicroEmulator, as the README's headless start
 * does, and drives it the way a player would: key codes go to the Canvas.
 */
final class Phone {

    static synchronized void start() throws Exception {
        if (AppState.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--appclassloader", "system", "MainApp" });
            // Polls at most 200 times 25 ms, about 5 s, for two frames, and returns without
            // failing if the loop never gets there.
            for (int i = 0; i < 200 && UiEngine.frameCounter < 2; i++) {
                Thread.sleep(25);
            }
        }
    }

    /** Waits until the loop has ticked n more times. */
    static void ticks(int n) throws InterruptedException {
        int until = UiEngine.frameCounter + n;
        // Gives up after n*40 sleeps of 10 ms, about 0.4 s per frame, so a stalled loop makes the
        // caller's asserts fail instead of hanging.
        for (int i = 0; i < n * 40 && UiEngine.frameCounter < until; i++) {
            Thread.sleep(10);
        }
    }

    static void hold(int keyCode, int frames) throws InterruptedException {
        AppState.instance.keyPressed(keyCode);
        ticks(frames);
        AppState.instance.keyReleased(keyCode);
        ticks(1);
    }
}
