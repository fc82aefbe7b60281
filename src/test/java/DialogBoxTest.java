/*
 * Runs the game's dialogs in a headless MicroEmulator and checks what they return and draw. One
 * engine is built for all the tests and its screen is made current on the Host MIDlet's display.
 * Each test opens a dialog on a thread of its own with open, presses keys through the emulator
 * with press, and waits for the result with closed. The tests share the engine and DialogBox's
 * static fields, so each first moves to a screen with newScreen or enter, and the screens it
 * leaves count as seen for the tests after it. Drawing is checked in two ways: strings kept by
 * Recorder, grouped by colour and row, or pixels read back from an Image with leftmost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game's dialogs headless in MicroEmulator, through DialogBox as GameEngine and GameScreen join
 * it. Each dialog runs on a thread of its own, as on the engine's, and the keys are pressed on the
 * screen through the emulator's display.
 */
public class DialogBoxTest {
    // Six lines or more in a style 1 box: three pages.
    private static final String LONG = "The snow falls on the pass and the rider waits by the gate while the salt "
            + "is loaded onto the sledges and the dogs are fed before the long climb to the north.";
    // Seven lines in style 1 and sixteen in style 12: a start left from them would not fall back
    // into order in a list or prompt of three lines.
    private static final String PAGED = LONG + " The gate opens.";
    /**
     * TEXT is the colour the dialog lines are expected in, and RED the colour that "&3" markup is
     * expected to give.
     */
    private static final int TEXT = 4722696;
    private static final int RED = 16711680;

    /** The MIDlet that Headless starts; the tests show the engine's screen on its display. */
    public static class Host extends MIDlet {
        /**
         * Volatile because startApp sets it on the emulator's thread while startEmulator polls it
         * on the test thread.
         */
        static volatile Display display;

        protected void startApp() {
            display = Display.getDisplay(this);
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /** Graphics that keeps each string drawn, with its colour and its y. */
    static class Recorder extends Graphics {
        /**
         * The last colour set, without alpha, so it compares equal to the 24-bit constants.
         */
        private int color;
        private final List<Object[]> drawn = new ArrayList<>();

        public void setColor(int rgb) {
            color = rgb & 0xFFFFFF;
        }

        /**
         * Takes the colours that setFadeColor sets as separate components.
         */
        public void setColor(int r, int g, int b) {
            color = (r << 16) | (g << 8) | b;
        }

        /**
         * y comes first so that rows can put strings drawn on one line together.
         */
        public void drawString(String s, int x, int y, int anchor) {
            drawn.add(new Object[]{y, color, s});
        }

        // What the dialogs draw beside their strings is not kept.
        public void setFont(Font font) {
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        }

        // The rows drawn in color, top to bottom.
        List<String> rows(int color) {
            // A TreeMap keyed on y gives the rows from top to bottom, and merge joins the pieces
            // drawn at one y in the order they were drawn: "Ap" then "ple" at y 20 give "Apple".
            TreeMap<Integer, String> rows = new TreeMap<>();
            for (Object[] d : drawn) {
                // Only exact colour matches count, so outlines drawn in another colour are left
                // out.
                if ((Integer) d[1] == color) rows.merge((Integer) d[0], (String) d[2], String::concat);
            }
            return new ArrayList<>(rows.values());
        }
    }

    private static GameEngine engine;
    private static DialogBox dialog;
    private static int nextScreen = 20;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Starts Host on a 240 by 320 resizable device; the loop after this waits until
        // Host.startApp has set the display.
        Headless.main(new String[]{"--appclassloader", "system", "-d", "org/microemu/device/resizable/device.xml",
                "--resizableDevice", "240", "320", "DialogBoxTest$Host"});
        while (Host.display == null) Thread.sleep(20);
        // The MIDlet is null because run, which calls notifyDestroyed, is never called here.
        engine = new GameEngine(null);
        dialog = engine.dialog;
        // Key presses sent through the display only reach GameScreen.keyPressed while its screen
        // is current.
        Host.display.setCurrent(engine.screen);
    }

    // Moves the engine to a screen not shown before.
    private static void newScreen() {
        // Ids start at 20, above the 1 to 13 that run uses, so canSkip is false for each new id
        // until the test leaves it.
        engine.enter(nextScreen++);
    }

    // Opens a dialog on its own thread and waits until it shows.
    private static FutureTask<Integer> open(Callable<Integer> dialog) throws Exception {
        // The FutureTask carries the dialog's result, and any exception it throws, to closed.
        FutureTask<Integer> task = new FutureTask<>(dialog);
        new Thread(task).start();
        while (DialogBox.lines == null && !task.isDone()) Thread.sleep(10);
        Thread.sleep(300);
        return task;
    }

    private static FutureTask<Integer> show(String message, int style) throws Exception {
        return open(() -> {
            // show has no result, so the task gives 0.
            dialog.show(message, null, style);
            return 0;
        });
    }

    private static FutureTask<Integer> prompt(String message) throws Exception {
        return open(() -> {
            // Style 13 waits for Canvas.FIRE, as on run's screen 8.
            dialog.showWithKey(message, null, 13, Canvas.FIRE);
            return 0;
        });
    }

    // Presses the keys as the player does, each once the dialog has taken the one before.
    private static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            // GameScreen.key keeps only the latest key, so the 150 ms pause lets the dialog loop
            // take each key before the next one replaces it.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            Thread.sleep(150);
        }
    }

    private static int closed(FutureTask<Integer> task) throws Exception {
        // A dialog that never closes fails the test after five seconds instead of hanging it.
        return task.get(5, TimeUnit.SECONDS);
    }

    private static void pageThrough(FutureTask<Integer> box) throws Exception {
        // Presses -5 at most ten times and stops as soon as the box has closed.
        for (int i = 0; i < 10 && !box.isDone(); i++) press(-5);
        closed(box);
    }

    private static Recorder paintScreen() {
        Recorder recorder = new Recorder();
        // Paints on the test thread: the answers, the effects and, while DialogBox.lines is set,
        // the open dialog.
        engine.screen.paint(recorder);
        return recorder;
    }

    @Test
    public void messageBoxPagesThenClosesOnASoftKey() throws Exception {
        newScreen();
        FutureTask<Integer> box = show(LONG, 1);
        // LONG is expected to wrap to more than four lines, so two presses of -5 still leave a
        // page to show.
        assertTrue(DialogBox.lines.length > 4);
        press(-5, -5);
        assertFalse("closed before its last page", box.isDone());
        press(-6);
        closed(box);
        // A style 10 box is expected to close without any key.
        closed(show("Saved", 10));
    }

    @Test
    public void cutSceneSkipsOnlyOnAScreenSeenBefore() throws Exception {
        String story = "The rider comes at dawn with word from the pass, and the whole village wakes to hear it.";
        // seen is entered and then left by newScreen, which marks it as seen. The screen after it
        // is new, so -7 must not skip there.
        int seen = nextScreen++;
        engine.enter(seen);
        newScreen();
        FutureTask<Integer> first = show(story, 15);
        press(-7);
        Thread.sleep(300);
        assertFalse("skipped on a first showing", first.isDone());
        closed(first);
        engine.enter(seen);
        FutureTask<Integer> again = show(story, 15);
        press(-7);
        again.get(400, TimeUnit.MILLISECONDS);
    }

    @Test
    public void showWithKeyClosesOnlyOnItsKey() throws Exception {
        newScreen();
        FutureTask<Integer> prompt = prompt("Press fire");
        // The -6 and -7 soft keys and 53, the 5 key, are all expected to be ignored, since only -5
        // is taken as FIRE.
        press(-6, -7, 53);
        assertFalse("closed on another key", prompt.isDone());
        press(-5);
        closed(prompt);
    }

    @Test
    public void confirmIsTrueOnlyForAccept() throws Exception {
        newScreen();
        FutureTask<Integer> yes = open(() -> dialog.confirm("Go on?", 2) ? 1 : 0);
        // softKeyLayout 1 makes -6 the accept key and -7 the cancel key.
        press(-6);
        assertEquals(1, closed(yes));
        FutureTask<Integer> no = open(() -> dialog.confirm("Go on?", 2) ? 1 : 0);
        press(-7);
        assertEquals(0, closed(no));
    }

    @Test
    public void selectReturnsTheIndexMovedToOrMinusOneOnCancel() throws Exception {
        newScreen();
        String[] options = {"Knight", "Mage", "Scout"};
        FutureTask<Integer> list = open(() -> dialog.select("Who?", options));
        // Two presses of down from index 0 reach index 2; a cancel gives -1 wherever the list
        // stands.
        press(-2, -2, -6);
        assertEquals(2, closed(list));
        FutureTask<Integer> cancelled = open(() -> dialog.select("Who?", options));
        press(-2, -7);
        assertEquals(-1, closed(cancelled));
    }

    @Test
    public void askChoiceReturnsTheIndexOrMinusOne() throws Exception {
        newScreen();
        FutureTask<Integer> choice = open(() -> dialog.askChoice("Which way?", 0));
        press(-4, -6);
        assertEquals(1, closed(choice));
        FutureTask<Integer> cancelled = open(() -> dialog.askChoice("Which way?", 1));
        press(-4, -7);
        assertEquals(-1, closed(cancelled));
        // Choice set 3 is past the three sets in CHOICE_TEXTS, so askChoice is expected to give -1
        // without any key.
        assertEquals(-1, closed(open(() -> dialog.askChoice("Which way?", 3))));
    }

    @Test
    public void valueInputShowsAndReturnsItsValue() throws Exception {
        newScreen();
        Entity player = (Entity) engine.objects.elementAt(0);
        player.kind = 0;
        FutureTask<Integer> input = show("How much?", 6);
        // These keys are expected to bring the value to 12. The row then shows text 238 for kind
        // 0, or 239 otherwise, followed by 12 * valueStep, which is how run builds the answer.
        press(-1, -3, -1);
        assertTrue(paintScreen().rows(14995073).contains(engine.texts[238] + 12 * engine.valueStep));
        // The kind changes between the two paints, so the label must be chosen at paint time.
        player.kind = 1;
        assertTrue(paintScreen().rows(14995073).contains(engine.texts[239] + 12 * engine.valueStep));
        press(-6);
        closed(input);
        assertEquals(1, DialogBox.resultCode);
        assertEquals(12, DialogBox.currentValue);
    }

    @Test
    public void paintMarkupAndPaintListDrawTheirText() {
        Image image = Image.createImage(240, 60);
        Graphics g = image.getGraphics();
        dialog.paintMarkup(g, new String[]{"&3Red"}, 0, 0, false, false);
        // The ICON frame is 16 pixels wide from its hot spot, and its box colour is 0xC0A060, so
        // the list text is expected at x 16 or more.
        dialog.paintList(g, 0, 20, 240, 40, new String[]{"#Listed"}, 0, new short[]{SpriteManager.ICON});
        assertTrue("markup colour", leftmost(image, 0, 20, RED) >= 0);
        assertTrue("icon", leftmost(image, 20, 60, 0xC0A060) >= 0);
        assertTrue("list text right of its icon", leftmost(image, 20, 60, 14995073) >= 16);
    }

    // The leftmost x of a pixel of color in rows top to bottom, -1 for none.
    private static int leftmost(Image image, int top, int bottom, int color) {
        int[] row = new int[image.getWidth()];
        int found = -1;
        for (int y = top; y < bottom; y++) {
            // Reads one row of pixels at a time and masks off the alpha before comparing.
            image.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x++) {
                if ((row[x] & 0xFFFFFF) == color && (found < 0 || x < found)) found = x;
            }
        }
        return found;
    }

    @Test
    public void valueInputWrapsAndClampsToOneToMaxLevel() throws Exception {
        newScreen();
        // Set again because an earlier test may have changed the shared engine.
        engine.maxLevel = 25;
        FutureTask<Integer> input = show("How much?", 6);
        // Each step checks the value after its own keys, so a wrong step points to its key. Down
        // from the start wraps to maxLevel, and up from 25 wraps to 1.
        assertValue(25, -2);
        assertValue(1, -1);
        assertValue(11, -3, -1);
        assertValue(19, -4, -1, -1, -1, -1, -1, -1, -1, -1);
        assertValue(20, -1);
        assertValue(25, -2);
        assertValue(5, -3, -2, -2);
        assertValue(25, -2);
        assertValue(10, -2, -4, -2, -2, -2, -2, -2);
        assertValue(1, -3, -2);
        press(-7);
        closed(input);
        assertEquals(0, DialogBox.resultCode);
    }

    private static void assertValue(int expected, int... keys) throws InterruptedException {
        press(keys);
        assertEquals(expected, DialogBox.currentValue);
    }

    @Test
    public void optionListsWrapAndTextScrollStopsAtTheEnds() throws Exception {
        newScreen();
        FutureTask<Integer> list = open(() -> dialog.select("Who?", new String[]{"Knight", "Mage", "Scout"}));
        // Up from the first option wraps to the last one, and right is expected to leave the list
        // where it is.
        press(-1, -4, -6);
        assertEquals(2, closed(list));
        FutureTask<Integer> row = open(() -> dialog.askChoice("Which way?", 2));
        press(-3, -2, -6);
        assertEquals(2, closed(row));
        // Five copies of LONG are expected to fill more lines than the style 3 banner shows, so
        // scrollMax - 1 is above 0.
        FutureTask<Integer> banner = show(LONG + " " + LONG + " " + LONG + " " + LONG + " " + LONG, 3);
        int last = engine.screen.scrollMax - 1;
        assertTrue(last > 0);
        press(-1);
        assertEquals(0, engine.screen.scrollLine);
        // last + 1 presses of down test that scrolling stops at the last line.
        for (int i = 0; i <= last; i++) press(-2);
        assertEquals(last, engine.screen.scrollLine);
        press(-6);
        closed(banner);
    }

    @Test
    public void aSkipEndsOnlyItsOwnScreen() throws Exception {
        // The id is taken before newScreen uses it, so the test can come back to this screen
        // later.
        int hintScreen = nextScreen;
        newScreen();
        FutureTask<Integer> hint = show(LONG, 1);
        // -7 on a new screen is expected to close the box and set a skip. The next dialog on the
        // same screen then closes without a key.
        press(-7);
        closed(hint);
        closed(show("Skipped with the hint", 2));
        newScreen();
        FutureTask<Integer> box = show("Shown on the next screen", 2);
        assertFalse("skipped on the next screen", box.isDone());
        press(-6);
        closed(box);
        // The screen was left by newScreen and now counts as seen, so -7 skips its style 15 text.
        engine.enter(hintScreen);
        FutureTask<Integer> story = show("Seen before", 15);
        press(-7);
        closed(story);
        newScreen();
        FutureTask<Integer> banner = show("Chapter Two", 3);
        assertFalse("skipped on the next screen", banner.isDone());
        press(-6);
        closed(banner);
    }

    @Test
    public void askChoiceTakesItsKeysFromTheReplay() throws Exception {
        newScreen();
        // Two rights and an accept from the recording pick choice 2 with no key pressed.
        engine.recording = new int[]{-4, -4, -6};
        engine.replayIndex = 0;
        assertEquals(2, closed(open(() -> dialog.askChoice("Which way?", 0))));
        engine.recording = new int[]{-4};
        engine.replayIndex = 0;
        FutureTask<Integer> choice = open(() -> dialog.askChoice("Which way?", 0));
        press(-6);
        assertEquals("the player's keys once the recording runs out", 1, closed(choice));
        // replayKey sets replayIndex to -1 once the recording runs out.
        assertEquals(-1, engine.replayIndex);
    }

    @Test
    public void aDialogAfterAPagedOneDrawsItsLinesInOrder() throws Exception {
        newScreen();
        pageThrough(show(PAGED, 1));
        FutureTask<Integer> list = open(() -> dialog.select("Fruit", new String[]{"Apple", "Banana", "Cherry"}));
        assertEquals(Arrays.asList("Apple", "Banana", "Cherry"), paintScreen().rows(TEXT));
        press(-6);
        assertEquals(0, closed(list));
        pageThrough(show(PAGED, 12));
        FutureTask<Integer> prompt = prompt("First line of the prompt, then the second line, then the third");
        // The prompt's rows must match DialogBox.lines in order; a scroll start left over from the
        // paged box would reorder them.
        assertEquals(Arrays.asList(DialogBox.lines), paintScreen().rows(TEXT));
        press(-5);
        closed(prompt);
    }

    @Test
    public void anOpenStyleIsCarriedToTheNextLine() throws Exception {
        newScreen();
        // The style opens once at the start of the text. After paging, both lines of the next page
        // are expected in red.
        FutureTask<Integer> box = show("&3The whole of this box is red, on each line and on each page it takes", 2);
        assertTrue(DialogBox.lines.length > 2);
        press(-5);
        assertEquals(2, paintScreen().rows(RED).size());
        press(-6);
        closed(box);
    }
}
