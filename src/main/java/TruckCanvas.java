import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas of the driving game: a top view of the depot yard that follows a tractor
 * with its trailer. It steps and draws one frame every 50 ms in its own loop, as MenuCanvas does.
 */
final class TruckCanvas extends GameCanvas implements Runnable {

    /**
     * Must equal the number of rows in LEVELS; the MIDlet sizes its best times and its saved
     * record by it.
     */
    static final int LEVEL_COUNT = 3;

    // Each level: start x, y and heading (degrees, 0 = east, 90 = south), time limit (seconds),
    // yard width and height, pick-up door area (x, y, w, h), the mark's y and its ends' x, then
    // the walls as x, y, w, h. The exit is at the top: beyond the mark means above it.
    private static final int[][] LEVELS = {
        {120, 230, -90, 60, 240, 400, 100, 340, 40, 30, 100, 80, 160,
            0, 370, 240, 30, 0, 120, 70, 250, 170, 120, 70, 250, 0, 0, 80, 120, 160, 0, 80, 120},
        {50, 240, 0, 120, 320, 400, 180, 340, 40, 30, 100, 160, 240,
            0, 370, 320, 30, 0, 300, 150, 70, 250, 120, 70, 250, 0, 120, 150, 60, 0, 0, 160, 120, 240, 0, 80, 120},
        {290, 240, 180, 90, 340, 400, 90, 340, 40, 30, 100, 70, 150,
            0, 370, 340, 30, 0, 120, 70, 250, 160, 300, 180, 70, 160, 120, 180, 60, 0, 0, 70, 120, 150, 0, 190, 120}
    };
    /**
     * Indexes into a level row. Values from WALLS on are read in fours, so each row's length minus
     * 13 must be a multiple of 4.
     */
    private static final int DOOR = 6, MARK = 10, WALLS = 13;
    private static final int MAX_FORWARD = 30, MAX_BACKWARD = -15, MAX_WHEEL = 6, MAX_DAMAGE = 100;
    private static final int LOAD_FRAMES = 60, TRAILER_LENGTH = 44, HUD_HEIGHT = 16, EYE_RANGE = 80;
    /**
     * At full speed and full lock the tractor turns 3 * 6 * 0.005 = 0.09 radians, about 5 degrees,
     * a frame.
     */
    private static final double TURN = 0.005, TRAILER_AXLE = 36.0;

    private TruckMIDlet game;
    private Graphics graphics;
    /**
     * run reads it on every loop: clearing or replacing it ends the old loop after its current
     * frame and wait.
     */
    private volatile Thread thread = null;
    private Image eye = TruckMIDlet.loadImage("/eye2.png");
    private int canvasWidth;
    private int canvasHeight;
    private int[] level;
    // The hitch (the tractor's rear axle), the tractor's and the trailer's heading in radians.
    double x, y, heading, trailerHeading;
    // Speed in tenths of a pixel a frame, negative when backing; the wheel in steps.
    int speed, wheel, damage, frames, loadFrames, eyeX, eyeY;
    boolean loaded, scrollMode;
    // MicroEmulator can miss a key's release (one let go while a menu was shown, say) and keep
    // it down here: keys down when the thread starts are ignored until they are seen up.
    private int staleKeys;
    // The four corners of the tractor, then those of the trailer, as x, y pairs.
    private int[] rig = new int[16];

    /**
     * true keeps game-action keys from keyPressed, so it sees only keys such as star, pound and
     * the soft keys; driving reads getKeyStates.
     */
    TruckCanvas(TruckMIDlet g) {
        super(true);
        game = g;
        setFullScreenMode(true);
        graphics = getGraphics();
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }

    /** Puts the rig at the start of level n (from 1), with a fresh clock, damage and view. */
    void startLevel(int n) {
        // n must be 1 to LEVEL_COUNT.
        level = LEVELS[n - 1];
        x = level[0];
        y = level[1];
        heading = trailerHeading = Math.toRadians(level[2]);
        speed = wheel = damage = frames = loadFrames = eyeX = eyeY = 0;
        loaded = scrollMode = false;
        // The corners must match the new place before the first wall check or frame.
        placeRig();
    }

    public final void keyPressed(int keyCode) {
        // Soft keys come as negative codes here; the tests pause with -6.
        if (keyCode < 0)
            game.pauseLevel();
        else if (keyCode == Canvas.KEY_STAR)
            scrollMode = true;
        else if (keyCode == Canvas.KEY_POUND)
            scrollMode = false;
    }

    public final synchronized void startThread() {
        // Taken before the loop starts: keys down now are masked in step until they are seen up.
        staleKeys = getKeyStates();
        thread = new Thread(this);
        thread.start();
    }

    public final synchronized void stopThread() {
        thread = null;
    }

    public final void run() {
        Thread t = Thread.currentThread();
        try {
            while (t == thread) {
                long frameStart = System.currentTimeMillis();
                if (isShown()) {
                    step(getKeyStates());
                    render();
                    flushGraphics();
                }
                long frameDuration = System.currentTimeMillis() - frameStart;
                // 50 ms a frame gives the 20 frames a second that the time limit and the seconds
                // count on; a 20 ms frame waits 30 ms.
                if (frameDuration < 50) {
                    synchronized (this) {
                        wait(50L - frameDuration);
                    }
                }
                else
                    Thread.yield();
            }
        }
        catch (InterruptedException ie) {

        }
    }

    /** One frame: the keys, the move, walls, loading, the mark and the clock. */
    void step(int keyStates) {
        // Forget stale keys that are now up, then ignore those still down. If UP is down at the
        // start, it does nothing until it is let go and pressed again.
        staleKeys &= keyStates;
        keyStates &= ~staleKeys;
        // Scrolling moves only the view: speed and wheel keep their values and the rig keeps
        // moving.
        if (scrollMode) {
            if ((keyStates & LEFT_PRESSED) != 0)
                eyeX = Math.max(eyeX - 4, -EYE_RANGE);
            if ((keyStates & RIGHT_PRESSED) != 0)
                eyeX = Math.min(eyeX + 4, EYE_RANGE);
            if ((keyStates & UP_PRESSED) != 0)
                eyeY = Math.max(eyeY - 4, -EYE_RANGE);
            if ((keyStates & DOWN_PRESSED) != 0)
                eyeY = Math.min(eyeY + 4, EYE_RANGE);
            if ((keyStates & FIRE_PRESSED) != 0)
                eyeX = eyeY = 0;
        }
        else {
            // UP wins when both are down. From rest, full speed takes 30 frames.
            if ((keyStates & UP_PRESSED) != 0)
                speed = Math.min(speed + 1, MAX_FORWARD);
            else if ((keyStates & DOWN_PRESSED) != 0)
                speed = Math.max(speed - 1, MAX_BACKWARD);
            if ((keyStates & LEFT_PRESSED) != 0)
                wheel = Math.max(wheel - 1, -MAX_WHEEL);
            else if ((keyStates & RIGHT_PRESSED) != 0)
                wheel = Math.min(wheel + 1, MAX_WHEEL);
            // Brakes 3 tenths a frame toward 0, never past it. It comes after UP or DOWN, so UP
            // with FIRE nets -2 a frame.
            if ((keyStates & FIRE_PRESSED) != 0)
                speed = speed > 0 ? Math.max(speed - 3, 0) : Math.min(speed + 3, 0);
        }

        double oldX = x, oldY = y, oldHeading = heading, oldTrailerHeading = trailerHeading;
        double distance = speed / 10.0;
        // A positive wheel turns clockwise on screen; backing reverses the turn, as distance is
        // negative.
        heading += distance * wheel * TURN;
        x += distance * Math.cos(heading);
        y += distance * Math.sin(heading);
        // The trailer turns toward the hitch's path; it never folds past 80 degrees.
        trailerHeading += distance * Math.sin(heading - trailerHeading) / TRAILER_AXLE;
        trailerHeading = heading + Math.max(-1.4, Math.min(1.4, trailerHeading - heading));
        placeRig();
        // The whole move is undone, headings too, so the rig never ends a frame in a wall.
        if (hitsWall()) {
            x = oldX;
            y = oldY;
            heading = oldHeading;
            trailerHeading = oldTrailerHeading;
            placeRig();
            // A hit at full speed costs 31, so 4 such hits wreck the truck; a hit from speed 1
            // costs 2.
            damage += 1 + Math.abs(speed);
            speed = 0;
            if (game.vibration)
                Display.getDisplay(game).vibrate(200);
            if (damage >= MAX_DAMAGE) {
                game.failLevel("Truck wrecked");
                return;
            }
        }

        int backX = (int)(x - TRAILER_LENGTH * Math.cos(trailerHeading));
        int backY = (int)(y - TRAILER_LENGTH * Math.sin(trailerHeading));
        if (!loaded) {
            // The trailer's back must be in the door with the rig still for 60 frames running; any
            // movement restarts the count. Once loaded, it stays loaded.
            loadFrames = speed == 0 && inside(backX, backY, DOOR) ? loadFrames + 1 : 0;
            loaded = loadFrames >= LOAD_FRAMES;
        }
        else if (beyondMark()) {
            // Seconds round up: 21 frames give 2, 20 give 1. This frame is not yet counted.
            game.winLevel((frames + 19) / 20);
            return;
        }
        // Level 1 allows 60 s, which is 1200 frames.
        if (++frames >= level[3] * 20)
            game.failLevel("Time is gone");
    }

    /**
     * All eight corners must be above the mark's y; its x ends are only drawn.
     */
    private boolean beyondMark() {
        for (int i = 1; i < 16; i += 2)
            if (rig[i] >= level[MARK])
                return false;
        return true;
    }

    /**
     * A hit is a corner outside the yard or inside a wall; the sides between corners are not
     * tested.
     */
    private boolean hitsWall() {
        for (int i = 0; i < 16; i += 2) {
            if (rig[i] < 0 || rig[i + 1] < 0 || rig[i] >= level[4] || rig[i + 1] >= level[5])
                return true;
            for (int w = WALLS; w < level.length; w += 4)
                if (inside(rig[i], rig[i + 1], w))
                    return true;
        }
        return false;
    }

    /** Whether the point lies in the rectangle that starts at index r of the level's data. */
    private boolean inside(int px, int py, int r) {
        // Half-open: a rectangle w wide covers x to x + w - 1.
        return px >= level[r] && py >= level[r + 1] && px < level[r] + level[r + 2] && py < level[r + 1] + level[r + 3];
    }

    private void placeRig() {
        // Tractor from 22 px ahead of the hitch to 4 behind, 12 wide; trailer from 4 ahead to 44
        // behind, 14 wide.
        placeBox(0, heading, 22, 4, 6);
        placeBox(8, trailerHeading, 4, TRAILER_LENGTH, 7);
    }

    /** Puts at rig[i] the corners of a box along angle a, from ahead of the hitch to behind it. */
    private void placeBox(int i, double a, int ahead, int behind, int half) {
        // The corners go round the box: front on one side, front on the other, then back on that
        // side and back on the first. fillBox needs this order.
        double c = Math.cos(a), s = Math.sin(a);
        rig[i] = (int)(x + c * ahead - s * half);
        rig[i + 1] = (int)(y + s * ahead + c * half);
        rig[i + 2] = (int)(x + c * ahead + s * half);
        rig[i + 3] = (int)(y + s * ahead - c * half);
        rig[i + 4] = (int)(x - c * behind + s * half);
        rig[i + 5] = (int)(y - s * behind - c * half);
        rig[i + 6] = (int)(x - c * behind - s * half);
        rig[i + 7] = (int)(y - s * behind + c * half);
    }

    private void render() {
        int viewHeight = canvasHeight - HUD_HEIGHT;
        // The hitch sits in the middle of the view above the HUD, shifted by the eye: a positive
        // eyeX shows more to the right.
        int offsetX = canvasWidth / 2 - (int)x - eyeX;
        int offsetY = viewHeight / 2 - (int)y - eyeY;
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);

        //paint the yard in its own coordinates
        graphics.translate(offsetX, offsetY);
        graphics.setColor(0x888888);
        graphics.fillRect(0, 0, level[4], level[5]);
        graphics.setColor(0x884422);
        for (int w = WALLS; w < level.length; w += 4)
            graphics.fillRect(level[w], level[w + 1], level[w + 2], level[w + 3]);
        //paint the door area dotted, a dot every 3 px
        graphics.setColor(0xffff00);
        for (int i = 0; i < level[DOOR + 2]; i += 3)
            for (int j = 0; j < level[DOOR + 3]; j += 3)
                if (i == 0 || j == 0 || i + 3 >= level[DOOR + 2] || j + 3 >= level[DOOR + 3])
                    graphics.fillRect(level[DOOR] + i, level[DOOR + 1] + j, 1, 1);
        graphics.setColor(0xffffff);
        graphics.drawLine(level[MARK + 1], level[MARK], level[MARK + 2], level[MARK]);
        graphics.setColor(loaded ? 0xff8800 : 0xdddddd);
        fillBox(8);
        graphics.setColor(0x2266ff);
        fillBox(0);
        graphics.translate(-offsetX, -offsetY);

        if (scrollMode)
            graphics.drawImage(eye, canvasWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

        //paint the markers: wheel and speed, then damage and time left
        int half = canvasWidth / 2 - 4;
        graphics.setColor(0x444444);
        graphics.fillRect(0, viewHeight, canvasWidth, HUD_HEIGHT);
        graphics.setColor(0xffff00);
        // Wheel -6 to 6 maps to 0 to half. On a 240 px screen half is 116, so a centred wheel sits
        // at 60.
        graphics.fillRect(2 + half * (wheel + MAX_WHEEL) / (2 * MAX_WHEEL), viewHeight + 2, 3, 5);
        // Speed -15 to 30 maps to 0 to half, so standing still sits a third of the way along, not
        // in the middle.
        graphics.fillRect(canvasWidth / 2 + 2 + half * (speed - MAX_BACKWARD) / (MAX_FORWARD - MAX_BACKWARD),
                viewHeight + 2, 3, 5);
        graphics.setColor(0xff0000);
        graphics.fillRect(2, viewHeight + 10, half * Math.min(damage, MAX_DAMAGE) / MAX_DAMAGE, 4);
        graphics.setColor(0x00ff00);
        graphics.fillRect(canvasWidth / 2 + 2, viewHeight + 10, half * (level[3] * 20 - frames) / (level[3] * 20), 4);
    }

    /**
     * Two triangles, split along the diagonal from corner 0 to corner 2.
     */
    private void fillBox(int i) {
        graphics.fillTriangle(rig[i], rig[i + 1], rig[i + 2], rig[i + 3], rig[i + 4], rig[i + 5]);
        graphics.fillTriangle(rig[i], rig[i + 1], rig[i + 4], rig[i + 5], rig[i + 6], rig[i + 7]);
    }
}
