/*
 * Holds the simulated field and advances it one frame per step call. A step resets pressure, finds
 * touching pairs through a bucket grid, adds gravity to the groups, pulls the springs, runs four
 * solver passes over the contacts, then applies friction, updates each cell, moves the groups,
 * removes dead items and ages the effects. Cells, groups, springs and effects each sit in a
 * growable array with a count, and only the entries below the count are live. Contact objects are
 * pooled and reused from step to step. writeTo and readFrom share one layout, in which groups and
 * springs name their cells by position in the cells array.
 */
import java.util.Arrays;
import java.util.IdentityHashMap;

/**
 * The world on the 504 x 360 field: its cells, the contacts between them and the heat they pass
 * on, the rigid groups of mode-3 cells, the springs, and the short-lived effects. step advances it
 * by one frame.
 */
final class GroupFactory {
    /**
     * The applet, handed on as the random source for every cell, contact and spring this world
     * builds.
     */
    PS2 random;
    Cell[] cells;
    int cellCount;
    boolean walls;
    boolean friction;
    boolean gravityOn;
    ParticleGroup[] groups;
    int groupCount;
    Spring[] springs;
    int springCount;
    BodyState[] effects;
    int effectCount;
    /**
     * Pool of contact objects; slots past contactCount keep old pairs from earlier steps and are
     * overwritten when reused.
     */
    private ContactSolver[] contacts;
    private int contactCount;
    // Buckets of 8 x 8 units over the field: 63 columns and 45 rows, each a linked list of cells.
    private final int[] gridHead;
    /**
     * gridNext[i] is the next cell index in cell i's bucket, and -1 ends a list.
     */
    private int[] gridNext;

    /**
     * All three switches start on, as do the checkboxes PS2 creates for them.
     */
    GroupFactory(PS2 random) {
        this.random = random;
        cells = new Cell[1024];
        groups = new ParticleGroup[64];
        springs = new Spring[256];
        effects = new BodyState[256];
        contacts = new ContactSolver[4096];
        gridHead = new int[63 * 45];
        gridNext = new int[1024];
        walls = true;
        friction = true;
        gravityOn = true;
    }

    /**
     * Only builds the cell; it joins the field after addCell.
     */
    final Cell createCell(float x, float y, int kind) {
        return new Cell(random, x, y, kind);
    }

    /**
     * When the array is full its length doubles, for example from 1024 to 2048.
     */
    final void addCell(Cell cell) {
        if (cellCount == cells.length) cells = Arrays.copyOf(cells, cellCount << 1);
        cells[cellCount++] = cell;
    }

    // A short-lived visual particle: it moves, ages and goes.
    final void spawnEffect(float x, float y, float vx, float vy, int type) {
        if (effectCount == effects.length) effects = Arrays.copyOf(effects, effectCount << 1);
        BodyState effect = new BodyState();
        effect.x = x; effect.y = y;
        effect.vx = vx; effect.vy = vy;
        effect.type = type;
        effects[effectCount++] = effect;
    }

    // Whether a cell lies within 5 units of the point.
    final boolean isOccupied(float x, float y) {
        for (int i = 0; i < cellCount; i++) {
            float dx = cells[i].posX - x, dy = cells[i].posY - y;
            if (dx * dx + dy * dy < 25f) return true;
        }
        return false;
    }

    /**
     * The group is registered at once; removeDead drops it from the list once it is empty.
     */
    final ParticleGroup newGroup() {
        if (groupCount == groups.length) groups = Arrays.copyOf(groups, groupCount << 1);
        ParticleGroup group = new ParticleGroup(this);
        groups[groupCount++] = group;
        return group;
    }

    final void addSpring(Spring spring) {
        if (springCount == springs.length) springs = Arrays.copyOf(springs, springCount << 1);
        springs[springCount++] = spring;
    }

    /**
     * n is read once, so a cell added during this step lies past n and is first handled in the
     * next step. Pressure must be zeroed before findContacts, because addContact adds each
     * contact's depth to it.
     */
    final void step() {
        int n = cellCount;
        // Pressure restarts each step: the walls add their part here, the contacts the rest.
        for (int i = 0; i < n; i++) {
            cells[i].pressure = 0f;
            cells[i].updateWallPressure();
        }
        findContacts();
        // Gravity goes into each group's impulse before the solver passes, so the contacts can
        // push against it in the same frame.
        if (gravityOn)
            for (int g = 0; g < groupCount; g++) groups[g].impulseY += 0.015f;
        pullSprings();
        for (int pass = 0; pass < 4; pass++) {
            for (int c = 0; c < contactCount; c++) {
                ContactSolver contact = contacts[c];
                int fMode = contact.first.mode, sMode = contact.second.mode;
                // A pair with a mode-3 cell and no mode-1 cell goes through update; every other
                // pair, including any pair with a mode-1 cell, goes through solveImpulses.
                if ((fMode == 3 || sMode == 3) && fMode != 1 && sMode != 1) contact.update();
                else contact.solveImpulses();
            }
            // The body constraint runs after each pass, not once at the end, so each pass starts
            // from constrained positions.
            if (walls)
                for (int i = 0; i < n; i++)
                    if (cells[i].body != null) cells[i].constrainToBody(this);
        }
        for (int c = 0; c < contactCount; c++) contacts[c].applyFriction();
        for (int i = 0; i < n; i++) cells[i].update(this);
        moveGroups();
        removeDead();
        moveEffects();
    }

    // Every pair closer than 8 units, but two immobile cells or two of one group, gets a contact.
    private void findContacts() {
        // The cells array may have grown since the last step, so gridNext is resized to match it.
        int n = cellCount;
        if (gridNext.length < n) gridNext = new int[cells.length];
        Arrays.fill(gridHead, -1);
        // Each cell is pushed onto the front of its bucket's list, so each list runs from the
        // highest index to the lowest. For example, a cell at (100, 50) goes into bucket 6 * 63 +
        // 12 = 390.
        for (int i = 0; i < n; i++) {
            int b = bucketY(cells[i]) * 63 + bucketX(cells[i]);
            gridNext[i] = gridHead[b];
            gridHead[b] = i;
        }
        contactCount = 0;
        for (int i = 0; i < n; i++) {
            Cell a = cells[i];
            int bx = bucketX(a), by = bucketY(a);
            // Buckets are 8 units wide, so the 3 x 3 block around a cell holds every cell within
            // the 8-unit contact range.
            for (int y = by - 1; y <= by + 1; y++) {
                if (y < 0 || y >= 45) continue;
                for (int x = bx - 1; x <= bx + 1; x++) {
                    if (x < 0 || x >= 63) continue;
                    for (int j = gridHead[y * 63 + x]; j != -1; j = gridNext[j]) {
                        Cell b = cells[j];
                        // Because of j <= i, each pair is tested once, from its lower index.
                        if (j <= i || a.mass == 0f && b.mass == 0f || a.body != null && a.body == b.body)
                            continue;
                        float dx = b.posX - a.posX, dy = b.posY - a.posY;
                        float d2 = dx * dx + dy * dy;
                        if (d2 < 64f) addContact(a, b, dx, dy, PS2.sqrt(d2));
                    }
                }
            }
        }
    }

    /**
     * A new ContactSolver is made only the first time a pool slot is used.
     */
    private void addContact(Cell a, Cell b, float dx, float dy, float d) {
        if (contactCount == contacts.length) contacts = Arrays.copyOf(contacts, contactCount << 1);
        ContactSolver contact = contacts[contactCount];
        if (contact == null) contact = contacts[contactCount] = new ContactSolver(random);
        contactCount++;
        contact.first = a;
        contact.second = b;
        // Two cells on one spot are parted sideways.
        contact.normalX = d > 0f ? dx / d : 1f;
        contact.normalY = d > 0f ? dy / d : 0f;
        // Depth runs from 1 when the two cells coincide to 0 at 8 units apart; at d = 4 it is 0.5.
        contact.depth = 1f - d * 0.125f;
        contact.accumulated = 0f;
        contact.alignment = random.nextFloat();
        contact.pending = true;
        // Relative velocity, for handleContact's kind-0 speed test.
        contact.dx = b.velX - a.velX;
        contact.dy = b.velY - a.velY;
        a.pressure += contact.depth;
        b.pressure += contact.depth;
        // Energy is temperature: each side moves toward the other at its own sizeFactor *
        // growthRate, and a cell with sizeFactor 0 takes part in no exchange.
        float ka = a.sizeFactor * a.growthRate, kb = b.sizeFactor * b.growthRate;
        if (ka != 0f && kb != 0f) {
            // Example: a at 100 and b at 20 give a flow of -0.4; with ka = 1, a drops to 99.6.
            float flow = (b.energy - a.energy) * 0.005f;
            a.energy += flow * ka;
            b.energy -= flow * kb;
        }
    }

    /**
     * Assuming clamp caps the value at 62, a cell at x 510 gives 63 and lands in the last column.
     */
    private static int bucketX(Cell cell) {
        return GameApplet.clamp((int) (cell.posX * 0.125f), 62);
    }

    private static int bucketY(Cell cell) {
        return GameApplet.clamp((int) (cell.posY * 0.125f), 44);
    }

    // Each spring closes part of the gap to its rest length and damps the pair's speed apart.
    private void pullSprings() {
        for (int i = 0; i < springCount; i++) {
            Cell a = springs[i].start, b = springs[i].end;
            float dx = b.posX - a.posX, dy = b.posY - a.posY;
            float d = PS2.sqrt(dx * dx + dy * dy);
            float m = a.mass + b.mass;
            if (d == 0f || m == 0f) continue;
            float nx = dx / d, ny = dy / d;
            float lambda = ((d - springs[i].restLength) * 0.05f
                    + ((b.velX - a.velX) * nx + (b.velY - a.velY) * ny) * 0.5f) / m;
            a.velX += nx * lambda * a.mass;
            a.velY += ny * lambda * a.mass;
            b.velX -= nx * lambda * b.mass;
            b.velY -= ny * lambda * b.mass;
        }
    }

    // A group moves by its impulse and turns by its torque; its cells follow it.
    private void moveGroups() {
        for (int g = 0; g < groupCount; g++) {
            ParticleGroup group = groups[g];
            group.centerX += group.impulseX;
            group.centerY += group.impulseY;
            float cos = (float) Math.cos(group.torque), sin = (float) Math.sin(group.torque);
            for (int i = 0; i < group.size; i++) {
                Cell cell = group.particles[i];
                float rx = cell.offsetX * cos - cell.offsetY * sin;
                float ry = cell.offsetX * sin + cell.offsetY * cos;
                cell.offsetX = rx;
                cell.offsetY = ry;
                cell.posX = group.centerX + rx;
                cell.posY = group.centerY + ry;
                cell.velX = group.impulseX - ry * group.torque;
                cell.velY = group.impulseY + rx * group.torque;
            }
        }
    }

    /**
     * Groups are pruned before springs and cells are compacted. Each compaction keeps the
     * surviving items in order and nulls the freed tail.
     */
    private void removeDead() {
        for (int g = 0; g < groupCount; g++) groups[g].pruneMarked();
        int kept = 0;
        for (int g = 0; g < groupCount; g++)
            if (!groups[g].empty) groups[kept++] = groups[g];
        Arrays.fill(groups, kept, groupCount, null);
        groupCount = kept;
        kept = 0;
        for (int i = 0; i < springCount; i++)
            if (!springs[i].start.dead && !springs[i].end.dead) springs[kept++] = springs[i];
        Arrays.fill(springs, kept, springCount, null);
        springCount = kept;
        kept = 0;
        for (int i = 0; i < cellCount; i++)
            if (!cells[i].dead) cells[kept++] = cells[i];
        Arrays.fill(cells, kept, cellCount, null);
        cellCount = kept;
    }

    /**
     * state counts an effect's moves; it is dropped right after its 30th move.
     */
    private void moveEffects() {
        int kept = 0;
        for (int i = 0; i < effectCount; i++) {
            BodyState effect = effects[i];
            effect.x += effect.vx;
            effect.y += effect.vy;
            if (++effect.state < 30) effects[kept++] = effect;
        }
        Arrays.fill(effects, kept, effectCount, null);
        effectCount = kept;
    }

    // The field as it is shared: every cell's kind, position, energy and variant, then each group
    // and each spring by the indices of its cells.
    final void writeTo(ByteStream out) {
        // An identity map keeps cells apart even if two of them compare equal.
        IdentityHashMap<Cell, Integer> index = new IdentityHashMap<>();
        out.writeInt(cellCount);
        for (int i = 0; i < cellCount; i++) {
            Cell cell = cells[i];
            index.put(cell, i);
            out.writeByte(cell.kind);
            out.writeInt(Float.floatToIntBits(cell.posX));
            out.writeInt(Float.floatToIntBits(cell.posY));
            out.writeInt(Float.floatToIntBits(cell.energy));
            out.writeByte(cell.variant);
        }
        out.writeInt(groupCount);
        for (int g = 0; g < groupCount; g++) {
            out.writeInt(groups[g].size);
            // Every group particle and spring end has to be among the first cellCount cells, or
            // index.get finds no number for it.
            for (int i = 0; i < groups[g].size; i++) out.writeInt(index.get(groups[g].particles[i]));
        }
        out.writeInt(springCount);
        for (int i = 0; i < springCount; i++) {
            out.writeInt(index.get(springs[i].start));
            out.writeInt(index.get(springs[i].end));
            out.writeInt(Float.floatToIntBits(springs[i].restLength));
        }
    }

    // Adds a field written by writeTo.
    final void readFrom(ByteStream in) {
        // Cells are appended, while the indices read below are taken as absolute positions in
        // cells. They therefore match only when this world started empty, as it does in openLevel.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int kind = in.readByte();
            float x = Float.intBitsToFloat(in.readInt());
            // x has already been read, so the next read is y, in the order writeTo wrote them.
            Cell cell = createCell(x, Float.intBitsToFloat(in.readInt()), kind);
            cell.energy = Float.intBitsToFloat(in.readInt());
            cell.variant = in.readByte();
            addCell(cell);
        }
        for (int g = in.readInt(); g > 0; g--) {
            ParticleGroup group = newGroup();
            for (int i = in.readInt(); i > 0; i--) group.addParticle(cells[in.readInt()]);
            // The centre is computed once, after every particle of the group is in.
            group.recomputeCentroid();
        }
        for (int i = in.readInt(); i > 0; i--) {
            Spring spring = new Spring(random, cells[in.readInt()], cells[in.readInt()]);
            spring.restLength = Float.intBitsToFloat(in.readInt());
            addSpring(spring);
        }
    }
}
