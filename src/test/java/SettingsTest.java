/*
 * Checks the save record. A first run writes fixed default bytes, saveData writes only while
 * savePending is set and then clears it, loadData restores the saved fields, and a saved level
 * above maxLevel loads as maxLevel.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {
    private static byte[] record() throws Exception {
        // The false argument means the store must already exist, so a missing save makes
        // openRecordStore throw instead of creating an empty store.
        RecordStore store = RecordStore.openRecordStore(GameState.saveName, false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        return saved;
    }

    @Test
    public void firstRunWritesDefaultsAndSavedChangesSurviveAReload() throws Exception {
        Host.start();
        // Byte 5 holds the level (it reads back 9 after level is set to 9 below). On a first run
        // it equals maxLevel. Byte 11 holds the difficulty.
        assertArrayEquals(new byte[] {1, 0, 1, 0, 1, GameState.maxLevel, 1, 0, 0, 0, 0, 1, 0, 100, 0}, record());

        GameState.difficulty = 3;
        GameState.completed = true;
        GameState.vibration = true;
        SoundManager.volume = 55;
        ResourceStore.savePending = true;
        ResourceStore.saveData();
        // savePending is cleared by the save, so the next saveData with difficulty 2 must leave
        // byte 11 at 3.
        assertFalse(ResourceStore.savePending);
        GameState.difficulty = 2;
        ResourceStore.saveData();
        assertEquals("saveData writes only when savePending is set", 3, record()[11]);

        // These fields are reset before loading, so the checks below can only pass if the values
        // come from the record.
        GameState.completed = false;
        GameState.vibration = false;
        SoundManager.volume = 0;
        ResourceStore.loadPending = true;
        ResourceStore.loadData();
        assertEquals(3, GameState.difficulty);
        assertTrue(GameState.completed);
        assertTrue(GameState.vibration);
        assertEquals(55, SoundManager.volume);

        // a saved level above the maximum loads as the maximum
        GameState.maxLevel = 4;
        GameState.level = 9;
        ResourceStore.savePending = true;
        ResourceStore.saveData();
        // The record keeps the raw 9. The limit is applied only on load, where 9 is above maxLevel
        // 4 and becomes 4.
        assertEquals(9, record()[5]);
        ResourceStore.loadPending = true;
        ResourceStore.loadData();
        assertEquals(4, GameState.level);
    }
}
