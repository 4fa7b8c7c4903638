/*
 * Drives a level end to end with key presses on the emulated phone, then checks the game's
 * statics: the player's cell, the clock, the selected level, the saved record and the volume.
 * Before each test it picks the second main menu row and passes two more screens, so every test
 * starts inside the first level with 60000 on the clock. Tests that change shared statics such as
 * Game.stage, Game.unlocked or the game record put them back at the end. The same running MIDlet
 * serves every test in the JVM.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Playing a level, from the main menu's Play. */
public class LevelTest {
    @Before
    public void startLevel() {
        Phone.toMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        pastReminderIntoLevel();
    }

    /**
     * Each key is sent only after the engine has reached the expected state and finished loading
     * it, first SOFT_RIGHT at 26, then FIRE at 14.
     */
    private static void pastReminderIntoLevel() {
        Phone.waitFor(26);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(14);
        Phone.press(Phone.FIRE);
        Phone.waitFor(27);
    }

    private static void press(int key, int times) {
        for(int i = 0; i < times; i++) {
            Phone.press(key);
        }
    }

    /**
     * Sprite 0 in the table is the player, the sprite that level loading places from opcode 0.
     */
    private static void assertPlayerAt(int x, int y) {
        assertEquals(x, Game.sprites[0].x);
        assertEquals(y, Game.sprites[0].y);
    }

    @Test
    public void arrowsMoveThePlayerWithinTheMapAndTheClockRuns() {
        // level 1: the player at 4,5, shelves at 1..3,1
        assertEquals(0, Game.selected);
        assertPlayerAt(4, 5);
        assertEquals(60000, Game.timeLeft);
        // Five LEFT presses from column 4 end at column 0, not -1, because the last press meets
        // the map edge.
        press(Phone.LEFT, 5);
        assertPlayerAt(0, 5);
        // Four UP presses take row 5 to row 1. The RIGHT press toward the shelf at 1,1 is refused,
        // so the player stays at 0,1.
        press(Phone.UP, 4);
        press(Phone.RIGHT, 1);
        assertPlayerAt(0, 1);
        // Ten presses at 120 ms each take at least 1.2 s, so the clock must have dropped by more
        // than one second.
        assertTrue(Game.timeLeft < 59000);
    }

    @Test
    public void doneLevelSavesProgressAndLeadsToTheNext() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(16);
        Phone.press(Phone.FIRE);
        Phone.waitFor(27);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the task beside done", new Phone.Check() {
            boolean done() {
                // Game.count - 3 is the third sprite from the end of the table, and the wait ends
                // when its state becomes 4.
                return Game.sprites[Game.count - 3].state == 4;
            }
        });
        Phone.press(Phone.FIRE);
        Phone.waitFor(20);
        Phone.press(Phone.FIRE);
        Phone.waitFor(14);
        assertEquals(1, Game.selected);
        // The first byte of record game now matches the newly selected level index, 1.
        assertEquals(1, AppData.loadBytes("game")[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(27);
        assertPlayerAt(1, 10);

        // After a restart the main menu's second row must read Continue instead of Play.
        Phone.restart();
        Phone.toMenu();
        assertEquals("Continue", AppData.canvas.panel.texts[1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(11);
        assertEquals("Level 2", AppData.canvas.panel.texts[1]);
        // Clears the game record, stage and unlock count, so later tests start from the first
        // level again.
        AppData.saveBytes("game", new byte[2], 2);
        Game.stage = 0;
        Game.unlocked = 0;
    }

    @Test
    public void timeUpOffersRetryAndMenu() {
        // With only 200 ms left, the clock runs out during the wait for state 30, and after that
        // Game.player is null.
        Game.timeLeft = 200;
        Phone.press(Phone.UP);
        Phone.waitFor(30);
        assertNull(Game.player);
        Phone.press(Phone.FIRE);
        // FIRE on the first offered row goes back through the same two screens, and the clock is
        // full again.
        pastReminderIntoLevel();
        assertEquals(60000, Game.timeLeft);
        Game.timeLeft = 200;
        Phone.press(Phone.UP);
        Phone.waitFor(30);
        // This time DOWN moves to the second row, which leads to state 0.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0);
    }

    @Test
    public void levelMenuResumesWithoutReloading() {
        Phone.press(Phone.UP);
        // The snapshot is taken after one UP press, so the player is at 4,4, and both the cell and
        // the clock must be unchanged after resuming.
        int timeLeft = Game.timeLeft;
        SpriteObject[] sprites = Game.sprites;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(16);
        Phone.press(Phone.FIRE);
        Phone.waitFor(27);
        // The very same array proves that resuming did not reload the level's sprites.
        assertSame(sprites, Game.sprites);
        assertPlayerAt(4, 4);
        assertEquals(timeLeft, Game.timeLeft);

        // Calling hideNotify, as the phone does on an interruption, reaches state 16, the same
        // screen SOFT_RIGHT opened above.
        AppData.canvas.hideNotify();
        Phone.waitFor(16);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // RIGHT then FIRE sets the volume to 3, and LEFT then FIRE sets it back to 0, so each
        // change applies at once.
        assertEquals(3, AppData.musicVolume);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(0, AppData.musicVolume);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(16);
        press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0);
        assertNull(Game.player);
    }

    @Test
    public void demoTimeEndsTheLevelIntoTheTrialNotice() {
        TrialScreen trial = AppData.getTrial();
        int demo = trial.timeoutMillis;
        // The limit shrinks to 300 ms so it ends within the test, and it is restored before
        // leaving so other tests get the full value.
        trial.timeoutMillis = 300;
        Phone.press(Phone.UP);
        Phone.waitFor(25);
        trial.timeoutMillis = demo;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(0);
    }

    @Test
    public void backWhileResumingCancelsTheLevel() {
        // SOFT_RIGHT is pressed right after the FIRE from 16, before the level is back. The engine
        // then settles at 4, and FIRE from there returns to 0.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(16);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(4);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0);
    }
}
