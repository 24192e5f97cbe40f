/*
 * Builds a grid of cells for wire routing and answers whether straight or L-shaped wire segments
 * fit in it. The constructor puts each blocked rect into a bucket for every column and row it
 * covers inside the bounds, and puts wire ends and net points into the bucket for their own column
 * and row, so canRouteSegment only scans the buckets of the segment's row or column. routeSegment
 * picks a passing path with canRouteSegment and hands each straight piece to addRegion. addRegion
 * splits the problem's free rects wherever pieces cross or overlap, so that the pieces meet on
 * shared end cells. indexByEndpoints maps those end cells back to their rects, and routeNanos and
 * mapNanos add up the time spent in the checks and in the mapping.
 */
package app.drawing.layout;

import android.graphics.Point;
import android.graphics.Rect;

import app.tasks.TextUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RouteGrid {
    /**
     * Half-open rectangle built from the constructor's min and max; a point is inside when left <=
     * x < right and top <= y < bottom.
     */
    public final Rect bounds;
    /**
     * Indexed by absolute column x, not by the offset from bounds.left; a slot stays null until
     * something lands in that column, so every reader must null-check it.
     */
    public Collection<Rect>[] rectsByColumn;
    public Collection<Rect>[] rectsByRow;
    /**
     * Point buckets are HashSets, so a point given twice is stored once in each bucket.
     */
    public Collection<Point>[] pointsByColumn;
    public Collection<Point>[] pointsByRow;
    /**
     * canRouteSegment reads this at a segment's left column and, for a row segment, at its right
     * end column.
     */
    public Collection<Rect>[] rectsByLeft;
    /**
     * canRouteSegment reads this at a segment's top row and, for a column segment, at its bottom
     * end row.
     */
    public Collection<Rect>[] rectsByTop;
    public Collection<Point> pins;
    public Map<Point, Point> pinPairs;
    /**
     * One list per net, in netWires order, holding that net's in-bounds points, including points
     * that were already indexed as wire ends or by an earlier net.
     */
    public List<Collection<Point>> pointGroups = new ArrayList<>();
    /**
     * Every blocked rect that reaches into the bounds, kept at full size, plus a one-cell rect for
     * each point the constructor puts into a bucket.
     */
    public Collection<Rect> allRects = new ArrayList<>();
    public List<Collection<Rect>> rectGroups = new ArrayList<>();
    public Collection<Rect> extraRects = new ArrayList<>();

    public long routeNanos, mergeNanos, splitNanos, insertNanos,
            mapNanos, lookupNanos, checkNanos;
    /**
     * Filled through incrementCount, which starts a missing point at 1.
     */
    public Map<Point, Integer> pointCounts;

    // indexed group of rects belonging to a region set
    public class Region {
        public RegionSet owner;
        public int index = 0;
        /**
         * The constructor replaces this initial list with the collection it is given.
         */
        public Collection<Rect> rects = new ArrayList<>();

        public Region(RegionSet owner, int index, Collection<Rect> rects) {
            this.owner = owner;
            this.index = index;
            this.rects = rects;
        }
    }

    // region set
    public class RegionSet {
        public Collection<Region> regions = new ArrayList<>();
    }

    // route problem
    public class RouteProblem {
        /**
         * Straight rects at least two cells long, filled by addRegion; addRegion trims entries in
         * place, so any other holder of these Rect objects sees the changes.
         */
        public Collection<Rect> freeRects = new ArrayList<>();
        public Collection<Rect> usedRects = new ArrayList<>();
        public Collection<Rect> blocked;
        /**
         * Points a segment may pass over; any other indexed point on the segment makes
         * canRouteSegment fail.
         */
        public Collection<Point> pins;
        public int extent;

        public RouteProblem(Collection<Point> pins) {
            this.pins = pins;
        }
    }

    /**
     * Blocked rects are indexed first, then wire ends, then net points. The duplicate test in the
     * net loop also sees wire ends, so a net point that is also a wire end gets no second bucket
     * entry or cell rect, but it still goes into its pointGroups list. Points outside the bounds
     * are dropped. Coordinates index the fixed-length arrays directly, so the bounds must lie
     * within them.
     */
    public RouteGrid(Collection<Set<Point>> netWires,
              Collection<Point> wireEnds,
              Collection<Point> pins,
              Collection<Rect> blocked,
              int xMin, int yMin, int xMax, int yMax,
              Map<Point, Point> pinPairs) {
        System.nanoTime();
        bounds = new Rect(xMin, yMin, xMax, yMax);
        rectsByColumn = new Collection[421];
        rectsByRow = new Collection[421];
        pointsByColumn = new Collection[421];
        pointsByRow = new Collection[421];
        rectsByLeft = new Collection[421];
        rectsByTop = new Collection[421];

        this.pins = pins;
        this.pinPairs = pinPairs;

        // index blocked rects by the columns and rows they cover inside the bounds
        for (Rect rect : blocked) {
            // The bounds are clipped on a copy, so the stored rect keeps its full size while only
            // the columns and rows inside the bounds get an entry; e.g. rect (-2,3,5,6) in bounds
            // (0,0,10,10) lands in columns 0..4 and rows 3..5.
            Rect clip = new Rect(rect);
            if (clip.intersect(bounds) && !clip.isEmpty()) {
                for (int x = clip.left; x < clip.right; x++) {
                    if (rectsByColumn[x] == null)
                        rectsByColumn[x] = new ArrayList<>();
                    rectsByColumn[x].add(rect);
                }
                for (int y = clip.top; y < clip.bottom; y++) {
                    if (rectsByRow[y] == null)
                        rectsByRow[y] = new ArrayList<>();
                    rectsByRow[y].add(rect);
                }
                allRects.add(rect);
            }
        }

        for (Point point : wireEnds) {
            // A null fails TextUtil.check; if that check returns, the null is skipped.
            TextUtil.check(point != null);
            if (point == null)
                continue;
            // Wire ends outside the bounds are skipped; a point such as (4,7) inside them gets
            // entries in column 4 and row 7 and the cell rect (4,7,5,8).
            if (point.x < bounds.left || point.x >= bounds.right
                    || point.y < bounds.top || point.y >= bounds.bottom)
                continue;
            if (pointsByColumn[point.x] == null)
                pointsByColumn[point.x] = new HashSet<>();
            pointsByColumn[point.x].add(point);
            if (pointsByRow[point.y] == null)
                pointsByRow[point.y] = new HashSet<>();
            pointsByRow[point.y].add(point);
            allRects.add(new Rect(point.x, point.y, point.x + 1, point.y + 1));
        }

        // mark points by column and row index
        for (Collection<Point> group : netWires) {
            List<Point> validGroup = new ArrayList<>();
            // record valid points, filter invalid and duplicates
            for (Point p : group) {
                // skip invalid points
                if (p == null || p.x < bounds.left || p.x >= bounds.right
                        || p.y < bounds.top || p.y >= bounds.bottom) {
                    continue;
                }
                // add to valid group
                validGroup.add(p);

                // map to grid columns and rows
                if (p.x < bounds.left || p.x >= bounds.right
                        || p.y < bounds.top || p.y >= bounds.bottom) {
                    continue;
                }

                // skip duplicated point
                if (pointsByColumn[p.x] != null && pointsByColumn[p.x].contains(p))
                    continue;
                if (pointsByColumn[p.x] == null)
                    pointsByColumn[p.x] = new HashSet<>();
                pointsByColumn[p.x].add(p);
                if (pointsByRow[p.y] == null)
                    pointsByRow[p.y] = new HashSet<>();
                pointsByRow[p.y].add(p);
                // add a cell rect
                allRects.add(new Rect(p.x, p.y, p.x + 1, p.y + 1));
            }
            // Every net adds a list, even when none of its points are in bounds, so pointGroups
            // keeps one entry per net.
            pointGroups.add(validGroup);
        }
    }

    /**
     * Adds a straight segment to the problem's free rects, splitting it
     * and the existing rects where they overlap.
     */
    public final void addRegion(Rect rect, RouteProblem prob) {
        // Worklist loop: each piece taken from open is compared with every free rect. A one-cell
        // crossing splits both rects at the crossing cell. A longer collinear overlap merges the
        // two and cuts the union into pieces that share end cells. The pieces go back on open
        // until none remain. The input must be a straight rect of at least two cells.
        TextUtil.check(!rect.isEmpty());
        TextUtil.check(!isCell(rect));

        Deque<Rect> open = new ArrayDeque<>();
        open.add(new Rect(rect));

        do {
            Rect newRect = open.remove();

            // check against every existing rect
            for (Rect r : prob.freeRects) {
                TextUtil.check(!r.isEmpty());
                TextUtil.check(!isCell(r));

                // clip by new rect
                Rect un = new Rect(newRect);
                // Android's Rect.intersect clips un to the overlap and returns false, leaving it
                // unchanged, when there is no overlap.
                if (un.intersect(r)) {
                    Rect frag;
                    if (isCell(un)) {
                        // detect if two rects share corners
                        int x = un.left, y = un.top;
                        // An overlap on r's first or last cell means the two only touch at r's
                        // end, so nothing is split.
                        boolean shared = (r.left == x && r.top == y)
                                || (r.right - 1 == x && r.bottom - 1 == y);
                        if (shared) {
                            continue;
                        }
                        // split existing rect
                        Rect r2 = new Rect(r);
                        r2.top = un.top;
                        r.bottom = un.bottom;
                        r2.left = un.left;
                        r.right = un.right;
                        TextUtil.check(!r2.isEmpty());
                        TextUtil.check(!isCell(r2));
                        TextUtil.check(!newRect.isEmpty());
                        TextUtil.check(!isCell(newRect));
                        TextUtil.check(!r.isEmpty());
                        TextUtil.check(!isCell(r));
                        // r2 goes back through the loop and is added to freeRects again as its own
                        // rect.
                        open.add(r2);
                        // split new
                        frag = new Rect(newRect);
                        newRect.left = un.left;
                        newRect.top = un.top;
                        frag.right = un.right;
                        frag.bottom = un.bottom;
                    } else {
                        // merge with the existing rect
                        newRect.union(r);
                        TextUtil.check(r.intersect(un));
                        // split
                        frag = new Rect(newRect);
                        if (isSingleRow(un)) {
                            // In the row case, newRect becomes (9,5,15,6) and frag becomes
                            // (0,5,7,6), so frag, r and newRect meet at cells 6 and 9.
                            newRect.left = un.right - 1;
                            frag.right = un.left + 1;
                        } else { // column
                            newRect.top = un.bottom - 1;
                            frag.bottom = un.top + 1;
                        }
                        TextUtil.check(!newRect.isEmpty());
                        TextUtil.check(!frag.isEmpty());
                        // A one-cell leftover piece is dropped, because free rects never hold
                        // single cells.
                        if (isCell(frag)) {
                            continue;
                        }
                    }
                    open.add(frag);
                }
            }
            // The piece that has survived all the splits is stored; a leftover of one cell is
            // dropped.
            if (!isCell(newRect))
                prob.freeRects.add(newRect);
        }
        while (!open.isEmpty());
    }

    // true if the rect is a single grid cell
    public static boolean isCell(Rect r) {
        return r.top + 1 == r.bottom && r.left + 1 == r.right;
    }

    /**
     * A one-cell rect counts as both a single row and a single column.
     */
    public static boolean isSingleRow(Rect r) {
        return r.top + 1 == r.bottom;
    }

    public static boolean isSingleColumn(Rect r) {
        return r.left + 1 == r.right;
    }

    /**
     * Checks whether a segment from (xA, yA) to (xZ, yZ) can be routed
     * without crossing blocked rects or foreign points.
     */
    public boolean canRouteSegment(int xA, int yA, int xZ, int yZ, RouteProblem prob) {
        // For a diagonal pair, the vertical-first L is tried before the horizontal-first L, and
        // each leg is checked as a straight segment.
        boolean result = true;

        if (xA != xZ && yA != yZ) {
            // try both L-shaped routes through a corner
            return (canRouteSegment(xA, yA, xA, yZ, prob) && canRouteSegment(xA, yZ, xZ, yZ, prob))
                    || (canRouteSegment(xA, yA, xZ, yA, prob) && canRouteSegment(xZ, yA, xZ, yZ, prob));
        }
        // straight segment as a rect of cells
        Rect r = new Rect(xA, yA, xZ, yZ);
        r.sort();
        r.right++;
        r.bottom++;

        long start = System.nanoTime();
        TextUtil.check(!r.isEmpty());
        TextUtil.check(isSingleRow(r) || isSingleColumn(r));

        // find the first overlap
        do {
            if (isSingleRow(r)) {
                // A row segment scans only its row's bucket and a column segment only its
                // column's; Rect.intersects needs a real overlap, so a rect that only abuts the
                // segment does not block it.
                if (r.top >= 0 && r.top < rectsByRow.length
                        && rectsByRow[r.top] != null) {
                    for (Rect r2 : rectsByRow[r.top]) {
                        if (Rect.intersects(r2, r)) {
                            result = false;
                            break;
                        }
                    }
                    if (!result) break;
                }
            } else if (r.left >= 0 && r.left < rectsByColumn.length
                    && rectsByColumn[r.left] != null) {
                for (Rect r2 : rectsByColumn[r.left]) {
                    if (Rect.intersects(r2, r)) {
                        result = false;
                        break;
                    }
                }
                if (!result) break;
            }
            // points on the segment that are not the problem's own pins
            if (isSingleRow(r)) {
                if (r.top >= 0 && r.top < pointsByRow.length
                        && pointsByRow[r.top] != null) {
                    for (Point p2 : pointsByRow[r.top]) {
                        // A point on the path blocks the segment unless it is one of prob.pins, so
                        // a net may pass over its own pins.
                        if (r.contains(p2.x, p2.y) && !prob.pins.contains(p2)) {
                            result = false;
                            break;
                        }
                    }
                    if (!result) break;
                }
            } else if (r.left >= 0 && r.left < pointsByColumn.length
                    && pointsByColumn[r.left] != null) {
                for (Point p2 : pointsByColumn[r.left]) {
                    if (r.contains(p2.x, p2.y) && !prob.pins.contains(p2)) {
                        result = false;
                        break;
                    }
                }
                if (!result) break;
            }

            // find left side overlap
            if (r.left >= 0 && r.left < rectsByLeft.length
                    && rectsByLeft[r.left] != null) {
                for (Rect r2 : rectsByLeft[r.left]) {
                    if (Rect.intersects(r2, r)) {
                        result = false;
                        break;
                    }
                }
                if (!result) break;
            }
            // find right side overlap
            if (r.right - 1 >= 0 && r.right - 1 < rectsByLeft.length
                    && isSingleRow(r) && rectsByLeft[r.right - 1] != null) {
                for (Rect r2 : rectsByLeft[r.right - 1]) {
                    if (Rect.intersects(r2, r)) {
                        result = false;
                        break;
                    }
                }
                if (!result) break;
            }
            // find top side overlap
            if (r.top >= 0 && r.top < rectsByTop.length
                    && rectsByTop[r.top] != null) {
                for (Rect r2 : rectsByTop[r.top]) {
                    if (Rect.intersects(r2, r)) {
                        result = false;
                        break;
                    }
                }
                if (!result) break;
            }
            // find bottom side overlap
            if (r.bottom - 1 >= 0 && r.bottom - 1 < rectsByTop.length
                    && isSingleColumn(r) && rectsByTop[r.bottom - 1] != null) {
                for (Rect r2 : rectsByTop[r.bottom - 1]) {
                    if (Rect.intersects(r2, r)) {
                        result = false;
                        break;
                    }
                }
                if (!result) break;
            }
        } while (false);

        routeNanos += (System.nanoTime() - start);
        return result;
    }

    /**
     * Routes a segment from (xA, yA) to (xZ, yZ), as an L-shape when it is not straight.
     */
    public void routeSegment(int xA, int yA, int xZ, int yZ, RouteProblem prob) {
        // Only the first L-shape that passes is added, vertical-first before horizontal-first.
        // At least one must pass.
        if (xA != xZ && yA != yZ) {
            // draw it using an l-shape
            boolean b = false;
            // Both legs are straight, so the recursive calls go directly to addRegion; the second
            // L is tried only when the first one fails.
            if (canRouteSegment(xA, yA, xA, yZ, prob) && canRouteSegment(xA, yZ, xZ, yZ, prob)) {
                routeSegment(xA, yA, xA, yZ, prob);
                routeSegment(xA, yZ, xZ, yZ, prob);
                b = true;
            }
            if (!b && canRouteSegment(xA, yA, xZ, yA, prob) && canRouteSegment(xZ, yA, xZ, yZ, prob)) {
                routeSegment(xA, yA, xZ, yA, prob);
                routeSegment(xZ, yA, xZ, yZ, prob);
                b = true;
            }
            // Fails when neither L passes, so callers should check canRouteSegment first.
            TextUtil.check(b);
            return;
        }
        // add wire segment
        Rect r = new Rect(xA, yA, xZ, yZ);
        r.sort();
        r.right++;
        r.bottom++;
        // add a region
        addRegion(r, prob);
    }

    /**
     * Maps both end cells of each straight rect to the rects ending there.
     */
    public final Map<Point, Collection<Rect>> indexByEndpoints(Collection<Rect> rects) {
        // Example: row rect (2,4,7,5) is listed under (2,4) and (6,4); a one-cell rect would be
        // listed twice under the same point.
        long start = System.nanoTime();
        Map<Point, Collection<Rect>> result = new HashMap<>();
        for (Rect r : rects) {
            TextUtil.check(isSingleRow(r) || isSingleColumn(r));
            // top left corner
            Point p = new Point(r.left, r.top);
            Collection<Rect> m = result.get(p);
            if (m == null) {
                m = new ArrayList<>();
                result.put(p, m);
            }
            m.add(r);
            // bottom right corner
            p = new Point(r.right - 1, r.bottom - 1);
            m = result.get(p);
            if (m == null) {
                m = new ArrayList<>();
                result.put(p, m);
            }
            m.add(r);
        }
        mapNanos += (System.nanoTime() - start);
        return result;
    }

    public final void incrementCount(Map<Point, Integer> counts, Point p) {
        // A missing key starts at 1; otherwise the stored count goes up by one.
        counts.put(p, counts.containsKey(p) ? (counts.get(p) + 1) : 1);
    }
}
