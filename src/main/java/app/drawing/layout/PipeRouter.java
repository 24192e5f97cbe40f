/*
 * Marks pipes and blocked areas on a shared grid of cells, then turns the direction links a route
 * search leaves in the cells into straight segments. The constructor starts a new generation and
 * paints the given pipes and blocked areas into the cells inside bounds. A cell whose generation
 * differs from the current one counts as not painted by this router. Each cell holds one cost and
 * one parent direction per heading, and traceRoute expects these to be set before it runs. It
 * walks them from a destination cell back to a source cell and checks at each step that the cost
 * falls as expected. The grid and the generation counter are static, so every router shares them.
 */
package app.drawing.layout;

import android.graphics.Rect;

import app.tasks.TextUtil;

import java.util.ArrayList;
import java.util.Collection;

public class PipeRouter {
   /**
    * Pipe cells keep their orientation so traceRoute can require a route to cross them at right
    * angles; OBSTRUCTION also covers cells painted twice in one generation.
    */
   public enum CellType { NONE, OBSTRUCTION, HORIZONTAL_PIPE, VERTICAL_PIPE, SOURCE, DESTINATION }

   public enum Direction { NORTH, SOUTH, EAST, WEST }

   public PipeRouter(Rect bounds, Collection<Rect> blockedArea, Collection<Collection<Rect>> pipes) {
      this.bounds = bounds;

      // Raising the counter makes every cell painted by an earlier router stale, so paintCells
      // treats it as unpainted rather than as an overlap.
      ++generation;

      for (Collection<Rect> pipe : pipes) {
         for (Rect r : pipe) {
            // A rectangle one row tall is a horizontal run; any other shape is classed as
            // vertical.
            paintCells(
                  r,
                  RouteGrid.isSingleRow(r) ? CellType.HORIZONTAL_PIPE : CellType.VERTICAL_PIPE,
                  Integer.MAX_VALUE);
         }
      }
      // Blocked areas go in last with the lowest cost, and paintCells turns any pipe cell they
      // cover into an obstruction as well.
      for (Rect r : blockedArea) paintCells(r, CellType.OBSTRUCTION, Integer.MIN_VALUE);
   }

   // Marks the cells of rect inside the bounds; a cell already marked in this generation
   // becomes an obstruction.
   public final void paintCells(Rect rect, CellType type, int cost) {
      // Copying leaves the caller's rect unchanged; intersect returns false when there is no
      // overlap, so a rect wholly outside bounds paints nothing.
      Rect clipped = new Rect(rect);
      if (clipped.intersect(bounds)) {
         for (int y = clipped.top; y < clipped.bottom; ++y) {
            for (int x = clipped.left; x < clipped.right; ++x) {
               // The grid is indexed by column and then row, so bounds must lie within columns and
               // rows 0 to 420.
               Cell cell = grid[x][y];
               if (cell.generation != generation) {
                  cell.type = type;
                  cell.generation = generation;
                  cell.costNorth = cost;
                  cell.costSouth = cost;
                  cell.costEast = cost;
                  cell.costWest = cost;
               } else {
                  cell.type = CellType.OBSTRUCTION;
                  cell.costNorth = Integer.MIN_VALUE;
                  cell.costSouth = Integer.MIN_VALUE;
                  cell.costEast = Integer.MIN_VALUE;
                  cell.costWest = Integer.MIN_VALUE;
               }
               // Parents are cleared in both branches, so no route from an earlier search can be
               // traced through this cell.
               cell.northParent = null;
               cell.southParent = null;
               cell.eastParent = null;
               cell.westParent = null;
            }
         }
      }
   }

   public final Rect bounds;
   public int rowCount = 0, cellCount = 0, pipeCount = 0;
   public Collection<Cell> blockedCells;
   public Collection<Cell> pipeCells;
   public Collection<Cell> sourceCells;
   public Collection<Cell> destCells;

   /**
    * One grid square with a cost and a parent per heading: when traceRoute steps into the cell
    * moving east, it compares costEast and takes eastParent as its next heading.
    */
   public static class Cell {
      public Cell(int column, int row) {
         this.column = column;
         this.row = row;
      }

      /**
       * Stamps the cell with the current generation as open ground: highest costs and no parents.
       */
      public void reset() {
         generation = PipeRouter.generation;
         type = CellType.NONE;
         costNorth = Integer.MAX_VALUE;
         costSouth = Integer.MAX_VALUE;
         costEast = Integer.MAX_VALUE;
         costWest = Integer.MAX_VALUE;
         northParent = null;
         southParent = null;
         eastParent = null;
         westParent = null;
      }

      public int column, row;
      public int generation;
      /**
       * Until reset or painted, a cell reads as an obstruction.
       */
      public CellType type = CellType.OBSTRUCTION;
      public int costNorth, costSouth, costEast, costWest;
      public Direction northParent, southParent, eastParent, westParent;
   }

   public static int generation = 0;

   public static final Cell[][] grid = new Cell[421][421];

   static {
      for (int x = 0; x < 421; ++x) {
         for (int y = 0; y < 421; ++y) {
            grid[x][y] = new Cell(x, y);
         }
      }
      System.nanoTime();
   }

   /**
    * Follows the parent directions back from the destination to the source and
    * returns the straight segments of the route.
    */
   public final Collection<Rect> traceRoute(Cell dest, Direction sourceDirection) {
      int currentGeneration = generation;
      if (dest.generation != currentGeneration) {
         throw new AssertionError();
      }

      Collection<Rect> result;

      TextUtil.check(dest.type == CellType.DESTINATION);
      // The route must leave the destination along its cheapest heading: the cost for
      // sourceDirection has to equal the lowest of the four.
      int minCost = dest.costNorth < Integer.MAX_VALUE ? dest.costNorth : Integer.MAX_VALUE;
      if (dest.costSouth < minCost) minCost = dest.costSouth;
      if (dest.costEast < minCost) minCost = dest.costEast;
      if (dest.costWest < minCost) minCost = dest.costWest;

      int directionCost = sourceDirection == Direction.NORTH ? dest.costNorth : Integer.MAX_VALUE;
      if (sourceDirection == Direction.SOUTH) directionCost = dest.costSouth;
      if (sourceDirection == Direction.EAST) directionCost = dest.costEast;
      if (sourceDirection == Direction.WEST) directionCost = dest.costWest;
      if (directionCost != minCost) {
         TextUtil.check(directionCost == minCost);
      }

      // Each cell the walk enters must have, for the current heading, a cost equal to the
      // remaining cost, which starts one below the destination's cost.
      int cost = directionCost - 1;
      Direction direction = sourceDirection;

      result = new ArrayList<>();
      int startColumn = dest.column, startRow = dest.row;
      // Each pass of the outer loop produces one straight segment; the check on i caps a route at
      // 39 segments.
      for (int i = 1; ; ++i) {
         TextUtil.check(i < 40);
         TextUtil.check(cost >= 0);
         Direction nextDirection = null;
         int currentColumn = startColumn, currentRow = startRow;
         Cell cell;
         do {
            int movingCost;
            if (direction == null) {
               TextUtil.check(false);
               movingCost = Integer.MAX_VALUE;
            } else {
               switch (direction) {
                  case NORTH:
                     --currentRow;
                     nextDirection = grid[currentColumn][currentRow].northParent;
                     movingCost = grid[currentColumn][currentRow].costNorth;
                     break;
                  case SOUTH:
                     ++currentRow;
                     nextDirection = grid[currentColumn][currentRow].southParent;
                     movingCost = grid[currentColumn][currentRow].costSouth;
                     break;
                  case EAST:
                     ++currentColumn;
                     nextDirection = grid[currentColumn][currentRow].eastParent;
                     movingCost = grid[currentColumn][currentRow].costEast;
                     break;
                  case WEST:
                     --currentColumn;
                     nextDirection = grid[currentColumn][currentRow].westParent;
                     movingCost = grid[currentColumn][currentRow].costWest;
                     break;
                  default:
                     TextUtil.check(false);
                     movingCost = Integer.MAX_VALUE;
               }
            }
            cell = grid[currentColumn][currentRow];

            TextUtil.check(generation == currentGeneration);
            TextUtil.check(cell.generation != currentGeneration - 1);
            TextUtil.check(cell.generation >= currentGeneration);

            TextUtil.check(cell.generation == currentGeneration);
            TextUtil.check(cost == movingCost);
            TextUtil.check(cell.type != CellType.OBSTRUCTION);
            // A route may cross a pipe only by going straight over it at a right angle, such as
            // east or west over a vertical pipe, and the crossing costs 2.
            if (cell.type == CellType.HORIZONTAL_PIPE || cell.type == CellType.VERTICAL_PIPE) {
               TextUtil.check(nextDirection == direction);
               TextUtil.check(((direction == Direction.EAST || direction == Direction.WEST)
                           && cell.type == CellType.VERTICAL_PIPE)
                     || ((direction == Direction.NORTH || direction == Direction.SOUTH)
                           && cell.type == CellType.HORIZONTAL_PIPE));
               cost -= 1;
               cost -= 1;
            } else {
               // Open cell: going straight costs 1 and turning costs 2. Example: with 4 remaining,
               // a cell with costEast 4 and eastParent EAST leaves 3; if the next cell has
               // costEast 3 but eastParent NORTH, 1 remains, and the turn check needs that cell's
               // cheapest heading to cost 2.
               if (nextDirection == direction) {
                  cost -= 1;
               } else {
                  cost -= 1;
                  cost -= 1;
               }
            }

            // The source ends the walk only if its deduction leaves exactly -1; every other cell
            // must name a next heading.
            if (cell.type == CellType.SOURCE) TextUtil.check(cost == -1);
            else {
               TextUtil.check(nextDirection != null);
               // At a turn, the remaining cost must be one below the cell's cheapest heading; the
               // printed line shows the three values before the check when they differ.
               if (direction != nextDirection) {
                  int stationaryCost = cell.costNorth;
                  if (cell.costSouth < stationaryCost) stationaryCost = cell.costSouth;
                  if (cell.costEast < stationaryCost) stationaryCost = cell.costEast;
                  if (cell.costWest < stationaryCost) stationaryCost = cell.costWest;
                  stationaryCost -= 1;
                  if (stationaryCost != cost) {
                     System.out.println(
                           "Stationary cost = "
                                 + (stationaryCost)
                                 + " movingCost = "
                                 + movingCost
                                 + " cost = "
                                 + cost);
                  }
                  TextUtil.check(cost == stationaryCost);
               }
            }
         } while (nextDirection == direction && cell.type != CellType.SOURCE);

         // Sorting orders the corners, and the increments take in the end cell. Example: walking
         // north from (5,7) to (5,3) gives (5,7,5,3), then (5,3,5,7) after sorting, then
         // (5,3,6,8), which is one column by five rows.
         Rect rect = new Rect(startColumn, startRow, currentColumn, currentRow);
         rect.sort();
         ++rect.right;
         ++rect.bottom;

         TextUtil.check(!rect.isEmpty());
         // A segment must span at least two cells and lie in one row or one column.
         TextUtil.check(!RouteGrid.isCell(rect));
         TextUtil.check(RouteGrid.isSingleRow(rect) || RouteGrid.isSingleColumn(rect));
         result.add(rect);
         if (cell.type == CellType.SOURCE) return result;
         // The turn cell ends this segment and starts the next, so consecutive rects share a
         // corner cell.
         startColumn = currentColumn;
         startRow = currentRow;
         direction = nextDirection;
      }
   }
}
