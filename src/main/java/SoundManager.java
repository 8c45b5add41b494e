import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** The game's core sound-playback system. */
public final class SoundManager implements Runnable {

    /** Reference to the game canvas for resource loading. */
    static GameCanvas view;

    /** Sound playback thread (null if threading disabled). */
    static Thread thread;

    /** All loaded media player instances, indexed by sound ID. */
    static Player[] players;

    /** Singleton instance. */
    static SoundManager instance;

    /** If true, skip re-triggering the same sound that's currently playing. */
    static boolean keepSame = false;

    /** If true, players are not prefetched and idle players get deallocated. */
    static boolean skipPrefetch;

    /** If true, force the sound count to 6. */
    static boolean slotCountOverride;

    /** Index queued for playback on the next thread cycle (-1 = none). */
    static int pendingIndex;

    /** Index of the track to cue once the current sound has stopped (-1 = none). */
    static int requestedIndex;

    /** Index of the currently playing sound (-1 = none). */
    static int currentIndex;

    /** If true, a lower-index sound does not interrupt the one currently playing. */
    static boolean skipLower;

    /** If true, the thread deallocates the last player once it has stopped. */
    static boolean releasePending;
    static boolean threaded;
    static int volume;
    /** Sound index that is played with a loop count of 100. */
    static int loopIndex;
    static boolean running;
    static boolean wavSupported;

    /** Base resource path prefix for all sound files. */
    static String basePath;

    /** Base path used when players were last loaded. */
    static String loadedBasePath;

    static long nextVibrateTime;

    // Static initializer
    static {
        skipLower = true;
        skipPrefetch = false;
        slotCountOverride = false;
        releasePending = false;
        threaded = true;
        requestedIndex = -1;
        volume = 100;
        loopIndex = -1;
        running = true;
        wavSupported = false;
        basePath = "";
        loadedBasePath = "";
        currentIndex = -1;
        nextVibrateTime = 0L;
    }

    /**
     * Singleton constructor.
     * @param canvas the game canvas
     */
    private SoundManager(GameCanvas canvas) {
        view = canvas;
        // The override is applied in the constructor, initialize and ensurePlayer, so the array is
        // sized 7 whenever it is set.
        if (slotCountOverride) {
            GameCanvas.soundCount = 6;
        }
    }

    /**
     * Case-sensitive string equality check.
     */
    private static boolean stringsEqual(String first, String second) {
        if (first == null || second == null) {
            return first == null && second == null;
        }
        if (first.length() != second.length()) {
            return false;
        }
        for (int i = 0; i < first.length(); i++) {
            if (first.charAt(i) != second.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads (or reloads) a player at the given index.
     * @param fileName resource filename (e.g., "/5.mp3")
     * @param index sound index
     */
    public static void loadPlayer(String fileName, int index) {
        // Index 3 and the music slot (index soundCount) are always loaded from the resource root,
        // without the basePath prefix.
        if (basePath != null && index != 3 && index != GameCanvas.soundCount) {
            fileName = new StringBuffer().append(basePath).append(fileName).toString();
        }

        players[index] = null;
        InputStream stream = null;

        // Always look for the .mp3 version first
        try {
            // This replaces the last four characters with ".mp3", so even "/mm.mid" tries
            // "/mm.mp3" first. A name shorter than four characters throws and stays unchanged.
            fileName = new StringBuffer()
                .append(fileName.substring(0, fileName.length() - 4))
                .append(".mp3")
                .toString();
        } catch (Exception e) {}

        try {
            try {
                stream = view.getClass().getResourceAsStream(fileName);
            } catch (Exception e) {}

            // Fallback: .mp3
            try {
                // This only runs if the rewrite above failed, because otherwise the name already
                // ends in ".mp3".
                if (stream == null && !fileName.endsWith(".mp3")) {
                    fileName = new StringBuffer()
                        .append(fileName.substring(0, fileName.length() - 4))
                        .append(".mp3")
                        .toString();
                    stream = view.getClass().getResourceAsStream(fileName);
                }
            } catch (Exception e) {}

            // Fallback: .wav
            try {
                // Each fallback replaces the last four characters. Extensions must therefore be a
                // dot plus three letters, and the order is mp3, wav, amr, then mid.
                if (stream == null && !fileName.endsWith(".wav")) {
                    fileName = new StringBuffer()
                        .append(fileName.substring(0, fileName.length() - 4))
                        .append(".wav")
                        .toString();
                    stream = view.getClass().getResourceAsStream(fileName);
                }
            } catch (Exception e) {}

            // Fallback: .amr
            try {
                if (stream == null && !fileName.endsWith(".amr")) {
                    fileName = new StringBuffer()
                        .append(fileName.substring(0, fileName.length() - 4))
                        .append(".amr")
                        .toString();
                    stream = view.getClass().getResourceAsStream(fileName);
                }
            } catch (Exception e) {}
        } catch (OutOfMemoryError e) {}

        boolean retry = true;
        int attempts = 0;

        // There are at most four attempts: attempts is 1 to 4 and the loop exits once it exceeds
        // 3. Taking the .mid fallback clears retry, so that stream gets one attempt only.
        do {
            ++attempts;
            try {
                // Last fallback: .mid
                try {
                    if (stream == null && !fileName.endsWith(".mid")) {
                        retry = false;
                        fileName = new StringBuffer()
                            .append(fileName.substring(0, fileName.length() - 4))
                            .append(".mid")
                            .toString();
                        stream = view.getClass().getResourceAsStream(fileName);
                    }
                } catch (Exception e) {}

                // Determine MIME type from extension
                try {
                    // The midi type is the default for ".mid" and for any name matching none of
                    // the checks below.
                    String mimeType = "audio/midi";
                    if (fileName.endsWith(".amr")) {
                        mimeType = "audio/amr";
                    }
                    if (fileName.endsWith(".wav")) {
                        // The wav type depends on checkWavSupport having run first, which
                        // startThread does before loading.
                        mimeType = wavSupported ? "audio/x-wav" : "audio/wav";
                    }
                    if (fileName.endsWith(".mp3")) {
                        mimeType = "audio/mpeg";
                    }

                    // If realize or prefetch throws, the slot keeps a partly prepared player.
                    // prepareState advances it later.
                    players[index] = Manager.createPlayer(stream, mimeType);
                    players[index].realize();
                    if (!skipPrefetch) {
                        players[index].prefetch();
                    }
                    retry = false;
                } catch (Exception e) {}
            } catch (OutOfMemoryError e) {}
        } while (retry && attempts <= 3);
    }

    /**
     * Ensures the player at the given index is loaded and ready.
     * @param index sound index
     */
    public static void ensurePlayer(int index) {
        if (slotCountOverride) {
            GameCanvas.soundCount = 6;
        }

        if (players == null) {
            // There is one extra slot past soundCount, which holds the music track "/mm.mid".
            players = new Player[GameCanvas.soundCount + 1];
        }

        // Only a missing or CLOSED player is reloaded. A player in any other state is reused as
        // is.
        if (players[index] != null && players[index].getState() != Player.CLOSED) {
            return;
        }

        String fileName = new StringBuffer()
            .append("/")
            .append(index)
            .append(".mp3")
            .toString();

        if (index == GameCanvas.soundCount) {
            fileName = "/mm.mid";
        }

        loadPlayer(fileName, index);
    }

    /** Starts the sound playback thread and loads all sounds. */
    public static void startThread() {
        checkWavSupport();

        if (players == null) {
            loadAll();
        }

        if (threaded) {
            running = true;
            if (thread == null) {
                // initialize must run before this, so that instance is set when the thread is
                // created.
                thread = new Thread(instance);
                thread.start();
            }
            if (thread.getPriority() != Thread.MIN_PRIORITY) {
                thread.setPriority(Thread.MIN_PRIORITY);
            }
        }
    }

    /** Loads all sound players. */
    private static void loadAll() {
        if (players == null) {
            players = new Player[GameCanvas.soundCount + 1];
        }

        for (int i = 0; i < players.length; i++) {
            if (players[i] == null) {
                ensurePlayer(i);
            }
        }

        // This records which path was loaded, so playTrack can detect a basePath change and
        // reload.
        loadedBasePath = basePath;
    }

    /** Sound playback thread main loop.
     *  Processes queued sound requests and cleans up finished sounds.
     */
    public final void run() {
        if (players == null) {
            loadAll();
        }

        // This is the last index played by this thread. A requested track is only cued after
        // something has played.
        int lastIndex = -1;

        while (running) {
            // If the requested track differs from the last one and nothing is playing, cue it
            if (requestedIndex >= 0 && lastIndex >= 0
                && lastIndex != requestedIndex
                && !isPlaying()) {
                // The track is cued with start false: it is prepared, rewound and made current,
                // but not started.
                playTrack(requestedIndex, false);
                lastIndex = requestedIndex;
                currentIndex = lastIndex;
            }

            // Deallocate finished player
            if (skipPrefetch && releasePending
                && requestedIndex < 0
                && lastIndex >= 0
                && !isPlaying()) {
                // Players are only released in skipPrefetch mode, once a release is requested, no
                // track is requested and nothing is playing.
                deallocatePlayer(lastIndex);
                lastIndex = -1;
            }

            // Each cycle sleeps about 20 ms in total (3 plus 17), which bounds how quickly a
            // queued play is picked up.
            try { Thread.sleep(3L); } catch (Exception e) {}

            // Check for immediate play request
            if (pendingIndex >= 0) {
                // play() overwrites pendingIndex, so several requests within one cycle collapse to
                // the last one.
                playImmediate(pendingIndex);
                lastIndex = pendingIndex;
                pendingIndex = -1;
            }

            try { Thread.sleep(17L); } catch (Exception e) {}
        }
    }

    /** Sets the volume level on the currently playing sound. */
    public static final void applyVolume() {
        if (isPlaying()) {
            try {
                VolumeControl control = (VolumeControl)players[currentIndex]
                    .getControl("VolumeControl");
                control.setLevel(volume);
            } catch (Exception e) {}
        }
    }

    /** Requests playback of sound at the given index.
     *  If threaded, queues for the sound thread; otherwise plays immediately.
     *  @param index sound index
     */
    public static final void play(int index) {
        if (players == null) {
            startThread();
        }

        if (threaded) {
            // In threaded mode this only records the index. Playback happens on the next thread
            // cycle.
            pendingIndex = index;
        } else {
            playImmediate(index);
        }
    }

    /** Plays sound immediately, bypassing the thread queue. */
    private static void playImmediate(int index) {
        if (players == null) {
            startThread();
        }
        playTrack(index, true);
    }

    /** Closes and destroys a player at the given index.
     *  @param index sound index
     */
    public static final void closePlayer(int index) {
        try {
            if (players[index].getState() == Player.STARTED) {
                players[index].stop();
            }
            players[index].close();
        } catch (Exception e) {}
        // The slot is cleared even when stop or close threw. A slot that was already null throws
        // inside the try and stays null.
        players[index] = null;
    }

    /** Fully releases all player resources and shuts down the sound thread. */
    public static void release() {
        pendingIndex = -1;
        requestedIndex = -1;

        if (threaded) {
            running = false;
            // The wait is slightly longer than one 20 ms loop cycle, giving the thread a chance to
            // see running false. Clearing thread lets startThread create a new one.
            try { Thread.sleep(33L); } catch (Exception e) {}
            thread = null;
        }

        if (players != null) {
            try {
                for (int i = 0; i < players.length; i++) {
                    closePlayer(i);
                }
            } catch (Exception e) {}
        }

        players = null;
    }

    /** Releases a prefetched player's resources without destroying the player object.
     *  @param index sound index
     */
    private static void deallocatePlayer(int index) {
        try {
            // Only PREFETCHED players are deallocated. Started or merely realized players are left
            // alone.
            if (players[index] != null && players[index].getState() == Player.PREFETCHED) {
                players[index].deallocate();
            }
        } catch (Exception e) {}
    }

    /** Stops the currently playing sound. */
    private static void stopCurrent() {
        if (currentIndex >= 0) {
            stopPlayer(currentIndex);
        }
    }

    /** Prepares a player for playback.
     *  @param index sound index
     */
    private static void prepareState(int index) {
        try {
            if (players[index] == null) {
                ensurePlayer(index);
            }
            if (players[index] != null) {
                // The state checks run in lifecycle order and each reads the state again, so one
                // call can take a player from UNREALIZED all the way to PREFETCHED.
                if (players[index].getState() == Player.CLOSED) {
                    ensurePlayer(index);
                }
                if (players[index].getState() == Player.UNREALIZED) {
                    players[index].realize();
                }
                if (players[index].getState() == Player.REALIZED) {
                    players[index].prefetch();
                }
            }
        } catch (Exception e) {}
    }

    /** Plays a specific sound track.
     *  @param index sound index
     *  @param start true to start playback immediately after preparation
     */
    private static void playTrack(int index, boolean start) {
        // Check for base path change and reload if needed
        if (!stringsEqual(basePath, loadedBasePath)) {
            try {
                stopAllPlayers();
                // Only slots below soundCount are closed. The music slot stays loaded, and loadAll
                // skips it because it is not null.
                for (int i = 0; i < GameCanvas.soundCount; i++) {
                    closePlayer(i);
                }
                loadAll();
            } catch (Exception e) {}
            // This is set even if the reload threw, so a failed reload is not repeated on every
            // play.
            loadedBasePath = basePath;
        }

        // Skip if keepSame is set and this sound is already playing
        if (keepSame && isPlaying() && index == currentIndex) {
            return;
        }

        // Skip if skipLower is set and a higher-priority sound is playing
        if (skipLower && isPlaying() && index < currentIndex) {
            // The music track and indexes 3 and 4 never block a lower index from interrupting
            // them.
            if (currentIndex != GameCanvas.soundCount
                && currentIndex != 3
                && currentIndex != 4) {
                return;
            }
        }

        stopCurrent();

        if (skipPrefetch && index != currentIndex) {
            // With currentIndex -1, the array access throws inside deallocatePlayer and is
            // ignored.
            deallocatePlayer(currentIndex);
        }

        prepareState(index);

        try {
            // This rewinds to the start; Mobile Media API treats a negative media time as zero.
            players[index].setMediaTime(-1L);
        } catch (Exception e) {}

        // Set loop count: 3 for the music track, 100 for loopIndex, 1 otherwise
        if (start) {
            try {
                int loopCount = 1;
                if (index == GameCanvas.soundCount) {
                    loopCount = 3;
                }
                // loopIndex takes precedence over the music track's count of 3 when both match.
                if (index == loopIndex) {
                    loopCount = 100;
                }
                players[index].setLoopCount(loopCount);
            } catch (Exception e) {}
        }

        try {
            VolumeControl control = (VolumeControl)players[index]
                .getControl("VolumeControl");
            control.setLevel(volume);
        } catch (Exception e) {}

        try {
            if (start) {
                players[index].start();
            }
            // The index becomes current even when start is false, but only if start() did not
            // throw.
            currentIndex = index;
        } catch (Exception e) {}
    }

    /** Initializes the SoundManager singleton.
     *  @param canvas the game canvas
     */
    public static final void initialize(GameCanvas canvas) {
        instance = new SoundManager(canvas);
        if (slotCountOverride) {
            GameCanvas.soundCount = 6;
        }
    }

    /** Returns true if a sound is currently playing. */
    public static final boolean isPlaying() {
        try {
            // Any exception, such as a missing array, counts as not playing.
            if (currentIndex >= 0
                && players[currentIndex] != null
                && players[currentIndex].getState() == Player.STARTED) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** Stops a specific player.
     *  @param index sound index
     */
    private static void stopPlayer(int index) {
        if (index >= 0 && players[index] != null) {
            try {
                if (players[index].getState() == Player.STARTED) {
                    players[index].stop();
                }
            } catch (Exception e) {}
        }
    }

    /** Stops all active players. */
    public static void stopAllPlayers() {
        try {
            if (players != null) {
                for (int i = 0; i < players.length; i++) {
                    stopPlayer(i);
                }
            }
        } catch (Exception e) {}
    }

    /** Checks whether the device reports the audio/x-wav content type. */
    private static void checkWavSupport() {
        try {
            // A null protocol asks for the content types of all protocols.
            String[] contentTypes = Manager.getSupportedContentTypes(null);
            wavSupported = false;
            for (int i = 0; i < contentTypes.length; i++) {
                if (contentTypes[i].equals("audio/x-wav")) {
                    wavSupported = true;
                    break;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Vibrate for the given number of milliseconds.
     * Rate-limited: won't vibrate again until time has passed.
     */
    private static void vibrate(int duration) {
        long now = System.currentTimeMillis();
        // Example: a 110 ms vibration at t=1000 blocks further vibrations until t=1117 (duration
        // plus 7 ms).
        if (now < nextVibrateTime) {
            return;
        }

        try {
            Display.getDisplay(NET_Lizard.instance).vibrate(duration);
        } catch (Exception e) {}

        nextVibrateTime = now + duration + 7;
    }

    /** Triggers a brief vibration (110ms). */
    public static void vibrateBriefly() {
        vibrate(110);
    }
}
