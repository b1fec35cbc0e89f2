/**
 * Links two cells with a rest length taken from their distance at creation, raised to at least 7
 * when either cell's mode is 1 or 3, and otherwise to at least 6.
 */
final class Spring {
    float restLength;
    Cell start;
    Cell end;
    boolean active;
    PS2 owner;

    Spring(PS2 owner, Cell start, Cell end) {
        this.owner = owner;
        this.start = start;
        this.end = end;
        this.restLength = PS2.sqrt((end.posX - start.posX) * (end.posX - start.posX) + (end.posY - start.posY) * (end.posY - start.posY));
        int minLength = start.mode == 1 || start.mode == 3 || end.mode == 1 || end.mode == 3 ? 7 : 6;
        if (this.restLength < minLength) {
            this.restLength = minLength;
        }
    }
}
