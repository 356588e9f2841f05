// stand-in for the quametix game host's API, which this project does not hold
package quametix.bi;

/* a newborn's mass and energy */
public record BeingParams(float mass, float energy) {
}
