/*
 * Plays a level from the menu and checks how effects reach the sound. The first test starts a new
 * game with FIRE on the first item, then loads a board of two gems and a shut exit. It digs, is
 * blocked by the exit, collects both gems and enters the exit. Level 2 follows, and the level and
 * lives are saved to the record store. The second test shows that the gem effect reaches the Sound
 * stub only while settings[2] is 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    GameBoard world;

    @Before
    public void start() throws Exception {
        world = Emulator.start();
    }

    @Test
    public void newGameOpensLevel1ThenDigsCollectsAndLeavesByTheOpenedExit() throws Exception {
        Emulator.menu();
        Emulator.press(Emulator.FIRE);
        Emulator.until(4, 30);
        assertEquals(4, world.stateCode);
        assertEquals(1, world.level);
        assertEquals(3, world.player.lives);
        assertTrue("banner", world.introOffset < 110);

        // The miner starts at column 1, dirt is at column 2, the exit is at column 3, and gems are
        // at columns 1 and 3 of row 2. Emulator.play counts the gems, giving 2.
        Emulator.play(
            "######",
            "#S:E.#",
            "#*:*.#",
            "######");
        assertEquals(2, world.gemCount);
        Emulator.walk(Emulator.RIGHT, 1);
        assertEquals(24, world.player.posX);
        assertEquals("dirt dug", 0, world.cells[2][1]);
        Emulator.walk(Emulator.RIGHT, 1);
        assertEquals("the exit is shut while gems remain", 24, world.player.posX);
        // The route runs down to row 2, right onto one gem, left twice onto the other, up to row
        // 1, then right twice through the dug cell into the now open exit (state 5).
        Emulator.walk(Emulator.DOWN, 1);
        assertEquals(24, world.player.posY);
        Emulator.walk(Emulator.RIGHT, 1);
        assertEquals(1, world.gemCount);
        Emulator.walk(Emulator.LEFT, 2);
        assertEquals(0, world.gemCount);
        Emulator.walk(Emulator.UP, 1);
        assertEquals(12, world.player.posY);
        Emulator.walk(Emulator.RIGHT, 2);
        assertEquals(5, world.stateCode);

        Emulator.until(3, 20);
        assertEquals(3, world.stateCode);
        assertEquals(2, world.level);
        RecordStore store = RecordStore.openRecordStore("01save_array", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("level stored", 2, saved[0]);
        assertEquals("lives stored", 3, saved[1]);
    }

    @Test
    public void effectsGoToTheSoundOnlyWhileTheSoundIsOn() throws Exception {
        for (int on = 0; on < 2; on++) {
            world.settings[2] = (byte) on;
            // The sound is stopped before each pass, so a playing sound can only come from the gem
            // pickup on that pass.
            world.stopSound();
            Emulator.play(
                "#####",
                "#S*.#",
                "#:::#",
                "#####");
            Emulator.walk(Emulator.RIGHT, 1);
            assertEquals(0, world.gemCount);
            Sound sound = (Sound) Emulator.get(world, "sound");
            assertEquals(on == 1, sound != null && sound.getState() == 0
                && Emulator.get(sound, "data") == Emulator.get(world, "gemSound"));
        }
    }
}
