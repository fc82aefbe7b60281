import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Starts the game: creates the engine, shows its screen full-screen and runs the engine's thread,
 * on which every dialog runs.
 */
public class GameMidlet extends MIDlet {
    private GameEngine engine;

    protected void startApp() throws MIDletStateChangeException {
        if (engine == null) {
            try {
                engine = new GameEngine(this);
            } catch (IOException e) {
                throw new MIDletStateChangeException(e.toString());
            }
            Display.getDisplay(this).setCurrent(engine.screen);
            new Thread(engine).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
