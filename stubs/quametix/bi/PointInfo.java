// stand-in for the quametix game host's API, which this project does not hold
package quametix.bi;

public interface PointInfo {
    Location getLocation();
    /* food on the point */
    float getCount(Being b);
    float getGrowthRate(Being b);
    float totalMass(Being b);
    /* ids on the point, filled like Collection.toArray(a): a null after the last id */
    Integer[] getEntities(Being b, Integer[] a);
}
