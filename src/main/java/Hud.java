/*
 * Shows a text wrapped to the screen width and scrolls it line by line; closing is reported once
 * through checkKey. setText must come before paint, and paint clamps the scroll position that
 * handleKey changes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The info screen: a wrapped text that UP and DOWN scroll; any other key closes it.
 */
public final class Hud {
    private static String text;
    private static int top;
    private static boolean closed;

    static void setText(String s) {
        text = s;
        top = 0;
        closed = false;
    }

    static void paint(Graphics g) {
        int width = AppData.canvas.getWidth();
        Font font = g.getFont();
        String[] lines = Panel.wrap(text, font, width - 8);
        int visible = AppData.canvas.getHeight() / font.getHeight();
        // DOWN can push top past the end; clamping here keeps the last full screen, e.g. 12 lines
        // with 5 visible allow top from 0 to 7.
        top = Math.max(0, Math.min(top, lines.length - visible));
        g.setColor(0xFFFFFF);
        for(int line = top; line < lines.length && line < top + visible; line++) {
            g.drawString(lines[line], 4, (line - top) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    static void handleKey(int key, int action) {
        if(action == 0) {
            int gameKey = AppData.translatePlatformKey(key);
            if(gameKey == 50) {
                top = Math.max(0, top - 1);
            } else if(gameKey == 56) {
                top++;
            } else {
                closed = true;
            }
        }
    }

    /** Non-zero once after the screen was closed. */
    static int checkKey(int elapsed) {
        // Clears the flag, so the close is reported only on the first call after it.
        if(closed) {
            closed = false;
            return 1;
        }
        return 0;
    }
}
