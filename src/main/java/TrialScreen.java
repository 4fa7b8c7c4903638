/*
 * Shows a trial-limit notice built from AppData settings. The constructor reads the link setting
 * and an optional timeout and launch limit, increments a stored launch counter, and selects the
 * break screen once the count passes the limit. update builds three Panels on its first call. It
 * activates the selected panel on one call and polls it on later calls, turning the chosen command
 * into a result code. When a result is produced it discards the panels and calls AppData.reset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrialScreen implements Runnable {

	// Screens
	private Panel[] screens;
	private Panel current;
	int screenIndex = 0;

	int extra;
	int timeoutMillis;

	// Finished
	boolean finished;

	// Trial info
	private String url;
	private int launchCount;
	private int launchLimit;
	private boolean hasLink;
	private boolean enabled;

	public void run() {
		// Nothing to do
	}

	// Constructor
	public TrialScreen() {

		// Trial enabled ?
		url = AppData.settings[10 - 1];
		// The trial is on only when setting 10 exists; the value "nolink" keeps the trial but
		// removes the link command.
		enabled = (url != null);
		hasLink = !"nolink".equals(url);

		// Timeout value ?
		String value;
		// The setting is in seconds, so "30" gives 30000.
		if ((value = AppData.settings[11 - 1]) != null) {
			// Get		
			timeoutMillis = Integer.parseInt(value) * 1000;
		}

		// Launch limit value ?
		if ((value = AppData.settings[12 - 1]) != null) {

			// Get
			launchLimit = Integer.parseInt(value);

			// Limit set ?
			if (launchLimit != 0) {

				// Launch count
				byte[] pc;
				// The count is kept in one signed byte, so values above 127 wrap negative when
				// read back.
				if ((pc = AppData.loadBytes("pc")) != null) {
					launchCount = pc[0];
				} else {
					pc = new byte[1];
				}

				// Increment
				pc[0] = (byte) (++launchCount);

				// Save				
				AppData.saveBytes("pc", pc, 1);

				// Break ?
				if (launchCount > launchLimit) {
					// With a limit of 3, the fourth launch makes the count 4, which is greater
					// than 3, so the break screen at index 1 is used.
					screenIndex = 1;
				}
			}
		}
	}

	// Key pressed 
	public final boolean handleKey(int key) {

		// Enabled ?
		if (!enabled) {
			return false;
		}

		// Key 2 picks the break screen or the message screen from the same count test; key 4 jumps
		// to screen 2.
		if (key == 2) {

			// Flag resume
			AppData.resumed = true;

			// Set proper screen
			if (launchCount > launchLimit) {
				screenIndex = 1;
			} else {
				screenIndex = 0;
			}
			return true;
		}

		// Resume
		else if (key == 4) {

			// Resume...
			finished = false;
			screenIndex = 2;
			return true;
		}

		return false;
	}

	// Handle key
	public final int update(int key) {

		// Enabled ?
		if (!enabled) {
			// A disabled trial returns 2 at once, so no panels are ever built.
			return 2;
		}

		// Result
		int result = 0;
		boolean timeout = false;

		// Create screen
		if (screens == null) {

			// Message (regular)
			String message = AppData.text(36);

			// Message (regular)
			String msg0;
			// The remaining launches include the current one: a limit of 3 and a count of 2 gives
			// 2.
			if (launchLimit > 0) {

				// Message
				message += "\\n" + AppData.format(AppData.text(69),
						new String[] {(launchLimit - launchCount + 1) + ""});

				// Reached ?
				if (launchCount > launchLimit) {
					msg0 = AppData.text(38);
				} else {
					msg0 = AppData.text(37);
				}
			}
			else {
				msg0 = AppData.text(37);
			}

			// Message (break)
			String msg1, msg2;
			// The notice is raised only when a link exists, once each time the panels are rebuilt.
			if (hasLink) {

				// Message
				AppData.showNotice(24, 73, null, 0);
				msg1 = msg0 + "\\n" + AppData.text(70);
				msg2 = AppData.text(72);
			}
			else {
				msg1 = msg0 + "\\n" + AppData.text(71);
				msg2 = AppData.text(71);
			}

			// Screen (demo message 0)
			screens = new Panel[3];
			screens[0] = AppLauncher.instance.createPanel();
			screens[0].setLayout(1, 2, 0);
			screens[0].setCaption(AppData.text(68), (Image) null, 1);
			screens[0].setText(1, 1, message, 0);
			screens[0].setCommand(1, 0);
			screens[0].setSize(AppData.canvas.getWidth(), AppData.canvas.getHeight());

			// Screen (break 1)
			screens[1] = AppLauncher.instance.createPanel();
			screens[1].setLayout(1, 2, 0);
			screens[1].setCaption(AppData.text(68), (Image) null, 1);
			screens[1].setText(1, 1, msg1, 0);
			if (hasLink) {
				screens[1].setCommand(24, 0);
			}
			screens[1].setCommand(6, 1);
			screens[1].setSize(AppData.canvas.getWidth(), AppData.canvas.getHeight());

			// Screen (break 2)
			screens[2] = AppLauncher.instance.createPanel();
			screens[2].setLayout(1, 2, 0);
			screens[2].setCaption(AppData.text(68), (Image) null, 1);
			screens[2].setText(1, 1, msg2, 0);
			if (hasLink) {
				screens[2].setCommand(24, 0);
			}
			// Past the limit screen 2 offers quit (6); otherwise it offers back (5), which
			// finishes like continue.
			if (launchCount > launchLimit) {
				screens[2].setCommand(6, 1);				
			}
			else {
				screens[2].setCommand(5, 1);				
			}
			screens[2].setSize(AppData.canvas.getWidth(), AppData.canvas.getHeight());
		}

		// Poll current screens for input
		if (current != null && current == screens[screenIndex]) {

			// Poll for clicks
			int[] activated;
			if ((activated = current.poll(key)) != null) {

				// Continue ?
				if (activated[1] == 1) {
					// Result 4 ends the trial; result 3 also sets timeout, which destroys the app
					// below.
					finished = true;
					result = 4;
				}

				// Link ?
				else if (activated[1] == 24) {
					AppLauncher.launchUrl(url);
					result = 3;
					timeout = true;
				}

				// Back ?
				else if (activated[1] == 5) {
					finished = true;
					result = 4;
				}

				// Quit ?
				else if (activated[1] == 6) {
					result = 3;
					timeout = true;
				}
			}

		} else {

			// New screen
			current = screens[screenIndex];

			// Activate icons
			current.activate();
		}

		// Release ?
		if (result != 0) {

			// Reset
			screenIndex = 0;
			// Clearing the panels forces the next update to rebuild them with fresh counts and
			// texts.
			AppData.reset();

			// Clear
			current = null;
			screens = null;
		}

		// Stop ?
		if (timeout) {

			// Stop , now...
			try {
				// Any exception from destroyApp is swallowed and the result is still returned.
				AppLauncher.instance.destroyApp(false);
			} catch (Exception e) {
				// Can't exit...
			}
		}

		return result;
	}

	// Display
	public final void paint(Graphics g) {

		// Enabled ?
		if (!enabled) {
			return;
		}

		// Current ?
		if (current != null) {
			current.paint(g, 0, 0);
		}
	}

	// Pointer pressed
	public final void handlePointer(int x, int y) {

		// Enabled ?
		if (!enabled) {
			return;
		}

		// Current ?
		if (current != null) {
			// Pointer coordinates are passed to the panel's two-argument handleKey.
			current.handleKey(x, y);
		}
	}

	// Display title
	public final String getTitle() {

		// Enabled ?
		if (!enabled) {
			return null;
		}

		return AppData.text(48);
	}
}
