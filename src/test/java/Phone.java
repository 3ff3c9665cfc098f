import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's Headless mode and presses its keys as a player does. */
final class Phone {

    interface Check {
        boolean holds() throws Exception;
    }

    static TruckMIDlet midlet;

    static void start() throws Exception {
        // The system class loader makes the MIDlet's classes the ones the tests load, so the casts
        // and field reads below work.
        Headless.main(new String[] {"--usesystemclassloader", "TruckMIDlet"});
        // Ready once the MIDlet runs and has put a screen up.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof TruckMIDlet && display().getCurrent() != null);
        midlet = (TruckMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void waitFor(Check check) throws Exception {
        // Polls every 5 ms and fails after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !check.holds(); Thread.sleep(5))
            if (System.currentTimeMillis() > end)
                fail("timed out");
    }

    static void hold(int action) {
        // The key stays down until release.
        display().keyPressed(midlet.menu.getKeyCode(action));
    }

    static void release(int action) {
        display().keyReleased(midlet.menu.getKeyCode(action));
    }

    /**
     * Down and up at once; a GameCanvas still reports the press at its next getKeyStates.
     */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    static Object menuField(String name) throws Exception {
        // Reads private MenuCanvas fields by name: renaming one fails here when the tests run, not
        // when they compile.
        Field field = MenuCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(midlet.menu);
    }

    static String title() throws Exception {
        return (String) menuField("title");
    }

    static String label(int index) throws Exception {
        return ((String[]) menuField("label"))[index];
    }

    static int selected() throws Exception {
        return ((Integer) menuField("selected")).intValue();
    }

    /** Waits for a menu frame with no key down: the page is built and the next press is taken. */
    static void tap(int action) throws Exception {
        waitFor(() -> display().getCurrent() == midlet.menu && !((Boolean) menuField("keyHeld")).booleanValue()
                && ((Integer) menuField("frameCounter")).intValue() == 0);
        if (action != 0)
            press(midlet.menu.getKeyCode(action));
    }

    /** Moves down the menu to the item and presses FIRE on it. */
    static void choose(String item) throws Exception {
        tap(0);
        // At most 10 moves down; each one waits for the selection to change, so no press is lost.
        for (int i = 0; !item.equals(label(selected())); i++) {
            assertTrue(item + " is not in " + title(), i < 10);
            int before = selected();
            tap(Canvas.DOWN);
            waitFor(() -> selected() != before);
        }
        tap(Canvas.FIRE);
    }

    /** Waits for the level to be shown, then stops its thread: the test steps it frame by frame. */
    static TruckCanvas playing() throws Exception {
        waitFor(() -> display().getCurrent() == midlet.truck);
        // Stopped so the test steps the frames itself. 150 ms outlasts the loop's 50 ms wait, so
        // its last frame is done before the test steps.
        midlet.truck.stopThread();
        Thread.sleep(150);
        return midlet.truck;
    }

    static void stepUntil(Check check) throws Exception {
        // 5000 frames is over four minutes of game time.
        for (int frame = 0; !check.holds(); frame++) {
            assertTrue("not within 5000 frames", frame < 5000);
            midlet.truck.step(midlet.truck.getKeyStates());
        }
    }
}
