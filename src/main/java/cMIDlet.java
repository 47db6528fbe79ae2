import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the app: it creates the one Game canvas and hands pauses to it.
 */
public class cMIDlet extends MIDlet {
    public static cMIDlet instance;
    private Game game;

    protected void startApp() {
        instance = this;
        // startApp runs again after each pause; only the first call makes the Game, later calls
        // resume it.
        if (game == null) {
            game = new Game();
        } else {
            game.resume();
        }
    }

    protected void pauseApp() {
        game.pause();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
