/**
 * Simulates one cell moving and changing inside the region 0..504 by 0..360 that the wall tests
 * use. reset gives each of the nineteen kinds (0 to 18) its mass, growth, size and energy presets.
 * update advances one step: energy drift, then wall response, a speed clamp, kind-specific
 * transformations, heating and finally motion. constrainToBody resolves wall contact for cells
 * bound into a ParticleGroup. update reaches into GroupFactory to create, add and link cells,
 * spawn effects and scan factory.cells for neighbours. State carried between steps includes
 * energy, prevEnergy, active and fuseTimer; tension builds up across constrainToBody calls and is
 * cleared only at the end of update.
 */
final class Cell {
    float posX, posY;
    /**
     * In this class, read only by kind 15 as the place where a pending effect 7 appears; reset
     * sets it to 0.
     */
    float targetX, targetY;
    float velX, velY;
    /**
     * Raised by updateWallPressure near walls and compared in update against 1.3 and 1.4 to gate
     * energy drift, activation and pending effects; in this class only reset lowers it.
     */
    float pressure;
    /**
     * Read here only by kind 11, which sets variant 1 on a pending fire while density is below
     * 1.4.
     */
    float density;
    float drag;
    float turnRate, slip;
    float mass;           // zero mass cells never move
    float damping;
    /**
     * Kind 8 treats a squared length of this vector above 0.1 as jitter that can trigger effect 3.
     */
    float wobbleX, wobbleY;
    /**
     * Selects the presets in reset and the behaviour in update; a value outside 0 to 18 keeps the
     * defaults, so mass stays 0 and the cell is immobile.
     */
    int kind;
    /**
     * Kind 12 uses it as the kind of the cells it emits; kind 11 sets it to 1 and kind 15 starts
     * at 4.
     */
    int variant;
    int mode;             // 3 = no wall bounce and no position update

    /**
     * Derived from energy in update for kinds 0, 2, 3, 8, 11, 14 and 16.
     */
    int level, spawnCount;
    boolean dead;
    /**
     * Consumed by kinds 0, 11 and 15; kind 0 keeps it set until pressure falls below 1.3.
     */
    boolean pendingFire;
    /**
     * False for kinds 4, 13 and 18; gravity also needs factory.gravityOn.
     */
    private boolean gravityEnabled;
    boolean pulls;
    boolean absorbing;
    /**
     * On/off state with hysteresis for kinds 2, 7 and 14, and the armed flag of kind 13; while
     * true, update heats energy toward 960.
     */
    boolean active;
    /**
     * Only kind 11 clears it; a kind 10 blast does not split a group through a cell that is not
     * collidable.
     */
    private boolean collidable;
    boolean dissolvable;
    boolean splits;

    float restitution;
    float phase;
    /**
     * Energy at the end of the previous update, used by kind 5 to detect a downward crossing of
     * 80; early returns in update leave it unchanged.
     */
    private float prevEnergy;
    /**
     * Clamped to -220..1600 at the start of update when sizeFactor is nonzero; most kind changes
     * are thresholds on it.
     */
    float energy;
    /**
     * growthRate and sizeFactor scale every energy change in update; a sizeFactor of 0 (kinds 1,
     * 6, 12 and the defaults) turns the drift off.
     */
    float growthRate;
    float sizeFactor;

    ParticleGroup body;   // group this cell belongs to, or null
    float offsetX;
    float offsetY, pushY;
    float bias;

    /**
     * Accumulated normal wall impulse for the current step: built up by constrainToBody and
     * cleared at the end of update.
     */
    private float tension;
    /**
     * 0 while kind 13 is unarmed; once armed it counts up each update, and the cell explodes when
     * it passes 12.
     */
    private int fuseTimer;

    PS2 random;

    /**
     * Delegates to reset, so a constructed cell and a reset one start from the same state; the
     * generator is kept across resets.
     */
    Cell(PS2 random, float x, float y, int kind) {
        this.random = random;
        reset(x, y, kind);
    }

    // Reset every field and apply the defaults of the given kind.
    final void reset(float x, float y, int kind) {
        this.posX = x; this.posY = y;
        this.kind = kind;

        // Common defaults come first; each case below overrides only what differs and returns, so
        // no case falls through.
        variant = 0;
        body = null;
        offsetX = 0f; offsetY = 0f; pushY = 0f; bias = 0f;
        velX = 0f; velY = 0f;
        wobbleX = 0f; wobbleY = 0f;
        mass = 0f; targetX = 0f; targetY = 0f;
        level = 0; drag = 0f; pressure = 0f; phase = 0f; tension = 0f;
        turnRate = 0f; slip = 0f; density = 0f;

        gravityEnabled = true; pulls = false;
        absorbing = false; pendingFire = false;
        active = false; splits = false;
        dead = false; collidable = true;
        dissolvable = false;

        // Both start at 26, the value the drift pulls toward, so a fresh kind 5 cell cannot
        // register a downward crossing of 80 on its first update.
        prevEnergy = 26f;
        energy = 26f;

        restitution = 1f; fuseTimer = 0;
        sizeFactor = 0f; growthRate = 0f;

        mode = 0;
        damping = 0f;

        // Kinds 1, 6 and 12 keep mass 0 and are therefore immobile; kinds 4, 13 and 18 get large
        // mass, no gravity and mode 2.
        switch (kind) {
            case 0:
                mass = 1f;
                damping = 0.5f;
                growthRate = 0.8f;
                sizeFactor = 0.25f;
                // Starts above 1.4, so energy drift and the pending effect stay off until pressure
                // drops.
                pressure = 1.6f;
                dissolvable = true;
                return;

            case 1:
                mode = 1;
                return;

            case 2:
                mass = 1.5f;
                damping = 0.75f;
                growthRate = 0.4f;
                sizeFactor = 0.5f;
                restitution = 0.96f;
                dissolvable = true;
                return;

            case 3:
                mass = 0.5f;
                damping = 1f;
                growthRate = 1.4f;
                sizeFactor = 0.5f;
                // 1200 / 60 = 20, clamped to 6 in update, which matches the preset level.
                energy = 1200f;
                level = 6;
                dissolvable = true;
                return;

            case 4:
                mass = 6f;
                damping = 0.5f;
                gravityEnabled = false;
                mode = 2;
                growthRate = 0.1f;
                sizeFactor = 16f;
                energy = 100f;
                return;

            case 5:
                mass = 1.4f;
                damping = 0.75f;
                growthRate = 0.4f;
                sizeFactor = 0.5f;
                dissolvable = true;
                return;

            case 6:
                mode = 1;
                absorbing = true;
                return;

            case 7:
                mass = 1.4f;
                damping = 0.5f;
                mode = 3;
                growthRate = 0.3f;
                sizeFactor = 0.9f;
                restitution = 0.99f;
                dissolvable = true;
                return;

            case 8:
                mass = 0.15f;
                damping = 1f;
                growthRate = 4f;
                sizeFactor = 0.6f;
                pulls = true;
                dissolvable = true;
                return;

            case 9:
                mass = 1.2f;
                damping = 0.5f;
                mode = 3;
                growthRate = 0.6f;
                sizeFactor = 0.25f;
                // Below 0, so this kind only converts back to kind 0 after being heated past 0.
                energy = -14f;
                dissolvable = true;
                return;

            case 10:
                mass = 0.625f;
                damping = 0.5f;
                mode = 3;
                growthRate = 0.9f;
                sizeFactor = 0.8f;
                dissolvable = true;
                return;

            case 11:
                mass = 0.2f;
                damping = 0.5f;
                mode = 3;
                growthRate = 5f;
                sizeFactor = 0.5f;
                collidable = false;
                dissolvable = true;
                return;

            case 12:
                mode = 1;
                return;

            case 13:
                mass = 6f;
                damping = 0.5f;
                gravityEnabled = false;
                mode = 2;
                growthRate = 0.1f;
                sizeFactor = 16f;
                restitution = 0.85f;
                return;

            case 14:
                mass = 1.05f;
                damping = 0.5f;
                mode = 3;
                growthRate = 0.3f;
                sizeFactor = 0.4f;
                restitution = 0.995f;
                dissolvable = true;
                return;

            case 15:
                mass = 0.9f;
                damping = 0.5f;
                growthRate = 0.9f;
                sizeFactor = 0.25f;
                variant = 4;
                return;

            case 16:
                mass = 0.6f;
                damping = 0.5f;
                growthRate = 1.3f;
                sizeFactor = 0.4f;
                dissolvable = true;
                splits = true;
                return;

            case 17:
                mass = 1.25f;
                damping = 0.3f;
                growthRate = 0.6f;
                sizeFactor = 0.16f;
                // Below -195, so the cell stays kind 17 until it warms past that threshold.
                energy = -208f;
                dissolvable = true;
                return;

            case 18:
                mass = 8f;
                damping = 0.5f;
                gravityEnabled = false;
                mode = 2;
                growthRate = 0.08f;
                sizeFactor = 18f;
                return;
        }
    }

    // Raises the pressure of cells close to the walls and corners.
    final void updateWallPressure() {
        // Edge bands lie within 4 units of each side; each unit of penetration adds 0.25, e.g.
        // posX 2 at posY 100 adds (4 - 2) * 0.25 = 0.5. The ranges leave out the corners, which
        // the block below handles.
        if (posY > 9f && posY < 351f) {
            if (posX < 4f) {
                pressure += (4f - posX) * 0.25f;
            } else if (posX > 500f) {
                pressure += (posX - 500f) * 0.25f;
            }
        }
        if (posX > 9f && posX < 495f) {
            if (posY < 4f) {
                pressure += (4f - posY) * 0.25f;
            } else if (posY > 356f) {
                pressure += (posY - 356f) * 0.25f;
            }
        }

        // Corners measure the distance to the points (9,9), (495,9), (9,351) and (495,351) and add
        // 0.25 per unit beyond 5; e.g. posX = posY = 3 gives dx = dy = 6, sqrt(72) ≈ 8.49, adding
        // about 0.87.
        float dx = 0f, dy = 0f;
        if (posX < 9f) {
            if (posY > 351f) { dx = 9f - posX; dy = 351f - posY; }
            else if (posY < 9f) { dx = 9f - posX; dy = 9f - posY; }
        } else if (posX > 495f) {
            if (posY > 351f) { dx = 495f - posX; dy = 351f - posY; }
            else if (posY < 9f) { dx = 495f - posX; dy = 9f - posY; }
        }
        float d2;
        if ((dx != 0f || dy != 0f) && (d2 = dx * dx + dy * dy) > 25f) {
            pressure += (PS2.sqrt(d2) - 5f) * 0.25f;
        }
    }

    /**
     * Advances the cell one step in a fixed order: drift, mobility and walls, speed clamp, kind
     * rules, heating, then motion. It marks dead instead of removing anything.
     */
    final void update(GroupFactory factory) {
        // Energy drifts toward 26, but only while pressure is below 1.4.
        if (sizeFactor != 0f) {
            if (energy < -220f) energy = -220f;
            if (energy > 1600f) energy = 1600f;
            float dE = (26f - energy) * 0.00005f * sizeFactor * growthRate;
            if (pressure < 1.4f) {
                energy += (1.4f - pressure) * dE;
            }
        }

        if (mass == 0f) {
            // Immobile cells; kind 12 now and then emits a new cell next to itself.
            if (kind == 12 && random.nextFloat() > 0.6f) {
                // About 40 percent of updates pick a random direction, scale it to length 6 and
                // emit a cell of kind variant there, moving outward at 0.02 times the offset
                // (speed 0.12). If that spot is outside the inner margin or occupied, the mirrored
                // spot is tried.
                float ax = random.nextFloatBetween(-6f, 6f);
                float ay = random.nextFloatBetween(-6f, 6f);
                float d2 = ax * ax + ay * ay;
                // Skips the zero vector, which would divide by zero.
                if (d2 > 0f) {
                    float s = 6f / (PS2.sqrt(d2));
                    float dx = ax * s, dy = ay * s;
                    float nx = posX + dx, ny = posY + dy;
                    if (nx > 2f && nx < 502f && ny > 2f && ny < 358f
                            && !factory.isOccupied(nx, ny)) {
                        Cell c = factory.createCell(nx, ny, variant);
                        c.velX = dx * 0.02f; c.velY = dy * 0.02f;
                        factory.addCell(c);
                    } else if ((nx -= dx * 2f) > 2f && nx < 502f
                            && (ny -= dy * 2f) > 2f && ny < 358f
                            && !factory.isOccupied(nx, ny)) {
                        Cell c = factory.createCell(nx, ny, variant);
                        c.velX = -dx * 0.02f; c.velY = -dy * 0.02f;
                        factory.addCell(c);
                    }
                }
            }
            // Immobile cells stay at rest and skip the walls, the kind rules and the prevEnergy
            // and tension updates at the end.
            velX = 0f; velY = 0f;
            return;
        } else {
            // Push moving cells back from the walls, or remove them once outside.
            if (factory.walls) {
                // Mode 3 cells are not pushed here.
                if (mode != 3) {
                    float nx = 0f, ny = 0f;
                    float overlap = 0f;
                    // Edges use a 2-unit margin; corner regions use the distance to the points
                    // (5,5), (499,5), (5,355) and (499,355), with penetration counted beyond 3
                    // units.
                    if (posY > 5f && posY < 355f) {
                        if (posX < 2f) { nx = 1f; overlap = 2f - posX; }
                        else if (posX > 502f) { nx = -1f; overlap = posX - 502f; }
                    } else if (posX > 5f && posX < 499f) {
                        if (posY < 2f) { ny = 1f; overlap = 2f - posY; }
                        else if (posY > 358f) { ny = -1f; overlap = posY - 358f; }
                    } else {
                        float dx = 0f, dy = 0f;
                        if (posX < 5f) {
                            if (posY > 355f) { dx = 5f - posX; dy = 355f - posY; }
                            else if (posY < 5f) { dx = 5f - posX; dy = 5f - posY; }
                        } else if (posX > 499f) {
                            if (posY > 355f) { dx = 499f - posX; dy = 355f - posY; }
                            else if (posY < 5f) { dx = 499f - posX; dy = 5f - posY; }
                        }
                        float d2;
                        if ((dx != 0f || dy != 0f) && (d2 = dx * dx + dy * dy) > 9f) {
                            float d = PS2.sqrt(d2);
                            overlap = d - 3f;
                            float inv = 1f / d;
                            nx = dx * inv; ny = dy * inv;
                        }
                    }
                    // Example: approach -1 and overlap 1 give spring 0.25; the normal speed -0.75
                    // becomes -0.75 - 1.25 * -0.75 = +0.1875, a weak outward bounce.
                    if (overlap > 0f) {
                        float spring = overlap * 0.25f;
                        float approach = velX * nx + velY * ny;
                        velX += spring * nx;
                        velY += spring * ny;
                        if (spring + approach < 0f) {  // damp remaining motion into the wall
                            velX -= nx * (spring + approach) * 1.25f;
                            velY -= ny * (spring + approach) * 1.25f;
                        }
                        // approach is still the normal speed from before the push. Tangential
                        // speed drops by at most 0.2 of its size, so a slide within that bound
                        // stops outright.
                        if (factory.friction) {  // limit tangential velocity
                            if (approach < 0f) approach = -approach;
                            approach *= 0.2f;
                            float t = velX * (-ny) + velY * nx;
                            t = t > approach ? approach : t < -approach ? -approach : t;
                            velX -= t * (-ny);
                            velY -= t * nx;
                        }
                    }
                }
            } else {
                // With walls off, a cell outside the region is marked dead and returns before
                // moving.
                if (posX < 0f || posY < 0f || posX > 504f || posY > 360f) {
                    dead = true;
                    return;
                }
            }

            // Clamp speed to 3
            float sp2 = velX * velX + velY * velY;
            // Example: velocity (4, 3) has sp2 25 and s = 0.6, giving (2.4, 1.8).
            if (sp2 > 9f) {
                float s = 3f / PS2.sqrt(sp2);
                velX *= s; velY *= s;
            }

            // One draw serves every test in a case, so outcomes in a case exclude each other; e.g.
            // kind 2 dies above 0.9995 and otherwise emits above 0.98.
            float r = random.nextFloat();
            switch (kind) {
                case 0:
                    // Above 100 the cell becomes kind 4, keeping its velocity and gaining twice
                    // the new cell's sizeFactor; kind 4 turns back below 40, so the two kinds
                    // switch with a gap between thresholds.
                    if (energy > 100f) {
                        Cell t = factory.createCell(posX, posY, 4);
                        t.velX = velX; t.velY = velY;
                        t.energy = energy + 2f * t.sizeFactor;
                        factory.addCell(t);
                        factory.spawnEffect(posX, posY, velX, velY, 2);
                        dead = true;
                    } else if (energy < 0f) {
                        // Turn into kind 9 and join the group of a nearby kind 9 cell, or a new one.
                        Cell frozen = factory.createCell(posX, posY, 9);
                        frozen.energy = energy - frozen.sizeFactor;
                        frozen.velX = velX; frozen.velY = velY;
                        factory.addCell(frozen);
                        // The tag is built from the landing position. Kind 9 neighbours closer
                        // than sqrt(20) get their group's tag set to it. Neighbours within 8
                        // whose group carries the tag are then not chosen as the anchor.
                        int landingTag = (int) (frozen.posX * 65535f + frozen.posY * 255f);
                        // If several neighbours qualify, the last one in factory.cells wins; with
                        // none, a new group is made.
                        ParticleGroup anchor = null;
                        for (int i = 0; i < factory.cellCount; i++) {
                            Cell c = factory.cells[i];
                            if (c.kind == 9 && frozen != c) {
                                float d2 = (c.posX - frozen.posX) * (c.posX - frozen.posX)
                                        + (c.posY - frozen.posY) * (c.posY - frozen.posY);
                                if (d2 < 64f) {
                                    if (d2 < 20f) {
                                        c.body.tag = landingTag;
                                    } else if (c.body.tag != landingTag) {
                                        anchor = c.body;
                                    }
                                }
                            }
                        }
                        if (anchor == null) anchor = factory.newGroup();
                        anchor.addParticle(frozen);
                        anchor.recomputeCentroid();
                        dead = true;
                    } else {
                        // Level is energy / 20 and is not clamped; the threshold 0.994 + 0.002 *
                        // (4 - level) is 0.994 at level 4 and 0.998 at level 2, so warmer cells
                        // emit more often.
                        level = (int) (energy / 20f);
                        if (r > 0.994f + 0.002f * (4 - level)) {
                            factory.spawnEffect(posX, posY, velX, velY, 2);
                        }
                        // A pending fire waits across updates until pressure falls below 1.3.
                        if (pendingFire && pressure < 1.3f) {
                            pendingFire = false;
                            factory.spawnEffect(posX, posY, velX, velY, 0);
                        }
                    }
                    break;

                case 2:
                    level = (int) (energy / 60f);
                    if (level > 6) level = 6; else if (level < 0) level = 0;
                    // Hysteresis: high pressure or energy under 10 switches it off, only energy
                    // above 320 switches it on, and between these active keeps its value.
                    if (pressure > 1.4f || energy < 10f) active = false;
                    else if (energy > 320f) active = true;
                    if (active) {
                        if (r > 0.9995f) dead = true;
                        else if (r > 0.98f) factory.spawnEffect(posX, posY, velX, velY, 1);
                    }
                    // Overheat death: at energy 740, s = 1 and the threshold is 0.997, a 0.3
                    // percent chance per update.
                    if (energy > 240f) {
                        float s = (energy - 240f) * 0.002f;
                        if (r > 1f - s * s * 0.003f) dead = true;
                    }
                    break;

                case 3:
                    level = (int) (energy / 60f);
                    if (level > 6) level = 6; else if (level < 0) level = 0;
                    // At level 6 the threshold is 0.99 (a 1 percent chance); each level lower
                    // raises it by 0.002.
                    if (r > 0.99f + 0.002f * (6 - level)) {
                        factory.spawnEffect(posX, posY, velX, velY, 1);
                    }
                    break;

                case 4:
                    if (energy < 40f) {
                        Cell t = factory.createCell(posX, posY, 0);
                        t.velX = velX; t.velY = velY;
                        t.energy = energy - 2f * t.sizeFactor;
                        factory.addCell(t);
                        dead = true;
                    }
                    break;

                case 5:
                    if (energy > 320f) {
                        dead = true;
                    } else if (prevEnergy > 80f && energy < 80f) {
                        // Link to every nearby kind 5 cell with a spring.
                        for (int i = 0; i < factory.cellCount; i++) {
                            Cell c = factory.cells[i];
                            float dx = c.posX - posX, dy = c.posY - posY;
                            // The cheap box test rejects distant cells before the squared radius
                            // check against 64; springs form only on the update where energy
                            // crosses from above 80 to below 80.
                            if (c.kind == 5 && dx < 8f && dx >= -8f && dy < 8f && dy >= -8f
                                    && dx * dx + dy * dy < 64f && c != this) {
                                factory.addSpring(new Spring(factory.random, this, c));
                            }
                        }
                    }
                    break;

                case 7:
                    // Hysteresis between 40 and 260, with the same death and emit draw as kind 2.
                    if (pressure > 1.4f || energy < 40f) active = false;
                    else if (energy > 260f) active = true;
                    if (active) {
                        if (r > 0.9995f) dead = true;
                        else if (r > 0.98f) factory.spawnEffect(posX, posY, velX, velY, 1);
                    }
                    break;

                case 8:
                    level = (int) (energy / 60f);
                    if (level > 6) level = 6; else if (level < 0) level = 0;
                    float jitter2 = wobbleX * wobbleX + wobbleY * wobbleY;
                    // Above 420 death is certain; between 356 and 420 it has a 2 percent chance
                    // per update.
                    if ((energy > 356f && r > 0.98f) || energy > 420f) {
                        dead = true;
                    } else if (jitter2 > 0.1f && r > 0.992f) {
                        factory.spawnEffect(posX, posY, velX, velY, 3);
                    }
                    break;

                case 9:
                    if (pressure < 1.4f && r > 0.99f) {
                        factory.spawnEffect(posX, posY, velX, velY, 4);
                    }
                    // Converts back to kind 0 once energy is positive, adding the new cell's
                    // sizeFactor.
                    if (energy > 0f) {
                        Cell t = factory.createCell(posX, posY, 0);
                        t.velX = velX; t.velY = velY;
                        t.energy = energy + t.sizeFactor;
                        factory.addCell(t);
                        dead = true;
                    }
                    break;

                case 10:
                    // Explodes: pushes and heats everything within 128 units.
                    if (energy > 180f) {
                        float px = posX, py = posY;
                        for (int i = 0; i < factory.cellCount; i++) {
                            Cell c = factory.cells[i];
                            if (c == this) continue;
                            float dx = c.posX - px, dy = c.posY - py;
                            float d2 = dx * dx + dy * dy;
                            // 16384 is 128 squared.
                            if (d2 < 16384f) {
                                float d = PS2.sqrt(d2);
                                float inv = 1f / d;
                                // tt * (dx, dy) has length (128 / d - 1) * 0.2, pointing away from
                                // the blast: 0.2 at d = 64 and 0 at d = 128.
                                float tt = inv * ((128f * inv - 1f) * 0.2f);
                                float ux = tt * dx, uy = tt * dy;
                                // dq falls from 1 at the centre to 0 at 128; heat is dq^8 * 180 *
                                // sizeFactor * growthRate, so at d = 64, dq = 0.5 and the gain is
                                // 180 / 256 ≈ 0.70 times those factors.
                                float dq = 1f - 0.0078125f * d;
                                if (c.body == null) {
                                    // Free cells get the push scaled by their own mass; grouped
                                    // cells pass it to their group at the blast point.
                                    c.velX += ux * c.mass;
                                    c.velY += uy * c.mass;
                                } else {
                                    c.body.applyImpulse(px, py, ux, uy);
                                    // Within about 7.7 units (dq > 0.94), another group is also
                                    // split through the blast point using (-uy, ux), perpendicular
                                    // to the push.
                                    if (dq > 0.94f && c.body != body && c.collidable) {
                                        c.body.splitByPlane(px, py, -uy, ux);
                                    }
                                }
                                c.energy += PS2.pow(dq, 8f) * 180f * c.sizeFactor * c.growthRate;
                            }
                        }
                        // Three effects, each with its velocity jittered by up to 1 on each axis.
                        factory.spawnEffect(posX, posY, velX + random.nextFloatBetween(-1f, 1f), velY + random.nextFloatBetween(-1f, 1f), 1);
                        factory.spawnEffect(posX, posY, velX + random.nextFloatBetween(-1f, 1f), velY + random.nextFloatBetween(-1f, 1f), 1);
                        factory.spawnEffect(posX, posY, velX + random.nextFloatBetween(-1f, 1f), velY + random.nextFloatBetween(-1f, 1f), 5);
                        dead = true;
                    }
                    break;

                case 11:
                    level = (int) (energy / 90f);
                    if (level > 6) level = 6; else if (level < 0) level = 0;
                    if (pendingFire) {
                        pendingFire = false;
                        if (density < 1.4f) variant = 1;
                    }
                    break;

                case 13:
                    // Once triggered, explodes after a short random delay.
                    if (fuseTimer == 0) {
                        // Armed by an earlier active flag or by energy above 320; setting active
                        // also brings in the heating after the switch.
                        if (active || energy > 320f) {
                            // The start value is the truncated draw plus one, and the blast fires
                            // once the count reaches 13; a start of 4 explodes after 9 increments,
                            // the first of them in this same update.
                            fuseTimer = (int) random.nextFloatUpTo(4f) + 1;
                            active = true;
                        }
                    }
                    if (fuseTimer > 0 && ++fuseTimer > 12) {
                        float px = posX, py = posY;
                        for (int i = 0; i < factory.cellCount; i++) {
                            Cell c = factory.cells[i];
                            if (c == this) continue;
                            float dx = c.posX - px, dy = c.posY - py;
                            float d2 = dx * dx + dy * dy;
                            // Radius 64 (4096 is 64 squared), push length (64 / d - 1) * 0.03 and
                            // heat dq² * 40; at d = 32 the push is 0.03 and dq 0.5 gives 10 times
                            // sizeFactor and growthRate. Unlike kind 10, this blast splits no
                            // group.
                            if (d2 < 4096f) {
                                float d = PS2.sqrt(d2);
                                float inv = 1f / d;
                                float tt = inv * ((64f * inv - 1f) * 0.03f);
                                float ux = tt * dx, uy = tt * dy;
                                float dq = 1f - 0.015625f * d;
                                if (c.body == null) {
                                    c.velX += ux * c.mass;
                                    c.velY += uy * c.mass;
                                } else {
                                    c.body.applyImpulse(px, py, ux, uy);
                                }
                                c.energy += dq * dq * 40f * c.sizeFactor * c.growthRate;
                            }
                        }
                        factory.spawnEffect(posX, posY,
                                velX * 0.5f + random.nextFloatBetween(-0.5f, 0.5f),
                                velY * 0.5f + random.nextFloatBetween(-0.5f, 0.5f), 1);
                        factory.spawnEffect(posX, posY,
                                velX * 0.5f + random.nextFloatBetween(-0.5f, 0.5f),
                                velY * 0.5f + random.nextFloatBetween(-0.5f, 0.5f), 5);
                        dead = true;
                    }
                    break;

                case 14:
                    level = (int) (energy / 60f);
                    if (level > 6) level = 6; else if (level < 0) level = 0;
                    // Hysteresis between 100 and 360; the rare death needs pressure below 1.3 and
                    // breaks out before the emit test.
                    if (pressure > 1.4f || energy < 100f) active = false;
                    else if (energy > 360f) active = true;
                    if (active) {
                        if (pressure < 1.3f && r > 0.99998f) {
                            dead = true;
                            break;
                        }
                        if (r > 0.992f) factory.spawnEffect(posX, posY, velX, velY, 1);
                    }
                    break;

                case 15:
                    if (r > 0.999f) factory.spawnEffect(posX, posY, velX, velY, 6);
                    // Above 110 the cell always dies with effect 7, and when r > 0.5 it leaves a
                    // kind 4 cell behind.
                    if (energy > 110f) {
                        if (r > 0.5f) {
                            Cell t = factory.createCell(posX, posY, 4);
                            t.velX = velX; t.velY = velY;
                            t.energy = energy + 2f * t.sizeFactor;
                            factory.addCell(t);
                        }
                        factory.spawnEffect(posX, posY, velX, velY, 7);
                        dead = true;
                    } else if (pendingFire) {
                        pendingFire = false;
                        // The pending effect appears at targetX, targetY, not at the cell.
                        factory.spawnEffect(targetX, targetY, velX, velY, 7);
                    }
                    break;

                case 16:
                    level = (int) (energy / 90f);
                    if (level > 6) level = 6; else if (level < 0) level = 0;
                    // Above 560 the cell becomes kind 3 with the same energy and velocity and no
                    // sizeFactor adjustment.
                    if (energy > 560f) {
                        Cell t = factory.createCell(posX, posY, 3);
                        t.velX = velX; t.velY = velY; t.energy = energy;
                        factory.addCell(t);
                        dead = true;
                    }
                    break;

                case 17:
                    // Kinds 17 and 18 switch at -195: 17 becomes 18 once warmer and 18 becomes 17
                    // once colder, each shifting energy by twice the new cell's sizeFactor;
                    // velocity is not copied.
                    if (energy > -195f) {
                        Cell t = factory.createCell(posX, posY, 18);
                        t.energy = energy + 2f * t.sizeFactor;
                        factory.addCell(t);
                        factory.spawnEffect(posX, posY, velX, velY, 2);
                        dead = true;
                    } else if (r > 0.99f) {
                        factory.spawnEffect(posX, posY, velX, velY, 4);
                    }
                    break;

                case 18:
                    if (energy < -195f) {
                        Cell t = factory.createCell(posX, posY, 17);
                        t.energy = energy - 2f * t.sizeFactor;
                        factory.addCell(t);
                        dead = true;
                    }
                    break;
            }

            // Active cells heat up toward 960.
            if (active) {
                // Example for kind 2 (sizeFactor 0.5, growthRate 0.4) at 400: the gain is (960 -
                // 400) * 0.5 * 0.4 * 0.004 ≈ 0.45 per update, shrinking as energy nears 960.
                energy += (960f - energy) * sizeFactor * growthRate * 0.004f;
            }

            if (mode != 3) {
                // Position moves by the velocity first and gravity is added after, so it only
                // shows in the position on the next update; mode 3 cells also skip gravity.
                posX += velX;
                posY += velY;
                if (gravityEnabled && factory.gravityOn) {
                    velY += 0.015f;
                }
            }
        }

        // Kept for kind 5's crossing test on the next update; clearing tension lets
        // constrainToBody start a fresh accumulation.
        prevEnergy = energy;
        tension = 0f;
    }

    // Wall contact for a cell that belongs to a group: applies normal and
    // friction impulses to the group.
    final void constrainToBody(GroupFactory factory) {
        // body must be non-null, since it is read without a check; the edge and corner geometry
        // matches the wall test in update.
        float nx = 0f, ny = 0f;
        float overlap = 0f;
        if (posY > 5f && posY < 355f) {
            if (posX < 2f) { nx = 1f; overlap = 2f - posX; }
            else if (posX > 502f) { nx = -1f; overlap = posX - 502f; }
        } else if (posX > 5f && posX < 499f) {
            if (posY < 2f) { ny = 1f; overlap = 2f - posY; }
            else if (posY > 358f) { ny = -1f; overlap = posY - 358f; }
        } else {
            float dx = 0f, dy = 0f;
            if (posX < 5f) {
                if (posY > 355f) { dx = 5f - posX; dy = 355f - posY; }
                else if (posY < 5f) { dx = 5f - posX; dy = 5f - posY; }
            } else if (posX > 499f) {
                if (posY > 355f) { dx = 499f - posX; dy = 355f - posY; }
                else if (posY < 5f) { dx = 499f - posX; dy = 5f - posY; }
            }
            float d2;
            if ((dx != 0f || dy != 0f) && (d2 = dx * dx + dy * dy) > 9f) {
                float d = PS2.sqrt(d2);
                overlap = d - 3f;
                float inv = 1f / d;
                nx = dx * inv; ny = dy * inv;
            }
        }
        if (overlap > 0f) {
            // r is the contact point's offset from the group centre.
            float rx = posX - body.centerX;
            float ry = posY - body.centerY;
            float t = nx * rx + ny * ry;
            // The target change is 0.25 * overlap minus the contact point's current normal motion,
            // built from the group's impulseX, impulseY and torque. It is divided by totalMass
            // plus momentOfInertia times the square of r's component perpendicular to the normal
            // (rx² + ry² - t²).
            float dP = 0.25f * overlap - (nx * (body.impulseX - ry * body.torque)
                    + ny * (body.impulseY + rx * body.torque));
            dP /= body.totalMass + body.momentOfInertia * (rx * rx + ry * ry - t * t);
            // The running total is clamped at 0 so the wall can only push, and only the change
            // from the last total is applied; e.g. tension 0.3 with dP -0.5 clamps to 0 and
            // applies -0.3.
            float lastP = tension;
            tension += dP;
            if (tension < 0f) tension = 0f;
            dP = tension - lastP;
            body.applyImpulse(posX, posY, dP * nx, dP * ny);

            if (factory.friction) {
                // Friction is bounded by 0.16 of the accumulated normal impulse and, unlike it, is
                // not accumulated between calls.
                float bound = tension * 0.16f;
                float fx = -ny, fy = nx;
                // t is reused for r's component along the tangent (-ny, nx).
                t = fx * rx + fy * ry;
                float dF = -(fx * (body.impulseX - ry * body.torque)
                        + fy * (body.impulseY + rx * body.torque));
                dF /= body.totalMass + body.momentOfInertia * (rx * rx + ry * ry - t * t);
                dF = dF > bound ? bound : dF < -bound ? -bound : dF;
                body.applyImpulse(posX, posY, dF * fx, dF * fy);
            }
        }
    }
}
