/*
 * Wraps one RouteGrid.RouteProblem so OutlineComparator can order it.
 */
package app.drawing.layout;

public class OutlineEntry
{
    public RouteGrid.RouteProblem outline;

    public OutlineEntry (RouteGrid ignore, RouteGrid.RouteProblem Ox)
    {
        super();
        outline = Ox;
    }
}
