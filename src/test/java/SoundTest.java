/*
 * Drives SoundManager through MicroEmulator's MIDI player using generated MIDI files, played
 * through NullMixerProvider's output. It covers starting a sound, switching to the music slot,
 * priority between sounds, stopping everything, the vibration rate limit, and release, which ends
 * the sound thread and closes every player.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

public class SoundTest {
    /** A MIDI file of one note held for the given number of beats (120 bpm). */
    static byte[] midi(int beats) throws Exception {
        // 24 ticks per beat. The note ends at beats * 24 ticks, and at 120 bpm midi(40) lasts 20
        // seconds, so each player is still running at every check below.
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 64), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), beats * 24));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes a type 0 (single-track) MIDI file.
        MidiSystem.write(sequence, 0, out);
        return out.toByteArray();
    }

    static Player started(int index) throws InterruptedException {
        // Polls up to 100 times at 20 ms (about 2 seconds) for the slot to hold a started player.
        // It returns whatever the slot holds, possibly null or not started, and callers assert the
        // state.
        for (int i = 0; i < 100 && !(SoundManager.players[index] != null
                && SoundManager.players[index].getState() == Player.STARTED); i++) {
            Thread.sleep(20);
        }
        return SoundManager.players[index];
    }

    @Test
    public void playsSoundsAndMusicThenStopsAndReleases() throws Exception {
        Host.start();
        Host.resource("2.mid", midi(40));
        Host.resource("5.mid", midi(40));
        Host.resource("mm.mid", midi(40));
        // Index soundCount is the music slot, which plays /mm.mid.
        int music = GameCanvas.soundCount;

        SoundManager.play(2);
        Player sound = started(2);
        assertEquals("/2.mid is found after the .mp3, .wav and .amr tries", Player.STARTED, sound.getState());
        // No 1.mid was written, so slot 1 stays empty.
        assertNull("no file, no player", SoundManager.players[1]);
        Thread.sleep(200);
        // A media time above 0 after 200 ms shows the sequencer is moving, which it can only do by
        // writing to the null mixer.
        assertTrue("the sequencer plays", sound.getMediaTime() > 0);

        SoundManager.play(music);
        Player song = started(music);
        assertEquals("the music slot plays /mm.mid", Player.STARTED, song.getState());
        assertTrue("the sound before it is stopped", sound.getState() != Player.STARTED);

        SoundManager.play(5);
        assertEquals("a sound may cut into the music", Player.STARTED, started(5).getState());
        // Sound 2 ranks below the playing sound 5. The 200 ms wait gives SoundManager time to act,
        // and currentIndex must still be 5.
        SoundManager.play(2);
        Thread.sleep(200);
        assertEquals("but a lower sound does not cut into a higher one", 5, SoundManager.currentIndex);

        SoundManager.stopAllPlayers();
        assertFalse(SoundManager.isPlaying());
        assertTrue(song.getState() != Player.STARTED);

        SoundManager.vibrateBriefly();
        long next = SoundManager.nextVibrateTime;
        assertTrue(next > System.currentTimeMillis());
        Thread.sleep(5);
        // The second call comes 5 ms after the first, inside the 117 ms window, so nextVibrateTime
        // must stay as it was.
        SoundManager.vibrateBriefly();
        assertEquals("a vibration within the last one's 117 ms is skipped", next, SoundManager.nextVibrateTime);

        // The thread is kept before release so the test can join it and confirm it ended.
        Thread thread = SoundManager.thread;
        SoundManager.release();
        thread.join(1000);
        assertFalse(thread.isAlive());
        // release drops the players array and must close every player it held, the sound and the
        // music alike.
        assertNull(SoundManager.players);
        assertEquals(Player.CLOSED, sound.getState());
        assertEquals(Player.CLOSED, song.getState());
    }
}
