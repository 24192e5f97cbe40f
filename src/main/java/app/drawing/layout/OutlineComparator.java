package app.drawing.layout;

import android.graphics.Rect;

import java.util.Collection;
import java.util.Comparator;

/**
 * Orders outlines by decreasing extent.  Outlines of equal extent are ordered
 * with an outline without Rects first, then by the top and left of their
 * first Rect.
 */
public class OutlineComparator implements Comparator
{
    /**
     * Raw Comparator: both arguments must be OutlineEntry, or a ClassCastException is thrown.
     */
    @Override
    public int compare (Object o1, Object o2)
    {
        RouteGrid.RouteProblem p1 = ((OutlineEntry)o1).outline;
        RouteGrid.RouteProblem p2 = ((OutlineEntry)o2).outline;

        // Choose the outline that's longer:
        final int nDiff = p2.extent - p1.extent; // decreasing order

        if (nDiff != 0)
            return nDiff;

        Collection<Rect> c1 = p1.usedRects;
        Collection<Rect> c2 = p2.usedRects;

        if (c1.isEmpty()) return c2.isEmpty() ? 0 : -1;
        if (c2.isEmpty()) return 1;

        // Ties are broken by the first Rect's top, then its left.
        Rect persp1 = c1.iterator().next();
        Rect persp2 = c2.iterator().next();

        if (persp1.top == persp2.top)
        {
            return persp1.left - persp2.left;
        }
        else
        {
            return persp1.top - persp2.top;
        }
    }

    /**
     * The grid argument is not kept.
     */
    public OutlineComparator(RouteGrid grid)
    {
    }

}
