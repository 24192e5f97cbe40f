package app.drawing.layout;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import app.automaton.CircuitElement;
import app.automaton.PartPin;
import app.circuit.element.Voltmeter;
import app.circuit.editor.Pin;
import app.circuit.parts.ElementInterface;
import app.circuit.parts.NetNameSymbol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Joins each net's wire segments into paths, converts them to drawing units, and records which
 * pins each path reaches from either end.
 */
public class WireTracer {
    // Routed paths scaled to drawing coordinates.
    public List<List<List<PointF>>> outlines = new ArrayList<>();

    // List of Points for the routed paths of wires.
    public List<List<List<Point>>> paths = new ArrayList<>();

    /**
     * For each net, the pins reached from each of its paths, in path order.
     */
    public List<PartPin[][]> connectors;

    /**
     * Keyed by (start, end, anchor): anchor is the end a walk leaves from, and the value holds the
     * pins reached beyond the other end. Each array is stored under both orderings of start and
     * end.
     */
    public Map<PointKey,PartPin[]> segmentLookup = new HashMap<>();
    /**
     * Points where segments must not be merged. It must be non-null before buildPaths runs.
     */
    public Collection<Point> junctions;
    public Set<Point> endpoints = new HashSet<>();
    public Map<Point,Integer> pointCounts;
    public Map<Point,List<Pin>> pointItems;
    public Collection<Rect> rects = new ArrayList<>();
    /**
     * One pin set per net, in the same order as the nets given to buildPaths and stored in paths.
     */
    public List<Set<Pin>> itemSets;
    public Map<String, ElementInterface> itemsById;
    /**
     * Endpoint index of each net's final paths, at the same position as the net in paths.
     */
    public List<Map<Point,Collection<List<Point>>>> pathIndexes = new ArrayList<>();

    /**
     * Clears the connected state of the group's pins reachable from the far
     * end of a chain.
     *
     * @param byId Map of elements by ID
     * @param connections Map of points to routed wires
     * @param chain List of points making up the chain
     * @param point The end of the chain the search comes from
     * @param pointPins Map of points to adjacent pins
     * @param selected Set of pins in the group
     */
    public final void disconnectChain(Map<String, ElementInterface> byId,
                                      Map<Point, Collection<List<Point>>> connections,
                                      List<Point> chain, Point point,
                                      Map<Point, List<Pin>> pointPins,
                                      Set<Pin> selected) {
        // The walk continues from the end of the chain opposite the given point. If point matches
        // neither end, it continues from the chain's first point.
        Point from = chain.get(0);
        Point to = chain.get(chain.size() - 1);
        if (from.equals(point))
            point = to;
        else
            point = from;
        List<Pin> pins = pointPins.get(point);
        if (pins != null) {
            // Clear the state of reachable pins in the group
            for (Pin pin : pins) {
                if (selected.contains(pin)) {
                    ElementInterface element = byId.get(pin.getReferenceDesignator());
                    // On a NetNameSymbol only pin 1 is touched, matching collectSegments.
                    if (element instanceof NetNameSymbol && pin.pinNumber != 1)
                        continue;
                    element.getModel().setPinState(pin.pinNumber, false);
                }
            }
        }
        Collection<List<Point>> paths = connections.get(point);
        if (paths != null) {
            // Explore all reachable paths
            for (List<Point> path : paths) {
                Point pathFrom = path.get(0);
                Point pathTo = path.get(path.size() - 1);
                // Skips the chain just walked, in either direction, so the walk does not turn
                // back. No visited set is kept, so the connections are expected to form a tree.
                if (from.equals(pathFrom) && to.equals(pathTo) ||
                        to.equals(pathFrom) && from.equals(pathTo))
                    continue;
                disconnectChain(byId, connections, path, point, pointPins,
                        selected);
            }
        }
    }

    /**
     * Joins the segments of each net into paths and links the paths to the
     * pins they reach.
     *
     * @param endpointLists The segments of each net, one Rect per segment
     */
    public void buildPaths(List<Collection<Rect>> endpointLists) {
        System.nanoTime();
        for (Collection<Rect> rects : endpointLists) {
            List<List<Point>> path = new ArrayList<>();
            for (Rect rect : rects) {
                // A Rect here holds a segment's two end points, not a box. For example,
                // Rect(2,3,2,7) becomes the segment (2,3)-(2,7).
                List<Point> endpoints = new ArrayList<>();
                endpoints.add(new Point(rect.left, rect.top));
                endpoints.add(new Point(rect.right, rect.bottom));
                path.add(endpoints);
            }

            // Connect the endpoints into sequences
            while (true) {
                // Convert endpoints to a hashmap from Point to all Paths with that point
                Map<Point, Collection<List<Point>>> collection = indexByEndpoint(path);

                boolean didJoin = false;
                for (Map.Entry<Point, Collection<List<Point>>> entry : collection.entrySet()) {
                    // Merges only at a point shared by exactly two segments that is neither a pin
                    // endpoint nor a junction. Those points stay path ends so pins and branches
                    // keep their own paths.
                    if (entry.getValue().size() == 2 &&
                            !endpoints.contains(entry.getKey()) &&
                            !junctions.contains(entry.getKey())) {
                        // Find a set of paths to join
                        Iterator<List<Point>> iterator = entry.getValue().iterator();
                        List<Point> edge0 = iterator.next();
                        List<Point> edge1 = iterator.next();
                        // A closed loop lists its one path twice under the same key; it stays as is.
                        if (edge0 == edge1)
                            continue;

                        // Join the paths
                        List<Point> buildPath = new ArrayList<>();
                        // Four orientation cases, reversing one list where needed. The shared
                        // point is dropped once so it appears only once. For example,
                        // [(0,0),(0,5)] and [(0,5),(3,5)] become [(0,0),(0,5),(3,5)].
                        if (edge0.get(0).equals(edge1.get(edge1.size() - 1))) {
                            buildPath.addAll(edge1);
                            buildPath.remove(buildPath.size() - 1);
                            buildPath.addAll(edge0);
                        } else if (edge1.get(0).equals(edge0.get(edge0.size() - 1))) {
                            buildPath.addAll(edge0);
                            buildPath.remove(buildPath.size() - 1);
                            buildPath.addAll(edge1);
                        } else {
                            if (edge0.get(0).equals(edge1.get(0))) {
                                buildPath.addAll(reversedCopy(edge0));
                                buildPath.remove(buildPath.size() - 1);
                                buildPath.addAll(edge1);
                            } else if (edge1.get(edge1.size() - 1).equals(edge0.get(edge0.size() - 1))) {
                                buildPath.addAll(edge0);
                                buildPath.remove(buildPath.size() - 1);
                                buildPath.addAll(reversedCopy(edge1));
                            } else {
                                // Cannot be reached while both lists are indexed under this key,
                                // since one of the four end pairings must match.
                                throw new AssertionError();
                            }
                        }
                        path.remove(edge0);
                        path.remove(edge1);
                        path.add(buildPath);

                        // Rebuild the index after each join
                        didJoin = true;
                        // The index is stale after a join, so it is rebuilt. The loop ends after a
                        // full pass that makes no join.
                        break;
                    }
                }
                if (!didJoin)
                    break;
            }

            // Store the final path
            paths.add(path);
            pathIndexes.add(indexByEndpoint(path));

            // Scale the path to drawing coordinates
            List<List<PointF>> bezierPath = new ArrayList<>();
            for (List<Point> edge : path) {
                List<PointF> bezierEdge = new ArrayList<>();
                for (Point p : edge) {
                    // Grid to drawing units is a factor of 20 (5 × 4.0), the same as
                    // CircuitDrawable. Grid (3,2) becomes (60,40).
                    bezierEdge.add(new PointF(p.x * 5 * 4.0F,
                            p.y * 5 * 4.0F));
                }
                bezierPath.add(bezierEdge);
            }
            outlines.add(bezierPath);
        }

        // Link the paths to elements, and elements to paths
        Iterator<Set<Pin>> iter1 = itemSets.iterator();
        Map<String, ElementInterface> elementLookup = itemsById;
        int ii = 0;
        while (iter1.hasNext()) {
            Set<Pin> items = iter1.next();
            List<List<Point>> itemPath = paths.get(ii);
            PartPin[][] pathItems = new PartPin[itemPath.size()][];
            Map<Point,Collection<List<Point>>> index = pathIndexes.get(ii);
            Map<Point,List<Pin>> pointItems = this.pointItems;
            for (List<Point> edge : itemPath) {
                Point start = edge.get(0);
                Point end = edge.get(edge.size() - 1);

                // Pin states are cleared before each walk because collectSegments skips pins
                // already marked connected. Without this, the walk from the second end would miss
                // pins found from the first.
                disconnectChain(elementLookup, index, edge, start, pointItems, items);
                List<PartPin> connected = collectSegments(elementLookup, index, edge, start, pointItems, items);
                PartPin[] segment = connected.toArray(new PartPin[0]);
                // Both orderings map to the same array so the lookup works whichever way a path is
                // stored.
                segmentLookup.put(new PointKey(start, end, start), segment);
                segmentLookup.put(new PointKey(end, start, start), segment);

                disconnectChain(elementLookup, index, edge, end, pointItems, items);
                connected = collectSegments(elementLookup, index, edge, end, pointItems, items);
                segment = connected.toArray(new PartPin[0]);
                segmentLookup.put(new PointKey(start, end, end), segment);
                segmentLookup.put(new PointKey(end, start, end), segment);
            }
            ii++;
        }

        // Assign connections to pin groups
        List<PartPin[][]> allConnectors = new ArrayList<>();
        // connectors is rebuilt only when every net has a pin set. Otherwise it keeps its previous
        // value, which is null before the first successful call.
        if (itemSets.size() == paths.size()) {
            ii = 0;
            for (List<List<Point>> paths : paths) {
                Set<Pin> items = itemSets.get(ii);
                List<List<Point>> itemPath = this.paths.get(ii);
                PartPin[][] pathItems = new PartPin[itemPath.size()][];
                ii++;
                int jj = 0;
                for (List<Point> path : itemPath) {
                    Point start = path.get(0);
                    Point end = path.get(path.size() - 1);
                    Point connPoint;
                    // The anchor is the left end of a horizontal path and otherwise the end with
                    // the smaller y. For start (5,2) and end (1,2), the anchor is (1,2), so the
                    // entry holds the pins beyond (5,2).
                    if (start.y == end.y)
                        connPoint = start.x > end.x ? end : start;
                    else
                        connPoint = start.y > end.y ? end : start;
                    pathItems[jj++] = segmentLookup.get(new PointKey(start, end, connPoint));
                }
                allConnectors.add(pathItems);
            }
            this.connectors = allConnectors;
        }
    }

    /**
     * Walks from the end of edge opposite start and returns, in the order found, the group's
     * unconnected pins reachable from there. Each returned pin is marked connected.
     */
    public final List<PartPin> collectSegments(Map<String, ElementInterface> byId,
                                               Map<Point, Collection<List<Point>>> connections,
                                               List<Point> edge, Point start,
                                               Map<Point, List<Pin>> pointPins, Set<Pin> items) {
        List<PartPin> collectedItems = new ArrayList<>();
        Point edgeStart = edge.get(0);
        Point edgeEnd = edge.get(edge.size() - 1);
        if (edgeStart.equals(start))
            start = edgeEnd;
        else
            start = edgeStart;
        List<Pin> pins = pointPins.get(start);
        if (pins != null) {
            // Add all reachable pins of the group
            for (Pin pin : pins) {
                if (items.contains(pin)) {
                    ElementInterface element = byId.get(pin.getReferenceDesignator());
                    CircuitElement cm = element.getModel();
                    // Skip pins that are already connected.
                    if (!(cm instanceof Voltmeter) && (
                            !(element instanceof NetNameSymbol) ||
                                pin.pinNumber == 1) && !cm.isPinConnected(pin.pinNumber)) {
                        collectedItems.add(new PartPin(cm, pin.pinNumber));
                        // Marking the pin here keeps another branch of the same walk from adding
                        // it again. disconnectChain undoes it.
                        cm.setPinState(pin.pinNumber, true);
                    }
                }
            }
        }
        Collection<List<Point>> paths = connections.get(start);
        if (paths != null) {
            // Explore all reachable paths
            for (List<Point> path : paths) {
                Point pathEnd0 = path.get(0);
                Point pathEnd1 = path.get(path.size() - 1);
                // Skips the edge just walked, in either direction. This relies on the connections
                // forming a tree, as in disconnectChain.
                if (edgeStart.equals(pathEnd0) && edgeEnd.equals(pathEnd1) ||
                        edgeEnd.equals(pathEnd0) && edgeStart.equals(pathEnd1))
                    continue;
                collectedItems.addAll(collectSegments(byId, connections, path, start, pointPins, items));
            }
        }
        return collectedItems;
    }

    /**
     * Indexes paths by their endpoint location (map Paths to key 'point')
     *
     * @param paths (input) the list to index
     * @return (output) an index map of the point list passed in
     */
    public static Map<Point, Collection<List<Point>>> indexByEndpoint(Collection<List<Point>> paths) {
        // Each path is listed under both of its ends. A path whose ends coincide is listed twice
        // under the same key. Keys are new Points, so later changes to a path's Point objects do
        // not move its map entries.
        Map<Point, Collection<List<Point>>> result = new HashMap<>();

        for (List<Point> path : paths) {
            Point s = new Point(path.get(0).x, path.get(0).y);
            Point e = new Point(path.get(path.size() - 1).x, path.get(path.size() - 1).y);
            Collection<List<Point>> bound = result.get(s);
            if (bound == null)
                result.put(s, bound = new ArrayList<>());
            bound.add(path);
            bound = result.get(e);
            if (bound == null)
                result.put(e, bound = new ArrayList<>());
            bound.add(path);
        }

        return result;
    }

    /**
     * Returns a new list in reverse order and leaves the source unchanged.
     */
    public final <E> List<E> reversedCopy(List<E> source) {
        List<E> result = new ArrayList<>();
        ListIterator<E> iterator = source.listIterator(source.size());
        while (iterator.hasPrevious())
            result.add(iterator.previous());
        return result;
    }

    /**
     * Tuple of Points.  Used as keys into a segment map.
     */
    public static class PointKey {
        /**
         * Compared by value and by order, so (a, b, x) and (b, a, x) are different keys. The
         * fields must be non-null and must not change while the key is in a map.
         */
        public Point start, end, anchor;

        public PointKey(Point start, Point end, Point anchor) {
            this.start = start;
            this.end = end;
            this.anchor = anchor;
        }

        @Override
        public boolean equals(Object other_) {
            if (this == other_)
                return true;
            if (other_ == null || PointKey.class != other_.getClass())
                return false;
            PointKey other = (PointKey) other_;
            return start.equals(other.start) && end.equals(other.end) &&
                    anchor.equals(other.anchor);
        }

        @Override
        public int hashCode() {
            return Objects.hash(start, end, anchor);
        }
    }
}
