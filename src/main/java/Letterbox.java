/**
 * The black bars that style 15 draws above and below its lines.
 */
public class Letterbox {
    public boolean visible = false;
    public int barHeight = 0;
}
