/*
 * Checks the main menu's rows and the screens opened from it, by pressing keys and reading panel
 * texts, the engine state and screen pixels. Rows are counted from 0 at the top. choose(row)
 * presses DOWN row times and then FIRE, so it expects the cursor on the top row, where toMenu
 * leaves it.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.Test;

/** The main menu and the screens it opens, each test starting at the main menu. */
public class MenuTest {
    @Before
    public void toMenu() {
        Phone.toMenu();
    }

    private static void choose(int row) {
        for(int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void mainMenuShowsItsRowsAndExitEndsTheGame() {
        Panel menu = AppData.canvas.panel;
        assertEquals("BUSY DAY", menu.caption);
        assertEquals("Demo", menu.texts[0]);
        assertEquals("Play", menu.texts[1]);
        assertNull(menu.texts[3]);
        assertEquals("Info", menu.texts[6]);

        // the trial title opens the notice
        choose(0);
        Phone.waitFor(25);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(0);

        // With Game.stage at 1, row 1 reads Continue. It is reset to 0 afterwards so the other
        // tests see Play.
        Game.stage = 1;
        choose(2);
        Phone.waitFor(11);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(0);
        assertEquals("Continue", AppData.canvas.panel.texts[1]);
        Game.stage = 0;

        choose(5);
        // The fifth row ends the MIDlet. The next test's toMenu sees running false and restarts
        // it.
        Phone.waitUntil("the end", new Phone.Check() {
            boolean done() {
                return !AppData.canvas.running;
            }
        });
    }

    @Test
    public void optionsShowAndApplyTheSound() {
        choose(3);
        Phone.waitFor(2);
        // The first item's value is 0 or 1. Flipping it gives volume 3 from 0 and 0 from 1, and
        // reopening the screen must show 1 - shown.
        int shown = AppData.canvas.panel.getValue(0);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(shown == 0 ? 3 : 0, AppData.musicVolume);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(0);
        choose(3);
        Phone.waitFor(2);
        assertEquals(1 - shown, AppData.canvas.panel.getValue(0));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(0);
    }

    @Test
    public void chosenLevelPassesTheReminderToItsInfo() {
        // With Game.unlocked at 2 the list holds three level rows, and the fourth row stays empty.
        Game.unlocked = 2;
        choose(2);
        Phone.waitFor(11);
        assertEquals("Level 3", AppData.canvas.panel.texts[2]);
        assertNull(AppData.canvas.panel.texts[3]);
        // DOWN then FIRE picks the second level, index 1, whose caption and hours are then
        // checked.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(26);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(14);
        assertEquals(1, Game.selected);
        assertEquals("LEVEL 2", AppData.canvas.panel.caption);
        assertEquals("3:00 P.M. - 7:00 P.M.", AppData.canvas.panel.texts[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(27);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(16);
        choose(2);
        Phone.waitFor(0);
        Game.unlocked = 0;
    }

    @Test
    public void interruptionInAMenuPausesUntilFire() {
        choose(1);
        Phone.waitFor(26);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(14);
        // An interruption at state 14 pauses the scene and blanks the screen. Pixel 1,1 reads 0
        // once alpha is masked off.
        AppData.canvas.hideNotify();
        Phone.pause(200);
        assertTrue(GameScene.paused);
        assertEquals("a black screen", 0, Phone.screen().getRGB(1, 1) & 0xFFFFFF);
        Phone.press(Phone.FIRE);
        assertFalse(GameScene.paused);
        Phone.pause(200);
        // After the FIRE that resumed, the engine is still at 14, so that key did nothing else.
        assertEquals("FIRE only resumes", 14, AppData.canvas.state);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(0);
    }

    @Test
    public void infoScreenScrollsAndAKeyReturns() {
        choose(4);
        Phone.waitFor(22);
        // Phone.screen returns a copy, so top keeps the first frame after later presses.
        BufferedImage top = Phone.screen();
        Phone.press(Phone.DOWN);
        BufferedImage down = Phone.screen();
        assertFalse(same(top, down));
        Phone.press(Phone.UP);
        assertTrue(same(top, Phone.screen()));
        Phone.press(Phone.FIRE);
        Phone.waitFor(0);
    }

    /**
     * Stops at the first differing pixel and reads b with a's dimensions.
     */
    private static boolean same(BufferedImage a, BufferedImage b) {
        for(int y = 0; y < a.getHeight(); y++) {
            for(int x = 0; x < a.getWidth(); x++) {
                if(a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }
}
