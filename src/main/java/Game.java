/*
 * Runs one level on a cell grid: loading calls init, buildMap, spawn and activate to fill sprites
 * and block their cells, and clearLevel starts the clock. While mode is 0, handleInput is called
 * each tick with the elapsed time. It takes the one key stored by onKey, counts down the demo and
 * level clocks, moves sprite 0, and with FIRE marks a neighbouring type-27 entity done. It returns
 * 0 to keep playing or a result code such as 1001, 1002, 1004 or 1005; finishing the last entity
 * advances selected and saves the progress. Music plays only between resume and pause.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The level: progress, the sprites that loading spawns, play and its clock, and the music.
 */
public final class Game {
    static final int levelTotal = 6;

    // progress
    static int selected;
    /**
     * The level to show, at most levelTotal - 1; it is saved in the game record together with
     * unlocked.
     */
    static int stage;
    static int unlocked;
    static boolean active;

    // the level
    static SpriteObject[] sprites;
    static SpriteObject[] items;
    static short[][][] spriteData;
    static short[][][] tileData;
    static int timeLimit;
    /**
     * Index of the entity that next() picked, -1 for none.
     */
    static int target = -1;
    static int timerA;
    static int timerB;
    static int lastX;
    static int lastY;
    static int mode;
    static int maxLevel;

    // fields that the scene sets
    static boolean dirty;
    static int flag;
    static int saved;
    static int phase;
    static int cursor;
    static int counter;
    static int pending;
    static int pendingAction = -1;
    static int idleTimer;
    static int levelCount;
    static int[] stack;
    static int hp;
    static int score;
    static int coins;
    static int level;

    static int count;
    static int timeLeft;
    private static int sessionTime;
    private static boolean paused;
    /**
     * -1 until setKeys is called; onKey ignores keys before then.
     */
    private static int keySet = -1;
    /**
     * Only the last key since handleInput counts, because a later key overwrites an earlier one; 0
     * is none.
     */
    private static int key;
    static Player player;

    /** Reads the saved progress. */
    static void continueGame() {
        // With no record, the fields keep their values, which are 0 on a first start.
        byte[] data = AppData.loadBytes("game");
        if(data != null) {
            stage = data[0];
            unlocked = data[1];
        }
    }

    /** Starts a play session: the demo time counts from here. */
    static void startNew() {
        sessionTime = 0;
    }

    static int readSlot() {
        return selected;
    }

    static void nextLevel() {
        selected++;
    }

    // loading

    static void init() {
        GameScene.regionFlags = new boolean[256];
        GameScene.stateFlags = new boolean[256];
        count = 0;
        target = -1;
    }

    /**
     * Both arrays are sized from mapWidth and mapHeight, so MapRenderer.init must have run first;
     * every cell starts as floor 0 and free.
     */
    static void buildMap() {
        MapRenderer.floor = new byte[MapRenderer.mapWidth * MapRenderer.mapHeight];
        MapRenderer.blocked = new boolean[MapRenderer.floor.length];
        MapRenderer.dirty = true;
    }

    /** Spawns a sprite of LAYOUT row type with the images of spriteGroups row group. */
    static int spawn(int x, int y, int type, int group) {
        // sprites and items must already be large enough. The index is the running count and is
        // also stored in attrs[9]; an empty image group passes image -1.
        int index = count++;
        int[] images = GameScene.spriteGroups[group];
        SpriteObject sprite = new SpriteObject(SpriteObject.getImage(images.length > 0 ? images[0] : -1), true);
        sprite.x = x;
        sprite.y = y;
        sprite.attrs[0] = type;
        sprite.attrs[9] = index;
        sprites[index] = sprite;
        items[index] = new SpriteObject(null, false);
        return index;
    }

    /** Sprite index takes state n and holds its cells. */
    static void activate(int index, int n) {
        // The cells are blocked only after setState; isFree then keeps the player off them.
        sprites[index].setState(n, 0);
        MapRenderer.place(index);
    }

    /** Drops the music of an earlier level. */
    static void unload() {
        stopMusic();
    }

    /** Sets the clock of the level that was read. */
    static void clearLevel() {
        timeLeft = timeLimit;
    }

    static void setMode(int m) {
        mode = m;
    }

    /** The level menu starts with no key and no action pending. */
    static void initMenu() {
        reset();
    }

    /** The next entity not yet done becomes the target, -1 when all are done. */
    static void next() {
        // Searches in a circle from the entry after target, so target itself is checked last; e.g.
        // with count 5 and target 3 the order is 4, 0, 1, 2, 3. With target -1 the search starts
        // at 1.
        for(int step = 1; step <= count; step++) {
            int index = (Math.max(target, 0) + step) % count;
            if(sprites[index].attrs[0] == 27 && sprites[index].state != 4) {
                target = index;
                return;
            }
        }
        target = -1;
    }

    static void setPaused(boolean on) {
        paused = on;
    }

    // play

    static void setKeys(int set, int m) {
        // Mode 1 also drops any key already stored.
        keySet = set;
        if(m == 1) {
            key = 0;
        }
    }

    static void onKey(int k, int action) {
        // Only presses (action 0) are stored, and only after setKeys.
        if(keySet != -1 && action == 0) {
            key = k;
        }
    }

    static int handleInput(int elapsed) {
        // clearState sets mode 1, so after the level ends every call returns 0.
        if(mode != 0) {
            return 0;
        }
        // The key is taken at once, so each press acts on one tick only.
        int k = key;
        key = 0;
        if(k == DCDay.backKey) {
            pause();
            return 1001;
        }
        // While paused, the clocks stand still; any other key resumes play and is then handled as
        // a move.
        if(paused) {
            if(k == 0) {
                return 0;
            }
            resume();
        }

        // sessionTime counts only unpaused play since startNew; when the trial has a title and a
        // timeout, reaching it ends the level with 1002.
        sessionTime += elapsed;
        TrialScreen trial = AppData.getTrial();
        if(trial.getTitle() != null && trial.timeoutMillis > 0 && sessionTime >= trial.timeoutMillis) {
            exit();
            return 1002;
        }
        // The level clock: e.g. timeLeft 120 and elapsed 50 leave 70, the next tick leaves 20, and
        // the one after makes -30 and ends the level with 1005.
        if((timeLeft -= elapsed) <= 0) {
            exit();
            return 1005;
        }

        SpriteObject player = sprites[0];
        switch(AppData.translatePlatformKey(k)) {
        case 50:
            move(player, 0, -1);
            break;
        case 56:
            move(player, 0, 1);
            break;
        case 52:
            move(player, -1, 0);
            break;
        case 54:
            move(player, 1, 0);
            break;
        case 53:
            // Marks only the first not-done type-27 entity at a Manhattan distance of at most 1,
            // so diagonal neighbours do not count.
            for(int index = 1; index < count; index++) {
                SpriteObject entity = sprites[index];
                if(entity.attrs[0] == 27 && entity.state != 4
                        && Math.abs(entity.x - player.x) + Math.abs(entity.y - player.y) <= 1) {
                    // State 4 marks it done and shows its last frame; next() then picks a new
                    // target, and -1 there means every entity is done.
                    entity.setState(4, -1);
                    entity.setFrame(entity.getFrameCount() - 1);
                    timerA++;
                    next();
                    if(target == -1) {
                        exit();
                        // Advances selected, raises unlocked to it, caps stage at levelTotal - 1
                        // and saves both; e.g. selected 5 becomes 6 and stage stays 5.
                        nextLevel();
                        unlocked = Math.max(unlocked, selected);
                        stage = Math.min(selected, levelTotal - 1);
                        AppData.finishLevel();
                        return 1004;
                    }
                    break;
                }
            }
        }
        return 0;
    }

    private static void move(SpriteObject sprite, int dx, int dy) {
        // Moves one cell only when that cell is inside the map and not blocked; otherwise the
        // sprite stays where it is.
        if(MapRenderer.isFree(sprite.x + dx, sprite.y + dy)) {
            sprite.x += dx;
            sprite.y += dy;
        }
    }

    static void paint(Graphics g) {
        DCDay.clear(g);
        MapRenderer.paint(g, count, target);

        // the time left, m:ss
        int seconds = (Math.max(0, timeLeft) + 999) / 1000;
        String time = GameScene.DIGITS[seconds / 60] + GameScene.DIGITS[10]
                + GameScene.DIGITS[seconds % 60 / 10] + GameScene.DIGITS[seconds % 10];
        Font font = g.getFont();
        int width = AppData.canvas.getWidth();
        g.setColor(0);
        // A black box in the top right corner, 3 pixels wider than the text on each side.
        g.fillRect(width - font.stringWidth(time) - 6, 0, font.stringWidth(time) + 6, font.getHeight() + 2);
        g.setColor(0xFFFFFF);
        g.drawString(time, width - 3, 1, Graphics.TOP | Graphics.RIGHT);
    }

    static void pause() {
        paused = true;
        stopMusic();
    }

    static void resume() {
        paused = false;
        startMusic();
    }

    /** No key and no action pending. */
    static void reset() {
        key = 0;
        pendingAction = -1;
    }

    /** Ends the level's play. */
    static void clearState() {
        mode = 1;
    }

    /** Leaves the level. */
    static void exit() {
        clearState();
        stopMusic();
    }

    // music

    private static void startMusic() {
        // A player that already exists, or a volume of 0, means no new music; a failure on the way
        // closes whatever was made.
        if(player != null || AppData.musicVolume == 0) {
            return;
        }
        try {
            InputStream tune = Game.class.getResourceAsStream("/music.mid");
            player = Manager.createPlayer(tune, "audio/midi");
            player.realize();
            VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
            if(volume != null) {
                // Volume steps times 33, so step 3 gives 99 of the 0 to 100 range.
                volume.setLevel(AppData.musicVolume * 33);
            }
            // -1 loops without end.
            player.setLoopCount(-1);
            player.start();
        } catch(Exception e) {
            stopMusic();
        }
    }

    static void stopMusic() {
        if(player != null) {
            // Closing frees the player, so startMusic builds a new one the next time.
            player.close();
            player = null;
        }
    }
}
