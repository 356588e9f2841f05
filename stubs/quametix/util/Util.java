// stand-in for the quametix game host's utility class, which this project does not hold
package quametix.util;

import java.util.Random;

public class Util {
    private static final Random random = new Random();

    /* a random number from 0 to n-1 */
    public static int rnd(int n) {
        return random.nextInt(n);
    }
}
