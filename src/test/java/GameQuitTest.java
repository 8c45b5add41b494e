/*
 * Tears the game down through NET_Lizard.quit instead of destroyApp. The worker must stop within
 * two seconds without throwing, and instance, game and ResourceStore.instance must all be cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameQuitTest {
    @Test
    public void quitEndsTheWorker() throws Exception {
        NET_Lizard midlet = Host.start();
        Game game = NET_Lizard.game;
        // Waiting for the queued setCurrent makes sure start has finished before quit runs.
        assertSame(game.view, Host.current(midlet));
        Game.Worker worker = game.worker;

        final Throwable[] thrown = new Throwable[1];
        worker.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        NET_Lizard.quit();
        worker.join(2000);
        assertFalse(worker.isAlive());
        assertNull(thrown[0]);
        assertNull(ResourceStore.instance);
        assertNull(NET_Lizard.game);
        assertNull(NET_Lizard.instance);
    }
}
