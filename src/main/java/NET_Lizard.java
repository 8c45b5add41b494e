/*
 * Runs the application lifecycle: creates the shared resource store and game once, starts the game
 * only from the stopped state, and tears everything down on destroy.
 */
import javax.microedition.midlet.MIDlet;

public final class NET_Lizard extends MIDlet {
    static Game game;
    static NET_Lizard instance;
    static boolean active = true;
    /**
     * 0 before start or after destroy, 1 running, 2 paused.
     */
    static int state = 0;

    public NET_Lizard() {
        instance = this;
        if (ResourceStore.instance == null) {
            ResourceStore.create();
        }
        if (game == null) {
            game = new Game();
        }
    }

    public final void startApp() {
        // A resume after pauseApp finds state 2 and does not restart the game.
        if (state == 0) {
            Game.freshStart = true;
            game.start();
        }
        state = 1;
        active = true;
    }

    public final void destroyApp(boolean unconditional) {
        // Each step has its own try so one failure does not skip the rest; quit clears active
        // first, so this block is skipped on that path.
        if (active) {
            try {
                game.running = false;
            } catch (Exception e1) {}
            try {
                game.worker.active = false;
            } catch (Exception e1) {}
            try {
                SoundManager.release();
            } catch (Exception e1) {}
        }
        ResourceStore.release();
        try {
            game.view = null;
        } catch (Exception e1) {}
        game = null;
        state = 0;
        notifyDestroyed();
    }

    public final void pauseApp() {
        state = 2;
        notifyPaused();
    }

    public static void quit() {
        active = false;
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
