/*
 * Drives TrioBeing through World and checks the events it returns and the state they leave. Each
 * test lays out points with food and growth, links neighbours, and adds TrioBeings and things of
 * another species (bodies with a null being). It then calls World.turn, which grows food, asks
 * each live being for one event in the order they were added, applies it and charges a tenth of
 * the being's mass in energy. newGame must reset TrioBeing's shared state before any being is
 * added.
 */
package quametix.beings;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import quametix.bi.BeingParams;
import quametix.bi.Event;
import quametix.bi.EventKind;
import quametix.bi.UserGameInfo;
import quametix.bi.World;
import quametix.bi.World.Point;

/* each job of TrioBeing, run through the stand-in host */
class TrioBeingTest {

    private World world;

    @BeforeEach
    void newGame(){
        // population, eating and ids are static: every test starts a new game
        new TrioBeing().reinit(new UserGameInfo());
        world = new World();
    }

    /**
     * World.add sends BEING_BORN to the being at once, so it is counted before any turn runs.
     */
    private TrioBeing born(Point at, float mass, float energy){
        TrioBeing being = new TrioBeing();
        world.add(being, at, mass, energy);
        return being;
    }

    /* a new point, neighbour of the given one */
    private Point linkedTo(Point p, float food, float growth){
        // link is two-way, so each point appears in the other's neighbour list and reachable
        // locations.
        Point q = world.addPoint(food, growth);
        world.link(p, q);
        return q;
    }

    /* a hundred beings of mass 5 and energy 3 on a point, but the first has firstEnergy; its id */
    private int hundredOn(Point p, float firstEnergy){
        // Added before the rest, the first gets the lowest id. Since turn walks bodies in
        // insertion order, it acts before the other 99.
        int first = world.add(new TrioBeing(), p, 5, firstEnergy);
        for(int i = 1; i < 100; i++) born(p, 5, 3);
        return first;
    }

    private Event turnOf(TrioBeing being){
        // Runs a full turn for every body, with growth and cost, and looks up the id afterwards.
        // The being must still be alive, or getId throws a NullPointerException.
        return world.turn().get(world.getId(being));
    }

    private List<Integer> idsOn(Point p){
        // An empty array makes toArray allocate one of exact size, so no trailing null enters the
        // list.
        return Arrays.asList(p.getEntities(null, new Integer[0]));
    }

    @Test
    void exploresWhenNoFoodIsAround(){
        Point a = world.addPoint(0, 0);
        Point b = linkedTo(a, 0, 0);
        TrioBeing being = born(a, 5, 3);

        Event e = turnOf(being);
        assertEquals(EventKind.ACTION_MOVE_TO, e.kind());
        // The move is applied before this check, and each Point owns one Location, so the point
        // the being ends on must be the very instance it named.
        assertSame(e.param(), world.getPointInfo(being).getLocation());
    }

    @Test
    void movesToRichFoodThenEatsItsShare(){
        Point a = world.addPoint(0, 0);
        Point b = linkedTo(a, 20, 1);
        // A thing of another species: it never acts, but it adds 40 to b's total mass, making 50
        // once the being arrives.
        world.add(null, b, 40, 0);
        TrioBeing being = born(a, 10, 5);

        // Growth puts b at 21 before the move, and the turn's cost of mass/10 leaves energy 5-1 =
        // 4.
        assertEquals(new Event(EventKind.ACTION_MOVE_TO, b.getLocation()), turnOf(being));
        // food 22 on b, total mass 50: share 22/50*10 = 4.4, room 10-4 = 6
        assertEquals(4.4f, (Float)turnOf(being).param(), 1e-4f);
        assertEquals(17.6f, b.food, 1e-4f);
        assertEquals(7.4f, world.getEnergy(being), 1e-4f);
        // food 18.6: share 3.72, capped at the room 10-7.4 = 2.6
        assertEquals(2.6f, (Float)turnOf(being).param(), 1e-4f);
        assertEquals(16.0f, b.food, 1e-4f);
    }

    @Test
    void feedsOnAPointWithoutGrowthUntilItIsBare(){
        Point a = world.addPoint(0, 0);
        Point b = linkedTo(a, 6, 0);
        TrioBeing being = born(a, 10, 2);

        assertEquals(new Event(EventKind.ACTION_MOVE_TO, b.getLocation()), turnOf(being));
        // share 6/10*10 = 6, room 10-1 = 9
        assertEquals(new Event(EventKind.ACTION_EAT, 6f), turnOf(being));
        assertEquals(0f, b.food);
        assertEquals(EventKind.ACTION_MOVE_TO, turnOf(being).kind());
    }

    @Test
    void reproducesWhenFullAtItsFood(){
        Point a = world.addPoint(20, 1);
        TrioBeing being = born(a, 10, 9);

        // World takes the child's energy 3 from the parent and builds the child by reflection from
        // the parent's class. The child joins after the turn's snapshot of bodies, so it does not
        // act this turn.
        assertEquals(new Event(EventKind.ACTION_BORN, new BeingParams(5, 3)), turnOf(being));
        assertEquals(2, idsOn(a).size());
    }

    @Test
    void waitsWhenItsPointStopsGrowing(){
        Point a = world.addPoint(20, 1);
        world.add(null, a, 90, 0);
        TrioBeing being = born(a, 10, 1);

        // food 21, total mass 100: eats 2.1, energy 1+2.1-1 = 2.1
        assertEquals(2.1f, (Float)turnOf(being).param(), 1e-4f);
        a.growth = 0;
        // eats to the minimum: |10*0.005 - 2.1| = 2.05
        Event e = turnOf(being);
        assertEquals(EventKind.ACTION_EAT, e.kind());
        assertEquals(2.05f, (Float)e.param(), 1e-4f);
        a.food = 0;
        // A null event is still put under the being's id, and World skips applying it. So
        // containsKey tells a being that chose to wait from one that was not asked.
        Map<Integer,Event> events = world.turn();
        assertTrue(events.containsKey(world.getId(being)));
        assertNull(events.get(world.getId(being)));
    }

    @Test
    void attacksOtherSpeciesOnceAHundredAreBorn(){
        Point a = world.addPoint(0, 0);
        Point b = linkedTo(a, 0, 0);
        int first = hundredOn(a, 3);
        int thing = world.add(null, b, 1, 0);

        Map<Integer,Event> events = world.turn();
        // MOVE_ATTACK steps the attacker onto the target's point when it is a neighbour. It kills
        // the target only if they then share a point, so the thing being gone from b proves both
        // happened.
        assertEquals(new Event(EventKind.ACTION_MOVE_ATTACK, thing), events.get(first));
        assertFalse(idsOn(b).contains(thing));
        assertOnlyFirstAttacks(events, first);

        int other = world.add(null, b, 1, 0);
        events = world.turn();
        // first has stood on b since the last turn, so a plain ATTACK on the same point is
        // expected.
        assertEquals(new Event(EventKind.ACTION_ATTACK, other), events.get(first));
        assertFalse(idsOn(b).contains(other));
        assertOnlyFirstAttacks(events, first);
    }

    private void assertOnlyFirstAttacks(Map<Integer,Event> events, int first){
        for(Map.Entry<Integer,Event> e: events.entrySet()){
            if(e.getKey() == first) continue;
            assertEquals(EventKind.ACTION_MOVE_TO, e.getValue().kind());
        }
    }

    @Test
    void aDeathBringsThePopulationBelowTheAttackLine(){
        Point a = world.addPoint(0, 0);
        Point b = linkedTo(a, 0, 0);
        // energy 0.4 is less than the turn's cost of a tenth of mass 5
        int starving = hundredOn(a, 0.4f);
        // World charges the cost after the being's own move and then calls die, which sends
        // BEING_DEAD before removing the body.
        world.turn();
        assertFalse(idsOn(a).contains(starving) || idsOn(b).contains(starving));

        int thing = world.add(null, b, 1, 0);
        for(Event e: world.turn().values()) assertEquals(EventKind.ACTION_MOVE_TO, e.kind());
        assertTrue(idsOn(b).contains(thing));
    }

    @Test
    void deathsToldOnSeveralThreadsAllCount() throws InterruptedException {
        Point a = world.addPoint(0, 0);
        Point b = linkedTo(a, 0, 0);
        Point far = world.addPoint(0, 0);
        TrioBeing being = born(a, 5, 3);
        for(int i = 1; i < 99; i++) born(a, 5, 3);
        world.add(null, b, 1, 0);
        List<TrioBeing> dying = new ArrayList<TrioBeing>();
        for(int i = 0; i < 100000; i++) dying.add(born(far, 5, 3));

        // a quarter of the dying on each thread, all told at once
        CountDownLatch start = new CountDownLatch(1);
        Thread[] threads = new Thread[4];
        for(int t = 0; t < threads.length; t++){
            List<TrioBeing> part = dying.subList(t*25000, (t+1)*25000);
            threads[t] = new Thread(() -> {
                // Each thread blocks here until countDown, so the four loops run at the same time
                // rather than one after another.
                try { start.await(); }
                catch(InterruptedException e){ return; }
                // processEvent is called directly, not through World.die, so the bodies stay in
                // the World. Only TrioBeing's own count falls, by exactly 100000 if no update is
                // lost.
                for(TrioBeing d: part) d.processEvent(world, new Event(EventKind.BEING_DEAD, null));
            });
            threads[t].start();
        }
        start.countDown();
        // join waits until every death has been told and makes the threads' writes visible here
        // before the check.
        for(Thread t: threads) t.join();
        // 99 are left, below the attack line
        assertEquals(EventKind.ACTION_MOVE_TO, being.makeTurn(world).kind());
    }

    @Test
    void reinitStartsANewGame(){
        Point a = world.addPoint(0, 0);
        hundredOn(a, 3);

        // The test expects the hundred births above to stop counting after this reset, so one lone
        // being in the new game does not attack the thing on d.
        new TrioBeing().reinit(new UserGameInfo());
        world = new World();
        Point c = world.addPoint(0, 0);
        Point d = linkedTo(c, 0, 0);
        TrioBeing being = born(c, 5, 3);
        world.add(null, d, 1, 0);
        assertEquals(EventKind.ACTION_MOVE_TO, turnOf(being).kind());
    }

    @Test
    void richFoodSwitchesOnlyToMoreSurplusAndMoreGrowth(){
        Point a = world.addPoint(0, 0);
        // after growth: 12 (g 2), 31 (g 1), 23 (g 3), 10 (g 5)
        Point[] rich = { linkedTo(a, 10, 2), linkedTo(a, 30, 1), linkedTo(a, 20, 3), linkedTo(a, 5, 5) };
        TrioBeing being = born(a, 10, 2);

        assertEquals(new Event(EventKind.ACTION_MOVE_TO, rich[2].getLocation()), turnOf(being));
    }

    @Test
    void breedsEarlyOnlyWhileAnotherIsEating(){
        Point r = world.addPoint(0, 0);
        Point p = world.addPoint(0, 0);
        linkedTo(p, 0, 0);
        // r and p are not linked, so full can learn of the eating only through what TrioBeing
        // instances share.
        TrioBeing eater = born(r, 10, 5);
        TrioBeing full = born(p, 10, 9.5f);

        // nobody eats: energy 9.5 > 8 does not make it breed
        assertEquals(EventKind.ACTION_MOVE_TO, turnOf(full).kind());
        // Growth is added first next turn, so the eater finds 21 on r.
        r.food = 20;
        r.growth = 1;
        // the eater goes first; then energy 8.5 > 8, 199*10*0.001 > 0.15*8.5
        Map<Integer,Event> events = world.turn();
        assertEquals(EventKind.ACTION_EAT, events.get(world.getId(eater)).kind());
        assertEquals(EventKind.ACTION_BORN, events.get(world.getId(full)).kind());
    }
}
