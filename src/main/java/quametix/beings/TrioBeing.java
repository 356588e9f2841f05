package quametix.beings;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import quametix.bi.Being;
import quametix.bi.BeingInterface;
import quametix.bi.BeingParams;
import quametix.bi.Event;
import quametix.bi.EventKind;
import quametix.bi.Location;
import quametix.bi.PointInfo;
import quametix.bi.UserGameInfo;
import quametix.util.Util;

/**
 * Turn logic is a state machine. Population, eating and ids are static and shared by every
 * TrioBeing, kept up to date only through processEvent and reinit.
 */
public class TrioBeing implements Being {

    /* code of being's states */
    private final int ST_EXPLORE = 1;
    private final int ST_EAT = 2;
    private final int ST_FEED = 3;
    private final int ST_WAIT = 4;
    private final int ST_ATTACK = 5;

    /* total population */
    private static final AtomicInteger population = new AtomicInteger();
    /* number of beings active eating */
    private static final AtomicInteger eating = new AtomicInteger();
    /* max possible population */
    private static final int max_population = 5000;
    /* minimal population to attack other beings */    
    private static final int min_to_attack = 100;
    /* list of all living beings' ids */
    private static ConcurrentHashMap<Integer,Boolean> ids;
    
    private boolean eat;    // being is eating (in ST_EAT state)
    private int state;      // state of the being

    private float mass;     // current mass
    private float energy;   // current energy
    private BeingInterface cbi;  // current BeingInterface
    private Location move_to;    // current move target
    private Integer att_to;      // current attack target

    public TrioBeing(){
    }

    /**
     * The loop ends only through a return. A case that only changes state and breaks re-enters the
     * switch in the same turn, so one turn can pass through several states before an event is
     * produced.
     */
    public synchronized Event makeTurn(BeingInterface bi) {
        cbi = bi;
        mass = bi.getMass(this, bi.getId(this));
        energy = bi.getEnergy(this);
        
        while(true){
            switch(state){
                case ST_EXPLORE: // default
                {
                    if(!findAttackTarget()){
                        if(!canReproduce()){
                            if(!findRichFood()){
                                // look for any food nearby
                                if(!findAnyFood()){
                                    // set a random target
                                    move_to = null;
                                    return moveEvent();
                                }
                                else { // any food
                                    state = ST_FEED;
                                }
                            }
                            else { // rich food
                                state = ST_EAT;
                                eating.incrementAndGet();
                                // The eat flag marks that this being is counted in eating, so
                                // BEING_DEAD can undo exactly this increment.
                                eat = true;
                            }
                        }
                        else return bornEvent();
                    }
                    else state = ST_ATTACK;
                }break;
                case ST_EAT:
                {
                    // if not at target food - move to it
                    if(notAtTarget()) return moveEvent();

                    // if already full - reproduce
                    if(isFull()) return bornEvent();

                    // eat until the point stops growing
                    if(isPointNotGrowing()){ state = ST_WAIT; eating.decrementAndGet(); eat = false; }
                    else return eatEvent();
                }break;
                case ST_FEED:
                {
                    // if not at target food - move to it
                    if(notAtTarget()) return moveEvent();

                    // if already full - reproduce
                    if(isFull()) return bornEvent();
                    
                    // eat until the point is depleted, then explore again
                    if(isPointDepleted()){ state = ST_EXPLORE; }
                    else return eatEvent();
                }break;
                case ST_WAIT:
                {
                    // if some food at working point - make one turn of eating
                    if(hasFoodHere()) return eatToMinEvent();

                    // ST_WAIT leaves only for ST_ATTACK. Otherwise the being stays here, returning
                    // null, until food reappears.
                    if(findAttackTarget()){ state = ST_ATTACK; }
                    else {
                        // wait for food regeneration
                        return noEvent();
                    }
                }break;
                case ST_ATTACK:
                {
                    // if target is in a neighbour node - move and attack it
                    if(findAttackTargetNeighbour()) return moveAttackEvent();

                    // if target is in our node - attack it
                    if(findAttackTargetHere()) return attackEvent();

                    // if target not found - return to exploring
                    state = ST_EXPLORE;
                }break;
            }
        }
    }

    /* helper function to find attack target at given PointInfo */
    private synchronized Integer CheckForAttack(PointInfo p){
        Integer[] creatures = new Integer[1000];
        creatures = p.getEntities(this, creatures);
        for(Integer e: creatures){
            // Entries after the first null are not examined.
            if(e == null) break;

            // Any entity whose id is not in ids, meaning not a living Trio being, counts as a
            // target.
            if(!ids.containsKey(e)){
                return e;
            }
        }

        return null;
    }
    
    /* helper function to find attack target in neighbour points of given BeingInterface */
    private synchronized Integer CheckNeighbForAttack(BeingInterface bi){
        List<PointInfo> neighb;
        neighb = bi.getNeighbourInfo(this);
        for(PointInfo p: neighb){
            Integer r = CheckForAttack(p);
            if(r != null) return r;
        }

        return null;
    }

    /* find attack target and place it to att_to variable */
    boolean findAttackTarget(){
        // Attacks are considered only while the shared population is at least 100.
        if(population.get() < min_to_attack) return false;

        // check our point first
        Integer rH = CheckForAttack(cbi.getPointInfo(this));
        if(rH != null){ att_to = rH; return true; }

        // check the closest points
        Integer rN = CheckNeighbForAttack(cbi);
        if(rN != null){ att_to = rN; return true; }

        return false;
    }

    /* determine if being can to do reborning */
    boolean canReproduce(){
        // Before turn 200 the margin shrinks as turns pass. From turn 201 on, t is fixed at 1.
        int t = 200-cbi.getTurnsCount();
        if(t < 0) t = 1;

        // Reproduces only while at least one being is in ST_EAT, energy exceeds 80% of mass, and
        // t*mass/1000 exceeds 15% of energy. For example, mass 10, energy 9 and turn 0 give t 200:
        // 200*10*0.001 = 2 > 1.35, so it is true.
        if(eating.get() > 0 && energy > 0.8f*mass && t*mass*0.001f > 0.15f*energy) return true;
        else {
            return false;
        }
    }

    /* Find as rich food as possible, limiting
     * node richness not below 10%.
     * Target food found is saved to move_to variable
     */
    boolean findRichFood(){
        List<PointInfo> neighb;
        PointInfo target;
        PointInfo here;

        target = null;
        here = cbi.getPointInfo(this);

        // A point qualifies when its count exceeds 10% of its totalMass and is above 1. For
        // totalMass 50, the count must be over 5. Points with zero growth rate are never chosen.
        if(here.getGrowthRate(this) != 0 && target == null && here.totalMass(this)*0.1f < here.getCount(this) &&
                here.getCount(this) > 1)
            target = here;

        neighb = cbi.getNeighbourInfo(this);
        for(PointInfo p: neighb){
            if(p.getGrowthRate(this) == 0) continue;
            else {
                if(target == null && p.totalMass(this)*0.1f < p.getCount(this) && p.getCount(this) > 1){
                    target = p;
                }
                else if(target != null) {
                    // Switches only to a point with both a larger surplus over the 10% line and a
                    // higher growth rate than the current choice.
                    boolean richer = p.getCount(this)-p.totalMass(this)*0.1f > target.getCount(this)-target.totalMass(this)*0.1f;
                    if(richer && p.getCount(this) > 1 && p.getGrowthRate(this) > target.getGrowthRate(this)) target = p;
                }
            }
        }

        if(target != null) move_to = target.getLocation();

        return target != null;
    }

    /* Find any neighbour food with richness above 10% (feeding case).
     * Target found is returned in move_to variable.
     */
    boolean findAnyFood(){
        PointInfo target;

        target = null;
        List<PointInfo> neighb;
        neighb = cbi.getNeighbourInfo(this);
        for(PointInfo p: neighb){
            if(target == null && p.totalMass(this)*0.1f < p.getCount(this) && p.getCount(this) > 1){
                target = p;
            }
            else if(target != null) {
                boolean richer = p.getCount(this)-p.totalMass(this)*0.1f > target.getCount(this)-target.totalMass(this)*0.1f;
                if(richer && p.getCount(this) > 1) target = p;
            }
        }

        if(target != null) {
            move_to = target.getLocation();
        }

        return target != null;
    }

    /* Determine if current location is not a target location. */
    boolean notAtTarget(){
        return cbi.getPointInfo(this).getLocation() != move_to;
    }

    /* Determine if energy stock of the being is full. */
    boolean isFull(){
        // Full means energy above 80% of mass, the same bound canReproduce uses.
        if(energy > 0.8f*mass) return true; else return false;
    }
    
    /* Determine if current location has no food growth. */
    boolean isPointNotGrowing(){
        return cbi.getPointInfo(this).getGrowthRate(this) == 0;
    }

    /* Determine if current location is depleted now, so no eating can be made. */
    boolean isPointDepleted(){
        return cbi.getPointInfo(this).getCount(this) == 0;
    }

    /* Determine if current PointInfo have some food in node. */
    boolean hasFoodHere(){
        return cbi.getPointInfo(this).getCount(this) > 0.0f;
    }
    
    /* Determine if there is attack target in neighbour nodes.*/
    boolean findAttackTargetNeighbour(){
        att_to = CheckNeighbForAttack(cbi);
        return att_to != null;
    }
    
    /* Determine if there is attack target in current node.*/
    boolean findAttackTargetHere(){
        att_to = CheckForAttack(cbi.getPointInfo(this));
        return att_to != null;
    }

    private Event bornEvent(){
        return new Event(EventKind.ACTION_BORN, getParams());
    }

    private Event moveEvent(){
        if(move_to != null){
            return new Event(EventKind.ACTION_MOVE_TO, move_to);
        }
        else {
            List<Location> list = cbi.getReachableLocations(this);
            return new Event(EventKind.ACTION_MOVE_TO, list.get(Util.rnd(list.size())));
        }
    }

    private Event eatEvent(){
        // Bites in proportion to the point's count/totalMass, capped at the free room mass-energy.
        // Count 20, totalMass 100 and mass 10 give 2; with energy 9 the request is min(2, 1) = 1.
        float bite = cbi.getPointInfo(this).getCount(this) / cbi.getPointInfo(this).totalMass(this) * mass;
        if(bite > 0){
            return new Event(EventKind.ACTION_EAT, Math.min(bite, mass-energy));
        }
        else {
            return new Event(EventKind.ACTION_EAT, mass-energy);
        }
    }

    private Event noEvent(){
        return null;
    }

    /* returns Event that eats the difference between
     * 0.005 of the mass and the current energy */
    private Event eatToMinEvent(){
        // For mass 10 the minimum is 0.05. With energy 0.02 it asks for 0.03. Because of abs,
        // energy above the minimum still yields a positive amount.
        return new Event(EventKind.ACTION_EAT, Math.abs(mass*5f*0.001f-energy));
    }

    private Event moveAttackEvent(){
        return new Event(EventKind.ACTION_MOVE_ATTACK, att_to);
    }

    private Event attackEvent(){
        return new Event(EventKind.ACTION_ATTACK, att_to);
    }

    @Override
    public synchronized void processEvent(BeingInterface bi, Event e) {
        switch(e.kind()){
            case BEING_BORN:
            {
                population.incrementAndGet();
                eat = false;
                state = ST_EXPLORE;
                ids.put(bi.getId(this), true);
            }break;
            case BEING_DEAD:
            {
                // Keeps eating balanced with the eat flag. Only a being still in ST_EAT gives its
                // count back.
                if(eat){ eating.decrementAndGet(); }
                population.decrementAndGet();
                ids.remove(bi.getId(this));
            }break;
        }
    }

    @Override
    public String getName(){
        return "Trio";
    }

    @Override
    public BeingParams getParams() {
        return new BeingParams(5f, 3f);
    }

    @Override
    public String getOwnerName() {
        return "root";
    }

    @Override
    public synchronized void reinit(UserGameInfo info) {
        population.set(0);
        eating.set(0);

        // ids is created only here, so processEvent's put and remove need reinit to have run
        // first.
        ids = new ConcurrentHashMap<Integer,Boolean>();
    }
}
