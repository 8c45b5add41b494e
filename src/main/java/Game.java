import javax.microedition.lcdui.Display;

/** Starts the game: shows its canvas, loads the settings, sets up sound and runs the worker thread. */
public final class Game {
    static boolean freshStart;

    volatile GameCanvas view;
    volatile boolean running;
    Worker worker;

    final void start() {
        view = new GameCanvas();
        Display.getDisplay(NET_Lizard.instance).setCurrent(view);
        if (freshStart) {
            ResourceStore.loadData();
        }
        SoundManager.initialize(view);
        running = true;
        worker = new Worker();
        worker.start();
    }

    /** Repaints the view until the game stops or the view is gone. */
    final class Worker extends Thread {
        volatile boolean active = true;

        public void run() {
            GameCanvas canvas;
            while (running && active && (canvas = view) != null) {
                canvas.repaint();
                try {
                    Thread.sleep(40L);
                } catch (InterruptedException e) {}
            }
        }
    }
}
