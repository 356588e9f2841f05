// stand-in for the quametix game host, which this project does not hold
package quametix.bi;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/* a world of points linked as neighbours, with beings and things of other species on them */
public class World implements BeingInterface {

    /* a point: its food, its growth and its one location */
    public class Point implements PointInfo {
        public float food;
        public float growth;
        private final Location location = new Location(points.size());
        private final List<Point> neighbours = new ArrayList<Point>();

        public Location getLocation(){ return location; }
        public float getCount(Being b){ return food; }
        public float getGrowthRate(Being b){ return growth; }

        public float totalMass(Being b){
            float total = 0;
            for(Body body: bodies.values()) if(body.point == this) total += body.mass;
            return total;
        }

        public Integer[] getEntities(Being b, Integer[] a){
            List<Integer> here = new ArrayList<Integer>();
            for(Body body: bodies.values()) if(body.point == this) here.add(body.id);
            return here.toArray(a);
        }
    }

    /* a being's body, or a thing of another species when being is null */
    private static class Body {
        int id;
        Being being;
        Point point;
        float mass;
        float energy;
    }

    private final List<Point> points = new ArrayList<Point>();
    private final Map<Integer,Body> bodies = new LinkedHashMap<Integer,Body>();
    private final Map<Being,Body> byBeing = new IdentityHashMap<Being,Body>();
    private int turns;
    private int lastId;

    public Point addPoint(float food, float growth){
        Point p = new Point();
        p.food = food;
        p.growth = growth;
        points.add(p);
        return p;
    }

    public void link(Point a, Point b){
        a.neighbours.add(b);
        b.neighbours.add(a);
    }

    /* adds a body and returns its id; a being is told of its birth at once */
    public int add(Being being, Point at, float mass, float energy){
        Body body = new Body();
        body.id = ++lastId;
        body.being = being;
        body.point = at;
        body.mass = mass;
        body.energy = energy;
        bodies.put(body.id, body);
        if(being != null){
            byBeing.put(being, body);
            being.processEvent(this, new Event(EventKind.BEING_BORN, null));
        }
        return body.id;
    }

    /* one turn: food grows, each being alive at its start moves in the order it was added */
    public Map<Integer,Event> turn(){
        for(Point p: points) p.food += p.growth;
        Map<Integer,Event> events = new LinkedHashMap<Integer,Event>();
        for(Body body: new ArrayList<Body>(bodies.values())){
            if(body.being == null || !bodies.containsKey(body.id)) continue;
            Event e = body.being.makeTurn(this);
            events.put(body.id, e);
            if(e != null) apply(body, e);
            if(!bodies.containsKey(body.id)) continue;
            body.energy -= body.mass*0.1f;
            if(body.energy <= 0) die(body);
        }
        ++turns;
        return events;
    }

    private void apply(Body body, Event e){
        switch(e.kind()){
            case ACTION_MOVE_TO:
                moveTo(body, ((Location)e.param()).index());
                break;
            case ACTION_EAT:
            {
                float amount = Math.max(0f, Math.min((Float)e.param(), body.point.food));
                body.point.food -= amount;
                body.energy += amount;
            }break;
            case ACTION_BORN:
            {
                BeingParams params = (BeingParams)e.param();
                body.energy -= params.energy();
                add(create(body.being.getClass()), body.point, params.mass(), params.energy());
            }break;
            case ACTION_MOVE_ATTACK:
            {
                Body target = bodies.get((Integer)e.param());
                if(target != null) moveTo(body, target.point.location.index());
                attack(body, (Integer)e.param());
            }break;
            case ACTION_ATTACK:
                attack(body, (Integer)e.param());
                break;
        }
    }

    private void moveTo(Body body, int index){
        Point to = points.get(index);
        if(to == body.point || body.point.neighbours.contains(to)) body.point = to;
    }

    private void attack(Body body, Integer id){
        Body target = bodies.get(id);
        if(target != null && target.point == body.point) die(target);
    }

    /* a being is told of its death while still in the world, then removed */
    private void die(Body body){
        if(body.being != null){
            body.being.processEvent(this, new Event(EventKind.BEING_DEAD, null));
            byBeing.remove(body.being);
        }
        bodies.remove(body.id);
    }

    private static Being create(Class<?> kind){
        try {
            return (Being)kind.getDeclaredConstructor().newInstance();
        }
        catch(ReflectiveOperationException e){
            throw new IllegalArgumentException("cannot create a being of " + kind, e);
        }
    }

    public Integer getId(Being b){ return byBeing.get(b).id; }
    public float getMass(Being b, Integer id){ return bodies.get(id).mass; }
    public float getEnergy(Being b){ return byBeing.get(b).energy; }
    public int getTurnsCount(){ return turns; }
    public PointInfo getPointInfo(Being b){ return byBeing.get(b).point; }

    public List<PointInfo> getNeighbourInfo(Being b){
        return new ArrayList<PointInfo>(byBeing.get(b).point.neighbours);
    }

    public List<Location> getReachableLocations(Being b){
        List<Location> list = new ArrayList<Location>();
        Point here = byBeing.get(b).point;
        list.add(here.location);
        for(Point p: here.neighbours) list.add(p.location);
        return list;
    }

    /* BEING_CLASS TURNS BEINGS OTHERS FOOD:GROWTH... */
    public static void main(String[] args) throws ClassNotFoundException {
        Class<?> kind = Class.forName(args[0]);
        int turnCount = Integer.parseInt(args[1]);
        int beingCount = Integer.parseInt(args[2]);
        int otherCount = Integer.parseInt(args[3]);

        World world = new World();
        for(int i = 4; i < args.length; i++){
            String[] fg = args[i].split(":");
            Point p = world.addPoint(Float.parseFloat(fg[0]), Float.parseFloat(fg[1]));
            if(i > 4) world.link(world.points.get(i-5), p);
        }
        Point first = world.points.get(0);
        Point last = world.points.get(world.points.size()-1);

        List<Being> beings = new ArrayList<Being>();
        for(int i = 0; i < beingCount; i++){
            Being being = create(kind);
            being.reinit(new UserGameInfo());
            beings.add(being);
        }
        for(Being being: beings) world.add(being, first, being.getParams().mass(), being.getParams().energy());
        for(int i = 0; i < otherCount; i++) world.add(null, last, 1f, 0f);

        Being species = create(kind);
        System.out.println("species " + species.getName() + ", owner " + species.getOwnerName());
        for(int t = 0; t < turnCount; t++){
            for(Map.Entry<Integer,Event> e: world.turn().entrySet()){
                System.out.println("turn " + t + " being " + e.getKey() + ": " + e.getValue());
            }
        }
        System.out.println("beings alive: " + world.byBeing.size());
    }
}
