/*
 * Calls GameScene's rule methods directly, without keys, on a scene built over the running canvas.
 * The tests cover which rows a form shows, how texts and captions are filtered, where menus are
 * placed, how Panel.wrap breaks lines, how TrialScreen counts launches, and that every level in
 * the data resource loads in steps. Tests change statics in AppData and Game and then put them
 * back, because the game under the emulator reads the same ones.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the screens rest on, called as the engine calls them. */
public class RulesTest {
    private static GameScene scene;

    @BeforeClass
    public static void start() {
        Phone.toMenu();
        // One scene serves all tests. It is made after toMenu, so AppData.canvas already exists.
        scene = new GameScene(AppData.canvas);
    }

    /**
     * Offers all eight rows through drawImageText with form 0. Rows the scene's rules refuse stay
     * null.
     */
    private static Panel mainMenu(GameScene scene) {
        Panel panel = new Panel();
        panel.setLayout(1, 8, 0);
        for(int item = 0; item < 8; item++) {
            scene.drawImageText(0, panel, item, 1, "row", null, 0);
        }
        return panel;
    }

    @Test
    public void rowsAreHiddenByTheScreensRules() {
        Panel menu = mainMenu(scene);
        assertEquals("the trial title", "Demo", menu.texts[0]);
        assertNull(menu.texts[3]);
        assertNull(menu.texts[5]);
        assertEquals("row", menu.texts[6]);

        // Setting numbers start at 1 and the array at 0, so Setting-6 is settings[5]. A fresh
        // scene is built while it is cleared, and then the setting is restored.
        AppData.settings[6 - 1] = null;
        assertNull("no info screen without Setting-6", mainMenu(new GameScene(AppData.canvas)).texts[6]);
        AppData.settings[6 - 1] = "on";

        Panel panel = new Panel();
        panel.setLayout(1, 3, 0);
        Game.unlocked = 0;
        // In form 18, row 0 appears when Game.unlocked is 1 and not when it is 0.
        scene.drawText(18, panel, 0, 1, "row", null, 0);
        assertNull(panel.texts[0]);
        Game.unlocked = 1;
        scene.drawText(18, panel, 0, 1, "row", null, 0);
        assertEquals("row", panel.texts[0]);
        Game.unlocked = 0;
    }

    @Test
    public void textsAreFilteredPerForm() {
        Game.selected = 2;
        // In form 14, item 53 gives the selected level's hours and item -2 its name. Selected
        // index 2 becomes Level 3.
        assertEquals("7:00 P.M. - 11:00 P.M.", scene.filterText(14, 53, "x"));
        assertEquals("Level 3", scene.filterText(14, -2, "x"));
        Game.stage = 1;
        assertEquals("Continue", scene.filterText(0, 56, "Play"));
        Game.stage = 0;
        assertEquals("Play", scene.filterText(0, 56, "Play"));
        // Form 0x10004 item 5 appends a literal backslash and n, which Panel.wrap also breaks on.
        // Item -2 leaves the text as it is.
        assertEquals("a\\n", scene.filterText(0x10004, 5, "a"));
        assertEquals("a", scene.filterText(0x10004, -2, "a"));

        Panel panel = new Panel();
        // Captions are upper-cased for English but kept as written for the Greek locale.
        scene.drawCaption(panel, "Level", null, 1);
        assertEquals("LEVEL", panel.caption);
        AppData.locale = new String[] {"el", "GR"};
        scene.drawCaption(panel, "Level", null, 1);
        assertEquals("Level", panel.caption);
        AppData.locale = new String[] {"en", ""};

        Game.selected = Game.levelTotal;
        assertTrue("after the sixth level, the main menu", scene.queryFlag(34));
        Game.selected = 0;
    }

    @Test
    public void menusAreCentredAboveTheFooter() {
        Panel panel = new Panel();
        // Type 5 panels are centred above the footer. x is half the spare width, so a 176 wide
        // canvas with a 100 wide panel gives 38.
        panel.type = 5;
        panel.setLayout(1, 1, 0);
        panel.addItem(0, 1, "Resume", 0);
        scene.layoutForm(panel);
        int available = AppData.canvas.getHeight() - AppData.footerHeight;
        assertTrue(panel.width < AppData.canvas.getWidth());
        assertEquals(AppData.canvas.getWidth() - panel.width >> 1, panel.x);
        assertEquals(available - panel.height >> 1, panel.y);

        // Type 1 fills from x 0 over the canvas's full height, footer included.
        panel.type = 1;
        scene.layoutForm(panel);
        assertEquals(0, panel.x);
        assertEquals(AppData.canvas.getHeight(), panel.height);
    }

    @Test
    public void wrapBreaksAtWordsAndAtBothNewlines() {
        Font font = Font.getDefaultFont();
        assertArrayEquals(new String[] {"one", "two"}, Panel.wrap("one\\ntwo", font, 500));
        assertArrayEquals(new String[] {"one", "two"}, Panel.wrap("one\ntwo", font, 500));
        // The width of "one two" fits exactly those two words, so the break falls before three.
        assertArrayEquals(new String[] {"one two", "three"}, Panel.wrap("one two three", font, font.stringWidth("one two")));
    }

    @Test
    public void trialCountsLaunchesUpToItsLimit() {
        // Constructing the screen raises the saved 2 to 3. Below the limit it starts at screen 0,
        // and key 4 moves it to screen 2.
        AppData.saveBytes("pc", new byte[] {2}, 1);
        TrialScreen trial = new TrialScreen();
        assertEquals(3, AppData.loadBytes("pc")[0]);
        assertEquals(0, trial.screenIndex);
        assertTrue(trial.handleKey(4));
        assertEquals("the reminder", 2, trial.screenIndex);

        // The saved 5 becomes 6, past the limit, so the screen starts at 1 and key 2 leaves it
        // there.
        AppData.saveBytes("pc", new byte[] {5}, 1);
        trial = new TrialScreen();
        assertEquals("past the limit of 5", 1, trial.screenIndex);
        trial.handleKey(2);
        assertEquals(1, trial.screenIndex);

        AppData.settings[12 - 1] = "0";
        new TrialScreen();
        assertEquals("no limit, no count", 6, AppData.loadBytes("pc")[0]);
        AppData.settings[12 - 1] = "5";

        AppData.settings[10 - 1] = null;
        trial = new TrialScreen();
        assertEquals("no trial", 2, trial.update(50));
        assertNull(trial.getTitle());
        AppData.settings[10 - 1] = "http://localhost/full";
    }

    @Test
    public void everyLevelLoadsItsEntriesInSteps() throws Exception {
        // payload length of each opcode in the level data
        int[] payload = new int[38];
        payload[0] = 7;
        payload[1] = 6;
        payload[3] = 6;
        payload[10] = 6;
        payload[25] = 2;
        payload[37] = 3;
        byte[] data = AppData.readResource(131072);
        AppData.closeResource();
        // Byte 0 holds the level count. Each level has an int at 1 + slot * 4, and its value
        // counts from the end of that int. For slot 1 the int fills bytes 5 to 8, so the level
        // starts at 9 plus the value. Width, height and a short entry count follow.
        for(int slot = 0; slot < data[0]; slot++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.skip(1 + slot * 4);
            in.skip(in.readInt());
            int width = in.read();
            int height = in.read();
            int sprites = 0;
            int[] player = new int[3];
            for(int entry = in.readShort(); entry > 0; entry--) {
                int opcode = in.read();
                byte[] bytes = new byte[payload[opcode]];
                in.readFully(bytes);
                if(opcode == 0) {
                    // Payload bytes 0 and 1 give the player's cell. Byte 3 times 6000 gives
                    // timeLimit, so 10 gives 60000.
                    player = new int[] {bytes[0], bytes[1], bytes[3]};
                }
                // Opcodes 0, 3, 25 and 37 each add one sprite.
                if(opcode == 0 || opcode == 3 || opcode == 25 || opcode == 37) {
                    sprites++;
                }
            }
            // Levels lie back to back, so after the last entry the stream stands at the next
            // level's start.
            if(slot + 1 < data[0]) {
                assertEquals("the next level's offset", 5 + (slot + 1) * 4 + readInt(data, 1 + (slot + 1) * 4),
                        data.length - in.available());
            }

            Game.selected = slot;
            GameScene.step = -1;
            scene.onLoadState(27, 1);
            assertEquals(width, MapRenderer.mapWidth);
            assertEquals(height, MapRenderer.mapHeight);
            scene.onLoadState(27, 2);
            // Step 2 loads only the player, and the remaining entries are spread over steps 3 to
            // 18.
            assertEquals("step 2 reads its share only", 1, Game.count);
            for(int step = 3; step <= 18; step++) {
                scene.onLoadState(27, step);
            }
            assertEquals(sprites, Game.count);
            assertEquals(player[0], Game.sprites[0].x);
            assertEquals(player[1], Game.sprites[0].y);
            assertEquals(player[2] * 6000, Game.timeLimit);
            assertTrue(Game.target > 0);
        }
        Game.selected = 0;
    }

    private static int readInt(byte[] data, int at) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(data, at, 4)).readInt();
    }
}
