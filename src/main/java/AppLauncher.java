/*
 * Handles the MIDlet lifecycle: the first startApp sets up AppData, loads saved progress, makes
 * the engine current and starts its tick thread, and later startApp calls after a pause do
 * nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the data, creates the engine and starts its thread.
 */
public final class AppLauncher extends MIDlet {
    static AppLauncher instance;
    private DCDay engine;

    protected void startApp() {
        if(engine == null) {
            instance = this;
            AppData.init(this);
            Game.continueGame();
            engine = new DCDay();
            AppData.canvas = engine;
            Display.getDisplay(this).setCurrent(engine);
            new Thread(engine).start();
        }
    }

    protected void pauseApp() {
        // the canvas is told by hideNotify
    }

    /**
     * Clearing running makes the engine thread leave its loop at its next check; then the MIDlet
     * ends.
     */
    public void destroyApp(boolean unconditional) {
        engine.running = false;
        notifyDestroyed();
    }

    Panel createPanel() {
        return new Panel();
    }

    static void launchUrl(String url) {
        try {
            instance.platformRequest(url);
        } catch(Exception e) {
            // no browser on this phone
        }
    }
}
