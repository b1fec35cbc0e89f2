/**
 * Holds a set of Cell particles that move as one body, tracking their centroid, combined mass
 * terms and each cell's offset from the centroid. Cells join through addParticle or addParticles,
 * which also point each cell's body back to this group. recomputeCentroid must run after
 * membership changes so that offsets, totalMass and momentOfInertia match the current cells.
 * applyImpulse accumulates linear and angular impulse from a force at a point. splitByPlane,
 * splitIntoClusters and pruneMarked break the group apart, handing the extra pieces to new groups
 * from the shared GroupFactory.
 */
final class ParticleGroup {
    int tag;
    Cell[] particles;
    int size;
    float centerX;
    float centerY;
    float impulseX;
    float impulseY;
    float weight;
    float torque;
    float totalMass;
    float momentOfInertia;
    float velocityX;
    float velocityY;
    float accelX;
    float stiffness;
    boolean empty;
    boolean dirty;
    GroupFactory factory;

    ParticleGroup(GroupFactory factory) {
        this.factory = factory;
        // Starts with room for 10 cells; the array grows on demand, and size, not the array's
        // length, counts the members.
        this.particles = new Cell[10];
    }

    final void addParticle(Cell cell) {
        // Groups are capped at 9999 cells; a cell added beyond that is dropped without being
        // linked to this group.
        if (this.size == 9999) {
            return;
        }
        // Growth doubles one past the current size, because + binds tighter than <<: a full array
        // of 10 is replaced by one of 22.
        if (this.particles.length < this.size + 1) {
            Cell[] grown = new Cell[this.size + 1 << 1];
            System.arraycopy(this.particles, 0, grown, 0, this.size);
            this.particles = grown;
        }
        this.particles[this.size++] = cell;
        cell.body = this;
        // The offset uses the current centre, which stays stale until recomputeCentroid runs
        // again.
        cell.offsetX = cell.posX - this.centerX;
        cell.offsetY = cell.posY - this.centerY;
    }

    private void addParticles(Cell[] cells, int amount) {
        // Like addParticle, but the batch is truncated to fit under the 9999 cap: with size 9990
        // and amount 20, only the first 9 cells are added.
        if (this.size + amount > 9999) {
            amount = 9999 - this.size;
        }
        if (this.particles.length < this.size + amount) {
            Cell[] grown = new Cell[this.size + amount << 1];
            System.arraycopy(this.particles, 0, grown, 0, this.size);
            this.particles = grown;
        }
        for (int i = 0; i < amount; ++i) {
            Cell cell = cells[i];
            this.particles[this.size++] = cell;
            cell.body = this;
            cell.offsetX = cell.posX - this.centerX;
            cell.offsetY = cell.posY - this.centerY;
        }
    }

    /**
     * The centre is the plain average of the cell positions, so every cell counts equally whatever
     * its mass; offsets and the inertia term are then rebuilt from that centre.
     */
    final void recomputeCentroid() {
        this.centerX = 0.0f;
        this.centerY = 0.0f;
        this.weight = 0.0f;
        this.totalMass = 0.0f;
        int i = 0;
        while (i < this.size) {
            Cell cell = this.particles[i];
            this.centerX += cell.posX;
            this.centerY += cell.posY;
            // After the inversion totalMass is the reciprocal of the summed inverse masses.
            this.totalMass += 1.0f / cell.mass;
            ++i;
        }
        this.totalMass = 1.0f / this.totalMass;
        float inverseSize = 1.0f / this.size;
        this.centerX *= inverseSize;
        this.centerY *= inverseSize;
        this.momentOfInertia = 0.0f;
        int j = 0;
        while (j < this.size) {
            Cell cell = this.particles[j];
            cell.offsetX = cell.posX - this.centerX;
            cell.offsetY = cell.posY - this.centerY;
            // Each cell adds its squared distance from the centre plus the constant 0.1666666,
            // divided by its mass; the sum is inverted below, so momentOfInertia holds a
            // reciprocal just like totalMass.
            this.momentOfInertia += (cell.offsetX * cell.offsetX + cell.offsetY * cell.offsetY + 0.1666666f) / cell.mass;
            ++j;
        }
        this.momentOfInertia = 1.0f / this.momentOfInertia;
    }

    final void applyImpulse(float pointX, float pointY, float forceX, float forceY) {
        // Impulses add up across calls and nothing here resets them. The torque term is the 2D
        // cross product of the lever arm with the force: a force (0,1) applied 2 units right of
        // the centre adds 2 * momentOfInertia.
        this.impulseX += forceX * this.totalMass;
        this.impulseY += forceY * this.totalMass;
        this.torque += ((pointX - this.centerX) * forceY - (pointY - this.centerY) * forceX) * this.momentOfInertia;
    }

    final void splitByPlane(float pointX, float pointY, float normalX, float normalY) {
        // The clone keeps the member list, because the loop below nulls every slot and unlinks
        // each cell's body before the cells are redistributed.
        Cell[] previous = this.particles.clone();
        int total = this.size;
        Cell[] front = new Cell[total];
        int frontCount = 0;
        Cell[] back = new Cell[total];
        int backCount = 0;
        while (this.size > 0) {
            int last = this.size - 1;
            this.particles[last].body = null;
            this.particles[last] = null;
            --this.size;
        }
        for (int i = 0; i < total; ++i) {
            Cell cell = previous[i];
            // The sign of the dot product with the normal decides the side; a cell lying exactly
            // on the plane goes to the back set.
            if ((cell.posX - pointX) * normalX + (cell.posY - pointY) * normalY > 0.0f) {
                front[frontCount++] = cell;
            } else {
                back[backCount++] = cell;
            }
        }
        // If nothing lies in front, every cell returns to this group. Otherwise this group keeps
        // the front cells and a new factory group takes the back ones, so this group keeps cells
        // whenever any exist. Both pieces are marked dirty so that the next pruneMarked reclusters
        // them.
        if (frontCount == 0) {
            this.addParticles(back, backCount);
        } else {
            this.addParticles(front, frontCount);
            if (backCount != 0) {
                ParticleGroup other = this.factory.newGroup();
                other.addParticles(back, backCount);
                other.recomputeCentroid();
                other.dirty = true;
            }
        }
        this.recomputeCentroid();
        this.dirty = true;
    }

    // Regroups the particles into clusters of neighbours closer than 8 units;
    // the first cluster stays in this group, every other one gets a new group.
    final void splitIntoClusters() {
        // Insertion sort by posY ascending, so the neighbour scans below can stop once the
        // vertical gap passes 8 units.
        for (int i = 1; i < this.size; ++i) {
            Cell cell = this.particles[i];
            if (this.particles[i - 1].posY > cell.posY) {
                int j = i;
                do {
                    this.particles[j] = this.particles[j - 1];
                } while (--j > 0 && this.particles[j - 1].posY > cell.posY);
                this.particles[j] = cell;
            }
        }
        // The sorted copy is taken before the slots are cleared; indices into assigned and reached
        // refer to this copy.
        Cell[] sorted = this.particles.clone();
        int total = this.size;
        boolean[] assigned = new boolean[total];
        boolean[] reached = new boolean[total];
        Cell[] cluster = new Cell[total];
        while (this.size > 0) {
            int last = this.size - 1;
            this.particles[last].body = null;
            this.particles[last] = null;
            --this.size;
        }
        boolean first = true;
        while (true) {
            boolean found = false;
            for (int j = 0; j < total; ++j) {
                reached[j] = false;
            }
            // The lowest unassigned index seeds the next cluster. Once every cell is assigned the
            // method returns, which also happens at once for an empty group.
            for (int k = 0; k < total; ++k) {
                if (!assigned[k]) {
                    reached[k] = true;
                    found = true;
                    break;
                }
            }
            if (!found) {
                return;
            }
            int clusterSize = 0;
            // Each pass takes every reached but unassigned cell into the cluster and marks the
            // unassigned cells within 8 units of it (squared distance below 64) as reached. Passes
            // repeat until one adds nothing. Because a pass scans upward, cells in a column at y
            // 0, 5 and 12 are all taken in one pass: 0 reaches 5, then 5 reaches 12.
            while (found) {
                found = false;
                for (int k = 0; k < total; ++k) {
                    if (!assigned[k] && reached[k]) {
                        found = true;
                        for (int l = k + 1; l < total; ++l) {
                            if (!assigned[l] && !reached[l]) {
                                float dy;
                                // Since cells are sorted by y, a forward cell more than 8 above
                                // ends this scan; the backward scan below stops at a gap under -8.
                                if ((dy = sorted[l].posY - sorted[k].posY) > 8.0f) {
                                    break;
                                }
                                float dx;
                                if (((dx = sorted[l].posX - sorted[k].posX) < 8.0f || dx > -8.0f) && (dy < 8.0f || dy > -8.0f)
                                        && dx * dx + dy * dy < 64.0f) {
                                    reached[l] = true;
                                }
                            }
                        }
                        for (int l = k - 1; l >= 0; --l) {
                            if (!assigned[l] && !reached[l]) {
                                float dy;
                                if ((dy = sorted[l].posY - sorted[k].posY) < -8.0f) {
                                    break;
                                }
                                float dx;
                                if (((dx = sorted[l].posX - sorted[k].posX) < 8.0f || dx > -8.0f) && (dy < 8.0f || dy > -8.0f)
                                        && dx * dx + dy * dy < 64.0f) {
                                    reached[l] = true;
                                }
                            }
                        }
                        cluster[clusterSize++] = sorted[k];
                        assigned[k] = true;
                    }
                }
            }
            // The first cluster refills this group and each later one goes to a fresh factory
            // group; every cluster inherits this group's accumulated impulse and torque.
            ParticleGroup group = first ? this : this.factory.newGroup();
            group.addParticles(cluster, clusterSize);
            group.recomputeCentroid();
            group.impulseX = this.impulseX;
            group.impulseY = this.impulseY;
            group.torque = this.torque;
            first = false;
        }
    }

    final void pruneMarked() {
        boolean removedAny = false;
        boolean needsSplit = false;
        int n = 0;
        while (n < this.size) {
            // Dead cells are removed in place by shifting the tail left; n is stepped back so that
            // the cell moved into this slot is checked next.
            if (this.particles[n].dead) {
                // The connectivity test runs on each removal only until one reports a break. It
                // runs before the dead cell is unlinked, so the index still names that cell.
                if (!needsSplit) {
                    needsSplit = this.disconnectsNeighbours(n);
                }
                removedAny = true;
                int index = n--;
                this.particles[index].body = null;
                this.particles[index] = null;
                if (index < this.size - 1) {
                    System.arraycopy(this.particles, index + 1, this.particles, index, this.size - index - 1);
                }
                --this.size;
            }
            ++n;
        }
        this.empty = this.size == 0;
        if (this.empty) {
            return;
        }
        // Reclustering happens when a removal may have cut the group apart or a plane split marked
        // it dirty; the centroid is rebuilt after any removal.
        if (removedAny || this.dirty) {
            if (needsSplit || this.dirty) {
                this.splitIntoClusters();
            }
            this.recomputeCentroid();
        }
        this.dirty = false;
    }

    // Checks whether the neighbours within 10 units of the given particle stay
    // connected to each other (within 8 units) once that particle is gone.
    private boolean disconnectsNeighbours(int index) {
        Cell removed = this.particles[index];
        // Both arrays have room for every cell other than the removed one.
        Cell[] neighbours = new Cell[this.size - 1];
        boolean[] reached = new boolean[this.size - 1];
        int neighbourCount = 0;
        for (int i = 0; i < this.size; ++i) {
            if (index != i) {
                Cell other = this.particles[i];
                float dx = other.posX - removed.posX;
                float dy = other.posY - removed.posY;
                // Neighbours are the cells whose squared distance to the removed cell is below
                // 100, that is, within 10 units.
                if ((dx < 10.0f || dx > -10.0f) && (dy < 10.0f || dy > -10.0f) && dx * dx + dy * dy < 100.0f) {
                    neighbours[neighbourCount++] = other;
                }
            }
        }
        // A cell with no neighbours cannot disconnect anything, so no break is reported.
        if (neighbourCount == 0) {
            return false;
        }
        // Flood fill from the first neighbour: each reached neighbour marks the others within 8
        // units, then is set to null and counted off, so it is expanded only once.
        reached[0] = true;
        int remaining = neighbourCount;
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < neighbourCount; ++i) {
                Cell current;
                if (reached[i] && (current = neighbours[i]) != null) {
                    for (int j = 0; j < neighbourCount; ++j) {
                        Cell other;
                        if ((other = neighbours[j]) != null && i != j) {
                            float dx = other.posX - current.posX;
                            float dy = other.posY - current.posY;
                            if ((dx < 8.0f || dx > -8.0f) && (dy < 8.0f || dy > -8.0f)
                                    && dx * dx + dy * dy < 64.0f) {
                                reached[j] = true;
                            }
                        }
                    }
                    neighbours[i] = null;
                    --remaining;
                    changed = true;
                }
            }
        }
        // Any neighbour never reached leaves remaining above zero. For example, neighbours at
        // (-6,0) and (6,0) around a cell at (0,0) are 12 apart, so remaining ends at 1 and the
        // result is true.
        return remaining != 0;
    }
}
