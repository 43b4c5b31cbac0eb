/*
 * Covers falling rocks, a gem rolling off a rock, pushed rocks and chained bomb blasts on small
 * boards. It also checks what follows a death, which depends on the lives left. Each board is read
 * through world.cells, indexed by column then row. Emulator.play maps 'o' to cell 48, ':' to 1 and
 * '#' to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class HazardTest {
    GameBoard world;

    @Before
    public void start() throws Exception {
        world = Emulator.start();
        // The level is fixed at 1 so that the restart test can show the level is kept.
        world.level = 1;
    }

    /**
     * The rock sits two rows above the miner with an empty cell between, so within ten frames it
     * drops onto him.
     */
    private void fallingRockKills() throws Exception {
        Emulator.play(
            "#####",
            "#:o:#",
            "#:.:#",
            "#:S:#",
            "#####");
        Emulator.frames(10);
        assertFalse(world.player.alive);
    }

    @Test
    public void afterTheDeathPoseAnActionKeyRestartsTheLevelWithOneLifeFewer() throws Exception {
        world.player.lives = 2;
        fallingRockKills();
        Emulator.press(Emulator.FIRE);
        // The first FIRE comes while the death pose is still playing, so the game stays in state
        // 4.
        assertEquals("the key waits for the death pose", 4, world.stateCode);
        Emulator.frames(5);
        Emulator.press(Emulator.FIRE);
        // A FIRE after five more frames restarts the level, and lives drop from 2 to 1.
        Emulator.until(3, 20);
        assertEquals(3, world.stateCode);
        assertEquals(1, world.player.lives);
        assertEquals(1, world.level);
        assertTrue(world.player.alive);
    }

    @Test
    public void withNoLivesLeftTheGameGoesBackToTheMenu() throws Exception {
        world.player.lives = 0;
        fallingRockKills();
        Emulator.frames(5);
        // With no lives left, SOFT_LEFT returns to the menu rather than restarting.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until(0, 30);
        assertEquals(0, world.stateCode);
    }

    @Test
    public void aGemOnARockRollsOffAndFalls() throws Exception {
        // The gem at column 2, row 1 lies on the rock below it, and column 1 is empty down to row
        // 3. The gem rolls left and falls to column 1, row 3. The check there accepts a range of
        // gem cells rather than 2 alone.
        Emulator.play(
            "######",
            "#.*..#",
            "#.o::#",
            "#.:.S#",
            "######");
        Emulator.frames(15);
        assertEquals(0, world.cells[2][1]);
        assertEquals(48, world.cells[2][2]);
        assertTrue("landed: " + world.cells[1][3], world.cells[1][3] >= 2 && world.cells[1][3] <= 7);
    }

    @Test
    public void rocksArePushedBothWaysOnlyIntoAFreeCell() throws Exception {
        // Starting at column 1, the miner pushes the rock from column 2 to column 4, where the
        // border stops it, and he ends at column 3 (posX 36). On the mirrored board the rock ends
        // at column 1 against the border, and the miner ends at column 2 (posX 24).
        Emulator.play(
            "######",
            "#So..#",
            "#::::#",
            "######");
        Emulator.walk(Emulator.RIGHT, 3);
        assertEquals(48, world.cells[4][1]);
        assertEquals(36, world.player.posX);
        Emulator.play(
            "######",
            "#..oS#",
            "#::::#",
            "######");
        Emulator.walk(Emulator.LEFT, 3);
        assertEquals("the border keeps the rock", 48, world.cells[1][1]);
        assertEquals(0, world.cells[0][1]);
        assertEquals(24, world.player.posX);
    }

    @Test
    public void aBombExplodesWhereItLandsAndSetsOffTheBombsBesideIt() throws Exception {
        // The bomb at column 3 falls into the empty cell below it and stops on the dirt under that
        // cell. The bombs in row 2 then go off in a chain, and the dirt above the far bomb at
        // column 1 is cleared. The dirt at column 4, row 1 stays, and the miner at column 5 lives.
        Emulator.play(
            "#######",
            "#::B:S#",
            "#BB.:.#",
            "#:::::#",
            "#######");
        Emulator.frames(30);
        assertEquals("the far bomb's neighbour", 0, world.cells[1][1]);
        assertEquals(0, world.cells[1][2]);
        assertEquals(0, world.cells[2][2]);
        assertEquals("not beside a bomb", 1, world.cells[4][1]);
        assertTrue(world.player.alive);
    }
}
