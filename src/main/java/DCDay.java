/*
 * Drives the whole game from one thread: every 50 ms it either steps the loading of the current
 * state, or asks GameScene for a command and moves between states, and then it repaints. A switch
 * through go drops the panel, builds a menu form when FORMS has one for the new state, and starts
 * loading at progress 1. Loading ends when GameScene's layer count is reached or launch is called,
 * and only then is enterState called. tick, key handling, hideNotify and paint all synchronize on
 * the canvas, so input never runs in the middle of a tick.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The engine: a full-screen canvas whose thread ticks GameScene every 50 ms, loads and enters
 * the states of the flow and builds and runs the menu forms.
 */
public final class DCDay extends Canvas implements Runnable {
    /**
     * Key code of the right soft key; Game treats it as pause and Panel as the right soft key.
     */
    static int backKey = -7;

    private static final int TICK = 50;

    /** {state, the state that -2 leads to}; 20 asks queryFlag(34). */
    private static final int[] NEXT = {19, 31, 31, 24, 24, 0, 25, 0, 26, 14};

    /** Row kinds of the forms. */
    private static final int ITEM = 0;
    private static final int TEXT = 1;
    private static final int LIST = 2;
    private static final int IMAGE_LIST = 3;

    /**
     * The forms: {form, type, caption text, back state, then per row: item, kind, text,
     * command, target state}. Item -1 stands for each row that layoutItems builds.
     */
    private static final int[][] FORMS = {
        {0, 1, 60, -1, 0, ITEM, 48, -1, 25, 1, ITEM, 56, 0, 29, 2, ITEM, 2, -1, 11, 4, ITEM, 1, -1, 2,
            6, ITEM, 3, -1, 22, 7, ITEM, 4, 5, -1},
        {2, 1, 1, 0, 0, LIST, 5, -1, -1},
        {11, 1, 2, 0, -1, ITEM, -1, -1, 29},
        {14, 1, 10, 0, 0, TEXT, 53, -1, -1, 1, ITEM, 15, -1, 27},
        {16, 5, 11, 27, 0, ITEM, 21, -1, 27, 1, ITEM, 1, -1, 7, 2, ITEM, 9, 19, 0},
        {7, 1, 1, 16, 0, TEXT, 20, -1, -1, 1, IMAGE_LIST, 5, 12, -1},
        {30, 5, 14, -1, 0, TEXT, 18, -1, -1, 1, ITEM, 12, 21, 29, 2, ITEM, 13, 21, 0},
        {4, 4, -1, -1, -1, ITEM, -1, -1, 0},
    };

    /**
     * Set to ask the thread to destroy the MIDlet after the current tick, outside the tick's lock.
     */
    boolean requested;
    boolean running = true;

    private final GameScene scene;
    /**
     * -1 before the first go, so go(19) in the constructor records -1 as from.
     */
    int state = -1;
    /**
     * The state left by the last go, passed to enterState.
     */
    private int from;
    private int lastMenu;
    boolean loading;
    private boolean launched;
    /**
     * Load step passed to onLoadState; go resets it to 1.
     */
    private int progress;
    /**
     * The FORMS row of the current state, or null when the state has none.
     */
    private int[] form;
    Panel panel;

    DCDay() {
        setFullScreenMode(true);
        scene = new GameScene(this);
        go(19);
    }

    public void run() {
        while(running) {
            long start = System.currentTimeMillis();
            synchronized(this) {
                tick();
            }
            // Checked after the lock is released, so destroyApp runs outside tick.
            if(requested) {
                requested = false;
                AppLauncher.instance.destroyApp(false);
            }
            repaint();
            try {
                // Sleeps what is left of the 50 ms, at least 1 ms; a tick that took 70 ms gives a
                // 1 ms sleep.
                Thread.sleep(Math.max(1, TICK - (System.currentTimeMillis() - start)));
            } catch(InterruptedException e) {
                return;
            }
        }
    }

    /**
     * While loading, there is one onLoadState step per tick until progress reaches getLayer(state)
     * or launch was called; e.g. a layer count of 3 gives steps 1 and 2, then enterState on the
     * second tick. Otherwise handleCommand picks the next state, and when there is none, the
     * panel's activated row or soft key is handled.
     */
    private void tick() {
        if(loading) {
            if(!launched) {
                scene.onLoadState(state, progress++);
            }
            if(launched || progress >= scene.getLayer(state)) {
                loading = false;
                launched = false;
                scene.enterState(from, state, panel);
            }
        } else {
            int next = scene.handleCommand(state, TICK);
            if(next == -2) {
                // -2 follows NEXT, whose pairs map a state to its successor; state 20 goes instead
                // to 0 or 14 by queryFlag(34). A state missing from NEXT gives index -1, so
                // NEXT[0], 19.
                next = state == 20 ? (scene.queryFlag(34) ? 0 : 14) : NEXT[indexOf(NEXT, state, 2) + 1];
            } else if(next == -3) {
                // -3 returns to the menu recorded by setLastMenu.
                next = lastMenu;
            }
            if(next >= 0) {
                go(next);
            } else if(panel != null) {
                int[] activated = panel.poll(TICK);
                if(activated != null) {
                    // A row index of 0 or more is a chosen row; -1 and -2 are the soft keys, which
                    // run their own command or, when none was set, the scene's action for that
                    // slot.
                    if(activated[0] >= 0) {
                        choose(activated[0]);
                    } else {
                        command(activated[1] >= 0 ? activated[1] : scene.getAction(-1 - activated[0]));
                    }
                }
            }
        }
        // A screen asked for through AppData.setScreen is entered after the tick's own switch, so
        // it wins.
        if(AppData.nextScreen >= 0) {
            int next = AppData.nextScreen;
            AppData.nextScreen = -1;
            go(next);
        }
    }

    /**
     * Looks only at entries 0, stride, 2*stride and so on; with stride 2 only the state half of
     * each NEXT pair is searched.
     */
    private static int indexOf(int[] table, int key, int stride) {
        for(int i = 0; i < table.length; i += stride) {
            if(table[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * clearCaption must see the old state, so it runs before state changes. Only a state listed in
     * FORMS gets a panel; the others run without one.
     */
    private void go(int next) {
        scene.clearCaption(state);
        from = state;
        state = next;
        panel = null;
        form = null;
        for(int i = 0; i < FORMS.length; i++) {
            if(FORMS[i][0] == next) {
                form = FORMS[i];
                buildForm();
            }
        }
        progress = 1;
        loading = true;
    }

    /**
     * The row count is the highest item number plus 1, so item -1 rows add nothing and layoutItems
     * fills their places. Rows are drawn in FORMS order, and list rows offer the two texts in
     * sound as their choices. Form 0 takes its left command from the scene and the others take 8;
     * a back state adds command 10 on the right.
     */
    private void buildForm() {
        int id = form[0];
        panel = AppLauncher.instance.createPanel();
        panel.type = form[1];
        int rows = 0;
        for(int r = 4; r < form.length; r += 5) {
            rows = Math.max(rows, form[r] + 1);
        }
        scene.layoutItems(id, panel, 1, rows, 0);
        scene.drawCaption(panel, scene.filterText(id, -2, form[2] < 0 ? null : AppData.text(form[2])), null, 1);
        String[] sound = {AppData.text(6), AppData.text(7)};
        for(int r = 4; r < form.length; r += 5) {
            int item = form[r];
            if(item < 0) {
                continue;
            }
            String text = scene.filterText(id, form[r + 2], AppData.text(form[r + 2]));
            switch(form[r + 1]) {
            case ITEM:
                scene.drawImageText(id, panel, item, 1, text, null, 0);
                break;
            case TEXT:
                scene.drawText(id, panel, item, 1, text, null, 0);
                break;
            case LIST:
                scene.drawList(id, panel, item, text, null, sound, null, 0);
                break;
            default:
                scene.drawImageList(id, panel, item, text, null, sound, null, 0);
            }
        }
        scene.applyCommand(panel, id == 0 ? scene.getAction(0) : 8, 0);
        if(form[3] >= 0) {
            scene.applyCommand(panel, 10, 1);
        }
        scene.drawItem(panel, 0);
        scene.layoutForm(panel);
        // activate runs last so that it focuses the first choosable row after every row exists.
        scene.onFormCommand(id, panel, 2);
        panel.activate();
    }

    /** The row of the current form, or the row that stands for built rows. */
    private int rowOf(int item) {
        int r;
        for(r = 4; r < form.length; r += 5) {
            if(form[r] == item) {
                return r;
            }
        }
        for(r = 4; r < form.length; r += 5) {
            if(form[r] == -1) {
                return r;
            }
        }
        return -1;
    }

    /**
     * TEXT rows do nothing, and list rows run their command or the scene's action 2 when they have
     * none. ITEM rows call onMenuSelect, then their command if any, then onDismiss, and go to
     * their target state when it is 0 or more.
     */
    private void choose(int item) {
        int r = rowOf(item);
        if(r < 0 || form[r + 1] == TEXT) {
            return;
        }
        int command = form[r + 3];
        if(form[r + 1] != ITEM) {
            command(command >= 0 ? command : scene.getAction(2));
            return;
        }
        scene.onMenuSelect(form[0], item);
        if(command >= 0) {
            scene.handleCommandCode(command);
        }
        scene.onDismiss(form[0], item);
        if(form[r + 4] >= 0) {
            go(form[r + 4]);
        }
    }

    private void command(int command) {
        scene.handleCommandCode(command);
        // Command 10 goes to the form's back state; command 8 chooses the focused row, which Panel
        // keeps in time.
        if(command == 10 && form[3] >= 0) {
            go(form[3]);
        } else if(command == 8) {
            choose(panel.time);
        }
    }

    /**
     * While loading, only the back key gets through, passed to onLoadState as its step. paused is
     * read before onKey, so a key that pauses the game still reaches the panel, and one that
     * resumes it does not.
     */
    protected synchronized void keyPressed(int key) {
        if(loading) {
            if(key == backKey) {
                scene.onLoadState(state, key);
            }
            return;
        }
        boolean paused = GameScene.paused;
        scene.onKey(state, key, 0);
        if(panel != null && !paused) {
            panel.handleKey(key, 0);
        }
    }

    protected synchronized void hideNotify() {
        scene.onPause();
    }

    /**
     * While loading, only the background and text 19 are drawn, centred; otherwise the state's
     * scene with the form on top.
     */
    protected synchronized void paint(Graphics g) {
        if(loading) {
            clear(g);
            g.setColor(0xFFFFFF);
            g.drawString(AppData.text(19), getWidth() >> 1, getHeight() >> 1, Graphics.BASELINE | Graphics.HCENTER);
        } else {
            scene.paintState(state, g);
            if(panel != null) {
                scene.paintForm(g, panel);
            }
        }
    }

    /**
     * Fills the whole canvas with the background colour; it reads AppData.canvas, so the engine
     * must be set.
     */
    static void clear(Graphics g) {
        g.setColor(0x203050);
        g.fillRect(0, 0, AppData.canvas.getWidth(), AppData.canvas.getHeight());
    }

    /** Records the last menu, where -3 returns. */
    void setLastMenu(int state) {
        lastMenu = state;
    }

    void reset() {
        lastMenu = 0;
    }

    /**
     * Ends loading at the next tick even before the layer count is reached, and skips any further
     * onLoadState steps.
     */
    void launch() {
        launched = true;
    }
}
