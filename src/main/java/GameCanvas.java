/*
 * Runs a J2ME game's main loop, input handling and drawing on a full-screen canvas, with almost
 * all state kept in static fields shared with GameEngine. On each pass of at least 75 ms, run
 * calls handleInput to read actions, calls tickState to advance the current state unless paused,
 * runs any pending engine task, then forces and services a repaint. Key events arrive on the
 * system event thread and are recorded per key slot in keyDown and keyUp. updateKeys folds those
 * slots into per-action states that isKeyHeld reads, so a press usually reaches the game on the
 * loop pass after it is recorded. The integer state selects which splash, help, menu, map or
 * editor behaviour and drawing apply, and a non-null overlay replaces normal drawing with a
 * loading progress screen. Static helpers lay out, scroll and draw outlined text inside ten
 * numbered text boxes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by the constructor; paint and the input handlers reach instance drawing and view methods
     * such as drawBackground, drawCursor and centerView through it.
     */
    public static GameEngine engine;

    // Game loop
    public static boolean running = true;
    /**
     * While true, tickState is skipped, paint shows only the pause text, and handleInput reacts
     * only to action 40 (key 0) to resume; keys pressed in states 9 and above are kept in
     * GameEngine.pendingKeyCode instead.
     */
    public static boolean paused = false;
    /**
     * Time taken at the end of the previous pass's sleep; run subtracts it from the current time
     * to sleep out the rest of a 75 ms frame.
     */
    public static long lastFrameTime;
    public static Thread thread = null;

    // Screen dimensions
    public static int width = 0;
    /**
     * Both sizes come from the full-screen canvas in the constructor and are replaced by
     * sizeChanged; paint, the starfield and the progress bar lay out from them.
     */
    public static int height = 0;

    // Palette and resources
    public static int[] colors;
    /**
     * Indexed 0 to 2 in this class: 0 draws the help text, 1 the loading text, and 2 only spaces
     * the pause screen lines.
     */
    public static Font[] fonts;
    /**
     * While non-null, paint draws the progress screen from its nextState and progress, keyPressed
     * stops recording keys, and tickState does nothing in states 9 and 17 to 22; loadScreen writes
     * its progress as loading advances.
     */
    public static MoveThread overlay;  // loading progress overlay

    // Splash screen image loading
    public static long lastImageLoadTime = 0;
    /**
     * Last splash image that loaded; a failed load leaves the previous one on screen, and
     * loadScreen clears it before a stage load.
     */
    public static Image loadedImage = null;
    /**
     * Number added to 65000 to build the next splash resource name; paint also uses it to pick the
     * background colour colors[25 + imageIndex].
     */
    public static int imageIndex = 0;
    /**
     * Makes the first entry into state 8 open menu 1 and every later entry open menu 0.
     */
    public static boolean firstVisit = false;
    /**
     * pauseGame still pauses or stops the sound while this is set; only the paused flag is held
     * back.
     */
    public static boolean keyLocked = false;  // prevents pausing when set

    // State machine
    public static int state = -1;

    // Action table: { actionCode, repeatFlag, slots... }
    //   Column 0: action code passed to isKeyHeld()
    //   Column 1: 15 lets a held key keep firing (0 in every entry)
    //   Column 2+: key slots (see keyPressed) that trigger the action
    public static final byte[][] keyTable = {
        {0x0F, 0, 0, 7},
        {0x14, 0, 3, 0x0D},
        {0x19, 0, 1, 9},
        {0x1E, 0, 2, 0x0B},
        {0x1F, 0, 6},
        {0x20, 0, 8},
        {0x21, 0, 0x0C},
        {0x22, 0, 0x0E},
        {0x23, 0, 0x0F},
        {0x5F, 0, 0x10},
        {0x24, 0, 4, 0x0A},
        {0x28, 0, 5},
        {0x2D, 0, 0x12},
        {0x2E, 0, 4, 0x0A},
        {0x32, 0, 0x11},
        {0x37, 0, 0, 7},
        {0x3C, 0, 3, 0x0D},
        {0x41, 0, 4, 0x0A},
        {0x55, 0, 0x11},
        {0x50, 0, 0x12},
    };
    /**
     * Loops in updateKeys, hasActiveKey and run walk this many entries, so it has to match both
     * keyTable and the length of keyStates.
     */
    public static int keyTableLength = GameCanvas.keyTable.length;  // 20

    // Per action table entry: 0 = idle, 5 = just pressed, 10 = held
    public static byte[] keyStates = new byte[GameCanvas.keyTableLength];
    /**
     * Indexed by the slot numbers 0 to 18 that keyPressed assigns; updateKeys moves 20 to 30 on
     * each pass and turns any slot with a pending release into 10, which counts as idle.
     */
    public static byte[] keyDown = new byte[22]; // per key slot: 20 = pressed, 30 = held, 10 = released
    /**
     * clearKeyUp sets every entry to 10 on each new press, so the following updateKeys releases
     * all keys that were down before it.
     */
    public static byte[] keyUp = new byte[22];   // per key slot: 10 = release pending, 0 = none

    // Text box data: 10 boxes × 10 shorts each
    // [0]=x, [1]=y, [2]=w, [3]=h, [4]=flags, [5]=visible, [6-9]=clip rect
    public static short[] boxData = new short[50 + 50];

    // Scroll state: 10 boxes × 3 shorts each
    // [offset+0]=vertical step, [offset+1]=horizontal step, [offset+2]=scroll offset
    public static short[] scrollData = new short[10 * 3];

    // Per box scroll limit state (0 = free, 1 = at end, 2 = at start)
    public static short[] scrollState = new short[10 * 1];

    // Pre-allocated single-element array for non-wrapping text in drawBoxText
    public static String[] textBuffer = new String[1];

    // State: help text
    public static String[] lines;
    /**
     * Its height spaces and scrolls the help lines; onStateChanged resets scrollY to it, so the
     * first help line starts one line height below the top.
     */
    public static Font font;
    /**
     * States 2 and 3 change it by one font height per up or down press, with no bound in either
     * direction.
     */
    public static int scrollY = 0;  // master Y scroll offset for text rendering

    /**
     * Stage number passed to loadStage and loadCustomStage; state 15 advances it after a finished
     * stage, and loadScreen writes stage plus 143 into menu 16.
     */
    public static int stage = 0;
    public static int saveSlot = 1;

    public static int cursorStep = 1;        // unused

    public static int selectedIndex = -1;
    /**
     * Lines that drawTextBox shows in states 15, 16 and 22.
     */
    public static String[] messages = null;
    public static int menuId = 0;
    public static int progress = 0;

    // Falling starfield for states 9 and 21
    public static int[] starPositions = new int[100]; // 50 stars × 2 (x,y)


    /**
     * The state is written before onStateChanged runs because the setup switches on the new value;
     * assigning GameCanvas.state directly skips the menu and overlay setup for states 5, 8 and 9.
     */
    public final void setState(int newState) {
        GameCanvas.state = newState;
        onStateChanged();
    }

    /**
     * Initialize per-state data when the state changes.
     */
    public final void onStateChanged() {
        // Every state change puts the first help line one font height down; the null check skips
        // this until a font has been set, as state 5 does.
        if (GameCanvas.font != null) {
            GameCanvas.scrollY = GameCanvas.font.getHeight();
        }
        switch (GameCanvas.state) {
            case 8:
                if (!GameCanvas.firstVisit) {
                    GameEngine.openMenu(1);
                    GameEngine.menuActive = true;
                    GameCanvas.firstVisit = true;
                } else {
                    GameEngine.openMenu(0);
                    GameEngine.menuActive = true;
                }
                break;
            case 9:
                GameEngine.openMenu(17);
                GameEngine.menuActive = true;
                // Entering the map state empties the menu stack, so menu 17 is the only menu open.
                GameEngine.menuStack.removeAllElements();
                break;
            case 5:
                // State 5 starts a MoveThread with arguments 1 and 6 and switches to the default
                // font; keyPressed and pauseGame treat state 5 like the splash state 6.
                GameCanvas.overlay = new MoveThread(GameEngine.canvas, 1, 6);
                GameCanvas.font = Font.getDefaultFont();
                break;
        }
    }

    /**
     * Called every frame when !paused. Updates menus, the game or the
     * splash sequence depending on the current state.
     */
    public final void tickState() {
        switch (GameCanvas.state) {
            // In the start state the menu is the only thing updated, and only while one is open.
            case -1:
                if (GameEngine.menuActive) {
                    GameEngine.updateMenu();
                    return;
                }
                break;

            case 6:
                // Cycle through splash images: display each for 3s or until a key is pressed
                if (System.currentTimeMillis() < GameCanvas.lastImageLoadTime + 3000L
                        && GameCanvas.lastImageLoadTime != 0L) {
                    break; // still displaying
                }
                // A zero lastImageLoadTime means no image is waiting out its 3 s, which lets a key
                // press or a failed load force the next attempt on this same pass.
                GameCanvas.lastImageLoadTime = System.currentTimeMillis();
                try {
                    // Names run /65000.png, /65001.png and so on. With three images present,
                    // indexes 0 to 2 show for 3 s each; index 3 fails and moves to 4 on the next
                    // pass, 4 fails and moves to 5, and the failure at 5 enters state 8.
                    GameCanvas.loadedImage = Image.createImage(
                            "/" + (65000 + GameCanvas.imageIndex) + ".png");
                    GameCanvas.imageIndex++;
                } catch (Exception ignored) {
                    // The sequence ends only on a failed load once the index has reached 5, so the
                    // splash runs until the first missing image at or after that index.
                    if (GameCanvas.imageIndex >= 5) {
                        setState(8); // done with splash sequence
                        GameEngine.menuActive = true;
                    } else {
                        GameCanvas.lastImageLoadTime = 0L;
                        GameCanvas.imageIndex++;
                    }
                }
                return;

            case 7:
                // State 7 asks the MIDlet to shut down on every pass while it is the current
                // state.
                GameEngine.midlet.destroyApp(false);
                return;

            case 8:
            case 15:
            case 16:
                // Menu-driven states update the menu on every pass without checking menuActive.
                GameEngine.updateMenu();
                break;

            case 9:
                // While an overlay exists the map state does nothing; otherwise an open menu takes
                // every update, and the game advances only while no menu is open.
                if (GameCanvas.overlay == null) {
                    if (GameEngine.menuActive) {
                        GameEngine.updateMenu();
                        return;
                    }
                    GameEngine.updateGame();
                    return;
                }
                break;

            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
                // These states do no work of their own here; they only drive an open menu once no
                // overlay is running.
                if (GameCanvas.overlay == null && GameEngine.menuActive) {
                    GameEngine.updateMenu();
                    return;
                }
                break;

            case 21:
                // Same pattern as state 9, except updateViewMode runs instead of updateGame when
                // no menu is open.
                if (GameCanvas.overlay == null) {
                    if (GameEngine.menuActive) {
                        GameEngine.updateMenu();
                        return;
                    }
                    GameEngine.updateViewMode();
                    return;
                }
                break;
        }
    }

     /** J2ME keyPressed: records a press event for the pressed key */
    public final synchronized void keyPressed(int keyCode) {
        // Releasing every slot and running updateKeys before recording turns a press still sitting
        // in keyDown into a just-pressed action, so a quick second key does not swallow the first;
        // it also drops all held keys, so only one key counts as down at a time.
        clearKeyUp();
        updateKeys();
        // Map J2ME key codes to internal slot indices
        int slot = -1;
        switch (keyCode) {
            // D-pad + soft keys (negative codes)
            case -1: slot = 0; break;  // UP
            case -2: slot = 3; break;  // DOWN
            case -3: slot = 1; break;  // LEFT
            case -4: slot = 2; break;  // RIGHT
            case -5: slot = 4; break;  // fire
            case -6: slot = 18; break; // left soft key
            case -7: slot = 17; break; // right soft key
            // Numeric block
            case 0x30: slot = 5; break;
            case 0x31: slot = 6; break;
            case 0x32: slot = 7; break;
            case 0x33: slot = 8; break;
            case 0x34: slot = 9; break;
            case 0x35: slot = 10; break;
            case 0x36: slot = 11; break;
            case 0x37: slot = 12; break;
            case 0x38: slot = 13; break;
            case 0x39: slot = 14; break;
            // Special keys
            case 0x23: slot = 15; break;  // #
            case 0x2A: slot = 16; break;  // *
        }

        // Codes not in the switch leave slot at -1 and mark nothing, though they can still be kept
        // for the engine below.
        if (slot >= 0) {
            // During the splash and loading screens, or while an overlay exists, a recognised key
            // only resets the splash timer and marks no slot.
            if (state == 6 || state == 5 || overlay != null) {
                // skip to the next splash image
                lastImageLoadTime = 0L;
            } else {
                keyDown[slot] = 0x14;  // mark press event
                keyUp[slot] = 0x00;   // clear release
            }
        }

        // Any code, mapped or not, is kept while paused in states 9 and above; a later press
        // replaces an earlier one, and handleInput passes it to handleRawKey on its next pass even
        // while still paused.
        if (paused && state >= 9) {
            GameEngine.pendingKeyCode = keyCode;  // remember the key for the engine while paused
        }
    }

    /** J2ME keyRepeated: ignored */
    public final void keyRepeated(int keyCode) {
    }

    /** J2ME keyReleased: marks the released key's slot */
    public final synchronized void keyReleased(int keyCode) {
        // Uses the same code-to-slot map as keyPressed but only marks a pending release; keyDown
        // changes in the next updateKeys, so a press and release within one pass still produce one
        // just-pressed action.
        switch (keyCode) {
            case -1: keyUp[0] = 0x0A; break;
            case -2: keyUp[3] = 0x0A; break;
            case -3: keyUp[1] = 0x0A; break;
            case -4: keyUp[2] = 0x0A; break;
            case -5: keyUp[4] = 0x0A; break;
            case -6: keyUp[18] = 0x0A; break;
            case -7: keyUp[17] = 0x0A; break;
            case 0x30: keyUp[5] = 0x0A; break;
            case 0x31: keyUp[6] = 0x0A; break;
            case 0x32: keyUp[7] = 0x0A; break;
            case 0x33: keyUp[8] = 0x0A; break;
            case 0x34: keyUp[9] = 0x0A; break;
            case 0x35: keyUp[10] = 0x0A; break;
            case 0x36: keyUp[11] = 0x0A; break;
            case 0x37: keyUp[12] = 0x0A; break;
            case 0x38: keyUp[13] = 0x0A; break;
            case 0x39: keyUp[14] = 0x0A; break;
            case 0x23: keyUp[15] = 0x0A; break;
            case 0x2A: keyUp[16] = 0x0A; break;
        }
    }
    
     /** Marks every key slot as released */
    public static final void clearKeyUp() {
        // Covers all 22 entries although keyPressed uses only slots 0 to 18; keyPressed depends on
        // this before its updateKeys call to release whatever was down.
        for (int i = 0; i < 22; i++) {
            GameCanvas.keyUp[i] = 0x0A;
        }
    }
    
    /**
     * Runs at the end of every handleInput and at the start of each keyPressed. The first loop
     * gives each action table entry one state from its bound slots; the second advances the slots,
     * so a press is reported as just pressed on one call only. For the fire key on slot 4, bound
     * to actions 36, 46 and 65: a press sets slot 4 to 20, the next call gives those actions 5 and
     * moves the slot to 30, later calls give 10, and after a release sets the slot to 10 the next
     * call gives 0.
     */
    public static final void updateKeys() {
        for (int i = 0; i < GameCanvas.keyTableLength; i++) { // keyTable.length = 20
            byte[] entry = GameCanvas.keyTable[i];
            int action = entry[0];
            // Find the table entry for this action code
            int slot = findKeyIndex(action);
            boolean held = false;
            boolean justPressed = false;

            // Check the state of every key slot bound to this action
            for (int j = 2; j < entry.length; j++) {
                int boundSlot = entry[j];
                if (GameCanvas.keyDown[boundSlot] == 0x14) {
                    justPressed = true;
                } else if (GameCanvas.keyDown[boundSlot] == 0x1E) {
                    held = true; // already acknowledged this frame
                }
            }

            if (justPressed) {
                GameCanvas.keyStates[slot] = 0x05;  // pressed — will be held next frame
            } else if (held) {
                GameCanvas.keyStates[slot] = 0x0A;  // held
            } else {
                GameCanvas.keyStates[slot] = 0;  // idle
            }
        }

        // Transition keyDown → held (0x1E=30), consume keyUp → released
        for (int i = 0; i < 22; i++) {
            // Promotion and release happen after the states were computed above, so a slot pressed
            // and released before this call is still reported as just pressed once, and short taps
            // are not lost; a keyUp value of 40 releases the same way as 10.
            if (GameCanvas.keyDown[i] == 0x14) {
                GameCanvas.keyDown[i] = 0x1E;
            }
            if (GameCanvas.keyUp[i] == 0x0A || GameCanvas.keyUp[i] == 0x28) {  // released
                GameCanvas.keyDown[i] = 0x0A;
                GameCanvas.keyUp[i] = 0;
            }
        }
    }
    
    /**
     * Searches from the last entry and returns the highest matching index, or -1 for an unknown
     * action, which isKeyHeld turns into false.
     */
    public static final int findKeyIndex(int action) {
        int slot = -1;

        for (int i = GameCanvas.keyTableLength - 1; i >= 0; --i) {
            if (action == GameCanvas.keyTable[i][0]) {
                slot = i;
                break;
            }
        }

        return slot;
    }
    
    /**
     * True when the action was just pressed, or is held and marked as repeating.
     */
    public static final boolean isKeyHeld(int action) {
        int idx = GameCanvas.findKeyIndex(action);
        
        if (idx < 0) {
            return false;
        }

        boolean result = false;
        
        // Column 1 is 0 in every table entry, so the held branch never yields true and each press
        // fires its actions on a single pass.
        if (GameCanvas.keyStates[idx] == 0x05) result = true;
        else{
            byte[] keyMap = GameCanvas.keyTable[idx];
            if (GameCanvas.keyStates[idx] == 0x0A) {
                result = keyMap[1] == 0xF;
            }
        }

        return result;
    }
    
    public static final void clearKeyStates() {
        // Sets every action to idle until the next updateKeys rebuilds the states from the slots;
        // state 15 uses it after acting on a left soft press.
        int length = GameCanvas.keyStates.length;

        for (int i = 0; i < length; ++i) {
            GameCanvas.keyStates[i] = 0;
        }
    }
    
    /**
     * The loop condition calls isKeyHeld(80) on every pass, so the result is true exactly when
     * action 80 (the left soft key, slot 18) is just pressed: that entry's own state is then 5 and
     * passes the first test.
     */
    public static final boolean hasActiveKey() {
        boolean result = false;

        for (int i = 0; i < GameCanvas.keyTableLength; ++i) { // keyTable.length= 20
            if (GameCanvas.keyStates[i] != 0 && isKeyHeld(80)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Draws one line at (x, y) for a box, first clipping to the box area from boxData and then
     * using one of three styles by flag: 0x80 draws the text at the eight surrounding offsets in
     * an outline colour and once on top, 0x200 draws one shadow at +1, +1, and otherwise one copy
     * in a colour picked by box index. Anchor 0x14 is Graphics.TOP | LEFT, so (x, y) is the text's
     * top-left corner.
     */
    public static final void drawOutlinedText(String str, int x, int y, int index, Graphics g) {
        int flga = GameCanvas.boxData[(index * 10) + 4];
        int spx = GameCanvas.boxData[(index * 10) + 0];
        int spy = GameCanvas.boxData[(index * 10) + 1];
        int w = GameCanvas.boxData[(index * 10) + 2];
        int h = GameCanvas.boxData[(index * 10) + 3];
        
        boolean hasClip = (flga & 0x100) ==  0x100;
        boolean hasInner = (flga & 0x80)== 0x80;
        boolean hasOuter = (flga & 0x200) == 0x200;

        // With flag 0x100, the box is shrunk to the limit rectangle set by setBoxLimits. For
        // example, box x=10, w=100 and limit x=20, w=50 give x=20 and w=100-(110-70)=60. The width
        // is reduced only by the right-side overflow.
        if(hasClip){
            short clpx =  GameCanvas.boxData[(index * 10) + 6];
            short clpy =  GameCanvas.boxData[(index * 10) + 7];
            int clpw =  GameCanvas.boxData[(index * 10) + 8];
            int clph =  GameCanvas.boxData[(index * 10) + 9];

            int clpw2 = clpx + clpw;
            int clph2 = clpy + clph;
            int sw2 = spx + w;
            int sh2 = spy + h;
            
            if (spx < clpx){
                spx = clpx;
            }
            if (spy < clpy){
               spy = clpy;
            }
            if (sw2 > clpw2) {
                w -= sw2 - clpw2;
            }
            if (sh2 > clph2){
                h -= sh2 - clph2;
            }
            // Boxes 1 and 5 gain 5 extra pixels on the left after the clamping, so their clip
            // starts 5 px left of the limit rectangle.
            if (index == 1 || index == 5) {
                spx -= 5;
                w += 5;
            }
        }

        // The clip is one pixel larger on every side, leaving room for the outline and shadow
        // copies drawn one pixel outside the text position.
        g.setClip(spx - 1, spy - 1, w + 2, h + 2);
        // Every copy, outline and shadow included, is drawn one pixel above the requested y.
        y--;
        
        if(hasInner){
            // The caller's colour is saved and used for the final copy, while the outline takes a
            // palette colour by box index: 21 for boxes 1 and 6, 23 for 2 and 7, 24 for 4 and 5,
            // and 19 for the rest.
            int currentColor1 = g.getColor();

            if (index == 1 || index == 6) {
                g.setColor(GameCanvas.colors[0x15]);
            } else if (index == 2 || index == 7) {
                g.setColor(GameCanvas.colors[0x17]);
            } else if (index == 4 || index == 5) {
                g.setColor(GameCanvas.colors[0x18]);
            } else {
                g.setColor(GameCanvas.colors[0x13]);
            }
            g.drawString(str, x + 1, y + 1, 0x14);
            g.drawString(str, x + 1, y, 0x14);
            g.drawString(str, x + 1, y - 1, 0x14);
            g.drawString(str, x, y + 1, 0x14);
            g.drawString(str, x, y - 1, 0x14);
            g.drawString(str, x - 1, y + 1, 0x14);
            g.drawString(str, x - 1, y, 0x14);
            g.drawString(str, x - 1, y - 1, 0x14);
            g.setColor(currentColor1);
            g.drawString(str, x, y, 0x14);
        } else if(hasOuter){
            // The shadow is always colors[19], whatever the box, and the text keeps the caller's
            // colour.
            int currentColor2 = g.getColor();

            g.setColor(GameCanvas.colors[0x13]);
            g.drawString(str, x + 1, y + 1, 0x14);
            g.setColor(currentColor2);
            g.drawString(str, x, y, 0x14);            
        } else {
            // Unlike the other two styles, this one replaces the caller's colour and leaves the
            // palette colour set on g afterwards: 20 for box 1, 22 for 2 and 7, 24 for 4 and 5,
            // and 19 for the rest.
            if (index == 1) {
                g.setColor(GameCanvas.colors[0x14]);
            } else if (index == 2 || index == 7) {
                g.setColor(GameCanvas.colors[0x16]);
            } else if (index == 4 || index == 5) {
                g.setColor(GameCanvas.colors[0x18]);
            } else {
                g.setColor(GameCanvas.colors[0x13]);
            }
            g.drawString(str, x, y, 0x14);
        }
    }
    
    public static final void setBoxVisible(int idx, boolean visible) {
        if (visible) {
            // Only the value 1 counts as visible in drawBoxText and drawBoxLines.
            GameCanvas.boxData[(idx * 10) + 5] = 1;
        } else {
            GameCanvas.boxData[(idx * 10) + 5] = 0;
        }
    }
    
    /**
     * Stores the limit rectangle that drawOutlinedText clamps to, but only for boxes whose flags
     * include 0x100; each value is cut to a short.
     */
    public static final void setBoxLimits(int idx, int x, int y, int w, int h) {
        GameCanvas.boxData[(idx * 10) + 6] = (short) x;
        GameCanvas.boxData[(idx * 10) + 7] = (short) y;
        GameCanvas.boxData[(idx * 10) + 8] = (short) w;
        GameCanvas.boxData[(idx * 10) + 9] = (short) h;

    }
    
    /**
     * Each box owns ten consecutive shorts from idx * 10, so idx must be 0 to 9, and setting the
     * rectangle also makes the box visible. Flag bits read elsewhere: 1, 2 and 4 pick left, right
     * or centre alignment, 8 centres one line vertically, 0x10 and 0x40 control scrolling, 0x20
     * wraps and drops lines outside the box, and 0x80, 0x100 and 0x200 select outline, limit
     * rectangle and shadow.
     */
    public static final void setBoxRect(int idx, int x, int y, int w, int h, int flg) {
        GameCanvas.boxData[(idx * 10) + 0] = (short) x;
        GameCanvas.boxData[(idx * 10) + 1] = (short) y;
        GameCanvas.boxData[(idx * 10) + 2] = (short) w;
        GameCanvas.boxData[(idx * 10) + 3] = (short) h;
        GameCanvas.boxData[(idx * 10) + 4] = (short) flg;

        setBoxVisible(idx, true);
    }
    
    /**
     * Sets the two per-frame steps and restarts the box's scroll offset at 0. In drawBoxLines a
     * non-zero r1 makes the offset move text sideways and is the step added per frame; with r1 at
     * 0 the offset moves text vertically and r2 is the step. pauseGame calls this with -1 for box
     * 3.
     */
    public static final void setScroll(int idx, int r1, int r2) {
        GameCanvas.scrollData[(idx * 3) + 0] = (short) r1;
        GameCanvas.scrollData[(idx * 3) + 1] = (short) r2;
        GameCanvas.scrollData[(idx * 3) + 2] = 0;
    }
    
    /**
     * Only visible boxes draw. With flag 0x20 the string is wrapped to the box width by
     * GameEngine.wrapText; otherwise it goes into the shared one-element textBuffer, which each
     * call overwrites, and is drawn as a single line.
     */
    public static final void drawBoxText(String str, int index, Font pFont, Graphics g){
        String[] s = null;
        
        if (GameCanvas.boxData[(index * 10) + 5] == 1) {
            boolean multi = (GameCanvas.boxData[(index*10)+4] & 0x20) == 0x20;
            if (multi) {
                s = GameEngine.wrapText(str, pFont, GameCanvas.boxData[(index * 10) + 2], 0);
            } else {
                s = GameCanvas.textBuffer;
                s[0] = str;
            }
            drawBoxLines(s, index, pFont, g);
        }
    }
    
    /**
     * Lays out and draws an array of lines inside a box and advances that box's scroll offset, so
     * calling it once per frame is what animates scrolling text. The array needs at least one line
     * because the first line's width decides horizontal scrolling. Alignment bits 1, 2 and 4 are
     * tested in that order, so the lowest set bit wins.
     */
    public static final void drawBoxLines(String[] str, int index, Font font, Graphics g) {
        if (GameCanvas.boxData[(index * 10) + 5] == 1) {
            boolean vAlign;

            int flag = GameCanvas.boxData[(index * 10) + 4];
            int spx = GameCanvas.boxData[(index * 10) + 0];
            int posy = GameCanvas.boxData[(index * 10) + 1];
            int w = GameCanvas.boxData[(index * 10) + 2];
            int h = GameCanvas.boxData[(index * 10) + 3];
            int lh = font.getHeight();

            String[] lines = str;

            // Flag 8 centres one line height within the box: h = 30 with a 14 px line height moves
            // the text down 8 px.
            if ((flag & 8) == 8) {
                posy += (h - lh) / 2;
            }
            int textHeight = lines.length * lh;
            // Only the first line is measured, so whether the box scrolls sideways depends on that
            // line alone.
            int textWidth = font.stringWidth(lines[0]);
            boolean align = (flag & 1) == 1;
            boolean align2 = (flag & 2) == 2;
            boolean align3 = (flag & 4) == 4;
            boolean scrollH = (flag & 0x10) == 0x10;
            boolean scrollV = (flag & (64)) == 64;
            boolean scrolling = false;
            int spx_ = 0;

            // lines outside the box are skipped
            vAlign = (flag & (0x20)) == 0x20;
            
            boolean scr = false;
            // A non-zero first step makes the offset shift every line sideways in the loop below;
            // a zero first step makes it shift lines vertically.
            if (GameCanvas.scrollData[(index * 3) + 0] != 0) {
                scr = true;
            }
            
            short v = GameCanvas.scrollData[(index * 3) + 0];
            short u = GameCanvas.scrollData[(index * 3) + 1];
            
            int mvmx2 = -1;  // offset of the repeated copy for wrap-around scrolling
            // Gap in pixels between the end of the text and its repeated copy.
            int os = 40;
            
            int mx = 0;
            int mvmx = 0;
            
            // With 0x10 and without 0x40 the box scrolls on its own: text wider or taller than the
            // box sets scrolling, and text that fits, with a zero step, has its offset cleared.
            if (!scrollV) {
                if (scrollH) {
                    int scrollLimit = textWidth - w + os;
                    if (scrollData[(index * 3) + 2] < 0) {
                        mvmx = -GameCanvas.scrollData[(index * 3) + 2];
                    } else {
                        mvmx = GameCanvas.scrollData[(index * 3) + 2];
                    }

                    if (textWidth > w) {
                        scrolling = true;
                        if (mvmx >= scrollLimit) {
                            mvmx2 = textWidth + os;
                        }
                    } else if (u == 0) {
                        GameCanvas.scrollData[(index * 3) + 2] = 0;
                    }
                    if (textHeight > h) {
                        scrolling = true;
                        // Once the offset's magnitude reaches the text height the offset is set to
                        // h, so text that has scrolled fully past starts again one box height
                        // away.
                        if (textHeight <= mvmx) {
                            GameCanvas.scrollData[(index * 3) + 2] = (short) h;
                        }
                    } else if (v == 0) {
                        GameCanvas.scrollData[(index * 3) + 2] = 0;
                    }
                }
            } else if (scrollH) {
                // With both 0x10 and 0x40 this method never advances the offset; it only decides
                // whether scrolling applies and clamps the offset below.
                if (textWidth > w) {
                    scrolling = true;
                } else if (u == 0) {
                    GameCanvas.scrollData[(index * 3) + 2] = 0;
                }
                if (textHeight > h) {
                    scrolling = true;
                } else if (v == 0) {
                    GameCanvas.scrollData[(index * 3) + 2] = 0;
                }
            }
            
            // The offset is kept between h - textHeight and 0, and scrollState records which end
            // was hit: with h = 40 and text 100 high, -70 becomes -60 with state 1, 5 becomes 0
            // with state 2, and -30 stays with state 0.
            if (scrollV && scrolling) {
                short pos = GameCanvas.scrollData[(index * 3) + 2];
                int temp = h - textHeight;
                GameCanvas.scrollState[(index * 1) + 0] = 0;
                if (pos < temp) {
                    GameCanvas.scrollData[(index * 3) + 2] = (short) temp;
                    GameCanvas.scrollState[(index * 1) + 0] = 1;
                }
                int temp2 = 0;
                if (pos > temp2) {
                    GameCanvas.scrollData[(index * 3) + 2] = (short) temp2;
                    GameCanvas.scrollState[(index * 1) + 0] = 2;
                }
            }
            g.setFont(font);
            for (int loop = 0; loop < lines.length; loop++) {
                int mlw = font.stringWidth(lines[loop]);
                if (align) {
                    spx_ = spx;
                } else if (align2) {
                    spx_ = spx + (w - mlw);
                } else if (align3) {
                    // Centring uses (w - mlw) >> 1, and a line wider than the box is moved back to
                    // the box's left edge instead of starting left of it.
                    spx_ = spx + (w - mlw >> 1);
                    if (spx_ < GameCanvas.boxData[(index * 10) + 0]) {
                        spx_ = GameCanvas.boxData[(index * 10) + 0];
                    }
                }
                int innerY = posy;
                if (scr) {
                    v = GameCanvas.scrollData[(index * 3) + 0];
                    if (v != 0) {
                        mx = GameCanvas.scrollData[(index * 3) + 2];
                        spx_ += mx;
                        // Only lines wider than the box wrap: once the copy drawn mvmx2 px to the
                        // right has reached the box's left edge, the offset goes back to 0 for the
                        // next frame.
                        if (mlw > w) {
                            if (mvmx2 + spx_ <= GameCanvas.boxData[(index * 10) + 0]
                                    && mvmx2 != -1) {
                                GameCanvas.scrollData[(index * 3) + 2] = 0;
                            }
                        }
                    }
                } else {
                    mx = GameCanvas.scrollData[(index * 3) + 2];
                    innerY += mx;
                }
                boolean draw = true;
                if (vAlign) {
                    int limit;
                    int limit2;
                    limit = innerY + (loop * lh);
                    if (limit < posy) {
                        draw = false;
                    }
                    limit2 = limit + lh;
                    if (limit2 > posy + h) {
                        draw = false;
                    }
                }
                if (draw) {
                    drawOutlinedText(lines[loop], spx_, innerY + (loop * lh), index, g);
                    // The second copy appears only after the wrap point was reached, giving an
                    // unbroken band of text as the first copy leaves the box.
                    if (mvmx2 > 0) {
                        drawOutlinedText(lines[loop], spx_ + mvmx2, innerY + (loop * lh), index, g);
                    }
                }
            }
            
            // Only boxes without 0x40 advance here, by the first step when it is non-zero and
            // otherwise by the second.
            if (scrolling){
                if (!scrollV) {
                    if (v != 0) {
                        GameCanvas.scrollData[(index * 3) + 2] += v;
                    } else {
                        GameCanvas.scrollData[(index * 3) + 2] += u;
                    }
                }
            }
        }
    }

    /**
     * Full-screen mode is set before the size is read, so width and height cover the whole
     * display.
     */
    public GameCanvas(GameEngine engine) {
        GameCanvas.engine = engine;
        setFullScreenMode(true);
        GameCanvas.width = getWidth();
        GameCanvas.height = getHeight();
    }
    
    /**
     * Draws one frame in three layers: the loading screen when an overlay exists, otherwise the
     * pause screen or the current state's scene, and then the open menu on top unless paused. Map
     * states redraw their background only while no menu is open or needsRedraw is set, so while a
     * menu is open the scene beneath it is repainted only on request.
     */
    public final void paint(Graphics g) {
        if (GameCanvas.overlay != null) {
            int mode = GameCanvas.overlay.nextState;
            int progress = GameCanvas.overlay.progress;
            int imagey = 0;
            int progW = GameCanvas.width >> 1;
            int color;
            int color2;
            String string = null;
            Image image = null;
            // Overlay mode 6 centres the current splash image and puts the bar below it; any other
            // mode shows text 175 at the centre and measures the bar position from a third of the
            // way down.
            switch (mode) {
                case 6:
                    color = GameCanvas.colors[15];
                    color2 = GameCanvas.colors[16];
                    if (GameCanvas.loadedImage != null) {
                        imagey = (GameCanvas.height + GameCanvas.loadedImage.getHeight()) >> 1;
                        image = GameCanvas.loadedImage;
                    }
                    break;
                default:
                    imagey = GameCanvas.height / 3;
                    color = GameCanvas.colors[3];
                    color2 = GameCanvas.colors[0];
                    string = GameEngine.getText(175);
                    break;
            }
            g.setColor(color);
            g.fillRect(0x0, 0x0, GameCanvas.width, GameCanvas.height);
            switch (mode) {
                case 6:
                    if (image != null) {
                        g.drawImage(image, GameCanvas.width / 2, GameCanvas.height / 2, 0x3);
                        break;
                    }
                default:
                    break;
            }
            if (string != null) {
                g.setFont(GameCanvas.fonts[1]);
                g.setColor(GameCanvas.colors[9]);
                g.drawString(string, GameCanvas.width >> 1, GameCanvas.height >> 1, 0x11);
            }
            // The bar is half the screen wide and a 32nd of it tall, centred horizontally, halfway
            // between imagey and the bottom plus half a bar height. On 240 x 320 in the default
            // mode: imagey 106, bar at x 60 and y 107 + 106 + 5 = 218, size 120 x 10, and at 50
            // percent the fill is 117 * 50 / 100 = 58 px wide.
            int progX = (GameCanvas.width >> 1) - progW / 2;
            int progY = (GameCanvas.height - imagey) / 2 + imagey + (GameCanvas.height >> 5 >> 1);
            g.setColor(color2);
            g.drawRect(progX, progY, GameCanvas.width >> 1, GameCanvas.height >> 5);
            g.fillRect(progX + 2, progY + 2, ((GameCanvas.width >> 1) - 3) * progress / 100, (GameCanvas.height >> 5) - 3);
        } else {
            if (GameCanvas.paused) {
                // The pause screen fills the display and returns before the menu layer, showing
                // texts 174, 176 and 35 two fonts[2] line heights apart around the centre; anchor
                // 0x11 is Graphics.TOP | HCENTER.
                int cx = GameCanvas.width >> 1;
                int cy = GameCanvas.height >> 1;
                int h2 = GameCanvas.fonts[2].getHeight();
                g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                g.setColor(GameCanvas.colors[12]);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                g.setColor(GameCanvas.colors[11]);
                g.drawString(GameEngine.getText(174), cx, cy - 2 * h2, 0x11);
                g.drawString(GameEngine.getText(176), cx, cy, 0x11);
                g.drawString(GameEngine.getText(35), cx, cy + 2 * h2, 0x11);
                return;
            }
            switch (GameCanvas.state) {
                case 2:
                case 3: {
                    // Help lines are drawn in light grey on black from scrollY downwards, each one
                    // GameCanvas.font height below the previous, using fonts[0].
                    int lineCount = GameCanvas.lines.length;
                    int lineHeight = GameCanvas.font.getHeight();
                    int lineY = GameCanvas.scrollY;
                    int line = 0;
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    g.setColor(13421772);
                    g.setFont(GameCanvas.fonts[0]);
                    while (line < lineCount) {
                        g.drawString(GameCanvas.lines[line], 0, lineY, 0x14);
                        lineY += lineHeight;
                        line++;
                    }
                    break;
                }
                case 5: {
                    if (GameCanvas.overlay == null) {
                        break;
                    }
                    int cx = GameCanvas.width >> 1;
                    int lh = GameCanvas.fonts[1].getHeight();
                    int percent = GameCanvas.overlay.progress;
                    if (percent > 100) {
                        percent = 100;
                    }
                    g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                    try {
                        g.setColor(GameCanvas.colors[25 + GameCanvas.imageIndex]);
                    } catch (Exception e) {
                        g.setColor(16777215);
                    }
                    g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    if (GameCanvas.loadedImage != null) {
                        g.drawImage(GameCanvas.loadedImage, GameCanvas.width / 2, GameCanvas.height / 2, 3);
                        int imageBottom = (GameCanvas.height + GameCanvas.loadedImage.getHeight()) / 2;
                        int barTop = (GameCanvas.height - imageBottom) / 2 + imageBottom;
                        g.setColor(0);
                        try {
                            barTop--;
                            g.drawString(GameEngine.getText(175), cx, barTop - lh, 0x11);
                        } catch (Exception e) {
                        }
                        int progY = barTop + (GameCanvas.height >> 5 >> 1);
                        g.drawRect(cx - (GameCanvas.width >> 1) / 2, progY, GameCanvas.width >> 1, GameCanvas.height >> 5);
                        g.fillRect(cx + 2 - (GameCanvas.width >> 1) / 2, progY + 2, ((GameCanvas.width >> 1) - 3) * percent / 100,
                                (GameCanvas.height >> 5) - 3);
                    }
                    break;
                }
                case 6:
                    // The background is colors[25 + imageIndex], or white if reading the palette
                    // throws; imageIndex already points past the shown image after a successful
                    // load.
                    g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                    try {
                        g.setColor(GameCanvas.colors[25 + GameCanvas.imageIndex]);
                    } catch (Exception e) {
                        g.setColor(16777215);
                    }
                    g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    if (GameCanvas.loadedImage != null) {
                        g.drawImage(GameCanvas.loadedImage, GameCanvas.width / 2, GameCanvas.height / 2, 3);
                    }
                    break;
                case 9:
                case 17:
                case 18:
                case 19:
                case 21:
                    // The background, and with it the starfield, is redrawn only while no menu is
                    // open or when needsRedraw asks for it once.
                    if (!GameEngine.menuActive || GameEngine.needsRedraw) {
                        GameEngine.needsRedraw = false;
                        GameCanvas.engine.drawBackground(g, GameEngine.viewX, GameEngine.viewY);
                        switch (GameCanvas.state) {
                            case 9:
                            case 21:
                                // Stars start at (0, 0) because the array is zero-filled; after
                                // their first drift left they are respawned at x from 0 to width +
                                // height - 1 and y from -(height - 1) to 0. Each frame moves a
                                // star 1 to 4 px left and 3 px down, and one that has left by the
                                // left or bottom edge is respawned before it is next drawn.
                                for (int star = 0; star < 50; star++) {
                                    int xIndex = star << 1;
                                    int yIndex = xIndex + 1;
                                    int starX = GameCanvas.starPositions[xIndex];
                                    int starY = GameCanvas.starPositions[yIndex];
                                    if (starX < 0 || starY > GameCanvas.height) {
                                        starX = GameCanvas.starPositions[xIndex] = (GameEngine.random.nextInt() & 65535) % (GameCanvas.width + GameCanvas.height);
                                        starY = GameCanvas.starPositions[yIndex] = -((GameEngine.random.nextInt() & 65535) % GameCanvas.height);
                                    }
                                    g.setColor(16777215);
                                    g.drawLine(starX, starY - 1, starX, starY + 1);
                                    g.drawLine(starX - 1, starY, starX + 1, starY);
                                    GameCanvas.starPositions[xIndex] += (GameEngine.random.nextInt() & 3) - 4;
                                    GameCanvas.starPositions[yIndex] += 3;
                                }
                                break;
                        }
                    }
                    // These layers are drawn every frame, even while an open menu keeps the
                    // background from being redrawn.
                    switch (GameCanvas.state) {
                        case 9:
                            GameCanvas.engine.drawMap(g);
                            GameCanvas.engine.drawCursor(g);
                            break;
                        case 17:
                            GameEngine.drawPieceInfo(g);
                            break;
                        case 18:
                            GameEngine.drawPieceList(g);
                            GameEngine.drawPieceInfo(g);
                            break;
                        case 19:
                            GameEngine.drawPieceInfo(g);
                            break;
                        case 21:
                            GameCanvas.engine.drawCursor(g);
                            break;
                    }
                    break;
                case 15:
                    if (!GameEngine.menuActive || GameEngine.needsRedraw) {
                        GameEngine.needsRedraw = false;
                        GameCanvas.engine.drawBackground(g, GameEngine.viewX, GameEngine.viewY);
                        GameCanvas.engine.drawMap(g);
                    }
                    // The message box is drawn every frame, as wide as the screen less twice
                    // metrics[703].
                    GameCanvas.engine.drawTextBox(g, GameCanvas.messages, 0, GameCanvas.width - (GameEngine.metrics[703] * 2));
                    break;
                case 16:
                    if (!GameEngine.menuActive || GameEngine.needsRedraw) {
                        GameEngine.needsRedraw = false;
                        GameCanvas.engine.drawBackground(g, GameEngine.viewX, GameEngine.viewY);
                        GameCanvas.engine.drawMap(g);
                    }
                    GameCanvas.engine.drawTextBox(g, GameCanvas.messages, 0, GameCanvas.width - (GameEngine.metrics[703] * 2));
                    break;
                case 22:
                    if (!GameEngine.menuActive || GameEngine.needsRedraw) {
                        GameEngine.needsRedraw = false;
                        GameCanvas.engine.drawBackground(g, GameEngine.viewX, GameEngine.viewY);
                    }
                    GameCanvas.engine.drawTextBox(g, GameCanvas.messages, 0, GameCanvas.width - (GameEngine.metrics[703] * 2));
                    break;
            }
        }
        // The menu is drawn last so it covers the scene, with the clip reset first because the
        // text box helpers leave their own clip on g.
        if (GameEngine.menuActive && !GameCanvas.paused) {
            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            GameEngine.drawMenu(g);
        }
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    }

    /**
     * Moves the map cursor according to the pressed direction keys.
     * Returns true when a direction key was handled.
     */
    public static final boolean handleCursorInput() {
        // With setting 4, left, up, right and down each move one axis. Otherwise keys 1, 3, 7 and
        // 9 each move one axis, up and down move both axes together, and left and right alternate
        // between two axes. The cursor always stays inside 0 to gridWidth - 1 and 0 to gridHeight
        // - 1.
        boolean moved = true;
        if (GameEngine.hasSetting(4)) {
            if (isKeyHeld(25)) {
                if (GameEngine.cursorX > 0) {
                    GameEngine.cursorX--;
                }
            } else if (isKeyHeld(15)) {
                if (GameEngine.cursorY > 0) {
                    GameEngine.cursorY--;
                }
            } else if (isKeyHeld(30)) {
                if (GameEngine.cursorX < GameEngine.gridWidth - 1) {
                    GameEngine.cursorX++;
                }
            } else if (isKeyHeld(20)) {
                if (GameEngine.cursorY < GameEngine.gridHeight - 1) {
                    GameEngine.cursorY++;
                }
            } else {
                moved = false;
            }
        } else if (isKeyHeld(31)) {
            if (GameEngine.cursorX > 0) {
                GameEngine.cursorX--;
            }
        } else if (isKeyHeld(32)) {
            if (GameEngine.cursorY > 0) {
                GameEngine.cursorY--;
            }
        } else if (isKeyHeld(34)) {
            if (GameEngine.cursorX < GameEngine.gridWidth - 1) {
                GameEngine.cursorX++;
            }
        } else if (isKeyHeld(33)) {
            if (GameEngine.cursorY < GameEngine.gridHeight - 1) {
                GameEngine.cursorY++;
            }
        } else if (isKeyHeld(15)) {
            if (GameEngine.cursorY > 0) {
                GameEngine.cursorY--;
            }
            if (GameEngine.cursorX > 0) {
                GameEngine.cursorX--;
            }
        } else if (isKeyHeld(20)) {
            if (GameEngine.cursorY < GameEngine.gridHeight - 1) {
                GameEngine.cursorY++;
            }
            if (GameEngine.cursorX < GameEngine.gridWidth - 1) {
                GameEngine.cursorX++;
            }
        } else if (isKeyHeld(25)) {
            // alternate between the two axes to move diagonally
            if (GameEngine.hasSetting(4)) {
                GameEngine.cursorX--;
                GameEngine.cursorY++;
            } else if (GameEngine.cursorY + 1 > GameEngine.gridHeight - 1) {
                GameEngine.cursorX--;
            } else if (GameEngine.cursorX <= 0) {
                GameEngine.cursorY++;
            } else if (GameCanvas.engine.diagonalToggle) {
                GameEngine.cursorX--;
                GameCanvas.engine.diagonalToggle = false;
            } else {
                GameEngine.cursorY++;
                GameCanvas.engine.diagonalToggle = true;
            }
            if (GameEngine.cursorX < 0) {
                GameEngine.cursorX++;
            }
            if (GameEngine.cursorY >= GameEngine.gridHeight) {
                GameEngine.cursorY--;
            }
        } else if (isKeyHeld(30)) {
            if (GameEngine.hasSetting(4)) {
                GameEngine.cursorX++;
                GameEngine.cursorY--;
            } else if (GameEngine.cursorY <= 0) {
                GameEngine.cursorX++;
            } else if (GameEngine.cursorX + 1 > GameEngine.gridWidth - 1) {
                GameEngine.cursorY--;
            } else if (!GameCanvas.engine.diagonalToggle) {
                GameEngine.cursorX++;
                GameCanvas.engine.diagonalToggle = true;
            } else {
                GameEngine.cursorY--;
                GameCanvas.engine.diagonalToggle = false;
            }
            if (GameEngine.cursorX >= GameEngine.gridWidth) {
                GameEngine.cursorX--;
            }
            if (GameEngine.cursorY < 0) {
                GameEngine.cursorY++;
            }
        } else {
            moved = false;
        }
        // Any handled direction key recentres the view, even when the cursor was already at an
        // edge and did not move.
        if (moved) {
            GameCanvas.engine.centerView();
        }
        return moved;
    }
    
    /**
     * Runs first in every loop pass and reads the action states built by the previous updateKeys.
     * It ends by passing on a raw key kept while paused and then running updateKeys, so a pass
     * reads, acts, then advances the key states. The early returns in states 9 and 21 also skip
     * that final step.
     */
    public static final void handleInput() {
        // Key 0 (action 40) toggles pause before anything else, so the rest of this pass already
        // follows the new paused value.
        if (isKeyHeld(40)) {
            if (paused) {
                resumeGame();
            } else {
                pauseGame();
            }
        }
        if (!paused) {
            if (GameEngine.menuActive) {
                // i records that fire already selected an item on this pass, which keeps the left
                // soft and fire handling below from acting on the same press.
                int i = 0;
                if (isKeyHeld(60)) {
                    GameEngine.menuNext();
                } else if (isKeyHeld(55)) {
                    GameEngine.menuPrevious();
                }
                // Fire selects directly only when the item at menuSelection has 102 as the third
                // short of its four-short record.
                if (isKeyHeld(46) && GameEngine.menuSelection >= 0 && GameEngine.menus[GameEngine.currentMenu][(GameEngine.menuSelection * 4) + 2] == 102) {
                    GameEngine.menuSelect();
                    i = 1;
                }
                // The left soft key runs the menu's left action when one is set (non-negative),
                // else selects the item.
                if (i == 0 && isKeyHeld(80)) {
                    if (GameEngine.leftSoftAction >= 0) {
                        GameEngine.performAction(GameEngine.leftSoftAction, 0);
                    } else {
                        GameEngine.menuSelect();
                    }
                }
                // Actions 46 and 65 share the fire slots, so fire reaches this branch when it did
                // not select above; menus 10, 18, 19 and 20 ignore it, and otherwise a set left
                // action runs, else the item is selected.
                if (i == 0 && isKeyHeld(65) && GameEngine.currentMenu != 10 && GameEngine.currentMenu != 20 && GameEngine.currentMenu != 19 && GameEngine.currentMenu != 18) {
                    if (GameEngine.leftSoftAction != -1) {
                        GameEngine.performAction(GameEngine.leftSoftAction, 0);
                    } else {
                        GameEngine.menuSelect();
                    }
                } else if (isKeyHeld(85)) {
                    if (GameEngine.rightSoftAction != -1) {
                        GameEngine.performAction(GameEngine.rightSoftAction, 0);
                    } else {
                        GameEngine.menuBack();
                    }
                } else if (isKeyHeld(95) && GameEngine.currentMenu == 21) {
                    GameEngine.menuStack.removeAllElements();
                    GameEngine.menuActive = false;
                    GameEngine.needsRedraw = true;
                }
            } else if (isKeyHeld(50) && GameCanvas.state == 9) {
                GameEngine.menuStack.removeAllElements();
                GameEngine.openMenu(15);
                GameEngine.menuActive = true;
                GameEngine.stopSound();
                GameEngine.playSound(1);
            } else if (isKeyHeld(50) && GameCanvas.state == 17) {
                GameEngine.menuStack.removeAllElements();
                GameEngine.openMenu(23);
                GameEngine.menuActive = true;
                GameEngine.stopSound();
                GameEngine.playSound(1);
            } else if (isKeyHeld(50) && (GameCanvas.state == 2 || GameCanvas.state == 3)) {
                GameEngine.canvas.setState(8);
            } else if (isKeyHeld(50) && GameCanvas.state == 21) {
                GameEngine.menuStack.removeAllElements();
                GameEngine.openMenu(27);
                GameEngine.menuActive = true;
                GameEngine.stopSound();
                GameEngine.playSound(1);
            } else {
                switch (GameCanvas.state) {
                    case 15:
                        // hasActiveKey is true only for a fresh left soft press. stage advances
                        // first: reaching 2, or reaching stageCount or more, clears the four score
                        // entries and returns to menu 0, and any other stage starts a loading
                        // overlay unless one is running. With stageCount 5, stage 0 becomes 1 and
                        // loads, while stage 1 becomes 2 and returns to the menu.
                        if (hasActiveKey()) {
                            clearKeyStates();
                            GameCanvas.stage++;
                            if (GameCanvas.stage == 2) {
                                // The countdown clears scores[3][0] down to scores[0][0], then
                                // leaves through the else branch, which switches to the menu once.
                                int i3 = 4;
                                while (true) {
                                    i3--;
                                    if (i3 >= 0) {
                                        GameEngine.scores[i3][0] = 0;
                                    } else {
                                        GameEngine.menuStack.removeAllElements();
                                        GameEngine.openMenu(0);
                                        GameEngine.menuActive = true;
                                        GameEngine.stopSound();
                                        GameEngine.playSound(1);
                                        break;
                                    }
                                }
                            } else if (GameCanvas.stage < GameEngine.stageCount) {
                                if (GameCanvas.overlay == null) {
                                    GameCanvas.overlay = new MoveThread(GameEngine.canvas, 2, 9);
                                }
                            } else {
                                int i4 = 4;
                                while (true) {
                                    i4--;
                                    if (i4 >= 0) {
                                        GameEngine.scores[i4][0] = 0;
                                    } else {
                                        GameEngine.menuStack.removeAllElements();
                                        GameEngine.openMenu(0);
                                        GameEngine.menuActive = true;
                                        GameEngine.stopSound();
                                        GameEngine.playSound(1);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case 16:
                        // A left soft press clears the scores, closes all menus and starts a
                        // MoveThread with arguments 2 and 9 without changing stage; otherwise the
                        // right soft key returns to menu 0.
                        if (hasActiveKey()) {
                            int i5 = 4;
                            while (true) {
                                i5--;
                                if (i5 >= 0) {
                                    GameEngine.scores[i5][0] = 0;
                                } else {
                                    GameEngine.menuStack.removeAllElements();
                                    GameEngine.menuActive = false;
                                    GameEngine.needsRedraw = true;
                                    GameCanvas.overlay = new MoveThread(GameEngine.canvas, 2, 9);
                                    break;
                                }
                            }
                        } else if (isKeyHeld(50)) {
                            GameEngine.menuStack.removeAllElements();
                            GameEngine.openMenu(0);
                            GameEngine.menuActive = true;
                            GameEngine.stopSound();
                            GameEngine.playSound(1);
                            break;
                        }
                        break;
                    case 17:
                        // The tile is read before any cursor move, and only the branches that run
                        // when the cursor did not move use it.
                        Tile ts = GameEngine.tiles[GameEngine.cursorY][GameEngine.cursorX];
                        if (handleCursorInput()) {
                            GameEngine.refreshPreview();
                            break;
                        } else if (isKeyHeld(36)) {
                            // Fire places the chosen piece at its current rotation only when a
                            // piece is selected and the tile accepts it.
                            if (!GameEngine.noPieceSelected && ts.canPlace(GameEngine.pieceGroup, GameEngine.pieceIndex, GameEngine.pieceRotation)) {
                                ts.placePiece(GameEngine.pieceGroup, GameEngine.pieceIndex, GameEngine.pieceRotation);
                                GameEngine.playSound(9);
                                GameEngine.solutionChecked = false;
                                break;
                            }
                        } else if (isKeyHeld(35)) {
                            // Key # steps through the chosen piece's rotations and wraps: with
                            // four rotations it goes 0, 1, 2, 3, 0.
                            if (GameEngine.pieceRotation < GameEngine.pieces[GameEngine.pieceGroup][GameEngine.pieceIndex].length - 1) {
                                GameEngine.pieceRotation++;
                            } else {
                                GameEngine.pieceRotation = 0;
                            }
                            GameEngine.refreshPreview();
                            break;
                        } else if (isKeyHeld(95)) {
                            // Removal uses the highest sprite layer that is filled: 4 if layer 3
                            // is filled, else 2 if layer 2 is filled, else 0. Type 44 is the look
                            // of a cleared layer, so it counts as empty.
                            if (ts.sprites[3].type == -1 || ts.sprites[3].type == 44) {
                                if (ts.sprites[2].type == -1 || ts.sprites[2].type == 44) {
                                    // With nothing filled, layer 0 is cleared without sound and
                                    // without resetting solutionChecked.
                                    ts.clearLayer(0);
                                } else {
                                    ts.clearLayer(2);
                                    GameEngine.playSound(7);
                                    GameEngine.solutionChecked = false;
                                }
                            } else {
                                ts.clearLayer(4);
                                GameEngine.playSound(7);
                                GameEngine.solutionChecked = false;
                            }
                            GameEngine.refreshPreview();
                            break;
                        } else if (isKeyHeld(45)) {
                            // The left soft key opens the piece list and marks a piece as
                            // selected.
                            GameEngine.canvas.setState(18);
                            GameEngine.updatePieceList();
                            GameEngine.noPieceSelected = false;
                            break;
                        }
                        break;
                    case 18:
                        // Left and right step pieceIndex within the group, and left at index 0
                        // marks no piece selected instead; up and down change group and reset the
                        // index to 0 when the new group is shorter. Index and group changes reset
                        // rotation, and fire or the right soft key return to the editor.
                        if (isKeyHeld(25)) {
                            if (GameEngine.pieceIndex > 0) {
                                GameEngine.pieceIndex--;
                                GameEngine.pieceRotation = 0;
                            } else {
                                GameEngine.noPieceSelected = true;
                            }
                            GameEngine.refreshPreview();
                            GameEngine.updatePieceList();
                            break;
                        } else if (isKeyHeld(30)) {
                            if (GameEngine.pieceIndex < GameEngine.pieces[GameEngine.pieceGroup].length - 1) {
                                GameEngine.pieceIndex++;
                                GameEngine.pieceRotation = 0;
                                GameEngine.noPieceSelected = false;
                            }
                            GameEngine.refreshPreview();
                            GameEngine.updatePieceList();
                            break;
                        } else if (isKeyHeld(15)) {
                            if (GameEngine.pieceGroup > 0) {
                                GameEngine.pieceRotation = 0;
                                GameEngine.pieceGroup--;
                                if (GameEngine.pieceIndex >= GameEngine.pieces[GameEngine.pieceGroup].length) {
                                    GameEngine.pieceIndex = 0;
                                }
                            }
                            GameEngine.refreshPreview();
                            GameEngine.updatePieceList();
                            break;
                        } else if (isKeyHeld(20)) {
                            if (GameEngine.pieceGroup < GameEngine.pieces.length - 1) {
                                GameEngine.pieceRotation = 0;
                                GameEngine.pieceGroup++;
                                if (GameEngine.pieceIndex >= GameEngine.pieces[GameEngine.pieceGroup].length) {
                                    GameEngine.pieceIndex = 0;
                                }
                            }
                            GameEngine.refreshPreview();
                            GameEngine.updatePieceList();
                            break;
                        } else if (isKeyHeld(36)) {
                            GameEngine.canvas.setState(17);
                            break;
                        } else if (isKeyHeld(50)) {
                            GameEngine.canvas.setState(17);
                            break;
                        }
                        break;
                    case 21:
                    case 9:
                        // Blocked input, and later a tile that refuses interaction, return from
                        // handleInput entirely, so the raw key hand-off and updateKeys are skipped
                        // for this pass and the current action states stay until the next key
                        // press or an unblocked pass.
                        if (GameEngine.inputBlocked) {
                            return;
                        }
                        if (handleCursorInput()) {
                            break;
                        }
                        // Key # toggles the grid and marks the preview stale; unlike a cursor
                        // move, it does not end the pass, so fire and other keys are still
                        // checked.
                        if (isKeyHeld(35)) {
                            GameEngine.showGrid = !GameEngine.showGrid;
                            GameEngine.previewValid = false;
                        }
                        if (isKeyHeld(36)) {
                            // Fire acts only on a tile with an element; element[0] picks the
                            // behaviour, and element[2] ends up as the variant shown by the tile's
                            // anchor sprite.
                            if (GameEngine.tiles[GameEngine.cursorY][GameEngine.cursorX].element == null) {
                                break;
                            }
                            if (!GameEngine.canInteract(GameEngine.cursorY, GameEngine.cursorX)) {
                                return;
                            }
                            // slotValues[11] selects the variantTable row and getVariant input for
                            // type 0 elements.
                            short tileState = GameEngine.tiles[GameEngine.cursorY][GameEngine.cursorX].slotValues[11];
                            short[] element = GameEngine.tiles[GameEngine.cursorY][GameEngine.cursorX].element;
                            if (element != null) {
                                switch (element[0]) {
                                    case 0:
                                        GameEngine.playSound(9);
                                        // Type 0 cycles element[1] through half of the variant
                                        // table's length. For example, a table of length 8 gives
                                        // 0, 1, 2, 3, 0. element[2] then gets the matching
                                        // variant.
                                        if (element[1] < (GameEngine.variantTable[tileState].length / 2) - 1) {
                                            element[1]++;
                                        } else {
                                            element[1] = 0;
                                        }
                                        element[2] = (short) GameEngine.getVariant(tileState, element[1]);
                                        break;
                                    case 1:
                                        if (GameEngine.canToggle(GameEngine.cursorY, GameEngine.cursorX)) {
                                            GameEngine.playSound(8);
                                            // Types 1, 2 and 3 switch element[1] between 10 and
                                            // 11. Type 1 also needs canToggle, and it updates the
                                            // connections afterwards.
                                            if (element[1] == 10) {
                                                element[1] = 11;
                                                element[2] = 1;
                                            } else if (element[1] == 11) {
                                                element[1] = 10;
                                                element[2] = 0;
                                            }
                                            GameEngine.updateConnections(GameEngine.cursorY, GameEngine.cursorX);
                                        }
                                        break;
                                    case 2:
                                        GameEngine.playSound(8);
                                        if (element[1] == 10) {
                                            element[1] = 11;
                                            element[2] = 1;
                                        } else if (element[1] == 11) {
                                            element[1] = 10;
                                            element[2] = 0;
                                        }
                                        // Type 2 also sets element[5] to -1 on every toggle.
                                        element[5] = -1;
                                        break;
                                    case 3:
                                        GameEngine.playSound(8);
                                        // Type 3 flips element[1] and moves element[2] with it: 0
                                        // and 1 swap, and 3 and 2 swap, so each pair keeps its own
                                        // two variants.
                                        if (element[1] == 10) {
                                            element[1] = 11;
                                            if (element[2] == 0) {
                                                element[2] = 1;
                                            } else if (element[2] == 3) {
                                                element[2] = 2;
                                            }
                                        } else if (element[1] == 11) {
                                            element[1] = 10;
                                            if (element[2] == 1) {
                                                element[2] = 0;
                                            } else if (element[2] == 2) {
                                                element[2] = 3;
                                            }
                                        }
                                        break;
                                }
                            }
                            // After any element change, a link at this tile is activated unless
                            // its third entry is already 1; link[0] of -1 means the tile has no
                            // link.
                            byte[] link = GameEngine.getLink(GameEngine.cursorY, GameEngine.cursorX);
                            if (link[0] != -1 && GameEngine.links[link[0]][2] != 1) {
                                GameEngine.activateLink(link[0]);
                            }
                            GameEngine.previewValid = false;
                            // element is non-null here because the null case left the switch
                            // earlier.
                            GameEngine.tiles[GameEngine.cursorY][GameEngine.cursorX].anchorSprite.variant = element[2];
                            break;
                        }
                        if (isKeyHeld(95)) {
                            // Key * opens menu 21, which the menu branch closes again with the
                            // same key.
                            GameEngine.openMenu(21);
                            GameEngine.menuActive = true;
                            break;
                        }
                        if (isKeyHeld(45)) {
                            // jump to the next idle unit
                            while (true) {
                                // The search starts after the current unit and skips null entries
                                // and units whose first member is moving. If it runs off the end,
                                // index 0 is used whether or not that unit is idle, and the cursor
                                // jumps to the tile of that unit's first member.
                                GameEngine.unitIndex++;
                                if (GameEngine.unitIndex >= GameEngine.units.length) {
                                    break;
                                } else if (GameEngine.units[GameEngine.unitIndex] != null && GameEngine.units[GameEngine.unitIndex][0].moving == 0) {
                                    break;
                                }
                            }
                            if (GameEngine.unitIndex >= GameEngine.units.length) {
                                GameEngine.unitIndex = 0;
                            }
                            GameEngine.cursorX = GameEngine.units[GameEngine.unitIndex][0].tileX;
                            GameEngine.cursorY = GameEngine.units[GameEngine.unitIndex][0].tileY;
                            GameCanvas.engine.centerView();
                        }
                        break;
                    case 22:
                        // A fresh left soft press clears the four scores and returns to menu 0.
                        if (hasActiveKey()) {
                            int i6 = 4;
                            while (true) {
                                i6--;
                                if (i6 >= 0) {
                                    GameEngine.scores[i6][0] = 0;
                                } else {
                                    GameEngine.menuStack.removeAllElements();
                                    GameEngine.openMenu(0);
                                    GameEngine.menuActive = true;
                                    GameEngine.stopSound();
                                    GameEngine.playSound(1);
                                    break;
                                }
                            }
                        }
                        break;
                }
                switch (GameCanvas.state) {
                    case 2:
                    case 3:
                        // Down moves the help text up by one line and up moves it down, with no
                        // limit either way.
                        if (isKeyHeld(20)) {
                            GameCanvas.scrollY -= GameCanvas.font.getHeight();
                        }
                        if (isKeyHeld(15)) {
                            GameCanvas.scrollY += GameCanvas.font.getHeight();
                        }
                        break;
                }
            }
        }
        // -5 marks that no raw key is waiting; the kept key is handed over once, even while the
        // game is still paused.
        if (GameEngine.pendingKeyCode != -5 && GameCanvas.state >= 9) {
            GameEngine.handleRawKey(GameEngine.pendingKeyCode);
            GameEngine.pendingKeyCode = -5;
        }
        // keyPressed and keyReleased hold the canvas too, so the event thread never rewrites the
        // key slots in the middle of this pass.
        synchronized (GameEngine.canvas) {
            updateKeys();
        }
    }

    /**
     * Hiding the canvas pauses the game the same way key 0 does.
     */
    public final void hideNotify() {
        pauseGame();
    }

    /**
     * Showing the canvas again does not resume; play continues only after key 0 toggles pause off.
     */
    public final void showNotify() {
    }

    public static final void resumeGame() {
        // needsRedraw makes map states repaint the background that the pause screen covered.
        GameEngine.needsRedraw = true;
        GameCanvas.paused = false;
        GameEngine.resumeSound();
    }

    public static final void pauseGame() {
        // Splash and loading states and keyLocked hold back pausing, but the sound is paused (with
        // setting 1) or stopped either way. Pausing also restarts box 3 with a sideways step of
        // -1, which moves its text left when its flags let it scroll.
        if (GameCanvas.state != 6 && GameCanvas.state != 5 && !GameCanvas.keyLocked) {
            setScroll(3, -1, 0);
            GameCanvas.paused = true;
        }
        if (GameEngine.hasSetting(1)) {
            GameEngine.pauseSound();
        } else {
            GameEngine.stopSound();
        }
    }
    
    public final void run() {
        while (GameCanvas.running) {
            handleInput();
            if (!GameCanvas.paused) {
                tickState();
            }
            if (GameEngine.taskPending) {
                GameEngine.runPendingTask();
            }
            // Exceptions from repainting are dropped so one failed frame does not end the loop.
            try {
                repaint();
                serviceRepaints();
            } catch (Exception e) {
            }
            // A pass whose work took 30 ms sleeps 45 ms, one that took 90 ms does not sleep;
            // lastFrameTime is taken after the sleep, so the next difference measures only that
            // pass's work.
            long t = System.currentTimeMillis();
            long dif = t - GameCanvas.lastFrameTime;
            if (dif < 75) {
                try {
                    Thread.sleep(75 - dif);
                } catch (Exception ignored) {
                }
            }
            GameCanvas.lastFrameTime = System.currentTimeMillis();
        }
        // Once running goes false, every action still marked just pressed is set to held, so
        // isKeyHeld no longer reports it.
        for (int i = 0; i < GameCanvas.keyTableLength; i++) {
            int index = findKeyIndex(GameCanvas.keyTable[i][0]);
            if (GameCanvas.keyStates[index] == 0x05) {
                GameCanvas.keyStates[index] = 0x0A;
            }
        }
    }

    /**
     * Only the stored size changes; the back buffer made in loadScreen keeps the size it was
     * created with.
     */
    public final void sizeChanged(int w, int h) {
        GameCanvas.width = w;
        GameCanvas.height = h;
    }
    
    /**
     * Loads resources for a mode while advancing the overlay's progress, so every mode except 6
     * and 7 needs a non-null overlay. The locale comes from the microedition.locale property in
     * upper case, or null when the property is absent. Mode 1 is the start-up load up to 80
     * percent, 6 and 7 load only a pack, and every other mode tears down the current stage and
     * builds a new one.
     */
    public final void loadScreen(int mode, int entry) {
        GameEngine.prepareLoad();
        String language = null;
        String sysLang = System.getProperty("microedition.locale");
        if (sysLang != null) {
            language = sysLang.toUpperCase();
        }
        GameEngine.setLocale(language);
        switch (mode) {
            case 1:
                // Each yield between steps gives other threads, such as the loop painting the
                // progress bar, a chance to run.
                Thread.yield();
                GameCanvas.overlay.progress = 0;
                Thread.yield();
                GameCanvas.overlay.progress = 20;
                Thread.yield();
                GameEngine.loadGraphics();
                GameCanvas.overlay.progress = 40;
                Thread.yield();
                GameEngine.loadPack(GameEngine.menuPack);
                GameCanvas.overlay.progress = 60;
                Thread.yield();
                GameEngine.loadMenus();
                GameEngine.loadSettings();
                GameCanvas.overlay.progress = 80;
                Thread.yield();
                return;
            case 6:
                GameEngine.loadPack(GameEngine.gamePack);
                return;
            case 7:
                GameEngine.loadPack(GameEngine.menuPack);
                return;
        }
        // Modes 2 to 5, and any other value not handled above, share this stage rebuild.
        GameCanvas.overlay.progress = 0;
        Thread.yield();
        // Menu 16's entry at index 4 is set from the current stage, offset by 143.
        GameEngine.menus[16][4] = (short) (GameCanvas.stage + 143);
        GameCanvas.progress = 0;
        GameCanvas.loadedImage = null;
        GameEngine.loadPack(GameEngine.gamePack);
        GameEngine.unitIndex = 0;
        GameCanvas.overlay.progress = 50;
        Thread.yield();
        // All per-stage tables are dropped before the new stage is built, so nothing from the
        // previous stage reaches the new sprite list.
        GameEngine.sprites = null;
        GameEngine.units = null;
        GameEngine.links = null;
        GameEngine.paths = null;
        GameEngine.triggers = null;
        GameEngine.events = null;
        GameEngine.layers = null;
        GameEngine.mapImage = null;

        GameEngine.effects.removeAllElements();
        // Each stage builder adds its sprites to this vector, and they become GameEngine.sprites
        // in the same order.
        Vector vector = new Vector();
        switch (mode) {
            case 2:
                {
                    GameEngine.loadStage(vector, GameCanvas.stage);
                    break;
                }
            case 3:
                GameEngine.triggers = new int[0][];
                GameEngine.events = new int[0][];
                GameEngine.tiles = new Tile[GameEngine.gridHeight][GameEngine.gridWidth];
                // The blank editor grid is built row by row: x runs over gridHeight rows, y over
                // gridWidth columns, and Tile.create receives (column, row). Each tile's sprites
                // are added from last to first.
                for (int x = 0; x < GameEngine.gridHeight; x++) {
                    for (int y = 0; y < GameEngine.gridWidth; y++) {
                        Tile tile = GameEngine.tiles[x][y] = Tile.create(y, x);
                        for (int k = tile.sprites.length; --k >= 0;) {
                            vector.addElement(tile.sprites[k]);
                        }
                    }
                }
                GameEngine.refreshPreview();
                break;
            case 4:
                {
                    GameEngine.triggers = new int[0][];
                    GameEngine.events = new int[0][];
                    GameEngine.loadCustomStage(GameCanvas.stage, vector);
                    break;
                }
            case 5:
                {
                    GameEngine.triggers = new int[0][];
                    GameEngine.events = new int[0][];
                    GameEngine.loadSavedStage(vector);
                    short menuEntry = 101;
                    // Menu 27's entry at index 14 becomes 109 when no save is selected
                    // (selectedSave -1), otherwise 101.
                    if (GameEngine.selectedSave == -1) {
                        menuEntry = 109;
                    }
                    GameEngine.menus[27][14] = menuEntry;
                    break;
                }
        }
        GameCanvas.overlay.progress = 70;
        Thread.yield();
        GameEngine.sprites = new Sprite[vector.size()];
        // Filling from the last index keeps vector order: sprites[i] is element i.
        for (int i = vector.size(); --i >= 0;) {
            GameEngine.sprites[i] = (Sprite) vector.elementAt(i);
        }
        GameCanvas.overlay.progress = 80;
        Thread.yield();

        // The back buffer is created only once, at the screen size known at the first stage load.
        if (GameEngine.backBuffer == null) {
            GameEngine.backBuffer = Image.createImage(GameCanvas.width, GameCanvas.height);
            GameEngine.backBufferGraphics = GameEngine.backBuffer.getGraphics();
        }

        // Finishing marks the preview stale, unblocks input for states 9 and 21, tells the MIDlet
        // the load is done and restarts the sound with sound 2.
        GameEngine.previewValid = false;
        GameEngine.inputBlocked = false;
        GameEngine.midlet.onLoadFinished();
        GameEngine.stopSound();
        GameEngine.playSound(2);
    }
}
