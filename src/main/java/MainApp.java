/*
 * Ties the MIDlet lifecycle to one shared AppState. Construction creates and initializes it once,
 * the first startApp binds it to the display, and pause, resume and destroy are forwarded to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {

    public MainApp() {
        if (AppState.instance == null) {
            AppState.instance = new AppState(this);
            AppState.init();
            AppState.display = null;
        }
    }

    public void destroyApp(boolean unconditional) {
        AppState.shutdown();
    }

    public void pauseApp() {
        AppState.instance.hideNotify();
    }

    public void startApp() {
        // The display is fetched only on the first start; later resumes only call showNotify.
        if (AppState.display == null) {
            AppState.display = Display.getDisplay(this);
            AppState.display.setCurrent(AppState.instance);
        }
        AppState.instance.showNotify();
    }
}
