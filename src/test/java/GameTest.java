/*
 * Plays level 1 through the real menus in MicroEmulator, using the Phone helper to press keys.
 * Each test starts a new game, stops the canvas thread and then calls step itself with the
 * emulated key states, so it can check the truck's fields frame by frame and then the menu that
 * follows. One MIDlet runs for every test in the class, so newGame first leaves whatever level or
 * menu the last test left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts level 1 afresh from the menus, then steps the game frame by frame. */
public class GameTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Pauses a running level, goes to the main menu, picks New game and lets go of every key. */
    private static TruckCanvas newGame() throws Exception {
        // A negative key code pauses a running level, which leads to the pause menu.
        if (Phone.display().getCurrent() == Phone.midlet.truck)
            Phone.press(-6);
        Phone.tap(0);
        if (Phone.title() != "Main menu") {
            Phone.choose("Main menu");
            Phone.waitFor(() -> Phone.title() == "Main menu");
        }
        Phone.choose("New game");
        TruckCanvas truck = Phone.playing();
        // Keys held at the end of an earlier test are let go so they do not steer this one.
        for (int action : new int[] {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE})
            Phone.release(action);
        return truck;
    }

    private static void menuShown(String title) throws Exception {
        Phone.waitFor(() -> Phone.display().getCurrent() == Phone.midlet.menu);
        assertEquals(title, Phone.title());
    }

    @Test
    public void levelOneIsWonByBackingToTheDoorAndDrivingOut() throws Exception {
        TruckCanvas truck = newGame();
        // Level 1 starts heading north, so backing moves the trailer down toward the pick-up door
        // near the yard's bottom.
        Phone.hold(Canvas.DOWN);
        Phone.stepUntil(() -> truck.y > 300);
        Phone.release(Canvas.DOWN);
        Phone.hold(Canvas.FIRE);
        Phone.stepUntil(() -> truck.speed == 0);
        Phone.release(Canvas.FIRE);
        // Loading needs 60 still frames with the trailer's back in the door area.
        Phone.stepUntil(() -> truck.loaded);
        Phone.hold(Canvas.UP);
        Phone.stepUntil(() -> Phone.display().getCurrent() == Phone.midlet.menu);
        Phone.release(Canvas.UP);

        // The same rounding as winLevel, at 20 frames a second rounded up: 401 frames give (401 +
        // 19) / 20 = 21 seconds.
        long seconds = (truck.frames + 19) / 20;
        menuShown("Level 1: " + seconds + " sec");
        assertEquals(seconds, Phone.midlet.bestTimes[0]);
        RecordStore store = RecordStore.openRecordStore("truck", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record holds the level as an int, then two booleans for music and vibration, which
        // are skipped, then level 1's best time.
        assertEquals(1, record.readInt());
        record.skipBytes(2);
        assertEquals(seconds, record.readLong());

        Phone.choose("Start next level");
        TruckCanvas next = Phone.playing();
        assertEquals(2, Phone.midlet.level);
        // Level 2 starts facing east, heading 0.
        assertEquals(0.0, next.heading, 0.0);
    }

    @Test
    public void timeRunningOutFailsTheLevelAndRestartStartsItAgain() throws Exception {
        TruckCanvas truck = newGame();
        // With no key down, level 1's 60 seconds end after 1200 frames, well inside stepUntil's
        // 5000.
        Phone.stepUntil(() -> Phone.display().getCurrent() == Phone.midlet.menu);
        menuShown("Time is gone");
        Phone.choose("Restart level");
        // A restart sets the frames to 0; a few may pass before playing stops the thread.
        assertTrue(Phone.playing().frames < 10);
    }

    @Test
    public void wallHitsStopTheTruckAndFullDamageWrecksIt() throws Exception {
        TruckCanvas truck = newGame();
        Phone.hold(Canvas.UP);
        double before;
        do {
            before = truck.y;
            // Stepping by hand keeps the y from before the hit: a hit puts the rig back where it
            // was, so y must be unchanged.
            truck.step(truck.getKeyStates());
        } while (truck.damage == 0);
        assertEquals(before, truck.y, 0.0);
        assertEquals(0, truck.speed);
        Phone.stepUntil(() -> Phone.display().getCurrent() == Phone.midlet.menu);
        Phone.release(Canvas.UP);
        menuShown("Truck wrecked");
        assertTrue(truck.damage >= 100);
        // UP was let go in the menu, so the game still sees it down: it must not drive off.
        Phone.choose("Restart level");
        // The old key states still show UP down; the canvas ignores keys down when its thread
        // started until they are seen up.
        Phone.playing().step(truck.getKeyStates());
        assertEquals(0, truck.speed);
    }

    @Test
    public void softKeyPausesAndResumeKeepsTheLevel() throws Exception {
        TruckCanvas truck = newGame();
        Phone.hold(Canvas.DOWN);
        Phone.hold(Canvas.RIGHT);
        for (int i = 0; i < 3; i++)
            truck.step(truck.getKeyStates());
        Phone.release(Canvas.DOWN);
        Phone.release(Canvas.RIGHT);
        // GameCanvas keeps a press in the key states until they are read, so this fourth step
        // still counts DOWN and RIGHT, giving speed -4 and wheel 4.
        truck.step(truck.getKeyStates());
        Phone.press(-6);
        menuShown("Pause");
        Phone.tap(0);
        // The player holds FIRE on Resume game a while; the menu must not keep it down.
        Phone.hold(Canvas.FIRE);
        // FIRE now held on Resume game would brake -4 to -1 if the game took it, so the speed
        // check below shows it did not.
        Phone.waitFor(() -> (Boolean) Phone.menuField("keyHeld"));
        Thread.sleep(200);
        Phone.release(Canvas.FIRE);
        Phone.playing();
        assertEquals(-4, truck.speed);
        assertEquals(4, truck.wheel);
        assertTrue(truck.frames >= 4);
        Phone.press(-6);
        // Restarting leaves a fresh level running for the next test.
        Phone.choose("Restart level");
        Phone.playing();
    }

    @Test
    public void scrollModeMovesTheEyeAndNotTheTruck() throws Exception {
        TruckCanvas truck = newGame();
        Phone.press(Canvas.KEY_STAR);
        Phone.waitFor(() -> truck.scrollMode);
        Phone.hold(Canvas.LEFT);
        for (int i = 0; i < 30; i++)
            truck.step(truck.getKeyStates());
        Phone.release(Canvas.LEFT);
        // Thirty frames of 4 px would be 120, but the eye stops at 80.
        assertEquals(-80, truck.eyeX);
        assertEquals(0, truck.wheel);
        Phone.press(truck.getKeyCode(Canvas.FIRE));
        truck.step(truck.getKeyStates());
        assertEquals(0, truck.eyeX);
        Phone.press(Canvas.KEY_POUND);
        Phone.waitFor(() -> !truck.scrollMode);
        Phone.press(truck.getKeyCode(Canvas.LEFT));
        truck.step(truck.getKeyStates());
        assertEquals(-1, truck.wheel);
    }
}
