// stand-in for the quametix game host's API, which this project does not hold
package quametix.bi;

import java.util.List;

/* the host answers for the being that asks, which passes itself */
public interface BeingInterface {
    Integer getId(Being b);
    float getMass(Being b, Integer id);
    float getEnergy(Being b);
    int getTurnsCount();
    PointInfo getPointInfo(Being b);
    List<PointInfo> getNeighbourInfo(Being b);
    List<Location> getReachableLocations(Being b);
}
