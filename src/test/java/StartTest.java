/*
 * Start-up and the launch limit, checked with the real key path. Name order runs the launch test,
 * which expects pc to read 1, before the limit test that raises it. A MicroEmulator message
 * listener keeps the text shown when the link is followed.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Start-up and the trial gate, each start counted in record store pc. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private String request;

    @Test
    public void launchShowsSplashesTrialNoticeAndMainMenu() {
        long start = System.currentTimeMillis();
        Phone.start();
        Phone.waitFor(19);
        Phone.waitFor(31);
        // Timing starts before the launch. 2.9 s leaves slack below the first splash's 3 s, and
        // 4.9 s below both splashes' 5 s.
        assertTrue("splash A shows 3 s", System.currentTimeMillis() - start >= 2900);
        Phone.waitFor(24);
        assertTrue("splash B shows 2 s", System.currentTimeMillis() - start >= 4900);
        assertEquals(1, AppData.loadBytes("pc")[0]);
        Phone.pause(500);
        assertEquals("the notice waits for Continue", 24, AppData.canvas.state);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(0);
    }

    @Test
    public void pastTheLimitOnlyTheLinkAndQuitRemain() {
        Phone.start();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                request = text;
            }
        });
        // Setting-12 allows 5 launches
        while(AppData.loadBytes("pc")[0] < 5) {
            Phone.restart();
        }
        Phone.toMenu();
        // This launch takes the count past the limit of 5.
        Phone.restart();
        Phone.waitFor(24);
        // SOFT_RIGHT and SOFT_LEFT each end the MIDlet, so a restart comes before the second one.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil("Quit", new Phone.Check() {
            boolean done() {
                return !AppData.canvas.running;
            }
        });

        Phone.restart();
        Phone.waitFor(24);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitUntil("the link", new Phone.Check() {
            boolean done() {
                return !AppData.canvas.running && request != null;
            }
        });
        assertTrue(request, request.endsWith("http://localhost/full"));
    }
}
