/*
 * Runs the game in a headless MicroEmulator shared by all test classes. start launches it once per
 * JVM, and later calls only wait for a canvas. Each key is a press and a release followed by 120
 * ms. Every wait polls its check every 20 ms for up to 15 s and fails with the engine's state in
 * the message. toMenu and restart bring the MIDlet back from wherever a previous test left it.
 */
import java.awt.image.BufferedImage;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game in MicroEmulator, without a window, once in this JVM, and drives it with keys.
 */
final class Phone {
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static void start() {
        if(AppLauncher.instance == null) {
            // Record stores are kept in memory, so saved data lasts only for this JVM. The system
            // class loader lets tests read the same AppData and Game statics that the game uses.
            Headless.main(new String[] {"--logCallLocation", "false", "--rms", "memory",
                    "--appclassloader", "system", "AppLauncher", "--propertiesjad", "game.jad"});
        }
        waitUntil("the engine", new Check() {
            boolean done() {
                return AppData.canvas != null;
            }
        });
    }

    /** Ends the MIDlet if it still runs and starts it again, as the phone would. */
    static void restart() {
        final DCDay old = AppData.canvas;
        // destroyApp is called only while the game still runs. initMIDlet then launches a new one,
        // and the wait ends once it has a new canvas.
        if(old.running) {
            AppLauncher.instance.destroyApp(true);
        }
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitUntil("a new start", new Check() {
            boolean done() {
                return AppData.canvas != old;
            }
        });
    }

    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        // Gives the game thread time to handle the key before the next press or assertion.
        pause(120);
    }

    /** Waits until the engine has entered state and finished loading it. */
    static void waitFor(final int state) {
        waitUntil("state " + state, new Check() {
            boolean done() {
                // A state counts as reached only once loading is also false.
                return AppData.canvas.state == state && !AppData.canvas.loading;
            }
        });
        pause(120);
    }

    /** From the notice at launch or any menu, to the main menu. */
    static void toMenu() {
        start();
        int state = AppData.canvas.state;
        // From any state other than 0, 19, 24 and 31, or after the game has ended, the MIDlet is
        // restarted. From those four it only waits, pressing SOFT_LEFT at 24.
        if(!AppData.canvas.running || state != 0 && state != 19 && state != 24 && state != 31) {
            restart();
        }
        waitUntil("the launch notice", new Check() {
            boolean done() {
                return AppData.canvas.state == 24 || AppData.canvas.state == 0;
            }
        });
        if(AppData.canvas.state == 24) {
            waitFor(24);
            press(SOFT_LEFT);
        }
        waitFor(0);
    }

    static BufferedImage screen() {
        // Gives the last drawing time to reach the display. The copy keeps later comparisons from
        // seeing a frame that changes under them.
        pause(150);
        BufferedImage screen = (BufferedImage)((J2SEMutableImage)DeviceImpl.getEmulatorContext()
                .getDisplayComponent().getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(screen, 0, 0, null);
        return copy;
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch(InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    abstract static class Check {
        abstract boolean done();
    }

    static void waitUntil(String what, Check check) {
        long end = System.currentTimeMillis() + 15000;
        while(!check.done()) {
            if(System.currentTimeMillis() > end) {
                // Before any canvas exists, the state in the message is -1.
                throw new AssertionError("timed out waiting for " + what + " (state " + (AppData.canvas == null ? -1 : AppData.canvas.state) + ")");
            }
            pause(20);
        }
    }
}
