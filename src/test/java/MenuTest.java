/*
 * Walks the menu pages of a first start, with no saved game, through the Phone helper, using the
 * single MIDlet shared by the class. Each test ends back on the main menu so the next one starts
 * from there, and mainMenuShown waits for that page to hold its seven items. Pages are built by
 * the menu's own thread, so the tests wait for titles and labels instead of checking them at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menus from a first start, with no saved game; Quit ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** The first start's main menu, fully built: no game saved yet, so it opens on New game. */
    private static void mainMenuShown() throws Exception {
        Phone.waitFor(() -> Phone.title() == "Main menu" && Phone.label(0) == "New game"
                && ((Integer) Phone.menuField("itemCount")).intValue() == 7);
    }

    @Test
    public void bestTimesListNoLevelBeforeOneIsFinished() throws Exception {
        Phone.choose("Show best times");
        // With no level finished, the list shows this single label.
        Phone.waitFor(() -> Phone.title() == "Best times" && Phone.label(0) == "Still not available EOS");
        // The negative soft key leaves the page for the main menu.
        Phone.press(-6);
        mainMenuShown();
        Phone.choose("Hit best times");
        Phone.waitFor(() -> Phone.title() == "Hit best times" && Phone.label(0) == "Main menu");
        Phone.choose("Main menu");
        mainMenuShown();
    }

    @Test
    public void instructionsAndAboutAreTextPages() throws Exception {
        Phone.choose("Instructions");
        Phone.waitFor(() -> Phone.title() == "Instructions");
        // A text page is not in menu mode; FIRE then leaves it.
        assertFalse(((Boolean) Phone.menuField("menuMode")).booleanValue());
        Phone.tap(Canvas.FIRE);
        mainMenuShown();
        Phone.choose("About");
        Phone.waitFor(() -> Phone.title() == "About");
        Phone.press(-6);
        mainMenuShown();
    }

    @Test
    public void menuShowsAtStartWithMusic() throws Exception {
        assertSame(Phone.midlet.menu, Phone.display().getCurrent());
        mainMenuShown();
        // Music is on by default, so the player is started with the menu.
        assertEquals(Player.STARTED, Phone.midlet.player.getState());
    }

    @Test
    public void optionsToggleMusicAndVibration() throws Exception {
        Phone.choose("Options");
        Phone.waitFor(() -> Phone.title() == "Options");
        Phone.choose("Music: on");
        Phone.waitFor(() -> Phone.label(0) == "Music: off");
        // Turning music off stops the player but keeps it, so the same player is checked each
        // time.
        assertNotEquals(Player.STARTED, Phone.midlet.player.getState());
        Phone.choose("Music: off");
        Phone.waitFor(() -> Phone.midlet.player.getState() == Player.STARTED);
        Phone.choose("Vibration: on");
        Phone.waitFor(() -> !Phone.midlet.vibration);
        Phone.choose("Vibration: off");
        Phone.waitFor(() -> Phone.midlet.vibration);
        Phone.choose("Main menu");
        mainMenuShown();
    }

    @Test
    public void quitEndsTheMidletAndItsMusic() throws Exception {
        Phone.choose("Quit");
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        // Quit stops the music before the MIDlet ends.
        assertNotEquals(Player.STARTED, Phone.midlet.player.getState());
    }
}
