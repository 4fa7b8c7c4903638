/*
 * Holds the process-wide state that every other class reads: the Setting-n application properties,
 * the lines of /texts.txt, the phone locale, the soft-key label table, the volumes and a pending
 * screen switch. init must run first, because text() and the label table depend on it. AppLauncher
 * calls init before the engine exists and sets canvas afterwards, so translatePlatformKey and the
 * footer drawing work only once the engine is created. Each named record store holds one record,
 * record 1, and resources are read whole into byte arrays.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Settings, texts, resources, records and key translation, shared by the whole game.
 */
public final class AppData {
    /** settings[n - 1] is the application property Setting-n. */
    static String[] settings = new String[12];
    /** {language, country} of the phone. */
    static String[] locale = {"en", ""};
    /**
     * The engine canvas, set by AppLauncher after init; translatePlatformKey and Panel's footer
     * use it for game actions and the screen size.
     */
    static DCDay canvas;
    static int footerHeight;
    static boolean resumed;
    /**
     * A screen that DCDay's tick enters and then sets back to -1; -1 means none is pending.
     */
    static int nextScreen = -1;
    static int musicVolume;
    static int sfxVolume;
    /** Text id of the soft-key label of each command, 0 for none. */
    static int[] labels = new int[25];

    // Continue 1, Back 5, Quit 6, Select 8, Back 10
    private static final int[] LABELS = {0, 57, 0, 0, 0, 17, 9, 0, 16, 0, 17};
    private static String[] texts;
    private static TrialScreen trial;
    /**
     * The stream that readResource opened last; it stays open until closeResource is called.
     */
    private static InputStream resource;

    static void init(MIDlet midlet) {
        for(int n = 1; n <= settings.length; n++) {
            settings[n - 1] = midlet.getAppProperty("Setting-" + n);
        }

        // Reads one char at a time, ending a line at '\n' and dropping '\r', so a line's index is
        // its text id; a last line with no trailing newline is never added.
        Vector lines = new Vector();
        try {
            InputStreamReader reader = new InputStreamReader(AppData.class.getResourceAsStream("/texts.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            for(int c; (c = reader.read()) >= 0; ) {
                if(c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if(c != '\r') {
                    line.append((char)c);
                }
            }
            reader.close();
        } catch(IOException e) {
            // texts stay empty
        }
        // Any lines read before an IOException are kept.
        texts = new String[lines.size()];
        lines.copyInto(texts);

        String name = System.getProperty("microedition.locale");
        // A locale such as "en-US" gives {"en", "US"}; a two-letter name keeps an empty country.
        if(name != null && name.length() >= 2) {
            locale = new String[] {name.substring(0, 2), name.length() >= 5 ? name.substring(3, 5) : ""};
        }
        // One default-font line plus 4 pixels, the height Panel gives the soft-key footer.
        footerHeight = Font.getDefaultFont().getHeight() + 4;
        // Dropping the trial screen makes getTrial build a new one after init runs again.
        trial = null;
        reset();
    }

    /**
     * Ids at or past the number of lines give an empty string.
     */
    static String text(int id) {
        return id < texts.length ? texts[id] : "";
    }

    /**
     * Replaces every "{i}" with args[i], for each i in order; e.g. "{0} of {1}" with {"3", "6"}
     * gives "3 of 6".
     */
    static String format(String text, String[] args) {
        for(int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            int at;
            while((at = text.indexOf(key)) >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + key.length());
            }
        }
        return text;
    }

    /**
     * Builds the TrialScreen on first use and keeps it until init runs again.
     */
    static TrialScreen getTrial() {
        if(trial == null) {
            trial = new TrialScreen();
        }
        return trial;
    }

    /**
     * Returns record 1 of the named store, or null when the store does not exist (it is not
     * created here) or the read fails.
     */
    static byte[] loadBytes(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Only the first length bytes are written; the first save adds record 1 and later saves
     * overwrite it, so each store holds one record. A failure is swallowed and leaves the earlier
     * record.
     */
    static void saveBytes(String name, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if(store.getNumRecords() == 0) {
                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
            store.closeRecordStore();
        } catch(Exception e) {
            // not saved
        }
    }

    /**
     * Reads the resource named by the decimal id, e.g. "/12", fully in 512-byte chunks. The stream
     * is kept in resource and not closed here, so callers must call closeResource; a missing
     * resource throws IOException with its path.
     */
    static byte[] readResource(int id) throws IOException {
        resource = AppData.class.getResourceAsStream("/" + id);
        if(resource == null) {
            throw new IOException("/" + id);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for(int n; (n = resource.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void closeResource() {
        try {
            if(resource != null) {
                resource.close();
            }
        } catch(IOException e) {
            // already closed
        }
        resource = null;
    }

    /** The game action of a key as the keypad code 2, 4, 5, 6 or 8; other keys unchanged. */
    static int translatePlatformKey(int key) {
        // getGameAction throws IllegalArgumentException for codes that are not keys; those count
        // as no action and come back unchanged.
        int action;
        try {
            action = canvas.getGameAction(key);
        } catch(IllegalArgumentException e) {
            action = 0;
        }
        // The results are the character codes of '2', '4', '5', '6' and '8', so a keypad digit and
        // the matching arrow key give the same value.
        switch(action) {
        case Canvas.UP:
            return 50;
        case Canvas.LEFT:
            return 52;
        case Canvas.FIRE:
            return 53;
        case Canvas.RIGHT:
            return 54;
        case Canvas.DOWN:
            return 56;
        default:
            return key;
        }
    }

    /**
     * Makes textId the soft-key label Panel draws for command, until reset restores the defaults.
     */
    static void showNotice(int command, int textId, Image image, int flags) {
        labels[command] = textId;
    }

    static void reset() {
        // A fresh array with the defaults copied over its first entries; the rest stay 0, meaning
        // no label.
        labels = new int[labels.length];
        System.arraycopy(LABELS, 0, labels, 0, LABELS.length);
    }

    /**
     * Takes effect at the end of DCDay's current tick, not at once.
     */
    static void setScreen(int state) {
        nextScreen = state;
    }

    static void setMusicVolume(int volume) {
        musicVolume = volume;
    }

    static void setSfxVolume(int volume) {
        sfxVolume = volume;
    }

    /** Saves the progress of the game. */
    static void finishLevel() {
        // Writes stage and unlocked as one byte each into the "game" record that continueGame
        // reads back, so only values from -128 to 127 survive.
        saveBytes("game", new byte[] {(byte)Game.stage, (byte)Game.unlocked}, 2);
    }
}
