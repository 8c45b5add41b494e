/*
 * Runs the MIDlet through its lifecycle in the headless host. After start, the canvas is on screen
 * and handed to SoundManager, and a save record of GameState.saveSize bytes exists. Pausing and
 * resuming must keep the same Game and worker thread. destroyApp must end the worker without an
 * exception and clear ResourceStore.instance and NET_Lizard.game.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameLifecycleTest {
    @Test
    public void startsPausesResumesAndExits() throws Exception {
        NET_Lizard midlet = Host.start();
        Game game = NET_Lizard.game;
        assertSame(game.view, Host.current(midlet));
        assertSame(game.view, SoundManager.view);
        RecordStore store = RecordStore.openRecordStore(GameState.saveName, false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(GameState.saveSize, saved.length);
        // Byte 13 of a first-run save is 100, matching the defaults that SettingsTest checks.
        assertEquals(100, saved[13]);
        Game.Worker worker = game.worker;
        assertTrue(worker.isAlive());

        midlet.pauseApp();
        midlet.startApp();
        assertSame(game, NET_Lizard.game);
        assertSame(worker, game.worker);
        assertTrue(worker.isAlive());

        final Throwable[] thrown = new Throwable[1];
        // Anything the worker throws while the game is torn down lands in thrown[0], so a crash in
        // its loop fails the test instead of passing unseen.
        worker.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        midlet.destroyApp(true);
        // The timed join makes a worker that never stops fail on isAlive instead of hanging the
        // test run.
        worker.join(2000);
        assertFalse(worker.isAlive());
        assertNull(thrown[0]);
        assertNull(ResourceStore.instance);
        assertNull(NET_Lizard.game);
    }
}
