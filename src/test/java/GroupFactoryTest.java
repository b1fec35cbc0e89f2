/*
 * Exercises GroupFactory without a window: each test places cells by kind number, steps the world
 * and checks kinds, counts, groups, springs or positions. The PS2 is never started; it only
 * supplies the random numbers that cells and contacts draw.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class GroupFactoryTest {
    private GroupFactory world;

    @Before
    public void setUp() {
        world = new GroupFactory(new PS2());
    }

    private Cell add(float x, float y, int kind) {
        Cell cell = world.createCell(x, y, kind);
        world.addCell(cell);
        return cell;
    }

    /**
     * Builds a columns x rows block at 6-unit spacing and computes its centre once every cell is
     * in.
     */
    private ParticleGroup group(float x, float y, int kind, int columns, int rows) {
        ParticleGroup group = world.newGroup();
        for (int i = 0; i < columns; i++)
            for (int j = 0; j < rows; j++) group.addParticle(add(x + i * 6, y + j * 6, kind));
        group.recomputeCentroid();
        return group;
    }

    private int count(int kind) {
        int n = 0;
        for (int i = 0; i < world.cellCount; i++)
            if (world.cells[i].kind == kind) n++;
        return n;
    }

    /**
     * Returns true as soon as any cell of the kind exists, after at most the given number of
     * steps.
     */
    private boolean stepUntil(int kind, int steps) {
        for (int s = 0; s < steps; s++) {
            world.step();
            if (count(kind) > 0) return true;
        }
        return false;
    }

    @Test
    public void waterBesideLavaBoilsIntoSteam() {
        // Water (0) and lava (3) sit 6 apart, inside the 8-unit contact range, so they exchange
        // heat from the first step.
        add(250, 355, 0);
        add(256, 355, 3);
        assertTrue(stepUntil(4, 600));
        assertEquals(0, count(0));
    }

    @Test
    public void waterBesideLiquidNitrogenFreezesIntoGroupedIce() {
        // Gravity is off so the cells stay in place; liquid nitrogen (17) stands 6 units from the
        // water on all four sides.
        world.gravityOn = false;
        add(250, 200, 0);
        add(256, 200, 17);
        add(244, 200, 17);
        add(250, 206, 17);
        add(250, 194, 17);
        assertTrue(stepUntil(9, 600));
        for (int i = 0; i < world.cellCount; i++)
            if (world.cells[i].kind == 9) assertNotNull(world.cells[i].body);
        assertEquals(1, world.groupCount);
    }

    @Test
    public void hotExplosiveGroupPushesNeighboursAndSplitsNearbyGroup() {
        world.gravityOn = false;
        // A single explosive cell at 200 energy sits 6 to the left of a two-cell wood group; the
        // water 20 to its left should be pushed further left.
        ParticleGroup bomb = group(250, 200, 10, 1, 1);
        group(256, 197, 7, 1, 2);
        Cell water = add(230, 200, 0);
        bomb.particles[0].energy = 200f;
        world.step();
        assertEquals(0, count(10));
        assertTrue(water.velX < 0f);
        assertEquals(2, world.groupCount);
        assertTrue(world.effectCount > 0);
    }

    @Test
    public void drainRemovesCellPressingOnIt() {
        world.gravityOn = false;
        // The water is 4 units from the drain, close enough to touch; the far cell is 50 away.
        add(250, 200, 6);
        Cell water = add(250, 204, 0);
        Cell far = add(300, 200, 0);
        world.step();
        assertTrue(water.dead);
        assertFalse(far.dead);
        // The count is already 2 after one step, because removeDead runs at the end of that same
        // step.
        assertEquals(2, world.cellCount);
    }

    @Test
    public void emitterEmitsCells() {
        add(250, 200, 12);
        for (int s = 0; s < 60; s++) world.step();
        assertTrue(count(0) > 1);
        assertEquals(1, count(12));
    }

    @Test
    public void gluedCellsCoolingPast80GetSpring() {
        world.gravityOn = false;
        // The two glue cells are 6.5 apart and start just above 80 energy, so they cool past it
        // while touching.
        add(250, 200, 5).energy = 80.1f;
        add(256.5f, 200, 5).energy = 80.1f;
        for (int s = 0; s < 1000 && world.springCount == 0; s++) world.step();
        assertEquals(2, world.springCount);
    }

    @Test
    public void gravitySwitchMovesOrKeepsFreeCell() {
        Cell cell = add(250, 200, 0);
        world.gravityOn = false;
        for (int s = 0; s < 50; s++) world.step();
        // With gravity off, the cell has not moved at all after 50 steps; with gravity on, 50
        // steps must drop it more than 10 units.
        assertEquals(200f, cell.posY, 0f);
        world.gravityOn = true;
        for (int s = 0; s < 50; s++) world.step();
        assertTrue(cell.posY > 210f);
    }

    @Test
    public void withoutWallsCellLeavingFieldIsRemoved() {
        world.gravityOn = false;
        // The cell starts 2 units from the right edge and moves right 1 unit a step.
        Cell cell = add(502, 200, 0);
        cell.velX = 1f;
        world.walls = false;
        for (int s = 0; s < 5; s++) world.step();
        assertEquals(0, world.cellCount);
    }

    @Test
    public void groupMassStaysReciprocalOfSummedCellMassesWhenRecomputed() {
        // totalMass holds the reciprocal of the summed masses: with one ice cell it is 1.2. Two
        // cells each of mass 1 / 1.2 sum to about 1.667, and the reciprocal of that is 0.6.
        ParticleGroup ice = group(250, 200, 9, 1, 1);
        ice.recomputeCentroid();
        assertEquals(1.2f, ice.totalMass, 1e-5f);
        ice.addParticle(add(256, 200, 9));
        ice.recomputeCentroid();
        assertEquals(0.6f, ice.totalMass, 1e-5f);
    }
}
