/*
 * Holds one menu as parallel per-row arrays of kind, text, choices and chosen value, which the
 * scene fills through setLayout and the set and add calls; setLayout must come first, since it
 * makes the arrays. Keys move the focused row kept in time and change the choices, and an
 * activation waits in pending until the engine polls it. paint draws the caption, the rows wrapped
 * to the width, the focus bar and the soft-key footer. Kind 0 marks an empty row that is neither
 * drawn nor focused.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One menu or screen: a caption, rows of text, selectable rows and choice rows, and two soft
 * keys whose labels are drawn in the footer.
 */
public final class Panel {
    private static final int TEXT = 1;
    /**
     * Ordered so that ITEM and LIST, and only they, are at least ITEM and can take the focus.
     */
    private static final int ITEM = 2;
    private static final int LIST = 3;

    /**
     * Non-zero gives the panel a filled, framed background in paint.
     */
    int type;
    /** The focused row. */
    int time = -1;

    String caption;
    private Image captionImage;
    private int[] kinds = new int[0];
    String[] texts;
    private String[][] entries;
    /**
     * The chosen entry of each LIST row, or a value set by setFlag.
     */
    private int[] values;
    /**
     * Command of each soft key, -1 for none.
     */
    private final int[] commands = {-1, -1};
    private int mode;
    int x;
    int y;
    int width;
    int height;
    /**
     * {row, command} of the last activation, kept until poll takes it; a later key overwrites it.
     */
    private int[] pending;
    private final Font font = Font.getDefaultFont();

    public void setLayout(int columns, int rows, int style) {
        // Replaces all rows with empty ones of kind 0; columns and style play no part.
        kinds = new int[rows];
        texts = new String[rows];
        entries = new String[rows][];
        values = new int[rows];
    }

    public void setCaption(String text, Image image, int align) {
        caption = text;
        captionImage = image;
    }

    public void setText(int item, int column, String text, int style) {
        setRow(item, TEXT, text, null);
    }

    public void addItem(int item, int column, String text, int style) {
        setRow(item, ITEM, text, null);
    }

    public void setList(int item, String title, String[] list, int style) {
        setRow(item, LIST, title, list);
    }

    public void setList(int item, String title, Image[] titleImages, String[] list, int style) {
        setList(item, title, list, style);
    }

    private void setRow(int item, int kind, String text, String[] list) {
        // item must be below the row count that setLayout set.
        kinds[item] = kind;
        texts[item] = text;
        entries[item] = list;
    }

    public int getValue(int item) {
        return values[item];
    }

    public void setFlag(int item, int value) {
        values[item] = value;
    }

    /** Slot 0 is the left soft key, 1 the right one. */
    public void setCommand(int command, int slot) {
        commands[slot] = command;
    }

    /** Mode 2 centres the rows vertically. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int measureWidth(int max) {
        // The widest of the caption and the row texts, plus 12 pixels, but never more than max.
        int widest = caption == null ? 0 : font.stringWidth(caption);
        for(int row = 0; row < kinds.length; row++) {
            if(kinds[row] != 0) {
                widest = Math.max(widest, font.stringWidth(rowText(row)));
            }
        }
        return Math.min(max, widest + 12);
    }

    public int measureHeight(int width, int max) {
        return Math.min(max, contentHeight(width));
    }

    private int contentHeight(int width) {
        // One line for a caption plus each row's wrapped lines, at font height plus 2 per line,
        // plus 6; e.g. a caption and two one-line rows at font height 14 give 3 * 16 + 6 = 54.
        int lines = caption == null && captionImage == null ? 0 : 1;
        for(int row = 0; row < kinds.length; row++) {
            if(kinds[row] != 0) {
                lines += wrap(rowText(row), font, width - 8).length;
            }
        }
        return lines * (font.getHeight() + 2) + 6;
    }

    private String rowText(int row) {
        String text = texts[row] == null ? "" : texts[row];
        // A list row reads as its title and current choice, e.g. "Sound: < On >".
        return kinds[row] == LIST ? text + ": < " + entries[row][values[row]] + " >" : text;
    }

    public void paint(Graphics g) {
        paint(g, x, y);
    }

    public void paint(Graphics g, int left, int top) {
        int lineHeight = font.getHeight() + 2;
        int centre = left + (width >> 1);
        g.setFont(font);
        if(type != 0) {
            // a form has a background; others draw on what their screen painted
            g.setColor(0x102848);
            g.fillRect(left, top, width, height);
            g.setColor(0x8098C0);
            g.drawRect(left, top, width - 1, height - 1);
        }

        int at = top + 3;
        if(mode == 2) {
            // Mode 2 starts at half the spare height; e.g. height 100 and content 54 start 23 + 3
            // pixels below top.
            at = top + (height - contentHeight(width) >> 1) + 3;
        }
        if(captionImage != null) {
            g.drawImage(captionImage, centre, at, Graphics.TOP | Graphics.HCENTER);
            at += lineHeight;
        } else if(caption != null) {
            g.setColor(0xFFD868);
            g.drawString(caption, centre, at, Graphics.TOP | Graphics.HCENTER);
            at += lineHeight;
        }

        for(int row = 0; row < kinds.length; row++) {
            if(kinds[row] == 0) {
                continue;
            }
            String[] lines = wrap(rowText(row), font, width - 8);
            // The focus bar covers every wrapped line of the focused row.
            if(row == time) {
                g.setColor(0x3060A0);
                g.fillRect(left + 2, at - 1, width - 4, lines.length * lineHeight);
            }
            g.setColor(kinds[row] == TEXT ? 0xC0C0C0 : 0xFFFFFF);
            for(int line = 0; line < lines.length; line++) {
                g.drawString(lines[line], centre, at, Graphics.TOP | Graphics.HCENTER);
                at += lineHeight;
            }
        }

        // the soft-key labels, at the bottom of the screen
        String leftLabel = label(commands[0]);
        String rightLabel = label(commands[1]);
        if(leftLabel != null || rightLabel != null) {
            int screenWidth = AppData.canvas.getWidth();
            // The footer sits at the bottom of the screen, not of the panel, and is drawn only
            // when a slot has a labelled command.
            int footer = AppData.canvas.getHeight() - AppData.footerHeight;
            g.setColor(0);
            g.fillRect(0, footer, screenWidth, AppData.footerHeight);
            g.setColor(0xFFFFFF);
            if(leftLabel != null) {
                g.drawString(leftLabel, 2, footer + 2, Graphics.TOP | Graphics.LEFT);
            }
            if(rightLabel != null) {
                g.drawString(rightLabel, screenWidth - 2, footer + 2, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    private static String label(int command) {
        // A command whose label id is 0 gets no label, so its soft key shows nothing.
        return command >= 0 && AppData.labels[command] != 0 ? AppData.text(AppData.labels[command]) : null;
    }

    /**
     * Action 0 is a key press: UP and DOWN move the focus, LEFT and RIGHT change a choice, FIRE
     * activates the focused row and the soft keys their command.
     */
    public void handleKey(int key, int action) {
        if(action != 0) {
            return;
        }
        // soft keys: -6 left, -7 right; poll reports them as row -1 and -2
        if(key == -6 || key == DCDay.backKey) {
            // Each soft key reports its slot as row -1 or -2 with the stored command, even when
            // that is -1; DCDay then asks the scene for the slot's action.
            int slot = key == -6 ? 0 : 1;
            pending = new int[] {-1 - slot, commands[slot]};
            return;
        }
        int gameKey = AppData.translatePlatformKey(key);
        switch(gameKey) {
        case 50:
            move(-1);
            break;
        case 56:
            move(1);
            break;
        case 52:
        case 54:
            // LEFT and RIGHT cycle the focused list; adding count - 1 steps back without going
            // negative, e.g. with 3 entries, 0 goes to 2.
            if(time >= 0 && kinds[time] == LIST) {
                int count = entries[time].length;
                values[time] = (values[time] + (gameKey == 52 ? count - 1 : 1)) % count;
            }
            break;
        case 53:
            // FIRE does nothing while no row is focused.
            if(time >= 0) {
                pending = new int[] {time, -1};
            }
            break;
        }
    }

    private void move(int step) {
        // Skips empty and TEXT rows; at either end the focus stays where it was.
        for(int row = time + step; row >= 0 && row < kinds.length; row += step) {
            if(kinds[row] >= ITEM) {
                time = row;
                return;
            }
        }
    }

    /** The {row, command} activated since the last poll, or null. */
    public int[] poll(int elapsed) {
        int[] activated = pending;
        pending = null;
        return activated;
    }

    public void activate() {
        reset();
    }

    /** Focuses the first row that can be chosen, with nothing pending. */
    public void reset() {
        // time -1 followed by move(1) starts the search at row 0; when no row can be chosen, time
        // stays -1.
        pending = null;
        time = -1;
        move(1);
    }

    /**
     * Splits a text into lines no wider than width. A newline, or a backslash followed by n as
     * the texts write it, starts a new line.
     */
    static String[] wrap(String text, Font font, int width) {
        // First turns each backslash-n pair into a newline and ends the text with one, so the last
        // word is always flushed. Words split at single spaces, and a word wider than width still
        // gets a line of its own.
        Vector lines = new Vector();
        StringBuffer plain = new StringBuffer();
        for(int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            if(c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                c = '\n';
                i++;
            }
            plain.append(c);
        }
        plain.append('\n');
        text = plain.toString();

        String line = null;
        int start = 0;
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if(c == ' ' || c == '\n') {
                String word = text.substring(start, i);
                start = i + 1;
                if(line == null) {
                    line = word;
                } else if(font.stringWidth(line + " " + word) <= width) {
                    line = line + " " + word;
                } else {
                    lines.addElement(line);
                    line = word;
                }
                // A newline closes the current line, so a null or empty text gives one empty line.
                if(c == '\n') {
                    lines.addElement(line);
                    line = null;
                }
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
