/*
 * Starts each test from the menu with the cursor on the first item and checks the menu by reading
 * screen pixels and GameBoard fields. The cursor stops at the last of four items. Help appears
 * only after 200 idle frames. The settings screen toggles byte 2 of settings, stores it in the
 * "01save_array" record store and starts or stops the menu music in the Sound stub.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    static final int SPLASH = 0x283C8C, HELP = 0x3C8C3C, SETTINGS = 0x8C3C8C, CURSOR = 0xFFDC00;
    GameBoard world;

    @Before
    public void start() throws Exception {
        world = Emulator.start();
        Emulator.menu();
    }

    @Test
    public void theCentredCursorMovesOverTheFourItems() throws Exception {
        assertEquals(SPLASH, Emulator.pixel(0, 0));
        // Pixels just left of and above the canvas offset read 0, which shows the splash is placed
        // with a margin around it.
        assertEquals("margin", 0, Emulator.pixel(-1, 0));
        assertEquals("margin", 0, Emulator.pixel(0, -1));
        assertEquals(CURSOR, Emulator.pixel(9, 57));
        Emulator.press(Emulator.DOWN);
        assertEquals(1, world.menuIndex);
        assertEquals(CURSOR, Emulator.pixel(8, 74));
        // Four DOWN presses in all leave the index at 3 rather than wrapping to 0.
        for (int i = 0; i < 3; i++) Emulator.press(Emulator.DOWN);
        assertEquals(3, world.menuIndex);
        Emulator.press(Emulator.UP);
        assertEquals(2, world.menuIndex);
        assertEquals(0, world.stateCode);
    }

    @Test
    public void helpShowsAfter200IdleFramesAndAKeyHidesItWithoutChoosing() throws Exception {
        Emulator.frames(150);
        assertFalse(world.helpShown);
        Emulator.frames(50);
        assertTrue(world.helpShown);
        assertEquals(HELP, Emulator.pixel(64, 64));
        // FIRE only hides the help; the state stays 0 and the splash returns.
        Emulator.press(Emulator.FIRE);
        assertFalse(world.helpShown);
        assertEquals(0, world.stateCode);
        assertEquals(SPLASH, Emulator.pixel(64, 64));
    }

    /**
     * Item 2 with SOFT_RIGHT opens settings (state -8). FIRE and SOFT_LEFT each flip settings[2],
     * and the mark at (64, 70) follows the value. One more FIRE sets the wanted value before
     * SOFT_RIGHT returns to item 2. The stub's getState of 0 means the music plays.
     */
    private void leaveSettings(boolean soundOn) throws Exception {
        Emulator.menu();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.frame();
        assertEquals(-8, world.stateCode);
        for (int key : new int[] {Emulator.FIRE, Emulator.SOFT_LEFT}) {
            boolean on = world.settings[2] == 1;
            assertEquals("sound mark", on ? CURSOR : SETTINGS, Emulator.pixel(64, 70));
            Emulator.press(key);
            assertEquals(on ? 0 : 1, world.settings[2]);
        }
        if ((world.settings[2] == 1) != soundOn) Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, world.stateCode);
        assertEquals(2, world.menuIndex);
        RecordStore store = RecordStore.openRecordStore("01save_array", false);
        // Opening the store with createIfNecessary false requires that the record was already
        // written.
        assertEquals("stored", soundOn ? 1 : 0, store.getRecord(1)[2]);
        store.closeRecordStore();
        Sound sound = (Sound) Emulator.get(world, "sound");
        assertEquals("menu music", soundOn, sound.getState() == 0);
    }

    @Test
    public void settingsToggleTheSoundAndSaveItAndTheMenuMusicFollows() throws Exception {
        // Starting with the sound on makes the first pass turn it off and the second turn it back
        // on. The title tune must then be the one loaded.
        world.settings[2] = 1;
        leaveSettings(false);
        leaveSettings(true);
        assertEquals(GameBoard.titleSound, Emulator.get(Emulator.get(world, "sound"), "data"));
    }

}
