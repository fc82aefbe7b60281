import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the game on its own thread and holds the state that its dialogs read and set.
 */
public class GameEngine implements Runnable {
    public static int topMargin = 0;
    public static int bottomMargin = 0;
    // Indexes in the text table of the heading above the answers and of a missing answer.
    static final int ANSWERS_HEADING = 20;
    static final int NO_ANSWER = 19;
    // The texts of askChoice's three choice sets, as DialogBox shows them.
    private static final int[][] CHOICE_TEXTS = {{129, 130, 131}, {151, 130, 131}, {152, 153, 131}};
    private static final short[] PORTRAIT = {SpriteManager.PORTRAIT};

    private final MIDlet midlet;
    public GameScreen screen;
    public DialogBox dialog;
    public String[] texts;
    public Vector objects = new Vector();
    // The player's answers, shown on the screen behind the dialogs.
    public Vector answers = new Vector();
    public int maxLevel = 25;
    public int valueStep = 10;
    public int currentScreen = 0;
    // Bit n is set once the player has left screen n.
    private long seenScreens = 0;
    public boolean skipPressed = false;
    public boolean skipDialogs = false;
    public int slideOffset = 0;
    // While replayIndex >= 0, askChoice takes its keys from recording, from that index on.
    public int replayIndex = -1;
    public int[] recording = {};
    public int[] timers = new int[1];
    public int workerState = 0;
    public long startTime = 0;
    public boolean endMode = false;
    public boolean showTitles = true;
    public int layoutMode = 0;
    public Letterbox letterbox = new Letterbox();

    public GameEngine(MIDlet midlet) throws IOException {
        this.midlet = midlet;
        texts = loadTexts("/texts.txt");
        objects.addElement(new Entity());
        screen = new GameScreen(this);
        dialog = DialogBox.getInstance(this);
        letterbox.barHeight = GameScreen.screenHeight / 8;
    }

    /**
     * The text table: each line of the resource is an index, '=' and the text at that index.
     */
    private static String[] loadTexts(String name) throws IOException {
        Reader in = new InputStreamReader(GameEngine.class.getResourceAsStream(name), "UTF-8");
        StringBuffer all = new StringBuffer();
        for (int c = in.read(); c != -1; c = in.read()) {
            all.append((char) c);
        }
        in.close();
        String s = all.toString();
        String[] table = new String[0];
        for (int start = 0, end; start < s.length(); start = end + 1) {
            end = s.indexOf('\n', start);
            if (end < 0) end = s.length();
            int equals = s.indexOf('=', start);
            int index = Integer.parseInt(s.substring(start, equals));
            if (index >= table.length) {
                String[] grown = new String[index + 1];
                System.arraycopy(table, 0, grown, 0, table.length);
                table = grown;
            }
            table[index] = s.substring(equals + 1, end);
        }
        return table;
    }

    /**
     * The game's start: each round walks the player through the game's dialogs, each on a new
     * screen, until the player does not play again.
     */
    public void run() {
        Entity player = (Entity) objects.elementAt(0);
        int round = 0;
        boolean again;
        do {
            answers.removeAllElements();
            enter(1);
            dialog.show(texts[1], null, 5);
            enter(2);
            dialog.show(texts[2], null, 3);
            enter(3);
            letterbox.visible = true;
            dialog.show(texts[3], null, 15);
            letterbox.visible = false;
            enter(4);
            dialog.show(texts[4], null, 4);
            enter(5);
            dialog.show(texts[5], PORTRAIT, 1);
            enter(6);
            dialog.marqueeText = texts[6];
            dialog.show(texts[7], null, 2);
            enter(7);
            dialog.show(texts[8], PORTRAIT, 12);
            enter(8);
            dialog.showWithKey(texts[9], null, 13, Canvas.FIRE);
            enter(9);
            int kind = dialog.select(texts[10], new String[]{texts[11], texts[12], texts[13]});
            if (kind >= 0) player.kind = kind;
            answers.addElement(texts[kind >= 0 ? 11 + kind : NO_ANSWER]);
            enter(10);
            int way = dialog.askChoice(texts[14], round % 3);
            answers.addElement(texts[way >= 0 ? CHOICE_TEXTS[round % 3][way] : NO_ANSWER]);
            enter(11);
            dialog.show(texts[15], null, 6);
            answers.addElement((DialogBox.resultCode == 1)
                    ? texts[(player.kind == 0) ? 238 : 239] + DialogBox.currentValue * valueStep : texts[NO_ANSWER]);
            enter(12);
            dialog.show(answers.size() + texts[17], null, 10);
            enter(13);
            endMode = true;
            again = dialog.confirm(texts[18], 2);
            endMode = false;
            round++;
        } while (again);
        midlet.notifyDestroyed();
    }

    /**
     * Moves to screen id: the screen left counts as seen, and a skip and the effects started there
     * end with it.
     */
    void enter(int id) {
        seenScreens |= 1L << currentScreen;
        screen.sprites.effects.removeAllElements();
        currentScreen = id;
        skipPressed = false;
        skipDialogs = false;
        screen.sprites.boxAnimationPending = true;
    }

    /**
     * Whether the texts of screen id may be skipped: once the player has seen it before.
     */
    boolean canSkip(int id) {
        return (seenScreens & (1L << id)) != 0;
    }

    /**
     * The band behind the style 3 banner's text, opened as slideOffset grows, between two rules.
     */
    void drawBanner(Graphics g, int left, int y, int right) {
        g.setColor(6303792);
        g.fillRect(left, y + GameScreen.lineHeight / 2 - slideOffset, right - left, 2 * slideOffset);
        g.setColor(13948116);
        g.drawLine(left, y - 2, right, y - 2);
        g.drawLine(left, y + GameScreen.lineHeight + 1, right, y + GameScreen.lineHeight + 1);
    }

    /**
     * The key code of the game action key, such as Canvas.FIRE.
     */
    int mapKey(int key) {
        return screen.getKeyCode(key);
    }

    /**
     * The next key of the recording; when it runs out the replay ends. -1 when nothing is replayed.
     */
    int replayKey() {
        if (replayIndex >= recording.length) replayIndex = -1;
        return (replayIndex < 0) ? -1 : recording[replayIndex++];
    }
}
