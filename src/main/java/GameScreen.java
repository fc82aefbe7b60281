import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas: the player's keys, text layout and drawing. The dialog loops poll
 * the keys from the engine's thread and repaint through refresh.
 */
public class GameScreen extends Canvas {
    public static short screenWidth;
    public static short screenHeight;
    public static Font font = Font.getDefaultFont();
    public static int lineHeight = font.getHeight();
    public static int mode = 0;
    private static final int PANEL_COLOR = 14725232;
    private static final int BORDER_COLOR = 2626337;
    // Frame ids of the icons drawn beside the answers and of the hint animation.
    private static final short[] ANSWERS_ICON = {SpriteManager.ICON};
    private static final short[] HINT_FRAMES = {SpriteManager.HINT, SpriteManager.HINT + 1, SpriteManager.HINT + 2};

    private final GameEngine engine;
    private volatile int key = 0;
    public volatile int lastKey = 0;
    public boolean formLocked = false;
    public byte formStyle = 0;
    public boolean levelActive = true;
    public int scrollLine = 0;
    public int scrollMax = 0;
    public SpriteManager sprites = new SpriteManager(this);
    public boolean mirrored = false;
    public int frameCounter = 0;
    // 1: the left soft key (-6) is the primary one, as DialogBox's run takes it.
    public int softKeyLayout = 1;
    public short[] primaryKeyIcon = {SpriteManager.ACCEPT_KEY};
    public short[] secondaryKeyIcon = {SpriteManager.CANCEL_KEY};
    public int charSize = lineHeight;
    public Vector hintAnimation = new Vector();

    public GameScreen(GameEngine engine) {
        this.engine = engine;
        setFullScreenMode(true);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        for (int i = 0; i < HINT_FRAMES.length; i++) {
            hintAnimation.addElement(new Short(HINT_FRAMES[i]));
        }
    }

    protected void keyPressed(int keyCode) {
        key = keyCode;
        lastKey = keyCode;
    }

    /**
     * The latest key code pressed, 0 when none. It stays until clearKeys.
     */
    public int getKey() {
        return key;
    }

    public void clearKeys() {
        key = 0;
    }

    /**
     * Repaints and waits until painted.
     */
    public void refresh() {
        repaint();
        serviceRepaints();
    }

    public void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (!engine.answers.isEmpty()) {
            String[] answers = new String[engine.answers.size()];
            engine.answers.copyInto(answers);
            engine.dialog.paintMarkup(g, new String[]{engine.texts[GameEngine.ANSWERS_HEADING]}, 8, 6, false, true);
            engine.dialog.paintList(g, 8, 10 + lineHeight, screenWidth - 16, answers.length * lineHeight, answers, 0, ANSWERS_ICON);
        }
        sprites.drawEffects(g);
        if (DialogBox.lines != null) {
            engine.dialog.paint(g);
        }
    }

    // The drawn width of character i of s. Horizontally the markup that paintText does not draw
    // counts nothing; vertically a character takes what paint's style 4 gives it.
    private static int advance(String s, int i, boolean horizontal) {
        char c = s.charAt(i);
        if (!horizontal) {
            return ((c > '\0' && c < '~') ? font.charWidth(c) + 2 : font.getHeight()) + 4;
        }
        if (c == '&' || c == '*' || (i > 0 && s.charAt(i - 1) == '&')) {
            return 0;
        }
        return font.charWidth(c);
    }

    public int textWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += advance(s, i, true);
        }
        return w;
    }

    /**
     * Splits text, from index offset on, into lines that fit width: at the last space where
     * atSpaces is set and the line has one, else at the character that overflows. A '&' stays with
     * its digit. horizontal false measures the vertical text of style 4.
     */
    public String[] wrapText(String text, int width, boolean atSpaces, int offset, boolean horizontal) {
        Vector result = new Vector();
        int start = offset;
        int space = -1;
        int w = 0;
        for (int i = start; i < text.length(); i++) {
            w += advance(text, i, horizontal);
            if (w > width && i > start) {
                int end = (atSpaces && space > start) ? space : i;
                if (end - 1 > start && text.charAt(end - 1) == '&') {
                    end--;
                }
                result.addElement(text.substring(start, end));
                start = end;
                while (start < text.length() && text.charAt(start) == ' ') {
                    start++;
                }
                i = start - 1;
                space = -1;
                w = 0;
            } else if (text.charAt(i) == ' ') {
                space = i;
            }
        }
        if (start < text.length() || result.isEmpty()) {
            result.addElement(text.substring(Math.min(start, text.length())));
        }
        String[] lines = new String[result.size()];
        result.copyInto(lines);
        return lines;
    }

    /**
     * index moved by the key within 0..count-1. Mode bit 1 takes left and right, bit 2 up and
     * down, and bit 4 wraps past the ends; without it the index stops at them.
     */
    public static int navigate(int index, int count, int keyCode, int mode) {
        if ((mode & 1) != 0 && (keyCode == -3 || keyCode == 52)) index--;
        if ((mode & 1) != 0 && (keyCode == -4 || keyCode == 54)) index++;
        if ((mode & 2) != 0 && (keyCode == -1 || keyCode == 50)) index--;
        if ((mode & 2) != 0 && (keyCode == -2 || keyCode == 56)) index++;
        if (index < 0) index = ((mode & 4) != 0) ? count - 1 : 0;
        if (index >= count) index = ((mode & 4) != 0) ? 0 : count - 1;
        return index;
    }

    /**
     * outline 1 draws the text outlined in outlineColor, 0 plain.
     */
    public static void drawString(String text, int x, int y, Graphics g, int color, int outlineColor, int outline, int anchor) {
        g.setFont(font);
        if (outline == 1) {
            g.setColor(outlineColor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The text in the colour of markup style style; length -1 draws all of it.
     */
    public void drawStyledString(String text, int x, int y, Graphics g, int outlineColor, int style, int anchor, boolean outline, int length) {
        if (length >= 0 && length < text.length()) {
            text = text.substring(0, length);
        }
        int color = engine.dialog.setTextColor(g, (byte) style, false);
        drawString(text, x, y, g, color, outlineColor, outline ? 1 : 0, anchor);
    }

    /**
     * kind 1 is the dialog panel, -1 a plain panel filled with color; border is the width of its
     * outline.
     */
    public void drawPanel(Graphics g, int x, int y, int w, int h, int kind, int color, int border) {
        g.setColor(BORDER_COLOR);
        g.fillRect(x, y, w, h);
        g.setColor(kind == -1 ? color : PANEL_COLOR);
        g.fillRect(x + border, y + border, w - 2 * border, h - 2 * border);
    }

    /**
     * The frame of style 1, filled with the palette's second colour: each edge that is set is
     * outlined in color, then in the palette's four colours inwards.
     */
    public void drawFrame(Graphics g, int x, int y, int w, int h, int color, int[] palette,
                          boolean top, boolean right, boolean bottom, boolean left) {
        g.setColor(palette[1]);
        g.fillRect(x, y, w, h);
        for (int i = 0; i <= palette.length; i++) {
            g.setColor(i == 0 ? color : palette[i - 1]);
            if (top) g.drawLine(x, y + i, x + w - 1, y + i);
            if (bottom) g.drawLine(x, y + h - 1 - i, x + w - 1, y + h - 1 - i);
            if (left) g.drawLine(x + i, y, x + i, y + h - 1);
            if (right) g.drawLine(x + w - 1 - i, y, x + w - 1 - i, y + h - 1);
        }
    }

    /**
     * A small arrow with its tip at x: dir 0 points up from y, 1 down to y + 5.
     */
    public void drawArrow(Graphics g, int x, int y, int dir) {
        g.setColor(16767387);
        if (dir == 0) {
            g.fillTriangle(x, y, x - 4, y + 5, x + 4, y + 5);
        } else {
            g.fillTriangle(x, y + 5, x - 4, y, x + 4, y);
        }
    }

    /**
     * Sets color moved toward white by amount / 255 when amount > 0, toward black by -amount / 255
     * when amount < 0.
     */
    public void setFadeColor(Graphics g, int color, int amount) {
        g.setColor(fade(color >> 16 & 255, amount), fade(color >> 8 & 255, amount), fade(color & 255, amount));
    }

    private static int fade(int c, int amount) {
        return (amount > 0) ? c + (255 - c) * amount / 255 : c + c * amount / 255;
    }

    /**
     * The sprite's frame number frame, its hot spot at x, y. A null sprite draws nothing.
     */
    public void drawSprite(Graphics g, short[] sprite, int x, int y, int frame, int flags, int[] palette) {
        if (sprite != null) {
            sprites.drawFrame(g, sprite[frame % sprite.length], x, y, palette);
        }
    }

    /**
     * One frame of frames, the next every speed frames, placed at x, y by a MIDP anchor.
     */
    public void drawAnimation(Graphics g, Vector frames, int x, int y, int speed, int anchor, int[] palette) {
        if (frames == null || frames.isEmpty()) {
            return;
        }
        short frame = ((Short) frames.elementAt(frameCounter / speed % frames.size())).shortValue();
        short[] box = new short[4];
        sprites.getBounds(0, 0, frame, box, -1);
        int w = box[2] - box[0];
        int h = box[3] - box[1];
        if ((anchor & Graphics.HCENTER) != 0) x -= w / 2;
        if ((anchor & Graphics.RIGHT) != 0) x -= w;
        if ((anchor & Graphics.VCENTER) != 0) y -= h / 2;
        if ((anchor & Graphics.BOTTOM) != 0) y -= h;
        sprites.drawFrame(g, frame, x - box[0], y - box[1], palette);
    }
}
