import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's sprite and effect manager, held by GameScreen. The game's art is missing: a sprite is
 * a short[] of frame ids, and each frame is drawn as a blank placeholder box of its bounds.
 */
public class SpriteManager {
    public static final short ACCEPT_KEY = 0;
    public static final short CANCEL_KEY = 1;
    public static final short HINT = 2;
    public static final short PORTRAIT = 5;
    public static final short ICON = 6;
    // Each frame's box around its hot spot (left, top, right, bottom) and its colour. A portrait
    // stands to the left of and above its hot spot.
    private static final int[][] FRAMES = {
            {-8, -6, 8, 6, 0x40C040},
            {-8, -6, 8, 6, 0xC04040},
            {0, 0, 8, 8, 0xFFFFFF},
            {0, 0, 10, 10, 0xFFFFFF},
            {0, 0, 12, 12, 0xFFFFFF},
            {-64, -72, 0, 0, 0x8090C0},
            {0, 0, 16, 16, 0xC0A060}
    };
    private static final int EFFECT_COLOR = 16774320;

    // While set, the next style 1 box starts with its slide-in effects.
    public boolean boxAnimationPending = false;
    private final GameScreen screen;
    // Running effects: type, x, y, frame, duration, dx, dy, height, step, width, colour.
    final Vector effects = new Vector();

    public SpriteManager(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Starts a bar of width by height at x, y that moves by dx, dy a step, its frame counted from
     * frame by step until it reaches duration. palette[0], where given, is its colour.
     */
    public void addEffect(int type, int x, int y, int frame, int duration, int dx, int dy, int height, int step,
                          int width, int[] palette) {
        effects.addElement(new int[]{type, x, y, frame, duration, dx, dy, height, step, width,
                (palette == null) ? EFFECT_COLOR : palette[0]});
    }

    /**
     * Advances every running effect one step and drops those that are done.
     */
    public void update() {
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] effect = (int[]) effects.elementAt(i);
            effect[1] += effect[5];
            effect[2] += effect[6];
            effect[3] += effect[8];
            if (effect[3] >= effect[4]) {
                effects.removeElementAt(i);
            }
        }
    }

    void drawEffects(Graphics g) {
        for (int i = 0; i < effects.size(); i++) {
            int[] effect = (int[]) effects.elementAt(i);
            g.setColor(effect[10]);
            g.fillRect(effect[1], effect[2], effect[9], effect[7]);
        }
    }

    /**
     * The options of a style 11 choice in a row along y, the one at screen.scrollLine highlighted.
     */
    public void drawOptions(Graphics g, int y, String[] options) {
        int cell = GameScreen.screenWidth / options.length;
        for (int i = 0; i < options.length; i++) {
            screen.drawPanel(g, i * cell + 2, y, cell - 4, GameScreen.lineHeight + 6, (i == screen.scrollLine) ? -1 : 1,
                    16757186, 2);
            GameScreen.drawString(options[i], i * cell + cell / 2, y + 3, g, 4722696, 16767387, 1,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * A translucent layer of color over w by h, alpha of 255 opaque. MicroEmulator's drawRGB
     * copies the pixels without blending them, so the layer is drawn as an image with alpha.
     */
    public void drawOverlay(Graphics g, int w, int h, int alpha, int color, int[] palette) {
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = (alpha << 24) | (color & 0xFFFFFF);
        }
        Image layer = Image.createRGBImage(row, w, 1, true);
        for (int y = 0; y < h; y++) {
            g.drawImage(layer, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The box of frame placed with its hot spot at x, y, written to out as left, top, right,
     * bottom.
     */
    public void getBounds(int x, int y, int frame, short[] out, int flags) {
        for (int i = 0; i < 4; i++) {
            out[i] = (short) (FRAMES[frame][i] + ((i % 2 == 0) ? x : y));
        }
    }

    // A placeholder box of the frame's bounds, in palette[0] where given.
    void drawFrame(Graphics g, int frame, int x, int y, int[] palette) {
        short[] box = new short[4];
        getBounds(x, y, frame, box, -1);
        g.setColor((palette == null) ? FRAMES[frame][4] : palette[0]);
        g.fillRect(box[0], box[1], box[2] - box[0], box[3] - box[1]);
        g.setColor(0);
        g.drawRect(box[0], box[1], box[2] - box[0] - 1, box[3] - box[1] - 1);
    }
}
