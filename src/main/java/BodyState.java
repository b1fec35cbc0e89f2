/**
 * Plain mutable record of a body's position, velocity, mass, category numbers and flags, without
 * methods.
 */
final class BodyState {
    float x, y;
    float vx, vy;
    float mass;
    int kind;
    int group;
    int type;
    boolean active;
    int state;
    int hits;
}
