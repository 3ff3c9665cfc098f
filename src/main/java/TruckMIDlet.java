/*
 * Runs the game's life cycle: startApp reads the saved record, builds the menu and game canvases
 * once and shows the menu, and the menu then calls back into this class to change pages, start,
 * pause or resume levels and switch music and vibration. Each switch between canvases sets the
 * display and then starts that canvas's thread, and the game thread is stopped before the menu
 * takes over. The current level, the two options and one best time in seconds per level go to
 * record 1 of the "truck" store as an int, two booleans and the longs, and are read back in that
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: joins the menus (MenuCanvas) and the driving game (TruckCanvas), plays the menu
 * music and keeps the current level, the best times and the options in one record.
 */
public final class TruckMIDlet extends MIDlet {

    boolean vibration = true;
    private boolean music = true;
    int level = 0;
    long[] bestTimes = new long[TruckCanvas.LEVEL_COUNT];
    private Display display;
    MenuCanvas menu;
    TruckCanvas truck;
    Player player;

    static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        }
        catch (IOException e) {
            return null;
        }
    }

    public void startApp() {
        // Once the canvases exist, a later startApp keeps them and all state as they are.
        if (menu != null)
            return;
        // Loading comes first so that showMainMenu sees the saved level.
        load();
        display = Display.getDisplay(this);
        menu = new MenuCanvas(this);
        truck = new TruckCanvas(this);
        showMainMenu();
        display.setCurrent(menu);
        menu.startThread();
    }

    public void pauseApp() {
        if (display.getCurrent() == truck)
            pauseLevel();
    }

    public void destroyApp(boolean unconditional) {
    }

    void showMainMenu() {
        // Level 0 means no level has been started yet, so the menu opens on starting a new game.
        if (level > 0)
            menu.showMainMenu("Main menu");
        else
            menu.showNewGameMenu("Main menu");
        playMusic(music);
    }

    private int finishedLevels() {
        int n = 0;
        // Counts the leading nonzero best times and stops at the first zero: times {12, 0, 30}
        // give 1.
        while (n < bestTimes.length && bestTimes[n] > 0)
            n++;
        return n;
    }

    void showBestTimes() {
        menu.showBestTimes("Best times", finishedLevels(), bestTimes);
    }

    void showHitBestTimesMenu() {
        menu.showLevelSelect("Hit best times", finishedLevels());
    }

    void showOptions() {
        menu.showOptions("Options", music, vibration);
    }

    void setMusic(boolean on) {
        music = on;
        playMusic(on);
    }

    private void playMusic(boolean on) {
        try {
            // The player is made on the first call that turns music on and is kept, so later calls
            // only start or stop it; a loop count of -1 repeats it without end.
            if (on && player == null) {
                player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
                player.setLoopCount(-1);
            }
            if (on)
                player.start();
            else if (player != null)
                player.stop();
        }
        catch (Exception e) {
        }
    }

    void showInstructions() {
        menu.showInstructions("Instructions");
    }

    void showAbout() {
        menu.showAbout("About");
    }

    void leaveMenu() {
        playMusic(false);
    }

    void quit() {
        // Saving before notifyDestroyed keeps the level and options for the next start.
        save();
        playMusic(false);
        notifyDestroyed();
    }

    void newGame() {
        startLevel(1);
    }

    void startCurrentLevel() {
        startLevel(level);
    }

    void startNextLevel() {
        startLevel(level + 1);
    }

    void startLevel(int n) {
        level = n;
        // The level is saved before play, so a quit during it returns to this level.
        save();
        truck.startLevel(n);
        resumeGame();
    }

    void resumeGame() {
        // MicroEmulator tells a GameCanvas of a key's release only while it is shown: wait (a
        // second at most) till the key that left the menu is up, or the menu keeps it down.
        for (int i = 0; i < 50 && menu.getKeyStates() != 0; i++) {
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
            }
        }
        display.setCurrent(truck);
        truck.startThread();
    }

    /** Stops the game and shows a game menu page that MenuCanvas has been given. */
    private void showGameMenu() {
        truck.stopThread();
        display.setCurrent(menu);
        menu.startThread();
    }

    void pauseLevel() {
        menu.showPauseMenu("Pause");
        showGameMenu();
    }

    void failLevel(String why) {
        menu.showFailMenu(why);
        showGameMenu();
    }

    void winLevel(long seconds) {
        // Zero means the level was never finished, so any time replaces it; otherwise only a lower
        // time does, for example 38 over 42, and only then is the record written.
        if (bestTimes[level - 1] == 0 || seconds < bestTimes[level - 1]) {
            bestTimes[level - 1] = seconds;
            save();
        }
        // Level 3 is the last, so it gets the return menu instead of the win menu.
        if (level < TruckCanvas.LEVEL_COUNT)
            menu.showWinMenu("Level " + level + ": " + seconds + " sec");
        else
            menu.showReturnMenu("All done! Level " + level + ": " + seconds + " sec");
        showGameMenu();
    }

    private void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore("truck", true);
            // On a first start the store is empty and the defaults stay: level 0, music and
            // vibration on, every time 0.
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                level = in.readInt();
                music = in.readBoolean();
                vibration = in.readBoolean();
                // The read order must match the write order in save.
                for (int i = 0; i < bestTimes.length; i++)
                    bestTimes[i] = in.readLong();
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(level);
            out.writeBoolean(music);
            out.writeBoolean(vibration);
            for (int i = 0; i < bestTimes.length; i++)
                out.writeLong(bestTimes[i]);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("truck", true);
            // Record 1 is replaced once it exists; the first save adds it to the empty store.
            if (rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e) {
        }
    }
}
