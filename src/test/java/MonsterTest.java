/*
 * Checks monster behaviour: the 'M' character loads as cell 100 and becomes enemies[0]. The tests
 * read the monster's x, y and active fields through reflection. They cover roaming, dying under a
 * falling rock and killing the miner on contact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MonsterTest {
    GameBoard world;

    @Before
    public void start() throws Exception {
        world = Emulator.start();
    }

    private Actor monster() throws Exception {
        return ((Actor[]) Emulator.get(world, "enemies"))[0];
    }

    @Test
    public void aMonsterRoamsItsTunnel() throws Exception {
        // The monster starts in column 3 (x 36) in row 1 (y 12). Border above and dirt below keep
        // it in that row, so only x may change.
        Emulator.play(
            "#######",
            "#..M..#",
            "#:::::#",
            "#S::::#",
            "#######");
        Emulator.frames(6);
        assertTrue(monster().x != 36);
        assertEquals(12, monster().y);
    }

    @Test
    public void aMonsterUnderAFallingRockDiesAndLeavesGemsAroundIt() throws Exception {
        // The rock falls onto the monster at column 2, row 2. The eight cells of the 3x3 around
        // it, excluding the rock, become gems. Column 4 lies outside that square, so its dirt
        // stays.
        Emulator.play(
            "######",
            "#:o::#",
            "#:M::#",
            "#:::S#",
            "######");
        assertEquals(0, world.gemCount);
        Emulator.frames(30);
        assertFalse(monster().active);
        assertEquals(48, world.cells[2][2]);
        assertTrue(world.cells[1][3] >= 2 && world.cells[1][3] <= 10);
        assertEquals("the 3x3 around it but the rock", 8, world.gemCount);
        assertEquals(1, world.cells[4][1]);
        assertTrue(world.player.alive);
    }

    @Test
    public void aMonsterKillsTheMiner() throws Exception {
        Emulator.play(
            "#####",
            "#M:S#",
            "#:::#",
            "#####");
        // Walking left into the monster kills the miner and leaves the monster active.
        Emulator.walk(Emulator.LEFT, 2);
        assertFalse(world.player.alive);
        assertTrue(monster().active);
    }
}
