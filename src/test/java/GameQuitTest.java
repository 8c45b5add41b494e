import static org.junit.Assert.*;

import org.junit.Test;

public class GameQuitTest {
    @Test
    public void quitEndsTheWorker() throws Exception {
        NET_Lizard midlet = Host.start();
        Game game = NET_Lizard.game;
        assertSame(game.view, Host.current(midlet));
        Game.Worker worker = game.worker;

        NET_Lizard.quit();
        worker.join(2000);
        assertFalse(worker.isAlive());
        assertNull(ResourceStore.instance);
        assertNull(NET_Lizard.game);
        assertNull(NET_Lizard.instance);
    }
}
