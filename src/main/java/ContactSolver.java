// Processes one Cell<->Cell contact: logic, impulse solve, friction
final class ContactSolver {
    /**
     * The two cells of this contact; each solve gives first normal * lambda and second its
     * negation.
     */
    Cell first;
    Cell second;
    /**
     * Contact direction; each pass reads the relative velocity of second minus first along it as
     * the closing speed.
     */
    float normalX;
    float normalY;
    /**
     * Relative velocity of second minus first, stored by applyFriction after its own handleContact
     * calls, so kind 0 checks read the value left by an earlier pass.
     */
    float dx;
    float dy;
    float accumX;
    /**
     * Overlap amount; thresholds 0.24, 0.32, 0.34 and 0.36 below decide when each correction
     * starts.
     */
    float depth;
    /**
     * Running total of clamped normal impulse for the body cases, kept at or below zero so a later
     * iteration may take back part of an earlier push but never pull.
     */
    float accumulated;
    /**
     * Read by handleContact for the first cell, then replaced by 1 - alignment for the second, so
     * 0.9997 for first becomes 0.0003 for second and the value stays flipped afterwards.
     */
    float alignment;
    /**
     * Whichever pass sees this set clears it first, so the contact logic runs once per setting.
     */
    boolean pending;
    PS2 owner;

    ContactSolver(PS2 ps) {
        this.owner = ps;
    }

    // Dispatch contact logic on the given cell.
    final void handleContact(Cell cell, Cell other) {
        // Kind selects the rule; kinds other than 0, 6, 11 and 15 do nothing.
        switch (cell.kind) {
            case 0:
                // Fires on contact with another kind 0 cell when the stored relative velocity has
                // squared length above 6, a speed above about 2.45.
                if (other.kind == 0 &&
                    dx * dx + dy * dy > 6F)
                    cell.pendingFire = true;
                return;
            case 6:
                // Kind 6 kills the other cell once overlap exceeds 0.4.
                if (depth > 0.4F)
                    other.dead = true;
                return;
            case 11:
                // Since the second cell sees 1 - alignment, at most one side of a pair can pass a
                // test above 0.9995.
                if (other.kind == 0 &&
                    alignment > 0.9995F)
                    cell.pendingFire = true;
                return;
            case 15:
                // Each qualifying hit uses one variant; at zero the cell dies but still fires this
                // time, aims at the other cell's position and kills it, so variant 2 allows two
                // hits.
                if (other.dissolvable &&
                    alignment > 0.995F &&
                    cell.variant > 0) {
                    if (--cell.variant == 0)
                        cell.dead = true;
                    cell.pendingFire = true;
                    cell.targetX = other.posX;
                    cell.targetY = other.posY;
                    other.dead = true;
                }
                return;
        }
    }

    // Runs pending contact logic, then solves contacts that involve a mode-3 cell.
    final void update() {
        // Contact logic runs for both orders of the pair before any impulse and may set dead or
        // pendingFire.
        if (pending) {
            pending = false;
            handleContact(first, second);
            alignment = 1.0F - alignment;
            handleContact(second, first);
            // Absorbing cells get neither the phase feed nor any impulse.
            if (first.absorbing || second.absorbing) return;
            // A mode 2 cell touching a mode 3 cell gains twice the depth in phase: depth 0.3 adds
            // 0.6.
            if (first.mode == 3 && second.mode == 2)
                second.phase += depth * 2F;
            if (first.mode == 2 && second.mode == 3)
                first.phase += depth * 2F;
        }
        // Checked again because the pending branch may not have run.
        if (first.absorbing || second.absorbing) return;
        // This pass acts only when one cell has mode 3 and the other is not mode 1; other pairs
        // leave velocities unchanged here.
        int fMode = first.mode;
        int sMode = second.mode;
        if (fMode == 3) {
            if (sMode == 3) {
                // No correction below depth 0.36. Above it, the bias is (depth - 0.36) * 1.5.
                if (depth < 0.36F) return;
                // The impulse acts at the midpoint of the two cell positions, with lever arms from
                // each body's center.
                float midX       = (first.posX + second.posX) * 0.5F;
                float midY       = (first.posY + second.posY) * 0.5F;
                float rxFirst    = midX - first.body.centerX;
                float ryFirst    = midY - first.body.centerY;
                float projFirst  = normalX * rxFirst + normalY * ryFirst;
                float rxSecond   = midX - second.body.centerX;
                float rySecond   = midY - second.body.centerY;
                float projSecond = normalX * rxSecond + normalY * rySecond;
                // r² minus (r·n)² is the squared part of the lever arm perpendicular to the
                // normal. It weights momentOfInertia in the effective-mass denominator.
                float invMass    = 1F / (second.body.totalMass +
                                         second.body.momentOfInertia *
                                         (rxSecond * rxSecond + rySecond * rySecond - projSecond * projSecond) +
                                         first.body.totalMass +
                                         first.body.momentOfInertia *
                                         (rxFirst * rxFirst + ryFirst * ryFirst - projFirst * projFirst));
                // The point velocity at the midpoint is (impulseX - torque * ry,
                // impulseY + torque * rx).
                float lambda     = (normalX * (second.body.impulseX - second.body.torque * (midY - second.body.centerY) -
                                               (first.body.impulseX - first.body.torque * (midY - first.body.centerY)))
                                  + normalY * (second.body.impulseY + second.body.torque * (midX - second.body.centerX) -
                                               (first.body.impulseY + first.body.torque * (midX - first.body.centerX)))
                                  - (depth - 0.36F) * 1.5F) * invMass;
                // The running total is capped at zero and only its change is applied, so lambda
                // may turn positive to undo part of an earlier push: accumulated -0.5 and raw 0.8
                // give total 0, applying 0.5.
                float newAccum   = accumulated + lambda;
                if (newAccum > 0F) newAccum = 0F;
                lambda          = newAccum - accumulated;
                first.body.applyImpulse(midX, midY,  normalX * lambda,  normalY * lambda);
                second.body.applyImpulse(midX, midY, -normalX * lambda, -normalY * lambda);
                accumulated     = newAccum;
                return;
            }
            // Mode 3 body against a cell of any mode but 1 or 3: the body uses mass and rotation
            // terms, the cell only its mass field, with target depth 0.24 and no 1.5 factor.
            if (sMode != 1) {
                float midX       = (first.posX + second.posX) * 0.5F;
                float midY       = (first.posY + second.posY) * 0.5F;
                float rxFirst    = midX - first.body.centerX;
                float ryFirst    = midY - first.body.centerY;
                float projFirst  = normalX * rxFirst + normalY * ryFirst;
                float invMass    = 1F / (first.body.totalMass +
                                         first.body.momentOfInertia *
                                         (rxFirst * rxFirst + ryFirst * ryFirst - projFirst * projFirst) +
                                         second.mass);
                float lambda     = (normalX * (second.velX - (first.body.impulseX - first.body.torque * (midY - first.body.centerY))) +
                                    normalY * (second.velY - (first.body.impulseY + first.body.torque * (midX - first.body.centerX))) -
                                    (depth - 0.24F)) * invMass;
                // Clamped per call with no running total, so this case can only push apart.
                if (lambda > 0F) lambda = 0F;
                first.body.applyImpulse(midX, midY, normalX * lambda, normalY * lambda);
                // The cell takes the opposite impulse scaled by its mass field.
                second.velX  -= normalX * lambda * second.mass;
                second.velY  -= normalY * lambda * second.mass;
                return;
            }
        } else if (fMode != 1 && sMode == 3) {
            float midX       = (first.posX + second.posX) * 0.5F;
            float midY       = (first.posY + second.posY) * 0.5F;
            float rxSecond   = midX - second.body.centerX;
            float rySecond   = midY - second.body.centerY;
            float projSecond = normalX * rxSecond + normalY * rySecond;
            float invMass    = 1F / (first.mass + second.body.totalMass +
                                     second.body.momentOfInertia *
                                     (rxSecond * rxSecond + rySecond * rySecond - projSecond * projSecond));
            float lambda     = (normalX * (second.body.impulseX - second.body.torque * (midY - second.body.centerY) - first.velX) +
                                normalY * (second.body.impulseY + second.body.torque * (midX - second.body.centerX) - first.velY) -
                                (depth - 0.24F)) * invMass;
            if (lambda > 0F) lambda = 0F;
            first.velX  += normalX * lambda * first.mass;
            first.velY  += normalY * lambda * first.mass;
            second.body.applyImpulse(midX, midY, -normalX * lambda, -normalY * lambda);
            return;
        }
    }

    // Impulse solve: apply the contact impulse to both cells.
    final void solveImpulses() {
        // Same once-only contact logic as update, but the phase feed here comes from mode 1 cells
        // touching mode 2 cells.
        if (pending) {
            pending = false;
            handleContact(first, second);
            alignment = 1.0F - alignment;
            handleContact(second, first);
            if (first.absorbing || second.absorbing) return;
            if (first.mode == 1 && second.mode == 2)
                second.phase += depth * 2F;
            if (first.mode == 2 && second.mode == 1)
                first.phase += depth * 2F;
        }
        if (first.absorbing || second.absorbing) return;
        int fMode = first.mode;
        int sMode = second.mode;
        // Mode 1 against mode 3: the relative velocity and effective mass use only the body, and
        // only the body receives an impulse.
        if (fMode == 1 && sMode == 3) {
            if (depth < 0.36F) return;
            float midX       = (first.posX + second.posX) * 0.5F;
            float midY       = (first.posY + second.posY) * 0.5F;
            float rxSecond   = midX - second.body.centerX;
            float rySecond   = midY - second.body.centerY;
            float projSecond = normalX * rxSecond + normalY * rySecond;
            float invMass    = 1F / (second.body.totalMass +
                                     second.body.momentOfInertia *
                                     (rxSecond * rxSecond + rySecond * rySecond - projSecond * projSecond));
            float lambda     = (normalX * (second.body.impulseX - second.body.torque * (midY - second.body.centerY)) +
                                normalY * (second.body.impulseY + second.body.torque * (midX - second.body.centerX)) -
                                (depth - 0.36F) * 1.5F) * invMass;
            float newAccum   = accumulated + lambda;
            if (newAccum > 0F) newAccum = 0F;
            lambda         = newAccum - accumulated;
            second.body.applyImpulse(midX, midY, -normalX * lambda, -normalY * lambda);
            accumulated     = newAccum;
            return;
        }
        if (fMode == 3 && sMode == 1) {
            if (depth < 0.36F) return;
            float midX       = (first.posX + second.posX) * 0.5F;
            float midY       = (first.posY + second.posY) * 0.5F;
            float rxFirst    = midX - first.body.centerX;
            float ryFirst    = midY - first.body.centerY;
            float projFirst  = normalX * rxFirst + normalY * ryFirst;
            float invMass    = 1F / (first.body.totalMass +
                                     first.body.momentOfInertia *
                                     (rxFirst * rxFirst + ryFirst * ryFirst - projFirst * projFirst));
            // With the body first, relative velocity is zero minus the body's point velocity,
            // hence the leading minus.
            float lambda     = (-(normalX * (first.body.impulseX - first.body.torque * (midY - first.body.centerY)) +
                                   normalY * (first.body.impulseY + first.body.torque * (midX - first.body.centerX))) -
                                (depth - 0.36F) * 1.5F) * invMass;
            float newAccum   = accumulated + lambda;
            if (newAccum > 0F) newAccum = 0F;
            lambda         = newAccum - accumulated;
            first.body.applyImpulse(midX, midY, normalX * lambda, normalY * lambda);
            accumulated     = newAccum;
            return;
        }
        // Any other pair, including two mode 3 cells here, is solved as two point masses: zero
        // relative velocity, depth 0.34 and mass fields 0.5 each give lambda -0.1, moving first by
        // -0.05 and second by 0.05 along the normal.
        float firstMass  = first.mass;
        float secondMass = second.mass;
        float lambda     = (normalX * (second.velX - first.velX) +
                            normalY * (second.velY - first.velY) -
                            (depth - 0.24F)) * (1F / (firstMass + secondMass));
        // No running total in this case; the clamp only lets it push apart.
        if (lambda > 0F) lambda = 0F;
        float impX = normalX * lambda;
        float impY = normalY * lambda;
        first.velX  += impX * firstMass;
        first.velY  += impY * firstMass;
        second.velX -= impX * secondMass;
        second.velY -= impY * secondMass;
    }

    // Friction pass: push-out along the normal plus restitution and friction.
    final void applyFriction() {
        // Same once-only contact logic; when it runs and leaves either cell dead, velocities are
        // not touched.
        if (pending) {
            pending = false;
            handleContact(first, second);
            alignment = 1.0F - alignment;
            handleContact(second, first);
            // Unlike the other passes, this one stops on dead cells, not absorbing ones.
            if (first.dead || second.dead) return;
        }
        // Nothing below 0.32; from 0.32 to 0.34 only stopF acts, as tangential and perpendicular
        // are zeroed below 0.34.
        if (depth < 0.32F) return;
        float firstMass  = first.mass;
        float secondMass = second.mass;
        // Average of the two restitution fields, used below to scale both mass factors.
        float drag       = (first.restitution + second.restitution) * 0.5F;
        // Pressure sum over 2.6, capped at 1: pressures 1.3 and 0.65 give 0.75.
        float pressure   = (first.pressure + second.pressure) / 2.6F;
        if (pressure > 1F) pressure = 1F;
        // Mass fields 3 and 3 with pressure 1 give scale 2.
        float scale      = 12F / (firstMass + secondMass) * pressure;
        float restitution   = 0.14F  * scale;
        float friction   = 0.02F  * (first.damping + second.damping) * scale;
        // stopF is never positive here, and the cap makes it at least as strong as the cap.
        // Example: depth 0.40, turnRate sum 1, scale 1 gives stopF -0.08 and cap -0.09, so the
        // result is -0.09.
        float stopF      = (-depth + 0.32F) * (second.turnRate + first.turnRate) * scale;
        float stopCap    = (-depth + 0.34F) * 1.5F * scale;
        if (stopF > stopCap) stopF = stopCap;
        // Stored in the fields so the next handleContact on this contact reads this relative
        // velocity.
        dx = second.velX - first.velX;
        dy = second.velY - first.velY;
        // tangential holds relative speed along the normal times the restitution factor;
        // perpendicular holds speed across it times the friction factor.
        float tangential  = (dx * normalX + dy * normalY) * restitution;
        float perpendicular = (-dx * normalY + dy * normalX) * friction;
        if (depth < 0.34F) {
            tangential   = 0F;
            perpendicular = 0F;
        }
        // stopF and tangential act along the normal, perpendicular along the tangent (-normalY,
        // normalX).
        float impX = normalX * (stopF + tangential) - normalY * perpendicular;
        float impY = normalY * (stopF + tangential) + normalX * perpendicular;
        // Both mass factors are scaled by drag before the equal and opposite impulse.
        firstMass  *= drag;
        secondMass *= drag;
        first.velX  += impX * firstMass;
        first.velY  += impY * firstMass;
        second.velX -= impX * secondMass;
        second.velY -= impY * secondMass;
    }
}
