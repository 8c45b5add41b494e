/** Game progress and options that the save record holds. */
public final class GameState {
    /** Record store name of the save. */
    static String saveName = "NET_Lizard";

    /** Save size in bytes (bytes 0-14 are used). */
    static int saveSize = 15;

    /**
     * A saved level above maxLevel is loaded back as maxLevel.
     */
    static byte level;
    static byte maxLevel;
    static byte difficulty;
    static int progress;
    static boolean completed;
    static boolean sessionActive;
    static boolean vibration;
}
