/*
 * Drives the screens of a state-based game shell: the host calls enterState on each transition,
 * handleCommand every tick (it returns the next state code, or -1 to stay), paintState and
 * paintForm to draw, and onKey for input. onLoadState builds a level a piece at a time as its
 * progress argument climbs from 1 to 19. The level data stream, the entry counters and the flag
 * arrays are static and shared between progress 1, the readScript calls and the teardown at 17. A
 * pause overlay is requested by onPause, opened on the next handleCommand and closed by a key in
 * onKey. The key set is kept in step with the current state through updateKeySet.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most fields are per instance, but paused, step, currentState, pauseRequested, the flag arrays
 * and the level stream are static, so any instance sees the same values.
 */
public final class GameScene {
    /**
     * Set to true only in handleCommand when a pending pause is applied; cleared in onKey by game
     * key 53 with action 0, or by action 3.
     */
    public static boolean paused;
    /**
     * Built lazily by createMenu and dropped by onDismiss, so it can be null while paused; every
     * use checks it first.
     */
    private Panel pauseMenu;
    private boolean menuVisible = false;
    /**
     * Set by game action 15 and by command 15; queryFlag 36 or 65551 reads it and clears it.
     */
    private static boolean pauseRequested = false;
    private DCDay owner;
    private Image splashImage;
    /**
     * Countdown loaded on entry to states 19 (3000), 20 (9000) and 31 (2000); handleCommand
     * subtracts the value it is given, and key 53 sets it to zero.
     */
    private int timer;
    private String message;
    private Panel currentPanel;
    /**
     * Last state passed to enterState; getLayer and the unpause path in onKey read it.
     */
    private static int currentState;
    /**
     * Holds 27 while play has been left for another state and should resume; -1 or 0 otherwise.
     * enterState, handleCommandCode and onLoadState branch on whether it equals 27.
     */
    public static int step;
    /**
     * Set when the pause closes; the next handleCommand resets currentPanel once and clears it.
     */
    private boolean resetPanel;
    /**
     * Set by onPause in overlay states; the next handleCommand turns it into an open pause.
     */
    private boolean pausePending;
    /**
     * Set by onPause during state 27; the next handleCommand in 27 consumes it and returns 16.
     */
    private boolean interrupted;
    /**
     * Key set last sent to Game.setKeys, so updateKeySet only calls setKeys when the set changes;
     * -1 means no set.
     */
    private int activeKeySet = -1;
    /**
     * Starts at 0, so endPlay(returnState) only clears the game state until case 29 of
     * handleCommand sets it to 27.
     */
    private int returnState;
    private boolean soundOn;
    private static boolean reserved = false;
    private boolean hudEnabled;
    private boolean hasTrialTitle;
    private TrialScreen trial;
    private boolean skipRequested;
    /**
     * Result of trial.handleKey(2) when state 33 is entered; queryFlag 33 and filterText form 1
     * read it.
     */
    private boolean trialFlag;
    private boolean menuCreated;
    /**
     * Both arrays are indexed by bytes read from the level data, so they must be allocated, and
     * large enough, before readScript runs.
     */
    public static boolean[] regionFlags;
    public static boolean[] stateFlags;
    /**
     * Opened at load progress 1, read in steps by readScript for progress 2 to 16, and closed at
     * progress 17.
     */
    private static DataInputStream levelStream;
    /**
     * Starts at -1 after progress 1 so that the pre-increment in the first readScript call lands
     * on entry 0.
     */
    private static int entryIndex;
    private static int entryCount;

    public static final int PLATFORM = 0;
    public static final int PLATFORM_VERSION = 0;
    public static final int SCREEN_LAYOUT = 0;
    public static final int KEY_LAYOUT = 0;
    public static final int BUILD_TYPE = 0;
    public static final int SOUND_FORMAT = 0;

    /**
     * Here only its row count is used, to size the outer dimension of Game.tileData.
     */
    public static final int[][] TILE_GROUPS = {
        new int[]{ 327721, 327717, 327714, 327710 },
        new int[]{ 196630, 196627, 196636, 196633 }
    };

    /**
     * Passed unchanged to MapRenderer.init at load progress 1. The rows differ in length and some
     * are empty.
     */
    public static final int[][] LAYOUT = {
        {0, 0, 1, 1, 1, 0, 0, 1, 999, 500, 0, 0},
        {0, 0, 1, 1, 1, 0, 0, 1, 20, 450, 0, 1},
        new int[] {},
        new int[] {},
        new int[] {},
        {0, 1, 1, 1, 0, 0, 0, 0, 999999, Integer.MAX_VALUE},
        new int[] {},
        {0, 0, 1, 1, 0, 0, 0, 0, 999, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 999, 0},
        {0, 0, 1, 1, 0, 0, 0, 0, 999, 0},
        {0, 0, 1, 1, 0, 0, 0, 0, 999, 0},
        {0, 0, 1, 1, 0, 0, 0, 0, 999, 0},
        new int[] {},
        new int[] {},
        new int[] {},
        new int[] {},
        {0, 1, 1, 1, 0, 0, 0, 0, 999999, Integer.MAX_VALUE},
        {0, 0, 1, 1, 0, 0, 0, 0, 999, 100},
        new int[] {},
        new int[] {},
        new int[] {},
        new int[] {},
        new int[] {},
        {0, 0, 1, 1, 0, 0, 0, 0, 999, 100},
        new int[] {},
        {0, 1, 1, 1, 0, 1, 0, 1, 999, 200},
        {0, 0, 1, 1, 0, 0, 0, 0, 999, 100},
        {0, 0, 1, 1, 0, 0, 0, 0, 999, 100},
        {1, 1, 1, 1, 0, 0, 0, 1, 999999, Integer.MAX_VALUE},
        new int[] {},
    };
    public static final int[][] TABLE4 = {
        {350, 60, 80, 0, 500, 0, 451, 50, 20, 20, 20, 70, 0},
        {230, 50, 70, 0, 1500, 1, 200, 20, 20, 20, 20, 50, 0},
        {500, 350, 10, 1, 600, 0, 400, 400, 400, 400, 350},
        {1000, 1000, 0, 0, 400, 0, 1000, 150, 200, 250, 250},
    };
    /**
     * Six four-hour windows in order; filterText picks one by Game.selected.
     */
    private static String[] TIME_RANGES = {
        "11:00 A.M. - 3:00 P.M.",
        "3:00 P.M. - 7:00 P.M.",
        "7:00 P.M. - 11:00 P.M.",
        "11:00 P.M. - 3:00 A.M.",
        "3:00 A.M. - 7:00 A.M.",
        "7:00 A.M. - 11:00 A.M.",
    };
    /**
     * Here only its row count is used, to size the outer dimension of Game.spriteData.
     */
    public static final int[][] spriteGroups = {
        { -1 },
        { 327706, 327702, 327699, 327698, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 327697, -1, -1 },
        { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1, -1, -1, -1 },
        { 196624, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
        { 262154 },
        new int[] {},
        { -1, -1, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { 327691, 327686, 327681, 327680, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 262178, -1, -1 },
        new int[] {},
        new int[] {},
        new int[] {},
        new int[] {},
        { -1, -1, -1, -1, -1 },
        new int[] {},
        new int[] {},
        new int[] {},
        new int[] {},
        new int[] {},
        new int[] {},
        new int[] {},
        { 196640 },
        { -1, -1, -1 },
        { 196621, 196618, 196615, -1, 196613 },
    };
    public static final int[] HOTKEYS = {
        262162,
        262160,
        262158,
        262156,
        262166,
        262164
    };
    public static final int[] HUD_SPRITES = {
        262175,
        262173,
        262172,
        262170,
        262169,
        262167,
        -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1,
        262172,
        262170
    };
    public static final int[] STAGE_LIMITS = {
        40,
        120,
        150,
        40
    };
    public static final byte[] STAGE_RATES = {
        50,
        60,
        75,
        20
    };
    /**
     * Index 10 holds the colon, so the values 0 to 9 map to their digit and 10 maps to the
     * separator.
     */
    public static final String[] DIGITS = {
        "0",
        "1",
        "2",
        "3",
        "4",
        "5",
        "6",
        "7",
        "8",
        "9",
        ":",
    };
    /**
     * readScript looks up a row by the kind byte of a region entry, reads it as {mode, flag
     * index}, and sets stateFlags at the flag index only when the mode is 2. The kind byte must
     * therefore be 0 to 4.
     */
    public static final int[][] STATE_FLAGS = {
        {512, 0},
        {0, 5197647},
        {0, 5197647},
        {0, 5197647},
        {0, 5197647},
    };

    public GameScene(DCDay owner) {
        this.owner = owner;
        // The HUD is enabled only when setting 6 is present.
        hudEnabled = AppData.settings[6 - 1] != null;
        // The trial object is fetched once, and whether it has a title is cached, so isItemShown
        // and drawText read a field instead of querying the trial again.
        trial = AppData.getTrial();
        hasTrialTitle = trial.getTitle() != null;
        if(hudEnabled) {
            Hud.setText(AppData.text(61));
        }
        activeKeySet = -1;
    }

    /**
     * During play (27) the interruption is handled by handleCommand in state 27; in overlay states
     * the pause is only marked here and opened on the next tick. Setting activeKeySet to -1 makes
     * the next updateKeySet send its key set again, even if it matches the old one.
     */
    public final void onPause() {
        if(currentState == 27) {
            interrupted = true;
        } else if(!paused && isOverlayState(currentState)) {
            pausePending = true;
        }
        activeKeySet = -1;
    }

    /**
     * A skip request wins over everything, and a pending pause or panel reset is applied before
     * the state switch. Timed states return -2 when their countdown runs out. For example, state
     * 19 starts at 3000, and with a value of 50 per tick the 61st tick leaves -50 and returns -2.
     */
    public final int handleCommand(int state, int value) {
        if(skipRequested) {
            skipRequested = false;
            return 31;
        } else {
            // Opening the pause clears the game keys with setKeys(-1, 1) and resets any existing
            // pause menu, so the menu does not keep the selection it had the last time it was
            // shown.
            if(pausePending && !paused) {
                // open the pause overlay
                if(!paused) {
                    Game.setKeys(-1, 1);
                    paused = true;
                    menuVisible = false;
                    if(pauseMenu != null) {
                        pauseMenu.reset();
                    }
                }
                pausePending = false;
            }

            if(resetPanel) {
                if(currentPanel != null) {
                    currentPanel.reset();
                }

                resetPanel = false;
            }

            switch(state) {
            case 11:
                // The chosen time becomes Game.selected, which filterText later uses as an index
                // into TIME_RANGES and load progress 19 uses to choose maxLevel.
                Game.selected = currentPanel.time;
                break;
            case 19:
                timer -= value;
                // Uses a strict test: a timer zeroed by a key still needs a positive value to go
                // below zero. State 20 below uses <= 0, so reaching exactly zero is enough there.
                if(timer < 0) {
                    return -2;
                }
                break;
            case 20:
                if((timer -= value) <= 0) {
                    return -2;
                }
                break;
            case 22:
                if(hudEnabled && Hud.checkKey(value) != 0) {
                    return -3;
                }
                break;
            case 24:
            case 25:
                if(trial.update(value) != 0) {
                    return -2;
                }
                break;
            case 26:
                if(trial.update(value) == 4) {
                    return -2;
                }
                break;
            case 27:
                // Recording step 27 before returning 16 lets enterState call Game.resume when play
                // is re-entered from 29.
                if(interrupted) {
                    interrupted = false;
                    step = state;
                    return 16;
                }

                // Maps each game action to a state code. Actions 20, 32, 1002 and 1005 go through
                // endPlay first, which stops the music because the state is 27. Actions 1002 and
                // 1004 also clear step so that play is not resumed later. Any action not listed
                // leaves the state unchanged.
                int action = Game.handleInput(value);
                Game.idleTimer = 1000;
                switch(action) {
                case 15:
                    pauseRequested = true;
                    return 15;
                case 20:
                    endPlay(state);
                    return 20;
                case 25:
                    return 25;
                case 32:
                    endPlay(state);
                    return 32;
                case 33:
                    return 33;
                case 1001:
                    step = state;
                    return 16;
                case 1002:
                    endPlay(state);
                    step = -1;
                    return 25;
                case 1004:
                    step = -1;
                    return 20;
                case 1005:
                    endPlay(state);
                    return 30;
                }
                break;
            case 29:
                // returnState 27 makes the later endPlay calls from commands 21 and 29, and
                // from entering 29, stop the music.
                currentPanel = null;
                returnState = 27;
                return 26;
            case 31:
                if((timer -= value) < 0) {
                    return -2;
                }
                break;
            default:
            }

            return -1;
        }
    }

    /**
     * Always clears the game state; the music is stopped only when the given state is 27.
     */
    private static void endPlay(int state) {
        Game.clearState();
        if(state == 27) {
            Game.stopMusic();
        }

    }

    /**
     * States 4, 19, 24, 25 and 31 start from a black fill. States 21, 23, 28 and 30 draw nothing
     * here, and state 22 draws nothing when the HUD is disabled.
     */
    public final void paintState(int state, Graphics g) {
        switch(state) {
        case 4:
            g.setColor(0);
            g.fillRect(0, 0, AppData.canvas.getWidth(), AppData.canvas.getHeight());
            break;
        case 19:
            g.setColor(0);
            g.fillRect(0, 0, AppData.canvas.getWidth(), AppData.canvas.getHeight());
            // splashImage must already have been loaded by onLoadState (progress 1 of state 19)
            // before this paints. It is centred by anchoring at half the canvas width and height.
            g.drawImage(splashImage, AppData.canvas.getWidth() >> 1, AppData.canvas.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            break;
        case 20:
            int width = AppData.canvas.getWidth();
            int height = AppData.canvas.getHeight();
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(0xFFD868);
            Font font = g.getFont();
            String[] lines = Panel.wrap(message, font, width);
            // Vertically centres the wrapped block. The shift binds looser than the product, so y
            // = h/2 - (lines*fontHeight)/2; for example, 3 lines of 16 pixels on a 320-pixel
            // canvas start at 160 - 24 = 136.
            int y = (height >> 1) - (lines.length * font.getHeight() >> 1);

            for(int line = 0; line < lines.length; ++line) {
                g.drawString(lines[line], width >> 1, y, Graphics.HCENTER | Graphics.TOP);
                y += font.getHeight();
            }

            return;
        case 21:
            return;
        case 22:
            if(hudEnabled) {
                DCDay.clear(g);
                Hud.paint(g);
                return;
            }
            break;
        case 23:
            return;
        case 24:
        case 25:
            g.setColor(0);
            g.fillRect(0, 0, AppData.canvas.getWidth(), AppData.canvas.getHeight());
            trial.paint(g);
            return;
        case 26:
            // Unlike 24 and 25, this state clears through DCDay.clear instead of filling with
            // black.
            DCDay.clear(g);
            trial.paint(g);
            break;
        case 27:
            Game.paint(g);
            return;
        case 28:
            return;
        case 30:
            return;
        case 31:
            g.setColor(0);
            g.fillRect(0, 0, AppData.canvas.getWidth(), AppData.canvas.getHeight());
            g.drawImage(splashImage, AppData.canvas.getWidth() >> 1, AppData.canvas.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    public final void enterState(int from, int state, Panel panel) {
        // owner.setLastMenu is called only when state is one of the fifteen listed values.
        if(!(state != 11 && state != 14 && state != 18 && state != 65547 && state != 0 && state != 65549 && state != 65539 && state != 10 && state != 16 && state != 65548 && state != 7 && state != 15 && state != 8 && state != 6 && state != 5)) {
            this.owner.setLastMenu(state);
        }

        // Where state 29 is entered from decides Game.active, which queryFlag 37 reports: false
        // when coming from 0, true when coming from 11.
        if(state == 29 && from == 0) {
            Game.pendingAction = -1;
            Game.active = false;
        } else if(state == 29 && from == 11) {
            Game.pendingAction = -1;
            Game.active = true;
        }

        switch(state) {
        case 0:
            // Leaving the timed message state for 0 drops the message and image so that they are
            // not kept after use.
            if(from == 20) {
                message = null;
                if(this.splashImage != null) {
                    this.splashImage = null;
                }
            }

            // Returning to 0 while play was parked stops its music, and clearing step prevents a
            // later resume.
            if(step == 27) {
                Game.stopMusic();
            }

            step = -1;
            break;
        case 19:
            this.timer = 3000;
            break;
        case 20:
            this.timer = 9000;
            break;
        case 22:
            if(hudEnabled) {
                Hud.setText(AppData.text(61));
            }
            break;
        case 26:
            trial.handleKey(4);
            break;
        case 27:
            // Resumes only a parked game, that is, one returning from 29 with step 27.
            if(from == 29 && step == 27) {
                Game.resume();
            }
            break;
        case 29:
            // Only arrivals from 13 or 15 call endPlay here, and it stops music only when
            // returnState is 27.
            if(from != 13 && from != 15) {
                break;
            }
            endPlay(this.returnState);
            break;
        case 31:
            timer = 2000;
            break;
        case 33:
            trialFlag = trial.handleKey(2);
        }

        // Uses the new state directly, since currentState is only updated below.
        updateKeySet(state);

        currentPanel = panel;
        currentState = state;

        // Runs after the switch, so for a move from 29 to 27 with step 27, Game.resume is called
        // first, then step is cleared and Game.reset is called.
        if(from == 29 && (state == 27 || state == 28 || state == 30)) {
            step = -1;
            Game.reset();
        }

    }

    /**
     * Builds the pause menu once, as a single item with text 21 and command 15 in slot 0, sized to
     * the full canvas. menuCreated is set even when the menu already existed.
     */
    private void createMenu() {
        if(pauseMenu == null) {
            pauseMenu = new Panel();
            pauseMenu.setLayout(1, 1, 3);
            pauseMenu.addItem(0, 1, AppData.text(21), -1);
            pauseMenu.setCommand(15, 0);
            pauseMenu.setMode(2);
            pauseMenu.setBounds(0, 0, AppData.canvas.getWidth(), AppData.canvas.getHeight());
        }
        menuCreated = true;
    }

    public final void onKey(int state, int key, int action) {
        // The translated key is used only for the checks in this method; panels, the HUD, the
        // trial and Game all receive the raw key.
        int gameKey = AppData.translatePlatformKey(key);

        if(paused) {
            if(pauseMenu != null) {
                pauseMenu.handleKey(key, action);
            }

            // Closing the pause does not return, so the same key press still reaches the handler
            // for the current state below. The key set is restored for currentState, not for the
            // state argument.
            if(action == 0 && gameKey == 53 || action == 3) {
                pausePending = false;
                paused = false;
                resetPanel = true;
                updateKeySet(currentState);
            }
        }

        switch(state) {
        case 5:
            break;
        case 6:
        default:
            break;
        case 19:
        case 28:
        case 30:
            if(action == 0 && gameKey == 53) {
                // Zeroing the timer makes the next handleCommand with a positive value end the
                // countdown.
                timer = 0;
            }
            break;
        case 20:
            if(action == 0 && gameKey == 53) {
                timer = 0;
                // In the message state, skipping also finishes the level at once, not only the
                // countdown.
                AppData.finishLevel();
            }
            break;
        case 21:
            break;
        case 22:
            if(hudEnabled) {
                Hud.handleKey(key, action);
            }
            break;
        case 23:
            break;
        case 24:
        case 25:
        case 26:
            trial.handlePointer(key, action);
            break;
        case 27:
            Game.onKey(key, action);
            break;
        case 31:
            if(action == 0 && gameKey == 53) {
                timer = 0;
            }
            break;
        case 65547:
        case 65548:
            break;
        }

    }

    /**
     * Flags 36 and 65551 are read once and then cleared, so a second query returns false until the
     * pause is requested again. Flag 34 is true only when Game.selected equals Game.levelTotal.
     */
    public final boolean queryFlag(int flag) {
        switch(flag) {
        case 32:
            return false;
        case 33:
            return this.trialFlag;
        case 34:
            return Game.selected == Game.levelTotal;
        case 36:
        case 65551:
            boolean requested = pauseRequested;
            pauseRequested = false;
            return requested;
        case 37:
            return Game.active;
        case 38:
        case 65556:
            return true;
        default:
            return false;
        }
    }

    /**
     * Full-screen forms get a white background, then the form is painted. The pause overlay is
     * painted last so that the black fill and the pause menu hide the form completely.
     */
    public final void paintForm(Graphics g, Panel panel) {
        if(isFullScreenForm(panel)) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, AppData.canvas.getWidth(), AppData.canvas.getHeight());
        }

        DCDay.clear(g);
        panel.paint(g);
        if(paused && pauseMenu != null) {
            g.setColor(0);
            g.fillRect(0, 0, AppData.canvas.getWidth(), AppData.canvas.getHeight());
            pauseMenu.paint(g);
        }

    }

    public final void handleCommandCode(int command) {
        switch(command) {
        case 0:
            Game.selected = Game.stage;
            break;
        case 1:
        case 12:
            // Command 1 reads the panel value at index 0 and command 12 reads index 1, the same
            // indexes onFormCommand writes for forms 2 and 7. Turning sound on also clears the
            // game keys.
            int index = command == 1 ? 0 : 1;
            setSound(currentPanel.getValue(index) != 0);
            if(soundOn) {
                Game.setKeys(-1, 1);
            }
            break;
        case 2:
        case 13:
            break;
        case 3:
        case 14:
            break;
        case 4:
            break;
        case 5:
            AppData.canvas.requested = true;
            break;
        case 6:
            setSound(true);
            break;
        case 7:
            setSound(false);
            break;
        case 8:
        case 9:
            break;
        case 11:
            // Advances the level only while play is parked in step 27.
            if(step == 27) {
                Game.nextLevel();
            }
            break;
        case 15:
            Game.pause();
            pauseRequested = true;
            break;
        case 19:
            Game.exit();
            break;
        case 21:
            endPlay(returnState);
            // Setting step to 0, not -1, still makes every later test for step == 27 false.
            step = 0;
            break;
        case 29:
            endPlay(returnState);
        }

    }

    /**
     * Returns the text unchanged unless the form and item match one of the cases below.
     */
    public final String filterText(int form, int item, String text) {
        switch(form) {
        case 0:
            if(item == 56) {
                if(Game.stage > 0) {
                    text = AppData.text(57);
                }
            } else if(item == -2) {
                text = AppData.text(60);
            }
            break;
        case 1:
            if(item == 52 && trialFlag) {
                text = AppData.text(66);
            }
            break;
        case 14:
            if(item == 53) {
                // Game.selected indexes the six time ranges in TIME_RANGES, so it must be 0 to 5.
                text = TIME_RANGES[Game.selected];
            } else if(item == -2) {
                // Shows the selection one-based; Game.selected 2 formats text 10 with "3".
                String[] args = {"" + (Game.selected + 1)};
                text = AppData.format(AppData.text(10), args);
            }
            break;
        case 0x10004:
            if(item != -2) {
                text = text + "\\n";
            }
        }

        return text;
    }

    /**
     * On event 2, copies the current sound setting into the panel: flag 0 for form 2 and flag 1
     * for form 7.
     */
    public final void onFormCommand(int form, Panel panel, int event) {
        if(event == 2) {
            switch(form) {
            case 2:
                panel.setFlag(0, soundOn ? 1 : 0);
                break;
            case 7:
                panel.setFlag(1, soundOn ? 1 : 0);
            }
        }

    }

    /**
     * Slot 0 yields 5 only until the pause menu has been built, and 0 afterwards; unknown slots
     * yield 0.
     */
    public final int getAction(int slot) {
        int action = 0;
        switch(slot) {
        case 0:
            if(!menuCreated) {
                action = 5;
            }
            break;
        case 1:
            action = 10;
            break;
        case 2:
            action = 1;
        }

        return action;
    }

    public final void onMenuSelect(int menu, int choice) {
        // State 29 maps to no key set, so the game keys are cleared before either menu is handled.
        updateKeySet(29);
        switch(menu) {
        case 0:
            if(!menuCreated) {
                createMenu();
            }

            // Choice 1 starts a new game and choice 2 continues one; any other choice only makes
            // sure the pause menu exists.
            if(choice == 1) {
                Game.startNew();
            } else if(choice == 2) {
                Game.continueGame();
            }
            break;
        case 2:
            if(!menuCreated) {
                createMenu();
            }
            break;
        }

    }

    public final void onDismiss(int menu, int choice) {
        switch(menu) {
        case 0:
            // Any choice other than 1 resets the owner and drops the pause menu, so that getAction
            // offers 5 again and createMenu builds a fresh menu.
            if(choice != 1) {
                owner.reset();
                this.pauseMenu = null;
                menuCreated = false;
            }
        default:
            break;
        }

    }

    public final int getLayer(int state) {
        int layer = 0;
        switch(state) {
        case 19:
        case 20:
        case 23:
        case 31:
            // Timed and caption states sit at layer 0 when the scene is at state 0, otherwise at
            // layer 3.
            if(currentState == 0) {
                layer = 0;
            } else {
                layer = 3;
            }
            break;
        case 27:
            layer = 20;
            break;
        // State 28 falls through to the break of the default case, so it keeps the value 10 just
        // set.
        case 28:
            layer = 10;
        case 29:
        default:
            break;
        case 30:
            layer = 10;
        }

        return layer;
    }

    /**
     * Called with progress 1, 2, 3 and so on for the state being loaded. For state 27 the level is
     * built only when play is not parked (step != 27). A parked game only checks for the back key.
     */
    public final void onLoadState(int state, int progress) {
        updateKeySet(29);

        load:
        switch(state) {
        default:
            break;
        case 19:
            if(progress == 1) {
                this.splashImage = SpriteObject.loadImage(393217, 0, 1);
            }
            break;
        case 20:
            if(progress == 1) {
                message = AppData.text(47);
            }
            break;
        case 27:
            if(step != 27) {
                // Game.pending is cleared only when a step completes: progress 1, 17, 18 or 19, or
                // progress 2 to 16 once the entries run out. When readScript stops at a chunk
                // boundary, or progress is out of range, break load skips the clear. An
                // IOException returns at once.
                try {
                    int slot = Game.readSlot();
                    switch(progress) {
                    case 1:
                        levelStream = new DataInputStream(new ByteArrayInputStream(AppData.readResource(131072)));
                        AppData.closeResource();

                        if(Game.spriteData == null) {
                            // The sprite and tile arrays are allocated only the first time and are
                            // reused by later loads.
                            Game.spriteData = new short[spriteGroups.length][][];
                        }

                        if(Game.tileData == null) {
                            Game.tileData = new short[TILE_GROUPS.length][][];
                        }

                        Game.dirty = true;
                        Game.mode = 0;
                        Game.init();
                        Game.flag = 2;
                        Game.timerA = 0;
                        Game.timerB = 0;
                        Game.target = -1;
                        Game.saved = 0;
                        Game.phase = 0;
                        Game.cursor = 0;
                        MapRenderer.dirty = true;
                        Game.counter = 0;
                        // Game.sprites and Game.items get 68 slots, which bounds how many entities
                        // the level data can spawn.
                        Game.sprites = new SpriteObject[68];
                        Game.items = new SpriteObject[68];
                        // The header is one skipped byte followed by a table of 4-byte offsets.
                        // For slot 2 this skips 8 bytes, reads the int at bytes 9 to 12, and then
                        // skips that offset from byte 13.
                        levelStream.read();
                        // jump to this slot's level block
                        levelStream.skip(slot << 2);
                        int offset = levelStream.readInt();
                        levelStream.skip(offset);
                        // The width and height bytes are read as unsigned values from 0 to 255.
                        int mapWidth = levelStream.read();
                        int mapHeight = levelStream.read();
                        MapRenderer.init(Game.sprites, LAYOUT, 0, 0, AppData.canvas.getWidth(),
                                         AppData.canvas.getHeight(), mapWidth, mapHeight);
                        Game.buildMap();
                        stateFlags[0] = true;
                        entryIndex = -1;
                        // entryCount is read as a signed short, so it must be below 32768.
                        // readScript reads entries only while entryIndex is below it.
                        entryCount = levelStream.readShort();
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        // A true result means this progress step's share of entries is done, and
                        // the next progress value continues from the next entry.
                        if(readScript(slot, progress)) {
                            break load;
                        }
                        break;
                    case 17:
                        // Close failures are ignored so that the rest of the teardown still runs.
                        try {
                            levelStream.close();
                            AppData.closeResource();
                        } catch(IOException e) {
                        }

                        Game.unload();
                        MapRenderer.reset();
                        Game.clearLevel();
                        Game.levelCount = 0;
                        Game.stack = new int[2];
                        Game.hp = 0;
                        Game.score = 0;
                        Game.coins = 0;
                        Game.setMode(0);
                        Game.level = 0;
                        Game.initMenu();
                        break;
                    case 18:
                        Game.next();
                        break;
                    case 19:
                        Game.saved = 0;
                        // Selection 0 limits maxLevel to 2; any other selection allows 6.
                        if(Game.selected == 0) {
                            Game.maxLevel = 2;
                        } else {
                            Game.maxLevel = 6;
                        }

                        Game.setPaused(true);
                        // timerB has been counted up by readEntry for each entity loaded in state
                        // 4, so timerA starts equal to that count.
                        Game.timerA = Game.timerB;
                        AppData.canvas.launch();
                        break;
                    default:
                        break load;
                    }

                    Game.pending = 0;
                    return;
                } catch(IOException e) {
                    return;
                }
            }
            // Reached only for a parked game. A progress value equal to DCDay.backKey abandons it,
            // resets the game and switches to screen 4.
            if(progress == DCDay.backKey) {
                step = -1;
                Game.reset();
                AppData.setScreen(4);
                AppData.canvas.launch();
            }
            break;
        case 31:
            if(progress == 1) {
                splashImage = SpriteObject.loadImage(262145, 0, 1);
            }
            break;
        }

    }

    public final void clearCaption(int state) {
        if(state == 31 || state == 19) {
            message = null;
            splashImage = null;
        }

    }

    /**
     * Both the music and effect volumes are set together, to 3 for on and to 0 for off. The key
     * set is then re-sent for the current state.
     */
    private void setSound(boolean on) {
        soundOn = on;

        if(on) {
            AppData.setMusicVolume(3);
            AppData.setSfxVolume(3);
        } else {
            AppData.setMusicVolume(0);
            AppData.setSfxVolume(0);
        }

        updateKeySet(currentState);
    }

    /**
     * Overlay states use set 131075, and play (27) uses 131074 unless Game.saved is 4. Every other
     * state, 29 included, gets no set. Since setKeys is called only on a change, entering 27 twice
     * in a row calls it once.
     */
    private void updateKeySet(int state) {
        int keySet = -1;
        if(isOverlayState(state)) {
            keySet = 131075;
        } else if(state == 27) {
            if(Game.saved != 4) {
                keySet = 131074;
            }
        } else if(state == 29) {
            keySet = -1;
        }

        if(keySet != activeKeySet) {
            if(keySet == -1) {
                Game.setKeys(-1, 1);
            } else {
                Game.setKeys(keySet, 0);
            }

            activeKeySet = keySet;
        }

    }

    /**
     * Sets a flag only; the next handleCommand consumes it and returns 31.
     */
    public final void captureKey() {
        skipRequested = true;
    }

    /**
     * Only panel types 4 and 5 count as full-screen; they are centred by layoutForm and painted
     * over white.
     */
    private static boolean isFullScreenForm(Panel panel) {
        if(panel.type != 4 && panel.type != 5) {
            return false;
        }
        return true;
    }

    /**
     * Returns false for every listed form and item pair. Some pairs are hidden only in certain
     * conditions: form 0 item 6 while the HUD is disabled, form 18 item 0 while Game.unlocked is
     * 0, and form 0 item 0 while the trial has no title.
     */
    private boolean isItemShown(int form, int item) {
        return !(form == 2 && item == 2 || form == 7 && item == 3 || form == 2 && item == 4 || !hudEnabled && form == 0 && item == 6 || form == 0 && item == 5 || form == 0 && item == 3 || form == 2 && item == 1 || form == 7 && item == 2 || form == 18 && item == 0 && Game.unlocked == 0 || form == 2 && item == 3 || form == 7 && item == 4 || form == 65540 && item == 2 || form == 18 && item == 1 || form == 18 && item == 2 || !hasTrialTitle && form == 0 && item == 0 || form == 65537 && item == 4 || form == 65537 && item == 6 || form == 65537 && item == 5 || form == 65537 && item == 3 || form == 65537 && item == 1 || form == 65537 && item == 2 || form == 65537 && item == 8 || form == 65537 && item == 7 || form == 14 && item == 2);
    }

    public final void layoutItems(int form, Panel panel, int columns, int rows, int style) {
        if(form == 11) {
            // Reserves one row for each level but lists only the unlocked levels plus one, capped
            // at the total. With 6 levels and unlocked 2, items "1" to "3" are added.
            int total = Game.levelTotal;
            panel.setLayout(columns, total, style);
            int count = Math.min(total, Game.unlocked + 1);

            for(int level = 0; level < count; ++level) {
                String[] args = {"" + (level + 1)};
                panel.addItem(level, 0, AppData.format(AppData.text(10), args), 18);
            }
        } else if(form != 14 && form == 4) {
            panel.setLayout(columns, 2, 3);
            new SpriteObject(SpriteObject.getImage(-1), false);
            panel.setText(0, 1, null, -1);
            panel.addItem(1, 1, AppData.text(34), -1);
            panel.setSize(AppData.canvas.getWidth(), AppData.canvas.getHeight());
        } else {
            panel.setLayout(columns, rows, style);
        }

    }

    public final void drawCaption(Panel panel, String text, Image image, int align) {
        // captions are upper-cased except for Greek
        if(!AppData.locale[0].equals("el") && text != null) {
            text = text.toUpperCase();
        }
        // When an image is given, the text is dropped and only the image is used as the caption.
        panel.setCaption(image == null ? text : null, image, align);
    }

    public final void applyCommand(Panel panel, int command, int slot) {
        panel.setCommand(command, slot);
    }

    public final void drawText(int form, Panel panel, int item, int column, String text, SpriteObject sprite, int style) {
        // Hidden items are skipped entirely. When the trial has a title, it replaces the text of
        // form 0 item 0.
        if(isItemShown(form, item)) {
            if(form == 0 && item == 0 && hasTrialTitle) {
                text = trial.getTitle();
            }

            panel.setText(item, column, text, style);
        }

    }

    public final void drawImageText(int form, Panel panel, int item, int column, String text, Image[] images, int style) {
        if(isItemShown(form, item)) {
            if(form == 0 && item == 0 && hasTrialTitle) {
                text = trial.getTitle();
            }

            panel.addItem(item, column, text, style);
        }

    }

    public final void drawList(int form, Panel panel, int item, String title, SpriteObject titleSprite, String[] entries, SpriteObject entrySprite, int style) {
        if(isItemShown(form, item)) {
            panel.setList(item, title, entries, style);
        }

    }

    public final void drawImageList(int form, Panel panel, int item, String title, Image[] titleImages, String[] entries, Image[] entryImages, int style) {
        if(isItemShown(form, item)) {
            panel.setList(item, title, titleImages, entries, style);
        }

    }

    public final void drawItem(Panel panel, int mode) {
        panel.setMode(mode);
    }

    /**
     * Full-screen forms are measured and centred in the space above the footer. For a 240x320
     * canvas with a 40-pixel footer and a 200x180 panel, x = (240-200)>>1 = 20 and y =
     * (280-180)>>1 = 50. Other forms fill the whole canvas.
     */
    public final void layoutForm(Panel panel) {
        int height;
        int width;
        int x;
        int y;
        if(isFullScreenForm(panel)) {
            int screenWidth = AppData.canvas.getWidth();
            int available = AppData.canvas.getHeight() - AppData.footerHeight;
            width = panel.measureWidth(screenWidth);
            height = panel.measureHeight(width, available);
            x = screenWidth - width >> 1;
            y = available - height >> 1;
        } else {
            width = AppData.canvas.getWidth();
            height = AppData.canvas.getHeight();
            x = 0;
            y = 0;
        }

        panel.setBounds(x, y, width, height);
    }

    /**
     * In these states onPause defers the pause to handleCommand, and updateKeySet uses set 131075.
     */
    public static final boolean isOverlayState(int state) {
        return state == 0 ||
            state == 1 ||
            state == 0x10001 ||
            state == 14 ||
            state == 11 || 
            state == 18 || 
            state == 13 || 
            state == 17;
    }

    // reads level entries until the next loading step is reached
    private static final boolean readScript(int slot, int progress) throws IOException {
        // Each call reads entries up to a boundary of (progress - 1) * entryCount / 15. With 45
        // entries, progress 2 reads entries 0 to 3 and progress 3 reads 4 to 6. At progress 16 the
        // boundary is 45, which is never reached, so the call reads to the end and returns false.
        entryIndex++;
        while(entryIndex < entryCount) {
            int opcode = levelStream.read();
            boolean handled;
            switch(opcode) {
            // The entry sets up sprite slot 0. Its time limit is a signed byte times 6000, so 5
            // gives 30000. The byte stored in attribute 1 is halved to choose the state, so 5
            // gives state 2, and the same state is applied to the linked item.
            case 0: {
                int x = levelStream.read();
                int y = levelStream.read();
                levelStream.read();
                Game.spawn(x, y, 0, 1);
                Game.timeLimit = levelStream.readByte() * 6000;
                Game.sprites[0].attrs[1] = levelStream.read();
                Game.sprites[0].attrs[17] = -1;
                Game.sprites[0].setState(Game.sprites[0].attrs[1] >> 1, -1);
                Game.items[Game.sprites[0].attrs[9]].setState(Game.sprites[0].attrs[1] >> 1, -1);
                levelStream.read();
                levelStream.read();
                handled = true;
                break;
            }
            // Opcodes 4, 5, 8 and 37 delegate to readEntry; opcode 4 reads no bytes there.
            case 4:
                readEntry(4);
                handled = true;
                break;
            case 5:
                readEntry(5);
                handled = true;
                break;
            case 6:
                levelStream.read();
                levelStream.read();
                levelStream.read();
                handled = true;
                break;
            // Opcode 7 has no payload.
            case 7:
                handled = true;
                break;
            case 8:
                readEntry(8);
                handled = true;
                break;
            case 9:
            case 27:
                levelStream.read();
                levelStream.read();
                levelStream.read();
                handled = true;
                break;
            case 25:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35: {
                int x = levelStream.read();
                int y = levelStream.read();
                int index = Game.spawn(x, y, 26, 22);
                Game.lastX = x;
                Game.lastY = y;
                // The speeds are clamped to zero or more only while MapRenderer.place runs, then
                // put back, so placement never sees a negative speed but movement keeps its
                // direction.
                int speedX = Game.sprites[index].speedX;
                int speedY = Game.sprites[index].speedY;
                // place with non-negative speeds, then restore them
                Game.sprites[index].speedX = Math.max(0, speedX);
                Game.sprites[index].speedY = Math.max(0, speedY);
                MapRenderer.place(index);
                Game.sprites[index].speedX = speedX;
                Game.sprites[index].speedY = speedY;
                handled = true;
                break;
            }
            case 36:
                levelStream.read();
                levelStream.read();
                handled = true;
                break;
            case 37:
                readEntry(37);
                handled = true;
                break;
            default:
                handled = false;
                break;
            }

            // Opcodes not consumed by the first switch are parsed here.
            if(!handled) {
                switch(opcode) {
                case 1:
                case 2:
                case 21:
                case 22:
                case 23:
                case 24: {
                    // A region entry has six bytes: four bounds, a region index that marks
                    // regionFlags and stateFlags[5], and a kind that indexes STATE_FLAGS.
                    int left = levelStream.read();
                    int top = levelStream.read();
                    int right = levelStream.read();
                    int bottom = levelStream.read();
                    int region = levelStream.read();
                    regionFlags[region] = true;
                    stateFlags[5] = true;
                    int kind = levelStream.read();
                    MapRenderer.addRegion(left, top, right, bottom, 1, region);
                    if(STATE_FLAGS[kind][0] == 2) {
                        int flag = STATE_FLAGS[kind][1];
                        stateFlags[flag] = true;
                    }
                    break;
                }
                case 3: {
                    int x = levelStream.read();
                    int y = levelStream.read();
                    levelStream.read();
                    // The byte is divided by ten with truncation, so 47 gives 4.
                    int level = levelStream.read() / 10;
                    levelStream.read();
                    // The spawned sprite gets the truncated level in attribute 16, a fixed 85 in
                    // attribute 18, and the final byte in attribute 1. It is then activated with
                    // attributes 5 and 6 zeroed.
                    int index = Game.spawn(x, y, 1, 9);
                    SpriteObject sprite = Game.sprites[index];
                    sprite.attrs[16] = level;
                    sprite.attrs[18] = 85;
                    sprite.attrs[1] = levelStream.read();
                    Game.activate(index, 1);
                    sprite.attrs[6] = 0;
                    sprite.attrs[5] = 0;
                    break;
                }
                case 10: {
                    int left = levelStream.read();
                    int top = levelStream.read();
                    int right = levelStream.read();
                    int bottom = levelStream.read();
                    // The flag byte both tags the region and indexes stateFlags. A following byte
                    // of 1 also fills the region with 1.
                    int flag = levelStream.read();
                    MapRenderer.setRegion(left, top, right, bottom, flag);
                    if(levelStream.read() == 1) {
                        MapRenderer.fillRegion(left, top, right, bottom, 1);
                    }
                    stateFlags[flag] = true;
                    break;
                }
                case 11:
                case 13:
                case 15:
                case 28:
                case 30: {
                    // After one byte, a count byte gives the number of byte pairs to skip; a count
                    // of 3 skips 6 bytes.
                    levelStream.readByte();
                    int length = levelStream.read() << 1;
                    for(int n = 0; n < length; n++) {
                        levelStream.readUnsignedByte();
                    }
                    break;
                }
                case 12:
                case 19:
                    for(int n = 0; n < 7; n++) {
                        levelStream.readByte();
                    }
                    break;
                case 17:
                case 20:
                    levelStream.readByte();
                    levelStream.read();
                    break;
                default:
                    break;
                }
            }

            // Returning here leaves entryIndex on the entry just read, so the pre-increment at the
            // next call starts at the following entry.
            if(entryIndex == (progress - 1) * entryCount / 15) {
                return true;
            }
            entryIndex++;
        }
        return false;
    }

    /**
     * Types 5 and 8 only skip their 3 and 5 payload bytes. Type 37 reads a position and a state
     * and spawns an entity with it. Any other type reads nothing.
     */
    private static void readEntry(int type) throws IOException {
        switch(type) {
        case 5:
            levelStream.read();
            levelStream.read();
            levelStream.read();
            return;
        case 8:
            levelStream.read();
            levelStream.read();
            levelStream.read();
            levelStream.read();
            levelStream.read();
            return;
        case 37: {
            int x = levelStream.read();
            int y = levelStream.read();
            int entityState = levelStream.read();
            // State 4 is counted into timerB, which load progress 19 copies into timerA. Such an
            // entity is also shown at its last frame instead of its first.
            if(entityState == 4) {
                Game.timerB++;
            }
            int index = Game.spawn(x, y, 27, 24);
            if(entityState == 4) {
                Game.sprites[index].setState(entityState, -1);
                Game.sprites[index].setFrame(Game.sprites[index].getFrameCount() - 1);
                return;
            }
            Game.sprites[index].setState(entityState, -1);
            return;
        }
        default:
            return;
        }
    }

}
