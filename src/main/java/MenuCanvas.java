/*
 * Draws the game's menus and text screens on one full-screen canvas and turns key input into calls
 * on the TruckMIDlet. Each show method resets the title, title colour and item list, fills the
 * shared label and icon arrays through addItem, and sets menuMode to choose between a selectable
 * list and a scrolling, word-wrapped text. A thread started by startThread repeats handleInput,
 * render and flushGraphics about every 50 ms while the canvas is shown. activateSelected acts on
 * the chosen label: it either rewrites the list in place or stops the loop before handing control
 * back to the game. savedSelection carries the main-menu position across screens.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class MenuCanvas extends GameCanvas implements Runnable {

    private TruckMIDlet game;
    private Image backImage;
    /**
     * Index into label of the highlighted row; handleInput keeps it within 0 to itemCount - 1.
     */
    private int selected = 0;
    /**
     * Main-menu row to restore when the main or new-game menu is shown again, counted against the
     * eight-item main menu.
     */
    private int savedSelection = 0;
    private String title;
    private String[] label;
    private Image[] icon;
    private int itemCount = 0;
    private Graphics graphics;
    /**
     * Volatile so the loop in run sees a change made by stopThread or startThread; the loop keeps
     * going only while this field still refers to its own thread.
     */
    private volatile Thread thread = null;
    private int titleColor = 0xffff00;
    private int itemColor = 0x440044;
    private int headerHeight;
    /**
     * Counts frames while up or down is held, and is reset to zero on release so that the next
     * press moves at once.
     */
    private int frameCounter;
    private int repeatDelay = 6;
    /**
     * Pixel scroll of text mode; maxScroll is recomputed by each renderText and bounds downward
     * scrolling on the following frame.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;
    /**
     * True shows a selectable list; false shows a scrolling text in which each label is a
     * paragraph.
     */
    private boolean menuMode = true;
    /**
     * Set while FIRE is down so that one press activates only once.
     */
    private boolean keyHeld = false;
    private int canvasWidth;
    private int canvasHeight;
    private int listHeight;
    private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private Font selectedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int textLineHeight = textFont.getHeight();
    private Image scrollIcon = TruckMIDlet.loadImage("/scroll.png");
    /**
     * Becomes true after the first frame is flushed while shown; keyPressed ignores keys until
     * then.
     */
    private boolean ready = false;

    MenuCanvas(TruckMIDlet g) {
        // Passing true suppresses key events for game-action keys, so those are read only through
        // getKeyStates in handleInput.
        super(true);
        game = g;
        setFullScreenMode(true);
        // The off-screen buffer is fetched once and reused by every frame; flushGraphics copies it
        // to the display.
        graphics = getGraphics();
        backImage = TruckMIDlet.loadImage("/wheelback2.png");
        // Both arrays have ten slots and share indexes, so a screen can hold at most ten items.
        label = new String[10];
        icon = new Image[10];
        // Size is read after full-screen mode is set, so layout uses the whole display.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }

    private void activateSelected() {
        //activate selected item
        if (getLabel(selected) == "Main menu") {
            game.showMainMenu();
        }
        else if (getLabel(selected) == "Hit best times") {
            // The position is remembered as an index of the eight-item main menu so that
            // showMainMenu and showNewGameMenu, which lacks "Continue game", reopen with the same
            // item selected.
            savedSelection = selected + 8 - itemCount;
            game.showHitBestTimesMenu();
        }
        else if (getLabel(selected) == "Instructions") {
            savedSelection = selected + 8 - itemCount;
            game.showInstructions();
        }
        else if (getLabel(selected) == "About") {
            savedSelection = selected + 8 - itemCount;
            game.showAbout();
        }
        else if (getLabel(selected) == "Show best times") {
            savedSelection = selected + 8 - itemCount;
            game.showBestTimes();
        }
        else if (getLabel(selected) == "Options") {
            savedSelection = selected + 8 - itemCount;
            game.showOptions();
        }
        else if (getLabel(selected) == "Music: off") {
            // Toggles replace the label in place and keep the loop running, so the next frame
            // already shows the new state.
            setItem(selected, "Music: on", TruckMIDlet.loadImage("/listitemb4.png"));
            game.setMusic(true);
        }
        else if (getLabel(selected) == "Music: on") {
            setItem(selected, "Music: off", TruckMIDlet.loadImage("/listitemb4.png"));
            game.setMusic(false);
        }
        else if (getLabel(selected) == "Vibration: off") {
            setItem(selected, "Vibration: on", TruckMIDlet.loadImage("/listitemb5.png"));
            game.vibration = true;
        }
        else if (getLabel(selected) == "Vibration: on") {
            setItem(selected, "Vibration: off", TruckMIDlet.loadImage("/listitemb5.png"));
            game.vibration = false;
        }
        else {
            // Any label not handled above stops the render loop first, including level rows and
            // unmatched labels, before control passes to the game.
            stopThread();
            if (getLabel(selected) == "Continue game") {
                game.leaveMenu();
                savedSelection = selected + 8 - itemCount;
                game.startCurrentLevel();
            }
            else if (getLabel(selected) == "New game") {
                game.leaveMenu();
                savedSelection = selected + 8 - itemCount;
                game.newGame();
            }
            else if (getLabel(selected) == "Quit") {
                game.leaveMenu();
                game.quit();
            }
            else if (getLabel(selected) == "Resume game") {
                game.resumeGame();
            }
            else if (getLabel(selected) == "Restart level") {
                game.startCurrentLevel();
            }
            else if (getLabel(selected) == "Start next level") {
                game.startNextLevel();
            }
            else if (title == "Hit best times") {
                game.startLevel(selected + 1);
                game.leaveMenu();
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Only negative key codes are acted on, and only once a frame has been shown; game-action
        // keys are handled by handleInput instead.
        if (keyCode < 0 && ready) {
            if (menuMode)
                activateSelected();
            else
                game.showMainMenu();
        }
    }

    private String getLabel(int index) {
        return label[index];
    }
    
    public final synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    public final synchronized void stopThread() {
        thread = null;
    }
    
    public final void run() {

        //allocate a handle to this thread in order to identify it later on
        Thread t = Thread.currentThread();

        try {
            // Ends when stopThread clears the field or startThread replaces it with a new thread;
            // an interrupt during the wait also ends it.
            while (t == thread) {
                long frameStart = System.currentTimeMillis();

                if (isShown()) {
                    handleInput();
                    render();
                    flushGraphics();
                    ready = true;
                }

                //implement frame rate limit (regulate frame rate to constant 50 ms)
                long frameDuration = System.currentTimeMillis() - frameStart;
                // A frame that took 20 ms waits 30 ms more, so frames start about every 50 ms;
                // slower frames only yield.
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

    private void handleInput() {

        int keyStates = getKeyStates();

        if (menuMode) {
            if ((keyStates & UP_PRESSED) != 0) {
                // Moves on the first frame of a press and then every repeatDelay frames: with 6
                // and 50 ms frames, about one step per 300 ms while held.
                if (frameCounter++ % repeatDelay == 0) {
                    selected = selected - 1;
                    // Wraps upward: from row 0 with 8 items, -1 becomes 7.
                    selected = selected < 0 ? itemCount + selected : selected % itemCount;
                }
            }
            else if ((keyStates & DOWN_PRESSED) != 0) {
                if (frameCounter++ % repeatDelay == 0) {
                    selected = selected + 1;
                    selected = selected % itemCount;
                }
            }
            else if ((keyStates & FIRE_PRESSED) != 0) {
                if (!keyHeld) {
                    keyHeld = true;
                    activateSelected();
                }
            }
            else {
                frameCounter = 0;
                keyHeld = false;
            }
        }
        else {
            if ((keyStates & DOWN_PRESSED) != 0) {
                // Moves a whole line while still below maxScroll, so the offset can end up to one
                // line past it.
                if (scrollOffset < maxScroll) {
                    scrollOffset = scrollOffset + textLineHeight;
                }
            }
            else if ((keyStates & UP_PRESSED) != 0) {
                // Clamped at zero so the text never scrolls above its first line.
                scrollOffset = scrollOffset - textLineHeight;
                if (scrollOffset < 0)
                    scrollOffset = 0;
            }
            else if ((keyStates & FIRE_PRESSED) != 0) {
                if (!keyHeld) {
                    keyHeld = true;
                    game.showMainMenu();
                }
            }
            else
                keyHeld = false;
        }
        
    }
    
    private void render() {
        //paint the background
        graphics.setColor(0xbbbbdd);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);

        //paint the background image
        graphics.drawImage(backImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

        //paint the headline
        graphics.setFont(titleFont);
        graphics.setColor(titleColor);
        graphics.drawString(title, 1, 0, Graphics.LEFT | Graphics.TOP);
        headerHeight = titleFont.getHeight();
        graphics.setColor(0x9f9f9f);
        graphics.drawLine(0, headerHeight + 1, canvasWidth, headerHeight + 1);
        // Shifts the origin below the title and its rule so that the list or text draws from (0,
        // 0); listHeight is the space that remains.
        graphics.translate(1, headerHeight + 5);
        listHeight = canvasHeight - (headerHeight + 5);
        
        // Both renderers narrow the clip, so afterwards the translation and clip are undone before
        // the scroll indicator is drawn in the title bar.
        if (menuMode)
            renderMenu();
        else
            renderText();

        //clear the translation
        graphics.translate(-1, -(headerHeight + 5));

        //clear the clip area
        graphics.setClip(0, 0, canvasWidth, canvasHeight);

        //paint the scroll indicator
        if (!menuMode && maxScroll != 0)
            graphics.drawImage(scrollIcon, canvasWidth - 1, headerHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
    }

    /**
     * Rows are at least 16 pixels tall, and labels start at x = 18, leaving a 16-pixel column for
     * icons centred on each row.
     */
    private void renderMenu() {
        //determine the scroll
        int h = Math.max(selectedFont.getHeight(), 16);
        // This scrolls by just enough whole rows to bring the selected row into view. With h = 20,
        // listHeight = 90 and selected = 4, (100 - 90) / 20 rounds up to a one-row scroll.
        int numLinesToScroll = (selected + 1) * h > listHeight
                ? (int)Math.ceil((double)((selected + 1) * h - listHeight) / h) : 0;

        //paint the menu
        graphics.translate(0, - h * numLinesToScroll);
        // The clip is in translated coordinates, so starting it at the scrolled-off height keeps
        // it aligned with the top of the list area.
        graphics.setClip(0, h * numLinesToScroll, canvasWidth, listHeight);
        for (int i = 0; i < itemCount; i++) {
            if (i == selected) {
                graphics.setFont(selectedFont);
                graphics.setColor(titleColor);
            }
            else {
                graphics.setFont(normalFont);
                graphics.setColor(itemColor);
            }
            graphics.drawImage(icon[i], 0, i * h + h / 2, Graphics.LEFT | Graphics.VCENTER);
            // Every row's text is centred using the bold font's height, so plain and bold labels
            // sit at the same place.
            graphics.drawString(label[i],
                    16 + 2, i * h + h / 2 - selectedFont.getHeight() / 2,
                    Graphics.LEFT | Graphics.TOP);
        }

        //clear the translation
        graphics.translate(0, h * numLinesToScroll);
    }

    /**
     * Lays out each label as a paragraph, followed by its icon if any, and then records in
     * maxScroll how far the content overruns listHeight. For example, 30 lines of 12 px plus a 40
     * px image in a 200 px area give maxScroll 200.
     */
    private void renderText() {
        graphics.setColor(itemColor);
        graphics.setFont(textFont);
        String word = null;
        int lineCount = 0;
        int imageVerticalOffset = 0;

        //translate the viewport to the scroll position
        graphics.translate(1, -scrollOffset);
        // The translation moved the origin up by scrollOffset, so the clip starts there to cover
        // the visible list area.
        graphics.setClip(0, scrollOffset, canvasWidth, listHeight);
        
        //paint the text, wrapping words at the canvas width; the word "NL" forces a line break
        for (int i = 1; i <= itemCount; i++) {
            int indexStart = 0;
            int indexEnd = 0;
            String line = "";
            String t = label[i - 1];

            // Only text ending in a space is consumed, so whatever follows the last space, the
            // closing EOS of each label here, is never drawn.
            while ((indexEnd = t.indexOf(" ", indexStart)) != -1) {
                word = t.substring(indexStart, indexEnd);
                // A word is appended with its trailing space if the line stays within canvasWidth;
                // otherwise the line is drawn and the word starts a new one. An NL word draws the
                // current line and starts an empty one, so "a NL NL b EOS" gives the lines "a ",
                // "" and "b ".
                if (textFont.stringWidth(line + t.substring(indexStart, indexEnd + 1)) <= canvasWidth && !word.equals("NL")) {
                    line = line + t.substring(indexStart, indexEnd + 1);
                    indexStart = indexEnd + 1;
                }
                else {
                    graphics.drawString(line, 0, lineCount++ * textFont.getHeight() + imageVerticalOffset,
                            Graphics.LEFT | Graphics.TOP);
                    if (!word.equals("NL"))
                        line = t.substring(indexStart, indexEnd + 1);
                    else
                        line = "";
                    indexStart = indexEnd + 1;
                }
            }
            // The remaining partial line is always drawn, so each paragraph takes at least one
            // line, possibly an empty one.
            graphics.drawString(line, 0, lineCount++ * textFont.getHeight() + imageVerticalOffset,
                    Graphics.LEFT | Graphics.TOP);
            if (icon[i - 1] != null) {
                // The icon goes just below the paragraph's last line, and its height is added to
                // the offset that pushes all later lines down.
                graphics.drawImage(icon[i - 1], canvasWidth / 2, lineCount * textFont.getHeight() + imageVerticalOffset,
                        Graphics.TOP | Graphics.HCENTER);
                imageVerticalOffset += icon[i - 1].getHeight();
            }
        }

        //clear the translation
        graphics.translate(-1, scrollOffset);
        
        //compute the maximum scroll offset
        if (lineCount * textFont.getHeight() + imageVerticalOffset <= listHeight)
            maxScroll = 0;
        else
            maxScroll = lineCount * textFont.getHeight() + imageVerticalOffset - listHeight;
    }
    
    /**
     * Appends at itemCount; each show method resets itemCount to zero before adding.
     */
    private void addItem(String s, Image i) {
        label[itemCount] = s;
        icon[itemCount] = i;
        itemCount++;
    }

    /**
     * Replaces an existing row without changing itemCount.
     */
    private void setItem(int index, String s, Image i) {
        label[index] = s;
        icon[index] = i;
    }
    
    public final void showMainMenu(String s) {      
        title = s;
        titleColor = 0xffff00;
        itemCount = 0;
        // Restores the row that activateSelected saved before leaving for a submenu or a game.
        selected = savedSelection;
        menuMode = true;
        addItem("Continue game", TruckMIDlet.loadImage("/listitem2.png"));
        addItem("New game", TruckMIDlet.loadImage("/listitem1.png"));
        addItem("Show best times", TruckMIDlet.loadImage("/listitem5.png"));
        addItem("Hit best times", TruckMIDlet.loadImage("/listitem4.png"));
        addItem("Options", TruckMIDlet.loadImage("/listitem8.png"));
        addItem("Instructions", TruckMIDlet.loadImage("/listitem6.png"));
        addItem("About", TruckMIDlet.loadImage("/listitem7.png"));
        addItem("Quit", TruckMIDlet.loadImage("/listitem3.png"));
    }

    public final void showNewGameMenu(String s) {
        title = s;
        titleColor = 0xffff00;
        itemCount = 0;
        // One less than savedSelection, since this list lacks the first main-menu row; a saved 0
        // stays at 0.
        selected = Math.max(savedSelection - 1, 0);
        menuMode = true;
        addItem("New game", TruckMIDlet.loadImage("/listitem1.png"));
        addItem("Show best times", TruckMIDlet.loadImage("/listitem5.png"));
        addItem("Hit best times", TruckMIDlet.loadImage("/listitem4.png"));
        addItem("Options", TruckMIDlet.loadImage("/listitem8.png"));
        addItem("Instructions", TruckMIDlet.loadImage("/listitem6.png"));
        addItem("About", TruckMIDlet.loadImage("/listitem7.png"));
        addItem("Quit", TruckMIDlet.loadImage("/listitem3.png"));
    }

    /**
     * Pause, fail, win and return menus always open on their first row and keep savedSelection
     * untouched.
     */
    public final void showPauseMenu(String s) {
        title = s;
        titleColor = 0xaaffaa;
        itemCount = 0;
        selected = 0;
        menuMode = true;
        addItem("Resume game", TruckMIDlet.loadImage("/listitema2.png"));
        addItem("Restart level", TruckMIDlet.loadImage("/listitema1.png"));
        addItem("Main menu", TruckMIDlet.loadImage("/listitema3.png"));
    }
    
    public final void showFailMenu(String s) {
        title = s;
        titleColor = 0xaaffaa;
        itemCount = 0;
        selected = 0;
        menuMode = true;
        addItem("Restart level", TruckMIDlet.loadImage("/listitema1.png"));
        addItem("Main menu", TruckMIDlet.loadImage("/listitema3.png"));
    }

    public final void showWinMenu(String s) {
        title = s;
        titleColor = 0xaaffaa;
        itemCount = 0;
        selected = 0;
        menuMode = true;
        addItem("Start next level", TruckMIDlet.loadImage("/listitema1.png"));
        addItem("Main menu", TruckMIDlet.loadImage("/listitema3.png"));
    }

    public final void showReturnMenu(String s) {
        title = s;
        titleColor = 0xaaffaa;
        itemCount = 0;
        selected = 0;
        menuMode = true;
        addItem("Main menu", TruckMIDlet.loadImage("/listitema3.png"));
    }

    /**
     * Adds one row per level, named Level1, Level2 and so on, followed by Main menu; with
     * levelCount 0 only Main menu appears.
     */
    public final void showLevelSelect(String s, int levelCount) {
        title = s;
        titleColor = 0xffffff;
        itemCount = 0;
        selected = 0;
        menuMode = true;
        if (levelCount > 0)
            for (int j = 1; j <= levelCount; j++)
                addItem("Level" + Integer.toString(j), TruckMIDlet.loadImage("/listitemb1.png"));
        addItem("Main menu", TruckMIDlet.loadImage("/listitemb3.png"));
    }

    /**
     * Labels reflect the current settings so that activateSelected can toggle them by matching the
     * label text.
     */
    public final void showOptions(String s, boolean music, boolean vibration) {
        title = s;
        titleColor = 0xffffff;
        itemCount = 0;
        selected = 0;
        menuMode = true;

        if (music)
            addItem("Music: on", TruckMIDlet.loadImage("/listitemb4.png"));
        else
            addItem("Music: off", TruckMIDlet.loadImage("/listitemb4.png"));

        if (vibration)
            addItem("Vibration: on", TruckMIDlet.loadImage("/listitemb5.png"));
        else
            addItem("Vibration: off", TruckMIDlet.loadImage("/listitemb5.png"));

        addItem("Main menu", TruckMIDlet.loadImage("/listitemb3.png"));
    }

    /**
     * times needs at least levelCount entries, read as times[j - 1]; scrollOffset is reset so that
     * the new text starts at the top.
     */
    public final void showBestTimes(String s, int levelCount, long[] times) {
        title = s;
        titleColor = 0xffffff;
        itemCount = 0;
        scrollOffset = 0;
        menuMode = false;
        if (levelCount == 0)
            addItem("Still not available EOS", null);
        else
            for (int j = 1; j <= levelCount; j++)
                addItem("Level " + Integer.toString(j) + ": " + Long.toString(times[j - 1]) + " sec EOS", null);
    }

    /**
     * NL words force line breaks, and each image is drawn centred below the paragraph it belongs
     * to.
     */
    public final void showInstructions(String s) {
        title = s;
        titleColor = 0xffffff;
        itemCount = 0;
        scrollOffset = 0;
        menuMode = false;
        addItem("You are a truck driver with the following task: NL " +
                "-Take a turn into the depot: EOS", TruckMIDlet.loadImage("/help1.png"));
        addItem("-drive with the back of the trailer close to the " +
                "pick-up door (yellow dotted area) " +
                "and stop for loading: EOS", TruckMIDlet.loadImage("/help2.png"));
        addItem("-wait till the stuff is picked up, NL " +
                "-leave the yard before your time is gone. " +
                "(You must pass through the mark on the road entirely.) EOS", TruckMIDlet.loadImage("/help3.png"));
        addItem("NL Controls: NL " +
                "UP or 2: speed up NL " +
                "(backward: speed down) NL " +
                "DOWN or 8: speed down NL " +
                "(backward: speed up) NL " +
                "LEFT or 4: steer left NL " +
                "RIGHT or 6: steer right NL " +
                "FIRE or 5: brake NL NL " +
                "The position of the steering wheel and the speed can be " +
                "seen at the foot of the screen (just above the damage " +
                "and time markers). NL EOS", null);
        addItem("*: change to scroll mode NL " +
                "#: change to game mode NL NL " +
                "The scroll mode may be useful if your phone's display is " +
                "small. In this case your viewpoint can be displaced from " +
                "the truck to any position near the vehicle. Use UP (2), " +
                "DOWN (8), LEFT (4), RIGHT (6) keys for this purpose. " +
                "FIRE (5) will reset the default position. The current " +
                "viewpoint is marked with a little eye symbol. EOS", TruckMIDlet.loadImage("/eye2.png"));
    }

    /**
     * Two short paragraphs with no images, shown in text mode from the top.
     */
    public final void showAbout(String s) {
        title = s;
        titleColor = 0xffffff;
        itemCount = 0;
        scrollOffset = 0;
        menuMode = false;

        addItem("(c) Sam Example EOS", null);
        addItem("Music: Robin Sample NL " +
                "NL All rights reserved EOS", null);
    }

}
