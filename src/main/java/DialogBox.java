/*
 * Runs every modal message, confirmation, option list, number editor and timed caption through one
 * shared object: the public entry points set screen.levelActive false, call run, and then turn the
 * result into a boolean or an index. run sizes the box for the chosen style and publishes the
 * text, style and geometry in fields. It then blocks in its own polling loops, calling
 * screen.getKey, screen.refresh and screen.sleep, until a key, timeout or skip gives a result.
 * paint, paintText and paintList draw from those same fields, static lines, dialogType and
 * selectedIndex included, so they only show a dialog between run setting that state and run
 * clearing it on exit.
 */
import javax.microedition.lcdui.Graphics;

public class DialogBox {
    /**
     * Taken from the engine in the constructor and never reassigned, so the single instance stays
     * tied to the first engine passed to getInstance.
     */
    protected                  GameScreen      screen;
    protected                  GameEngine      engine;
    /**
     * Wrapped message text of the current dialog. run fills it and nulls it on exit, and reset
     * nulls it too; being static, it is the same array wherever it is read.
     */
    public static              String[]        lines                             = null;
    /**
     * Copy of the textStyle given to run, which picks the branch in paint and paintText; run sets
     * it back to 0 before returning.
     */
    public static              byte            dialogType                        = 0;
    /**
     * Set to 1 by an accept key and to 2 by a cancel key in run. A 2 ends the wait loop and is
     * reset to 0 there, while a 1 is left in place after run returns.
     */
    public static              byte            resultCode                        = 0;
    /**
     * Rebuilt on every paint as tens * 10 + units, so with tens 1 and units 2 it is 12.
     */
    protected static           int             currentValue                      = 0;
    //Current digit position when changing dialog value
    protected static           byte            digitMode                         = 0; //0 - tens; 1 - units
    /**
     * The two digits edited by styles 6 to 9. run starts them at 0 and 1, and after each digit key
     * the value tens * 10 + units is kept between 1 and engine.maxLevel, provided maxLevel is at
     * least 1.
     */
    protected                  byte            tens                              = 0;
    protected                  byte            units                             = 0;
    protected                  byte            pos                               = 0;
    /**
     * Copy of screen.formStyle that only show takes; paint writes it back into screen.formStyle on
     * every paint, so the other entry points reuse whatever show last saved.
     */
    protected                  byte            savedState                        = 0;
    /**
     * Set by confirm and cleared by show, showWithKey and askChoice, while select leaves it
     * untouched. When true, paint draws the two key icons below the box and does not add the extra
     * 4 px text offset.
     */
    protected                  boolean         confirmMode;
    /**
     * Non-null only for style 0 or style 11 calls that pass options. When it is non-null at the
     * end of run, the selected index is packed into the result from bit 8 up.
     */
    private                    String[]        options                           = null;
    /**
     * width, textHeight, height and top are computed per style in run. Styles that do not assign
     * height keep the value left by the previous dialog, and styles 0 and 5 then use it as the
     * minimum text height.
     */
    private                    short           width;
    private                    short           textHeight;
    private                    short           height;
    private                    short           top;
    /**
     * Column scroll position for style 4, raised by one each 60 ms pass in run and read by paint.
     */
    private                    short           scrollPos;
    /**
     * The flags byte given to run; only its bits 1, 2 and 4 are tested, and a value of exactly 0
     * also enables the timeout.
     */
    private                    byte            styleFlags;
    /**
     * Highlighted option row, zeroed at the start of each run and moved by GameScreen.navigate;
     * paint uses it to place the highlight bar for style 0.
     */
    static                     byte            selectedIndex;
    private                    short[]         icons                             = null;
    /**
     * Fade amount. In style 5, updateAnimation moves it from 0 up toward 255 and then below zero
     * toward -255; in style 15 it counts down from 250 in steps of 10 for each line. run sets it
     * back to 0 on exit.
     */
    public static              int             animOffset                        = 0;
    /**
     * Title drawn above or inside the box. run copies the message here for a style 0 option list
     * and sets it back to the empty string on exit.
     */
    public                     String          marqueeText                       = "";
    /**
     * Index of the last line showLines has revealed; paintText draws the lines that end at this
     * index.
     */
    private                    int             revealedLine                      = 0;
    /**
     * Running total of revealed characters, one extra per line, kept by showLines for styles 1, 2,
     * 6, 7, 8 and 12.
     */
    public                     short           offset                            = 0;
    private                    short           fadingLine;
    /**
     * Lines after prepareItems has carried markup across them, or the option array when paint
     * draws style 0. paintText reads only this array, never lines.
     */
    private                    String[]        items                             = null;
    /**
     * paint draws the contents of most boxed styles only once this is at least 100; run sets it to
     * 100 before showing those styles.
     */
    public                     byte            progress;
    public                     byte            currentChar                       = 0;
    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static             DialogBox       instance;
    /**
     * Key that style 13 waits for, compared through engine.mapKey. showWithKey stores it truncated
     * to a byte and nothing shown resets it.
     */
    byte pendingKey = -1;
    byte prevKey = -1;
    /**
     * Starting size and position of the growing style 1 frame. paint enlarges these on each paint,
     * and run restores these four values on every accept or cancel key.
     */
    int frameHeight = 21;
    int frameWidth = (GameScreen.screenWidth - 38) - 48;
    int frameX = 48;
    int frameY = GameScreen.screenHeight - 40;

    private DialogBox(GameEngine engine) {
        this.engine = engine;
        screen = engine.screen;
        confirmMode = false;
    }

    /**
     * The engine argument is used only on the first call; later calls return the existing instance
     * whatever engine they pass.
     */
    public static DialogBox getInstance(GameEngine engine) {
        if (DialogBox.instance == null) {
            DialogBox.instance = new DialogBox(engine);
        }
        return DialogBox.instance;
    }

    /**
     * Drops the arrays a dialog refers to; lines is static, so this clears it for every reader.
     */
    public void reset() {
        icons = null;
        options = null;
        lines = null;
        items = null;
    }

    /**
     * Shows simple modal dialog box with string message and decoration icon
     */
    void show(String message, short[] icon, int style) {
        confirmMode = false;
        // Unless the screen's form is locked, styles below 6 select form style 5 and others 27.
        // Either way the value is saved next, so paint restores it on each frame.
        if (!screen.formLocked) {
            if (style < 6) {
                screen.formStyle = 5;
            } else {
                screen.formStyle = 27;
            }
        }
        savedState = screen.formStyle;
        screen.levelActive = false;
        // Flags 8 have none of bits 1, 2 or 4 set, so either key returns 4. maxPasses 0 disables
        // the timeout, so only a key, a skip or engine.skipDialogs ends the wait.
        run(message, 8, 0, null, icon, style);
        screen.levelActive = true;
        // In screen mode 101, unless the engine is on screen 33, bit 1 of engine.workerState is
        // set and the screen refreshed once more after the dialog closes.
        if (GameScreen.mode == 101 && engine.currentScreen != 33) {
            engine.workerState |= 1;
            screen.refresh();
        }
    }

    /**
     * Same flow as show but leaves screen.formStyle and savedState alone. The stored key is what a
     * style 13 dialog waits for, and it stays stored after the call.
     */
    void showWithKey(String message, short[] icons, int style, int pendingKey) {
        this.pendingKey = (byte) pendingKey;
        confirmMode = false;
        screen.levelActive = false;
        run(message, 8, 0, null, icons, style);
        screen.levelActive = true;
        if (GameScreen.mode == 101 && engine.currentScreen != 33) {
            engine.workerState |= 1;
            screen.refresh();
        }
    }

    /**
     * Shows simple modal dialog box with string message and Y / N options
     */
    boolean confirm(String message, int style) {
        confirmMode = true;
        screen.levelActive = false;
        // Flags 11 make accept return 1 and cancel return
        // 2, so this is true only for accept.
        boolean result = (run(message, 11, 0, null, null, style) == 1);
        screen.levelActive = true;
        return result;
    }

    /**
     * Shows option selection dialog box
     */
    int select(String message, String[] options) {
        // Style 0 with options becomes a compact option list. With flags 11, accepting after
        // moving to row 2 gives 1 | 2 << 8 = 513, so this returns 2, while cancel gives low byte 2
        // and -1. confirmMode is not reset here.
        screen.levelActive = false;
        int result = run(message, 11, 0, options, null, 0);
        screen.levelActive = true;
        if ((result & 0xFF) != 1) return -1;
        return result >> 8;
    }

    /**
     * Shows standard choice dialog box
     */
    public int askChoice(String message, int choiceSet) {
        // Style 11 with flags 3: accept returns 1, cancel returns 2, and there is no timeout
        // because style 11 is 6 or above. Each choice set supplies three strings from
        // engine.texts. A choiceSet other than 0, 1 or 2 never calls run, leaves result 0 and
        // returns -1.
        confirmMode = false;
        screen.scrollLine = 0;
        screen.levelActive = false;
        int result = 0;
        if (choiceSet == 0) {
            result = run(message, 3, 0, new String[]{engine.texts[129], engine.texts[130], engine.texts[131]}, null, 11);
        } else if (choiceSet == 1) {
            result = run(message, 3, 0, new String[]{engine.texts[151], engine.texts[130], engine.texts[131]}, null, 11);
        } else if (choiceSet == 2) {
            result = run(message, 3, 0, new String[]{engine.texts[152], engine.texts[153], engine.texts[131]}, null, 11);
        }
        screen.levelActive = true;
        if ((result & 0xFF) != 1) return -1;
        return result >> 8;
    }

    /**
     * Blocking loop shared by every dialog kind. In flags, bit 1 lets
     * the accept keys return 1 and bit 2 lets the cancel keys return 2. Bit 4 makes both return 4
     * and allows the timeout. With none of the three bits set (as with 8), either key returns 4.
     * The result sits in the low byte; when options were stored, the selected index sits from bit
     * 8 up.
     */
    int run(String text, int flags, int maxPasses, String[] options, short[] icons, int textStyle) {
        // Published first so that paint, which branches on dialogType, draws the style being laid
        // out.
        dialogType = (byte) textStyle;
        // The number editor starts at value 01 with the units digit selected.
        tens = 0;
        units = 1;
        digitMode = 1;
        // Default width for styles whose layout case does not set its own.
        width = (short) (GameScreen.screenWidth - 16);
        this.icons = icons;
        styleFlags = (byte) flags;
        switch (textStyle) {
            // Styles 0 and 5 wrap 15 px inside a box 36 px narrower than the screen. Since height
            // is not set here, textHeight is at least the height left by the previous dialog.
            case 0:
            case 5:
                width = (short) (GameScreen.screenWidth - 36);
                lines = screen.wrapText(text, width - 15, true, 0, true);
                textHeight = (short) Math.max(lines.length * GameScreen.lineHeight, height);
                break;
            case 1:
            case 6:
            case 7:
            case 8:
            case 9:
                // With lineHeight 16 and a 240 px screen, style 1 gets height 50 and width 204;
                // styles 6 to 9 get height 64 and width 180, and their width is capped at 360.
                height = (short) (GameScreen.lineHeight * 2 + 18);
                width = (short) (GameScreen.screenWidth * 85 / 100);
                if (textStyle > 1) {
                    height = (short) (GameScreen.lineHeight * 4);
                    width = (short) (GameScreen.screenWidth * 75 / 100);
                    if (width > 360) width = 360;
                }
                lines = screen.wrapText(text, width - 15, true, 0, true);
                textHeight = (short) Math.max(lines.length * GameScreen.lineHeight + 8, height);

                // The four slide-in effects are queued only for style 1, and only once: the
                // pending flag is cleared straight after, so later boxes appear without them.
                if (textStyle == 1 && screen.sprites.boxAnimationPending) {
                    screen.sprites.addEffect(6, 0, GameScreen.screenHeight - height, 0, 90, 5, 0, 4, 1, GameScreen.screenWidth, null);
                    screen.sprites.addEffect(7, -200, GameScreen.screenHeight - height, 0, 90, 5, 0, 4, 1, GameScreen.screenWidth, null);
                    screen.sprites.addEffect(8, 0, GameScreen.screenHeight - 2, 0, 90, -5, 0, 4, 1, GameScreen.screenWidth, null);
                    screen.sprites.addEffect(9, 200, GameScreen.screenHeight - 2, 0, 90, -5, 0, 4, 1, GameScreen.screenWidth, null);
                    screen.sprites.boxAnimationPending = false;
                }
                break;
            case 2:
            case 14:
                // Styles 2 and 14 are capped at 176 px wide and at a three-line height. With
                // lineHeight 16 the cap is 64; two lines without a title give 52, and height then
                // shrinks to that 52 as well.
                height = (short) (GameScreen.lineHeight * 3 + 16);
                width = (short) (GameScreen.screenWidth * 8 / 10);
                if (width > 176) width = 176;
                lines = screen.wrapText(text, width - 25, true, 0, true);
                // A title line is reserved only when titles are enabled and marqueeText is not
                // empty.
                if (engine.showTitles) {
                    if (marqueeText.equals("")) {
                        textHeight = (short) (lines.length * GameScreen.lineHeight + 20);
                    } else { //Reserve a line for the title
                        textHeight = (short) (lines.length * GameScreen.lineHeight + 20 + GameScreen.lineHeight);
                    }
                } else {
                    textHeight = (short) (lines.length * GameScreen.lineHeight + 20);
                }
                if (textHeight > height) textHeight = height;
                height = textHeight;
                break;
            case 3:
                // Style 3 shows a single banner line near the bottom of the screen, so only
                // lines[0] is used by paint.
                width = (short) (GameScreen.screenWidth - 16);
                lines = screen.wrapText(text, width, true, 0, true);
                textHeight = (short) (lines.length * GameScreen.lineHeight);
                break;
            case 4:
                // Style 4 sets text in vertical columns, so the wrap width comes from the screen
                // height. textHeight is the first line's character count times lineHeight + 2: 10
                // characters with lineHeight 16 give 180.
                width = (short) (GameScreen.screenHeight - GameScreen.lineHeight);
                lines = screen.wrapText(text, width, true, 0, false);
                textHeight = (short) (lines[0].length() * (GameScreen.lineHeight + 2));
                break;
            case 10:
            case 11:
                // Styles 10 and 11 wrap at the default width, then shrink the box to the first
                // line's pixel width plus a fifth of the screen width, capped at 176.
                height = (short) (GameScreen.lineHeight + 15);
                lines = screen.wrapText(text, width, true, 0, true);
                width = (short) (GameScreen.font.stringWidth(lines[0]) + GameScreen.screenWidth / 5);
                if (width > 176) width = 176;
                textHeight = (short) Math.max(lines.length * GameScreen.lineHeight + 15, height);
                break;
            case 12:
                // Style 12 has a fixed five-line box: with lineHeight 16, height and textHeight
                // are both 105.
                width = (short) (GameScreen.screenWidth - 160);
                textHeight = height = (short) (GameScreen.lineHeight * 5 + 25);
                lines = screen.wrapText(text, width, true, 0, true);
                break;
            case 13:
                // Style 13 sizes its height to fit every wrapped line, with no cap other than the
                // two-thirds screen limit below.
                width = (short) (GameScreen.screenWidth * 8 / 10);
                if (width > 176) width = 176;
                lines = screen.wrapText(text, width - 25, true, 0, true);
                height = textHeight = (short) (lines.length * GameScreen.lineHeight + 20);
                break;
            case 15:
                // Style 15 wraps nearly full width; paint later centres the lines on a filled
                // screen.
                width = (short) (GameScreen.screenWidth - 6);
                lines = screen.wrapText(text, width, true, 0, true);
                textHeight = (short) (lines.length * GameScreen.lineHeight);
                break;
            default:
                break;
        }
        // Any of flag bits 1, 2 or 4 adds half a line of height.
        if ((styleFlags & 7) != 0) {
            textHeight = (short) (textHeight + (GameScreen.lineHeight / 2)); //Extend box size if we have additional text
        }
        // A style 0 option list replaces the message layout: the message moves to marqueeText,
        // drawn above the box, and the box is sized to the options. Its width comes from the first
        // option's width plus an eighth of the screen.
        if (options != null && textStyle == 0) { //If we have to show simple alert with options
            this.options = options;
            marqueeText = text;
            textHeight = (short) (options.length * GameScreen.lineHeight);
            height = (short) (options.length * GameScreen.lineHeight + 10);
            width = (short) (GameScreen.font.stringWidth(this.options[0]) + GameScreen.screenWidth / 8);
        }
        // Style 11 keeps the options so that paint can draw them under the message, without
        // resizing the box.
        if (options != null && textStyle == 11) this.options = options;
        // Boxes taller than two thirds of the screen are cut to that height and scroll instead.
        // With a 320 px screen the cap is 213; textHeight 260 with lineHeight 16 gives scrollMax
        // (260 - 213) / 16 = 2, or 4 when any of flag bits 1, 2 or 4 is set.
        if (textHeight > ((GameScreen.screenHeight * 2) / 3)) { //If resulted dialog would be too high
            screen.scrollMax = (textHeight - ((GameScreen.screenHeight * 2) / 3)) / GameScreen.lineHeight; //Set lines offset
            textHeight = (short) ((GameScreen.screenHeight * 2) / 3); //Limit dialog box size
            if ((styleFlags & 7) != 0) screen.scrollMax += 2;
        } else {
            screen.scrollMax = 0;
        }
        int result = 0;
        screen.scrollLine = 0;
        selectedIndex = 0; //Zero selection result
        // Default placement sits the box 4 px above the bottom edge; the cases below override it
        // for most styles.
        top = (short) (GameScreen.screenHeight - textHeight - 4); //Adjust top dialog position
        // Each style now either waits on its own and sets result, or leaves result 0 for the
        // shared key loop below.
        switch (textStyle) {
            case 0:
                // Style 0 is anchored to the bottom by height rather than textHeight, then waits
                // in the key loop.
                top = (short) (GameScreen.screenHeight - height);
                break;
            case 1:
                // Style 1 reveals its text page by page in showLines first. A skip there sets
                // engine.skipDialogs, which turns the result into 1 below.
                top = (short) (GameScreen.screenHeight - height);
                progress = 100; //Start with opaque dialog
                showLines(lines, height, false, width, top, textStyle);
                break;
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
                // Centred vertically; showLines reveals the pages before the key loop takes over.
                top = (short) (GameScreen.screenHeight / 2 - textHeight / 2); //Adjust top dialog position
                progress = 100; //Start with opaque dialog
                showLines(lines, textHeight, false, width, top, textStyle);
                break;
            case 3:
                // Style 3 raises engine.slideOffset to half a line and lowers it back in 10 ms
                // steps. With skipping allowed on the current screen, isSkipKey in the conditions
                // stops the rise and, through engine.skipPressed, the fall.
                top = (short) (GameScreen.screenHeight - GameScreen.screenHeight / 4);
                while (engine.slideOffset < GameScreen.lineHeight / 2
                        && !(engine.canSkip(engine.currentScreen) && isSkipKey(screen.getKey()))) {
                    engine.slideOffset++;
                    screen.refresh();
                    screen.sleep(10);
                }
                while (engine.slideOffset > 0 && !engine.skipPressed
                        && (!engine.canSkip(engine.currentScreen) || !isSkipKey(screen.getKey()))) {
                    engine.slideOffset--;
                    screen.refresh();
                    screen.sleep(10);
                }
                engine.slideOffset = 0;
                // Only a skip gives a result here; otherwise style 3 falls through to the key
                // loop.
                if (engine.skipPressed) {
                    result = 1;
                }
                break;
            case 4: {
                top = (short) (GameScreen.screenHeight / 2 - textHeight / 2);
                scrollPos = 0;
                // The columns scroll until the last one has moved past half the screen width: 2
                // lines, charSize 12 and a 240 px screen give 2 * 18 + 120 = 156 passes, each at
                // least 60 ms.
                int scrollLimit = lines.length * (screen.charSize + screen.charSize / 2) + GameScreen.screenWidth / 2;
                // The result is preset to 1, so style 4 returns as soon as the scroll ends, with
                // no key wait.
                result = 1;
                while (scrollPos < scrollLimit) {
                    scrollPos++;
                    engine.workerState |= 1;
                    // Key -7 ends the scroll early whether or not the current screen can be
                    // skipped.
                    if (screen.getKey() == -7) {
                        break;
                    }
                    screen.refresh();
                    screen.sleep(60);
                }
                // After a skip, the final 200 ms pause and the animOffset reset are left out.
                if (engine.skipPressed) {
                    break;
                }
                animOffset = 0;
                screen.sleep(200);
                break;
            }
            case 5:
                animOffset = 0;
                // Style 5 runs for 3000 ms from engine.startTime, recomputing animOffset every 40
                // ms, and ends early only on a skip key.
                engine.startTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - engine.startTime < 3000L
                        && (!engine.canSkip(engine.currentScreen) || !isSkipKey(screen.getKey()))) {
                    updateAnimation();
                    screen.refresh();
                    screen.sleep(40);
                }
                result = 1;
                animOffset = 0;
                break;
            case 10:
                // Style 10 shows its box, pauses 200 ms and returns 1 without waiting for a key.
                top = (short) (GameScreen.screenHeight / 2 - textHeight / 2);
                progress = 100; //Start with opaque dialog
                showLines(lines, height, false, width, top, textStyle);
                screen.refresh();
                screen.sleep(200);
                result = 1;
                break;
            case 11:
                // Style 11 reveals its text, then selects among options in the key loop.
                top = (short) (GameScreen.screenHeight / 2 - textHeight / 2);
                progress = 100; //Start with opaque dialog
                showLines(lines, height, false, width, top, textStyle);
                break;
            case 13: {
                top = (short) (GameScreen.screenHeight / 2 - textHeight / 2); //Adjust top dialog position
                progress = 100; //Start with opaque dialog
                // Style 13 does not go through showLines, so prepareItems is called here directly,
                // and revealedLine stays 0.
                prepareItems(lines);
                boolean keyPressed = false;
                while (!keyPressed) { //Wait for the expected key
                    // Only the mapped pendingKey ends this wait; keys are cleared only once it
                    // matches.
                    if (screen.getKey() == engine.mapKey(pendingKey)) {
                        keyPressed = true;
                        screen.clearKeys();
                    }
                    screen.frameCounter++;
                    engine.timers[0]++;
                    engine.workerState |= 1;
                    screen.refresh();
                    screen.sleep(50); //Sleep for some time
                }
                result = 1;
                break;
            }
            case 15:
                // top is half the text height, so paint can centre the block with screenHeight / 2
                // - top.
                top = (short) (textHeight / 2);
                for (int i = 0; i < lines.length; ++i) {
                    animOffset = 250;
                    fadingLine = (short) i;
                    // Each line fades in over 25 steps of 40 ms, from 250 down to 0. A skip key
                    // ends the current fade, and skipPressed then stops the remaining lines.
                    while (animOffset > 0 && (!engine.canSkip(engine.currentScreen) || !isSkipKey(screen.getKey()))) {
                        animOffset -= 10;
                        screen.refresh();
                        screen.sleep(40);
                    }
                    if (engine.skipPressed)
                        break;
                }
                animOffset = 0;
                screen.sleep(150);
                result = 1;
                break;
            default:
                break;
        }
        // With engine.skipDialogs set, every style returns 1 without entering the key loop.
        if (engine.skipDialogs) {
            result = 1;
        }
        int passes = 0;
        screen.clearKeys();
        // Runs only while no style case above has produced a result.
        while (result == 0) { //Wait for button press
            int code = screen.getKey();
            // For style 11, when engine.replayIndex is 0 or more, keys come from engine.replayKey
            // instead of the screen.
            if (engine.replayIndex >= 0 && textStyle == 11) {
                code = engine.replayKey();
            }
            if (textStyle == 1) {
                screen.sprites.update();
            }
            if (code != 0) {
                // In option lists a key moves the selection. Style 11 keeps scrollLine on the
                // selected row, and the scroll line also advances when more options remain below
                // the selection than scroll positions remain.
                if (options != null) { //If this is compact option list
                    if (textStyle == 11) { //If this is selection dialog
                        selectedIndex = (byte) GameScreen.navigate(selectedIndex, options.length, code, 5);
                        screen.scrollLine = selectedIndex;
                    } else {
                        selectedIndex = (byte) GameScreen.navigate(selectedIndex, options.length, code, 6);
                    }
                    if ((screen.scrollMax > 0) && (options.length - selectedIndex) > (screen.scrollMax - screen.scrollLine)) screen.scrollLine++;
                } else if (screen.scrollMax > 0) //If line offset active
                {
                    // Without options, keys scroll the text between 0 and scrollMax.
                    screen.scrollLine = GameScreen.navigate(screen.scrollLine, screen.scrollMax, code, 2); //Scroll text down or up
                }
                // Styles 6 and above, other than 11, use these keys: -8 and -7 give 2, -6, -5 and
                // 53 give 1, whatever the flags. Styles 10, 13 and 15 already have a result, so
                // this serves the number editor styles and 12 and 14.
                if (textStyle >= 6 && textStyle != 11) {
                    switch (code) {
                        case -8:
                        case -7:
                            result = 2;
                            resultCode = (byte) result;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            result = 1;
                            resultCode = (byte) result;
                            break;
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                        case 50:
                        case 52:
                        case 54:
                        case 56:
                            // -1 and 50 raise the edited digit, -2 and 56 lower it, and -4, -3, 52
                            // and 54 switch between tens and units.
                            if (code != -2 && code != 56) {
                                if (code != -1 && code != 50) { //Switch between tens and units
                                    digitMode = (byte) ((digitMode == 0) ? 1 : 0);
                                } else { //Increase the edited digit
                                    // Raising past engine.maxLevel wraps to 01. With maxLevel 25,
                                    // units from 25 give 26, which becomes 01; tens from 20 give
                                    // 30, which becomes 01.
                                    if (digitMode == 0) {
                                        tens++;
                                    } else {
                                        units++;
                                        if (units > 9) {
                                            units = 0;
                                            tens++;
                                        }
                                    }
                                    if ((tens * 10 + units) > engine.maxLevel) { //Wrap around to the minimal value
                                        tens = 0;
                                        units = 1;
                                    }
                                }
                            } else { //Decrease the edited digit
                                // Lowering tens below 0 wraps to maxLevel / 10, then clamps to
                                // maxLevel: with maxLevel 25, 09 becomes 29 and then 25.
                                if (digitMode == 0) {
                                    tens--;
                                    if (tens < 0) tens = (byte) (engine.maxLevel / 10);
                                } else {
                                    // Lowering units from 0 wraps to 9 within the same tens: with
                                    // maxLevel 25, 10 becomes 19 and 20 becomes 29, clamped to 25.
                                    // From 01 the value wraps to maxLevel itself.
                                    units--;
                                    if (units <= 0) {
                                        if (tens == 0) {
                                            tens = (byte) (engine.maxLevel / 10);
                                            units = (byte) (engine.maxLevel % 10);
                                        } else if (units < 0) {
                                            units = 9;
                                            if ((tens * 10 + units) > engine.maxLevel) units = (byte) (engine.maxLevel % 10);
                                        }
                                    }
                                }
                                if ((tens * 10 + units) > engine.maxLevel) {
                                    tens = (byte) (engine.maxLevel / 10);
                                    units = (byte) (engine.maxLevel % 10);
                                }
                            }
                            // A tens step that reaches 00, such as 10 down to 00, is turned into
                            // 01.
                            if ((tens * 10 + units) == 0) { //Zero is not allowed
                                tens = 0;
                                units = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    screen.clearKeys(); //Flush button hits
                } else {
                    // Styles below 6 and style 11. Cancel gives 4 with no flag bits, 2 with bit 2,
                    // otherwise 4 with bit 4. Because resultCode 2 always ends the loop below, a
                    // cancel with only bit 1 set returns 0.
                    switch (code) {
                        case -8:
                        case -7:
                            frameHeight = 21;
                            frameWidth = (GameScreen.screenWidth - 38) - 48;
                            frameX = 48;
                            frameY = GameScreen.screenHeight - 40;
                            resultCode = 2;
                            if ((styleFlags & 7) == 0) result = 4;
                            if ((styleFlags & 2) == 2) result = 2;
                            else if ((styleFlags & 4) == 4) result = 4;
                            // On cancel, style 11 also sets screen.scrollLine to 2 before the
                            // dialog closes.
                            if (textStyle == 11) screen.scrollLine = 2;
                            break;
                        case -6:
                        case -5:
                        case 42:
                        case 53:
                            frameHeight = 21;
                            frameWidth = (GameScreen.screenWidth - 38) - 48;
                            frameX = 48;
                            frameY = GameScreen.screenHeight - 40;
                            // Accept gives 4 with no flag bits, 1 with bit 1, and 4 whenever bit 4
                            // is set. With only bit 2 set it leaves result 0, and the loop keeps
                            // waiting.
                            resultCode = 1;
                            if ((styleFlags & 7) == 0) result = 4;
                            if ((styleFlags & 1) == 1) result = 1;
                            if ((styleFlags & 4) == 4) result = 4;
                            break;
                        default:
                            break;
                    }
                    screen.clearKeys(); //Flush button hits
                }
            }
            // A cancel always ends the loop here, even when its result is 0; a resultCode of 1 is
            // left as it is.
            if (resultCode == 2) {
                resultCode = 0;
                break;
            }

            // Each pass sets bit 1 of engine.workerState, advances timers[0] and the frame
            // counter, redraws, and sleeps at least 50 ms.
            engine.workerState |= 1;
            engine.timers[0]++;
            screen.refresh();
            screen.sleep(50); //Sleep for some time
            screen.frameCounter++;
            // Only styles below 6 time out, after maxPasses passes of this loop, each of at least
            // 50 ms. The timeout applies only with flag 4 set or with styleFlags exactly 0, and
            // a maxPasses of 0 turns it off.
            if (textStyle < 6) {
                passes++;
                // With maxPasses 60 and flag 4, the dialog closes with 1 after the 61st pass, at
                // least about 3 s; the shown callers all pass 0, so they never time out.
                if (maxPasses > 0 && passes > maxPasses && ((styleFlags & 4) == 4 || styleFlags == 0)) {
                    result = 1; //If time is expired than quit with default option
                }
            }
        }
        screen.clearKeys(); //Flush button hits
        this.icons = null;
        // Only the stored options add an index: accept on row 2 returns 1 | 2 << 8 = 513.
        if (this.options != null) {
            result |= selectedIndex << 8; //Add selected option number
        }
        // Clears everything that paint reads, so a later paint does not redraw this dialog's text,
        // options, reveal state or fade.
        lines = null;
        dialogType = 0;
        items = null;
        revealedLine = 0;
        marqueeText = "";
        this.options = null;
        animOffset = 0;
        return result;
    }

    /**
     * Has a side effect: a skip key sets engine.skipPressed, which later loops test to stop early.
     * Only -7 counts, and only where canSkip allows skipping the current screen.
     */
    private boolean isSkipKey(int keyCode) {
        if (engine.canSkip(engine.currentScreen) && keyCode == -7) {
            engine.skipPressed = true;
            return true;
        }
        return false;
    }

    void showLines(String[] strings, int boxHeight, boolean scroll, int boxWidth, int boxTop, int style) {
        // Reveals strings page by page: 2 lines per page, 3 for style 12. Lines up to the end of a
        // page appear at once, then the loop waits for any key before starting the next page.
        // revealedLine ends as the index of the last revealed line, which paintText uses to pick
        // what to draw.
        clearState();
        // clearState empties the reveal state and prepareItems then builds items from strings, so
        // paintText has its lines before the first page is shown.
        screen.clearKeys(); //Flush button hits
        textHeight = (short) boxHeight;
        width = (short) boxWidth;
        top = (short) boxTop;
        prepareItems(strings);

        for (int i = 0; i < strings.length; ++i) {
            fadingLine = 1;
            int linesPerPage = 2;
            if (style == 12)
                linesPerPage = 3;
            if ((i % linesPerPage) == 0 && i > 0) {
                while (screen.getKey() == 0) { //Wait for button press
                    if (style == 1)
                        screen.sprites.update();

                    screen.frameCounter++;
                    engine.timers[0]++;
                    engine.workerState |= 1;
                    screen.refresh();
                    screen.sleep(50); //Sleep for some time
                }

                // In style 1, the key that ends the page wait can skip the rest: -7 with soft key
                // layout 1 or -6 with layout 0 sets engine.skipDialogs and returns, so run then
                // returns 1.
                if (style == 1) {
                    if (screen.lastKey == -7 && screen.softKeyLayout == 1) {
                        engine.skipDialogs = true;
                        screen.clearKeys();
                        return;
                    }
                    if (screen.lastKey == -6 && screen.softKeyLayout == 0) {
                        engine.skipDialogs = true;
                        screen.clearKeys();
                        return;
                    }
                }
                screen.clearKeys();
            }
            revealedLine = i;
            switch (style) {
                case 1:
                case 2:
                case 6:
                case 7:
                case 8:
                case 12:
                    screen.frameCounter++;
                    // Adds each revealed line's length plus one: lines "ab" and "cde" take offset
                    // to 3, then 7.
                    offset += items[i].length() + 1;
                    break;
                default:
                    break;
            }
        }
        screen.clearKeys();
    }

    //Carries an unclosed '&' style marker over to the next line
    private void prepareItems(String[] strings) {
        items = new String[strings.length];
        items[0] = "";
        for (int i = 0; i < strings.length; i++) {
            items[i] = strings[i];
        }
        // Within a line, a '&' opens a style and a later '*' closes it. styleIndex points at the
        // character after the last '&', which is the style digit.
        for (int i = 0; i < strings.length; i++) {
            boolean styleOpen = false;
            int styleIndex = 0;
            for (int j = 0; j < items[i].length(); j++) {
                if (items[i].charAt(j) == '&') {
                    styleOpen = true;
                    styleIndex = j + 1;
                }
                if (styleOpen && items[i].charAt(j) == '*') {
                    styleOpen = false;
                }
            }
            // A style still open at the line's end is reopened on the next line: "&2ab" followed
            // by "cd*" makes the second item "&2cd*". Because the next line is then scanned with
            // that prefix, an unclosed style keeps carrying down.
            if (styleOpen && i + 1 < strings.length) {
                items[i + 1] = "&" + items[i].charAt(styleIndex) + items[i + 1];
            }
        }
    }

    /**
     * Resets the page reveal state and drops items; showLines calls it before rebuilding items.
     */
    public void clearState() {
        revealedLine = 0;
        fadingLine = 0;
        offset = 0;
        items = null;
    }

    void paintText(Graphics g, int aXpos, int aYpos, short[] anIconImage, int aLines, int color) {
        g.setFont(GameScreen.font);
        // Text begins 6 px below the given y and moves down by a line for the style 2 title.
        int textY = aYpos + 6;

        switch (dialogType) {
            case 0:
            case 1:
                // Styles 0 and 1 draw a non-empty title in its own panel, sized to the title's
                // width, just above the box.
                if (!marqueeText.equals("")) { //If we have to show marquee string
                    screen.drawPanel(g, 0, GameScreen.screenHeight - height - (GameScreen.lineHeight + 4),
                            GameScreen.font.stringWidth(marqueeText) + 28, GameScreen.lineHeight + 5, -1, 15065020, 2);
                    GameScreen.drawString(marqueeText, 14, GameScreen.screenHeight - height - GameScreen.lineHeight, g,
                            10354609, 0, 1, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 2:
                // Style 2 draws the title centred inside the box, only when titles are enabled.
                if (!marqueeText.equals("") && engine.showTitles) {
                    GameScreen.drawString(marqueeText, GameScreen.screenWidth / 2, textY, g,
                            10354609, 0, 1, Graphics.TOP | Graphics.HCENTER);
                    textY += GameScreen.lineHeight; //Shift Y position
                }
                break;
            default:
                break;
        }

        //Set text clip
        g.setClip(aXpos, aYpos, GameScreen.screenWidth, height);
        //Set font
        g.setFont(GameScreen.font);

        //Draw text
        int lineIndex = 0;
        // At most aLines lines are drawn, and never more than items holds.
        int linesCount = items.length;
        if (linesCount > aLines)
            linesCount = aLines;

        // Draws the last aLines revealed lines: with revealedLine 3 and 2 lines, items 2 and 3 are
        // drawn.
        int startIndex = revealedLine - linesCount + 1;
        if (startIndex < 0)
            startIndex = 0;
        // The style is declared outside the line loop, so a style set on one line stays in force
        // on the next until a '*'.
        byte style = 0;
        int w = 0;
        for (int j = 0; j < linesCount; ++j) {
            lineIndex = (j + startIndex) % items.length;
            if (items[lineIndex] == null)
                break;
            w = 0;
            // Characters are drawn one at a time: '&' sets the style from the digit after it, '*'
            // resets it to 0, and the digit after '&' is skipped. Only drawn characters advance
            // the x position.
            for (int i = 0; i < items[lineIndex].length(); ++i) {
                if (items[lineIndex].charAt(i) == '&')
                    style = (byte) Integer.parseInt(items[lineIndex].substring(i + 1, i + 2));
                else if (items[lineIndex].charAt(i) == '*')
                    style = 0;
                else if (i <= 0 || items[lineIndex].charAt(i - 1) != '&') {
                    // setTextColor sets the colour for this style and returns it; plain text uses
                    // it as the fill colour.
                    int fill = setTextColor(g, style, true);
                    // Styles 2, 6, 7, 8, 10, 11, 12 and 13 centre each line in width; the rest are
                    // left-aligned. For width 176 and a 100 px line, each character is shifted 38
                    // px right of the left edge.
                    if (dialogType != 2 && dialogType != 6 && dialogType != 7 && dialogType != 8 &&
                            dialogType != 10 && dialogType != 11 && dialogType != 12 && dialogType != 13) {
                        if (style > 0) {
                            screen.drawStyledString(String.valueOf(items[lineIndex].charAt(i)), aXpos + 1 + w, textY, g,
                                    0, style, Graphics.TOP | Graphics.LEFT, true, -1);
                        } else
                            GameScreen.drawString(String.valueOf(items[lineIndex].charAt(i)), aXpos + 1 + w, textY, g,
                                    fill, 16767387, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (style > 0) {
                        screen.drawStyledString(String.valueOf(items[lineIndex].charAt(i)), aXpos + 1 + w + width / 2 - screen.textWidth(items[lineIndex]) / 2, textY, g,
                                0, style, Graphics.TOP | Graphics.LEFT, true, -1);
                    } else {
                        GameScreen.drawString(String.valueOf(items[lineIndex].charAt(i)), aXpos + 1 + w + width / 2 - screen.textWidth(items[lineIndex]) / 2, textY, g,
                                fill, 16767387, 1, Graphics.TOP | Graphics.LEFT);
                    }
                    // Advances by the measured width of the single character, so proportional
                    // fonts keep their spacing.
                    w += GameScreen.font.stringWidth("" + items[lineIndex].charAt(i));
                }
            }
            textY += GameScreen.lineHeight;
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight); //Restore clip
    }

    /**
     * Draws markup lines like paintText but with a different rule: '*' switches to colour 6
     * instead of 0, and each character gets one extra pixel of spacing. With force true, w and h
     * are never reset, so every line continues on one row.
     */
    void paintMarkup(Graphics g, String[] lines, int x, int y, boolean force, boolean shadow) {
        //Draw text
        byte color = 0;
        int w = 0;
        int h = 0;
        for (int j = 0; j < lines.length; ++j) {
            if (!force)
                w = 0;
            for (int i = 0; i < lines[j].length(); ++i) {
                if (lines[j].charAt(i) == '&')
                    color = (byte) Integer.parseInt(lines[j].substring(i + 1, i + 2));

                else if (lines[j].charAt(i) == '*')
                    color = 6;
                else if (i <= 0 || lines[j].charAt(i - 1) != '&') {
                    int fontColor = setTextColor(g, color, shadow);
                    // Colours 6, 1 and 2 are drawn with one outline colour, and every other colour
                    // with a second one.
                    if (color == 6 || color == 1 || color == 2)
                        GameScreen.drawString("" + lines[j].charAt(i), x + 1 + w, y + h, g,
                                fontColor, 5723732, 1, Graphics.TOP | Graphics.LEFT);
                    else
                        GameScreen.drawString("" + lines[j].charAt(i), x + 1 + w, y + h, g,
                                fontColor, 16767387, 1, Graphics.TOP | Graphics.LEFT);

                    w += GameScreen.font.stringWidth("" + lines[j].charAt(i)) + 1;
                }
            }

            if (!force)
                h += GameScreen.lineHeight;
        }
    }

    /**
     * Maps styles 1 to 6 to fixed colours and anything else to a default. It sets that colour on g
     * and returns the same value; styles 3 and 4 give the same colour.
     */
    int setTextColor(Graphics g, byte color, boolean shadow) {
        int result = 0;
        switch (color) {
            case 1:
                g.setColor(13236336);
                result = 13236336;
                break;
            case 2:
                g.setColor(6422527);
                result = 6422527;
                break;
            case 3:
                g.setColor(16711680);
                result = 16711680;
                break;
            case 4:
                g.setColor(16711680);
                result = 16711680;
                break;
            case 5:
                g.setColor(16545536);
                result = 16545536;
                break;
            case 6:
                g.setColor(16577505);
                result = 16577505;
                break;
            default:
                g.setColor(4722696);
                result = 4722696;
                break;
        }
        return result;
    }

    /**
     * Draws items starting at index selected, so the first visible row is the selected one. The
     * icon's bounds shift the text right by the icon's width, and rows stop at regHeight: 50 px
     * with lineHeight 16 gives 3 rows.
     */
    void paintList(Graphics g, int aXpos, int aYpos, int regWidth, int regHeight, String[] items, int selected, short[] anIconImage) {
        int iconW = 0;

        if (anIconImage != null) {
            short[] wh = {0, 0, 0, 0};
            screen.sprites.getBounds(0, 0, anIconImage[0], wh, -1);
            screen.drawSprite(g, anIconImage, aXpos - wh[0], aYpos - wh[1], screen.frameCounter, -1, null);
            iconW += (wh[2] - wh[0]);
        }

        //Set text clip
        g.setClip(aXpos, aYpos, regWidth, regHeight);
        //Draw text

        int y = aYpos;
        int linesCount = regHeight / GameScreen.lineHeight;
        for (int i = 0; i < linesCount; ++i) {
            int textIndex = i + selected;
            if (textIndex >= items.length)
                break;
            if (y + GameScreen.lineHeight > aYpos + regHeight)
                break;
            // A leading '#' is not drawn; the item is drawn 1 px lower and the row takes 2 px more
            // than usual.
            if (items[textIndex].length() > 0 && items[textIndex].charAt(0) == '#') {
                y++;
                GameScreen.drawString(items[textIndex].substring(1), aXpos + iconW + 1, y, g,
                        14995073, 2626337, 1, Graphics.TOP | Graphics.LEFT);
                y += 1;
            } else {
                GameScreen.drawString(items[textIndex], iconW + aXpos + 1, y, g,
                        14995073, 2626337, 1, Graphics.TOP | Graphics.LEFT);
            }
            y += GameScreen.lineHeight;
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight); //Restore clip

        // The up arrow shows when scrolled past the top, and the down arrow while scrollLine + 1
        // is below scrollMax.
        if (screen.scrollLine > 0)
            screen.drawArrow(g, GameScreen.screenWidth / 2, aYpos - 14, 0);
        if (screen.scrollLine + 1 < screen.scrollMax)
            screen.drawArrow(g, GameScreen.screenWidth / 2, aYpos + regHeight + 6, 1);
    }

    void paint(Graphics g) {
        currentValue = (tens * 10 + units); //Calculate currentValue value
        // The box is centred on width; most styles then draw across the full screen width, and
        // only the listed styles use width.
        int dialogBoxX = (GameScreen.screenWidth - width) / 2; //Center dialog box
        int dialogBoxY = top; //Set box Y position
        short boxWidth = GameScreen.screenWidth;
        if (dialogType == 2 || dialogType == 6 || dialogType == 7 || dialogType == 8 ||
                dialogType == 10 || dialogType == 11 || dialogType == 13) {
            boxWidth = width;
        }
        // Style 12 sits 25 px from the left, or against the right edge when the screen is
        // mirrored, and is centred vertically.
        if (dialogType == 12) {
            dialogBoxX = screen.mirrored ? (GameScreen.screenWidth - width) : 25; //Calculate initial box position
            dialogBoxY = GameScreen.screenHeight / 2 - height / 2;
        }
        // Form style restored from savedState on every paint; styles 1 and 4 then replace it for
        // this frame.
        screen.formStyle = savedState; //Restore form
        //Draw dialog box
        switch (dialogType) {
            case 0:
                // Style 0 draws its options through paintText. The highlight bar is one line per
                // row: with lineHeight 16, row 2 starts 36 px below the box top.
                items = options;
                dialogBoxX = 0;
                screen.drawPanel(g, dialogBoxX, dialogBoxY, boxWidth, height, 1, 0, 4);
                g.setColor(16757186);
                g.fillRect(dialogBoxX + 6, dialogBoxY + 4 + GameScreen.lineHeight * selectedIndex, boxWidth - 6 - 8, GameScreen.lineHeight - 1);
                paintText(g, dialogBoxX + 6, dialogBoxY, null, items.length, 2626337);
                break;
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
                // Nothing is drawn here until run has set progress to 100 and items exist. Style 1
                // draws its growing frame, and styles 2, 10, 11 and 13 draw a panel; styles 6 to 9
                // draw nothing in this block.
                if (progress >= 100 && items != null) {
                    if (dialogType != 2 && dialogType != 10 && dialogType != 11 && dialogType != 13) {
                        if (dialogType == 1) {
                            screen.formStyle = 19;
                            dialogBoxX = 0;
                            int frameColor;
                            // The style 1 frame grows by a tenth of its final size per paint until
                            // frameHeight reaches height, then snaps to its final size. With height
                            // 50, frameHeight goes 21, 26 … 51 over six paints. run restores the
                            // start values on every accept or cancel, so the next box animates again.
                            if (frameHeight < height && frameWidth < boxWidth + 8 - 6) { //Grow the frame
                                frameHeight += height / 10;
                                frameWidth += (boxWidth + 8) / 10;
                                frameX -= (boxWidth + 8) / 10 / 2;
                                frameY -= height / 10 / 2;
                                frameColor = 16711935;
                            } else {
                                frameX = dialogBoxX - 4 + 3;
                                frameY = dialogBoxY;
                                frameHeight = height;
                                frameWidth = boxWidth + 8 - 6;
                                frameColor = 16774320;
                            }
                            // The icon and the two text lines appear only once the frame has
                            // reached full height.
                            if (frameHeight >= height && icons != null) {
                                screen.drawSprite(g, icons, screen.mirrored ? 0 : GameScreen.screenWidth, dialogBoxY, screen.frameCounter / 3, -1, null);
                            }
                            int[] palette = {11552824, 16316528, 11552824, 8947848};
                            screen.drawFrame(g, frameX, frameY, frameWidth, frameHeight, frameColor, palette, true, false, true, false);
                            if (frameHeight >= height) {
                                paintText(g, dialogBoxX + 10, dialogBoxY + 2, icons, 2, 2626337);
                            }
                        }
                    } else {
                        // Panel styles show at most two lines, except style 13, which shows all
                        // its lines; style 11 also draws its options just above the bottom edge.
                        screen.drawPanel(g, GameScreen.screenWidth / 2 - boxWidth / 2, dialogBoxY, boxWidth, height, 1, 0, 2);

                        if (dialogType == 11) {
                            screen.sprites.drawOptions(g, dialogBoxY + height - 3, options);
                        }
                        int linesCount = lines.length;
                        if (linesCount > 2) linesCount = 2;
                        if (dialogType == 13) linesCount = lines.length;

                        // Text moves down 2 px, and 4 px more except in confirm mode or style 11.
                        dialogBoxY += 2;
                        if (!confirmMode && dialogType != 11)
                            dialogBoxY += 4;

                        paintText(g, dialogBoxX, dialogBoxY, icons, linesCount, 2626337);

                        //Draw end tab
                        if (engine.endMode) {
                            screen.drawPanel(g, GameScreen.screenWidth / 2 - boxWidth / 2 + 5, dialogBoxY - GameScreen.lineHeight,
                                    screen.textWidth(engine.texts[292]) + 20, GameScreen.lineHeight + 2, 1, 0, 2);
                            screen.drawStyledString(engine.texts[292], GameScreen.screenWidth / 2 - boxWidth / 2 + 10 + 5, dialogBoxY - GameScreen.lineHeight + 2,
                                    g, 0, 3, 0, true, -1);
                        }
                    }
                }
                // Key icons are placed a tenth of the box width plus 20 px in from each side: with
                // box width 176 on a 240 px screen, at x 69 and 171. Soft key layout 1 puts the
                // primary icon on the left.
                if (confirmMode && progress >= 100) {
                    //Draw buttons
                    if (screen.softKeyLayout == 1) {
                        screen.drawSprite(g, screen.primaryKeyIcon, (GameScreen.screenWidth / 2 - boxWidth / 2 + 20) + boxWidth * 1 / 10, dialogBoxY + height, screen.frameCounter / 2, -1, null);
                        screen.drawSprite(g, screen.secondaryKeyIcon, (GameScreen.screenWidth / 2 + boxWidth / 2 - 20) - boxWidth * 1 / 10, dialogBoxY + height, screen.frameCounter / 2, -1, null);
                    } else {
                        screen.drawSprite(g, screen.secondaryKeyIcon, (GameScreen.screenWidth / 2 - boxWidth / 2 + 20) + boxWidth * 1 / 10, dialogBoxY + height, screen.frameCounter / 2, -1, null);
                        screen.drawSprite(g, screen.primaryKeyIcon, (GameScreen.screenWidth / 2 + boxWidth / 2 - 20) - boxWidth * 1 / 10, dialogBoxY + height, screen.frameCounter / 2, -1, null);
                    }
                }

                // The number editor for styles 6 to 9. The caption picks engine.texts[238] or
                // [239] by the first object's kind, then shows valueStep times the value: step 5
                // and value 12 show 60.
                if (dialogType >= 6 && dialogType < 10 && progress >= 100) { //If it's value input dialog
                    screen.drawPanel(g, GameScreen.screenWidth / 2 - boxWidth / 2, dialogBoxY, boxWidth, height, 1, 0, 2);
                    //Draw input boxes
                    int box1X = (GameScreen.screenWidth / 2 - screen.charSize * 2 / 4);
                    int box2X = (GameScreen.screenWidth / 2 + screen.charSize * 2 / 4);

                    //Draw header
                    screen.drawPanel(g, dialogBoxX + boxWidth * 2 / 10, dialogBoxY + 15, boxWidth * 6 / 10, GameScreen.lineHeight + 4, -1, 16759105, 4);
                    if (((Entity) engine.objects.elementAt(0)).kind == 0) {
                        GameScreen.drawString(engine.texts[238] + engine.valueStep * currentValue, GameScreen.screenWidth / 2, dialogBoxY + height - 13, g,
                                14995073, 2626337, 1, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        GameScreen.drawString(engine.texts[239] + engine.valueStep * currentValue, GameScreen.screenWidth / 2, dialogBoxY + height - 13, g,
                                14995073, 2626337, 1, Graphics.BOTTOM | Graphics.HCENTER);
                    }

                    // The two digits sit half a character width either side of the screen centre,
                    // and the arrows above and below point at the digit being edited.
                    GameScreen.drawString(tens + "", GameScreen.screenWidth / 2 - screen.charSize * 2 / 4, dialogBoxY + 15 + 3, g, 16777215, 2626337, 1, Graphics.HCENTER | Graphics.TOP);
                    GameScreen.drawString(units + "", GameScreen.screenWidth / 2 + screen.charSize * 2 / 4, dialogBoxY + 15 + 3, g, 16777215, 2626337, 1, Graphics.HCENTER | Graphics.TOP);

                    screen.drawArrow(g, ((digitMode == 0) ? box1X : box2X) + 1, dialogBoxY, 0);
                    int cursorX = (digitMode == 0) ? box1X : box2X;
                    screen.drawArrow(g, cursorX + 1, dialogBoxY + 4 + GameScreen.lineHeight + 11 + 17, 1);
                    //Draw buttons
                    if (screen.softKeyLayout == 1) {
                        screen.drawSprite(g, screen.primaryKeyIcon, (GameScreen.screenWidth / 2 - boxWidth / 2 + 20) + boxWidth * 1 / 10, dialogBoxY + height, screen.frameCounter / 2, -1, null);
                        screen.drawSprite(g, screen.secondaryKeyIcon, (GameScreen.screenWidth / 2 + boxWidth / 2 - 20) - boxWidth * 1 / 10, dialogBoxY + height, screen.frameCounter / 2, -1, null);
                    } else {
                        screen.drawSprite(g, screen.secondaryKeyIcon, (GameScreen.screenWidth / 2 - boxWidth / 2 + 20) + boxWidth * 1 / 10, dialogBoxY + height, screen.frameCounter / 2, -1, null);
                        screen.drawSprite(g, screen.primaryKeyIcon, (GameScreen.screenWidth / 2 + boxWidth / 2 - 20) - boxWidth * 1 / 10, dialogBoxY + height, screen.frameCounter / 2, -1, null);
                    }
                }
                break;
            case 3: {
                // The banner spans the first line's width plus 8 px each side. Its text is drawn
                // only once run's slide has brought engine.slideOffset back to 0.
                engine.drawBanner(g, GameScreen.screenWidth / 2 - GameScreen.font.stringWidth(lines[0]) / 2 - 8,
                        GameScreen.screenHeight - GameScreen.screenHeight / 4,
                        GameScreen.screenWidth / 2 + GameScreen.font.stringWidth(lines[0]) / 2 + 8);
                if (engine.slideOffset == 0) {
                    g.setColor(13948116);
                    g.drawString(lines[0], GameScreen.screenWidth / 2 - GameScreen.font.stringWidth(lines[0]) / 2,
                            GameScreen.screenHeight - GameScreen.screenHeight / 4, 0);
                }
                break;
            }
            case 4: {
                screen.formStyle = 43;
                // Each line is one column whose x is scrollPos minus row times 1.5 character
                // sizes, so later lines trail to the left. Characters go downward: the step is the
                // character width + 2 for characters between '\0' and '~', and the font height
                // otherwise, plus 4 px per character.
                for (int row = 0; row < lines.length; row++) {
                    int charY = 0;
                    for (int col = 0; col < lines[row].length(); col++) {
                        GameScreen.drawString("" + lines[row].charAt(col), scrollPos - row * (screen.charSize + screen.charSize / 2),
                                top + charY + 4 * col, g, 14995073, 2626337, 1, Graphics.TOP | Graphics.LEFT);
                        char ch = lines[row].charAt(col);
                        if (ch > '\0' && ch < '~') {
                            charY += GameScreen.font.charWidth(lines[row].charAt(col)) + 2;
                        } else {
                            charY += GameScreen.font.getHeight();
                        }
                    }
                }
                screen.sprites.drawOverlay(g, GameScreen.screenWidth, GameScreen.screenHeight, 50, 16545536, null);
                break;
            }
            case 5: {
                // A negative animOffset, the hiding phase, fades from a different base colour than
                // the showing phase. Lines are centred and spaced 20 px apart.
                if (animOffset < 0) {
                    screen.setFadeColor(g, 16777215, animOffset);
                } else {
                    screen.setFadeColor(g, 0, animOffset);
                }
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], GameScreen.screenWidth / 2 - GameScreen.font.stringWidth(lines[i]) / 2,
                            GameScreen.screenHeight - (GameScreen.screenHeight - 90) / 4 - lines.length * 10 + i * 20, 0);
                }
                break;
            }
            case 12: {
                screen.drawPanel(g, 0, dialogBoxY, GameScreen.screenWidth, height, 1, 0, 2);
                // Up to five lines are drawn, and the down arrow stays while screen.scrollLine is
                // below the number of items.
                paintText(g, dialogBoxX - 15, dialogBoxY + 8, icons, 5, 2626337);
                if (icons != null) {
                    screen.drawSprite(g, icons, screen.mirrored ? 0 : GameScreen.screenWidth, dialogBoxY + height - 3, screen.frameCounter / 3, -1, null);
                }
                if (screen.scrollLine < items.length) {
                    screen.drawArrow(g, dialogBoxX - 18 + width, dialogBoxY + height, 1);
                }
                break;
            }
            case 15: {
                g.setColor(16777215);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // When the letterbox is visible, bars cover the top and bottom; with layoutMode 2
                // or more, the engine's top margin is added to the top bar and its bottom margin
                // shifts the bottom bar upward.
                if (engine.letterbox != null && engine.letterbox.visible) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameScreen.screenWidth,
                            engine.letterbox.barHeight + (engine.layoutMode < 2 ? 0 : GameEngine.topMargin));
                    g.fillRect(0, GameScreen.screenHeight - engine.letterbox.barHeight - (engine.layoutMode < 2 ? 0 : GameEngine.bottomMargin),
                            GameScreen.screenWidth, engine.letterbox.barHeight);
                }
                // Earlier lines are drawn solid, and only line fadingLine uses the current fade.
                for (int i = 0; i < fadingLine + 1; i++) {
                    if (fadingLine == i) {
                        screen.setFadeColor(g, 0, animOffset);
                    } else {
                        g.setColor(0);
                    }
                    g.drawString(lines[i], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - top + i * GameScreen.lineHeight, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            default:
                break;
        }
        g.setClip(dialogBoxX, dialogBoxY, width, textHeight); //Set text clip
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        // The hint animation shows for a complete style 1 box outside confirm mode, bobbing 0 to 2
        // px with frameCounter / 2 % 3.
        if (dialogType == 1 && progress >= 100 && !confirmMode) {
            screen.drawAnimation(g, screen.hintAnimation, GameScreen.screenWidth - 22, GameScreen.screenHeight - 14 + screen.frameCounter / 2 % 3, 3, Graphics.BOTTOM | Graphics.HCENTER, null);
        }
    }

    void updateAnimation() {
        // Fades in over the first second, holds between 1 and 2 s, then goes negative: 500 ms
        // gives 127, 2500 ms gives -127 and 3000 ms gives -255. During the hold animOffset keeps
        // its last value, just under 255.
        if (System.currentTimeMillis() - engine.startTime < 1000L) { //If showing
            animOffset = (int) (255L * (System.currentTimeMillis() - engine.startTime) / 1000L);
        } else if (System.currentTimeMillis() - engine.startTime > 2000L) { //If hiding
            animOffset = -(int) (255L * (System.currentTimeMillis() - engine.startTime - 2000L) / 1000L);
        }
    }
}
