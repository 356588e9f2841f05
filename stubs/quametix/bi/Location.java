// stand-in for the quametix game host's API, which this project does not hold
package quametix.bi;

/* the host makes one per point and always hands out that same instance */
public record Location(int index) {
}
