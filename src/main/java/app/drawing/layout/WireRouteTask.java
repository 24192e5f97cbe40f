/*
 * Lays out wire routes for a circuit schematic on a background worker and hands the result to the
 * editor. run() takes the pending problem from SimulatorService through an atomic reference. For
 * each group of pins it builds a spanning set of links, then routes each link either directly or
 * with a wavefront search over PipeRouter's shared cell grid. It reduces each net's routed
 * rectangles to a tree, prunes and merges them, and registers them in the RouteGrid so later nets
 * see them. Finally it builds a WireTracer, stores it on the CircuitEditor, and asks the UI views
 * to redraw.
 */
package app.drawing.layout;

import android.graphics.Point;
import android.graphics.Rect;

import app.tasks.TextUtil;

import app.util.ArrayUtils;

import app.util.PaintUtil;

import app.util.PreconditionUtils;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import app.circuit.editor.CircuitEditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A Runnable that runs on the owner's worker thread and solves every routing problem posted while
 * it runs, not only the first one.
 */
public class WireRouteTask implements Runnable {
	/**
	 * Gives access to the worker thread and to the finished flag, which is true only while a
	 * problem is being processed.
	 */
	public final RouteWorker owner;
	/**
	 * Posted to the service handler after the last solved problem has been published and the views
	 * invalidated.
	 */
	public final Runnable callback;

	public WireRouteTask(RouteWorker owner, Runnable callback) {
		this.owner = owner;
		this.callback = callback;
	}

	/**
	 * Loops until the problem it last solved is still the pending one, and then clears it. A newer
	 * problem posted during routing therefore starts another pass, and only the final result
	 * triggers the callback.
	 */
	@Override public void run() {
		// Drops the worker just below normal priority so routing yields to the UI thread.
		this.owner.worker.setPriority(Thread.NORM_PRIORITY - 1);
		SimulatorService service = SimulatorService.instance;
		PreconditionUtils.checkArgument(service != null);
		PreconditionUtils.checkState(service.pendingProblem != null);
		RouteWorker.SchematicProblem problem = null;
		for (;;) {
			// The comparison is by reference. On the first pass problem is null, so an empty slot
			// exits at once. Later passes exit only if nobody replaced the problem that was just
			// routed.
			if (service.pendingProblem.compareAndSet(problem, null)) break;
			PreconditionUtils.verifyState(service.pendingProblem != null);
			problem = service.pendingProblem.get();
			long startNanos = System.nanoTime();
			// Guards against re-entry: the flag must be clear on entry and is cleared again only
			// after the editor cache is set.
			TextUtil.check(!this.owner.finished);
			this.owner.finished = true;

			// Do the routing work.
			PreconditionUtils.verifyArgument(problem != null);
			// The grid's bounds are inset from the page by segmentCount + 1 on the left and top
			// and by segmentCount on the right and bottom.
			RouteGrid grid = new RouteGrid(problem.netPoints, problem.allPoints, problem.terminals,
				problem.obstacles, problem.segmentCount + 1, problem.segmentCount + 1,
				problem.pageWidth - problem.segmentCount, problem.pageHeight - problem.segmentCount,
				problem.wirePairs);
			List<OutlineEntry> outlines = new ArrayList<OutlineEntry>();
			List<RouteGrid.RouteProblem> problems = new ArrayList<RouteGrid.RouteProblem>();
			// Each group of points becomes one net. Its links are planned here, and it is routed
			// after the nets are sorted.
			for (Collection<Point> pins : grid.pointGroups) {
				RouteGrid.RouteProblem outline = grid.new RouteProblem(pins);
				problems.add(outline);
				outlines.add(new OutlineEntry(grid, outline));

				// Construct a spanning outline of the pins to route.
				long startNanos2 = System.nanoTime();
				List<Rect> outlineRects = new ArrayList<Rect>();
				if (!pins.isEmpty()) {
					// Algorithm: create an outline tree, linking each pin to the nearest.
					// Step 1: copy the pins into a set for easier processing.
					Set<Point> remaining = new HashSet<Point>(pins);

					// Step 2: start the tree with an arbitrary point.
					List<Point> tree = new ArrayList<Point>();
					// Uses a Prim-style growth from any pin; which pin starts depends on HashSet
					// iteration order.
					Point current = remaining.iterator().next();
					tree.add(current);
					remaining.remove(current);

					// Step 3: repeatedly connect the closest points until all connected.
					while (!remaining.isEmpty()) {
						Point nearest = null;
						float distance = Float.MAX_VALUE;
						// For each tree point, a paired pin that is still unconnected wins at once
						// and stops the scan. Otherwise the closest remaining pin by Manhattan
						// distance is kept across all tree points.
						for (Point fixed : tree) {
							// First, check if there's a matching opposite endpoint.
							Point reverse = grid.pinPairs.get(fixed);
							if (reverse != null && remaining.contains(reverse)) {
								nearest = reverse;
								current = fixed;
								break;
							}
							// If not, look for the closest branch.
							for (Point point : remaining) {
								// Manhattan distance, e.g. from (2,3) to (5,7) it is 3 + 4 = 7.
								float f = Math.abs((float) (point.x - fixed.x)) + Math.abs((float) (point.y - fixed.y));
								if (f < distance) {
									current = fixed;
									nearest = point;
									distance = f;
								}
							}
						}
						TextUtil.check(nearest != null);
						// Link the nearest point.
						if (nearest != null) outlineRects.add(new Rect(nearest.x, nearest.y, current.x, current.y));
						tree.add(nearest);
						remaining.remove(nearest);
					}
				}
				// Adds this spanning step's elapsed time to the grid's lookup timer.
				grid.lookupNanos = PaintUtil.addElapsed(startNanos2, grid.lookupNanos);
				outline.usedRects = outlineRects;
				// Extent adds right-left plus bottom-top for each link exactly as stored, and
				// feeds the ordering below.
				for (Rect rect : outline.usedRects) {
					outline.extent += rect.right - rect.left + rect.bottom - rect.top;
				}
			}
			// The order matters, because each routed net is added to grid.rectGroups, which every
			// later PipeRouter receives.
			Collections.sort(outlines, new OutlineComparator(grid));
			for (OutlineEntry item : outlines) {
				RouteGrid.RouteProblem outline = item.outline;
				// Each planned link is routed in turn from its pin (left/top) to its tree point
				// (right/bottom).
				for (Rect rect : outline.usedRects) {
					// Check for a quick route across an empty region.
					if (grid.canRouteSegment(rect.left, rect.top, rect.right, rect.bottom,
							outline)) {
						// Direct route, just draw it immediately.
						grid.routeSegment(rect.left, rect.top, rect.right, rect.bottom,
							outline);
						// A direct route skips the wavefront search entirely.
						continue;
					}
					// Route the segment using the wavefront algorithm.
					long startNanos2 = System.nanoTime();
					// A new router is built per link from the current obstacles and the already
					// routed groups. Its time goes to splitNanos.
					PipeRouter router = new PipeRouter(grid.bounds, grid.allRects, grid.rectGroups);
					grid.splitNanos = PaintUtil.addElapsed(startNanos2, grid.splitNanos);
					long startNanos3 = System.nanoTime();
					int x1 = rect.left;
					int y1 = rect.top;
					int x2 = rect.right;
					int y2 = rect.bottom;
					Collection<Rect> regions = outline.freeRects;
					Collection<Rect> route;
					// Every exit from this labelled block assigns route, either a traced path or
					// null.
					findroute: {
						// Endpoints outside the router bounds get no route, and the link falls
						// into extraRects.
						if (!router.bounds.contains(x1, y1) || !router.bounds.contains(x2, y2)) {
							route = null;
							break findroute;
						}
						// Initialize the routing engine.
						{
							// Mark the target point and the net's existing regions as destinations.
							int tx1 = x2;
							int ty1 = y2;
							// PipeRouter.grid and generation are static and shared, indexed
							// [column][row]. Cells stamped with an older generation are stale and
							// are reset lazily when reached.
							PipeRouter.Cell cell = PipeRouter.grid[tx1][ty1];
							cell.generation = PipeRouter.generation;
							cell.type = PipeRouter.CellType.DESTINATION;
							cell.costNorth = Integer.MAX_VALUE;
							cell.costSouth = Integer.MAX_VALUE;
							cell.costEast = Integer.MAX_VALUE;
							cell.costWest = Integer.MAX_VALUE;
							cell.northParent = null;
							cell.southParent = null;
							cell.eastParent = null;
							cell.westParent = null;
							// Every cell of the net's existing regions also counts as a target, so
							// a link may end on any part of the net already routed, not only at
							// its tree point.
							for (Rect rect2 : regions) {
								TextUtil.check(!rect2.isEmpty());
								for (int i = rect2.left; i < rect2.right; i++) {
									for (int j = rect2.top; j < rect2.bottom; j++) {
										if (!router.bounds.contains(i, j))
											continue;
										int fx = i;
										int fy = j;
										PipeRouter.Cell cell2 = PipeRouter.grid[fx][fy];
										cell2.generation = PipeRouter.generation;
										cell2.type = PipeRouter.CellType.DESTINATION;
										cell2.costNorth = Integer.MAX_VALUE;
										cell2.costSouth = Integer.MAX_VALUE;
										cell2.costEast = Integer.MAX_VALUE;
										cell2.costWest = Integer.MAX_VALUE;
										cell2.northParent = null;
										cell2.southParent = null;
										cell2.eastParent = null;
										cell2.westParent = null;
									}
								}
							}
						}
						// The four frontier lists are reused by their field names but act as
						// per-direction queues. sourceCells is keyed on costSouth and steps to row
						// - 1. destCells is keyed on costNorth and steps to row + 1. blockedCells
						// is keyed on costWest and steps to column + 1. pipeCells is keyed on
						// costEast and steps to column - 1.
						router.sourceCells = new ArrayList<PipeRouter.Cell>();
						router.destCells = new ArrayList<PipeRouter.Cell>();
						router.blockedCells = new ArrayList<PipeRouter.Cell>();
						router.pipeCells = new ArrayList<PipeRouter.Cell>();
						{
							// Set up the source cell.
							int tx1 = x1;
							int ty1 = y1;
							PipeRouter.Cell cell = PipeRouter.grid[tx1][ty1];
							cell.generation = PipeRouter.generation;
							cell.type = PipeRouter.CellType.SOURCE;
							// Cost 1 in every direction, together with membership in all four
							// lists, lets the wave leave the source in any direction without a
							// turn penalty.
							cell.costNorth = 1;
							cell.costSouth = 1;
							cell.costEast = 1;
							cell.costWest = 1;
							cell.northParent = null;
							cell.southParent = null;
							cell.eastParent = null;
							cell.westParent = null;
							router.sourceCells.add(cell);
							router.destCells.add(cell);
							router.blockedCells.add(cell);
							router.pipeCells.add(cell);
						}
						// Perform the wavefront algorithm.
						int distance = 0;
						for (;;) {
							// Propagate the wave outwards from the source to each adjacent cell.
							// Keep a list of new source cells we can use in the next wave.
							// Precompute the branches at this wavefront.
							Collection<PipeRouter.Cell> prevNorth = router.sourceCells;
							Collection<PipeRouter.Cell> prevSouth = router.destCells;
							Collection<PipeRouter.Cell> prevEast = router.blockedCells;
							Collection<PipeRouter.Cell> prevWest = router.pipeCells;
							router.sourceCells = new ArrayList<PipeRouter.Cell>();
							router.destCells = new ArrayList<PipeRouter.Cell>();
							router.blockedCells = new ArrayList<PipeRouter.Cell>();
							router.pipeCells = new ArrayList<PipeRouter.Cell>();
							// Examine every source cell.
							for (PipeRouter.Cell cell : prevNorth) {
								router.cellCount++;
								// A cell whose cost is still ahead of the wave is carried over
								// unchanged to the next wave, which makes the loop act as a
								// bucketed shortest-path search.
								if (cell.costSouth - 1 > distance) {
									router.sourceCells.add(cell);
									continue;
								}
								PipeRouter.Direction direction = PipeRouter.Direction.SOUTH;
								router.pipeCount++;
								boolean modified = false;
								// Straight extension only happens when the cell is exactly on this
								// wave, not when it was reached more cheaply earlier.
								if (cell.costSouth == distance + 1) {
									// Expand the cell directly adjacent.
									int tx1 = cell.column;
									int ty1 = cell.row - 1;
									if (ty1 >= router.bounds.top) {
										PipeRouter.Cell nextCell = PipeRouter.grid[tx1][ty1];
										// If the scratch value is out of date, reset it.
										if (nextCell.generation != PipeRouter.generation)
											nextCell.reset();
										PipeRouter.CellType type = nextCell.type;
										if (type == PipeRouter.CellType.NONE
												|| type == PipeRouter.CellType.HORIZONTAL_PIPE
												|| type == PipeRouter.CellType.DESTINATION) {
											// A straight step costs one wave, plus one more when
											// crossing a pipe running the other way. For example,
											// at distance 3 an empty neighbour gets 5, and a
											// crossed HORIZONTAL_PIPE gets 6.
											int costToCell = 1 + 1 + distance + (type == PipeRouter.CellType.HORIZONTAL_PIPE ? 1 : 0);
											if (nextCell.costSouth > costToCell) {
												modified = true;
												nextCell.costSouth = costToCell;
												nextCell.southParent = direction;
												router.sourceCells.add(nextCell);
											}
										}
									}
								}
								// Turning at a plain or destination cell gives both horizontal
								// directions cost distance + 2, which is one wave later than going
								// straight on. That extra wave is the bend penalty. Source and
								// pipe cells never turn here.
								if (cell.type == PipeRouter.CellType.NONE || cell.type == PipeRouter.CellType.DESTINATION) {
									int pipeCost = 1 + 1 + distance;
									if (cell.costEast > pipeCost) {
										modified = true;
										cell.costEast = pipeCost;
										cell.eastParent = direction;
										router.blockedCells.add(cell);
									}
									if (cell.costWest > pipeCost) {
										modified = true;
										cell.costWest = pipeCost;
										cell.westParent = direction;
										router.pipeCells.add(cell);
									}
								}
								// Records the same cell's cost for the opposite vertical direction
								// without queuing it.
								if (cell.costNorth > 1 + distance + 1) {
									cell.costNorth = 1 + distance + 1;
									cell.northParent = direction;
								}
								// The counters only tally work: cellCount counts every
								// examination, pipeCount counts cells that were due, and rowCount
								// counts cells that changed some cost.
								if (modified) router.rowCount++;
								// Is this the destination cell?
								if (cell.type == PipeRouter.CellType.DESTINATION) {
									// A target is recognised when it is taken from a frontier, not
									// when it is first reached. The trace starts from the
									// direction of this list.
									route = router.traceRoute(cell, direction);
									break findroute;
								}
							}
							// Mirrors the loop above for the list that steps to row + 1 and turns
							// onto the horizontal lists.
							for (PipeRouter.Cell cell : prevSouth) {
								router.cellCount++;
								if (cell.costNorth - 1 > distance) {
									router.destCells.add(cell);
									continue;
								}
								PipeRouter.Direction direction = PipeRouter.Direction.NORTH;
								router.pipeCount++;
								boolean modified = false;
								if (cell.costNorth == distance + 1) {
									// Expand the cell directly adjacent.
									int tx1 = cell.column;
									int ty1 = cell.row + 1;
									if (ty1 < router.bounds.bottom) {
										PipeRouter.Cell nextCell = PipeRouter.grid[tx1][ty1];
										// If the scratch value is out of date, reset it.
										if (nextCell.generation != PipeRouter.generation)
											nextCell.reset();
										PipeRouter.CellType type = nextCell.type;
										if (type == PipeRouter.CellType.NONE
												|| type == PipeRouter.CellType.HORIZONTAL_PIPE
												|| type == PipeRouter.CellType.DESTINATION) {
											int costToCell = 1 + 1 + distance + (type == PipeRouter.CellType.HORIZONTAL_PIPE ? 1 : 0);
											if (nextCell.costNorth > costToCell) {
												modified = true;
												nextCell.costNorth = costToCell;
												nextCell.northParent = direction;
												router.destCells.add(nextCell);
											}
										}
									}
								}
								if (cell.type == PipeRouter.CellType.NONE || cell.type == PipeRouter.CellType.DESTINATION) {
									int pipeCost = 1 + 1 + distance;
									if (cell.costEast > pipeCost) {
										modified = true;
										cell.costEast = pipeCost;
										cell.eastParent = direction;
										router.blockedCells.add(cell);
									}
									if (cell.costWest > pipeCost) {
										modified = true;
										cell.costWest = pipeCost;
										cell.westParent = direction;
										router.pipeCells.add(cell);
									}
								}
								if (cell.costSouth > 1 + distance + 1) {
									cell.costSouth = 1 + distance + 1;
									cell.southParent = direction;
								}
								if (modified) router.rowCount++;
								// Is this the destination cell?
								if (cell.type == PipeRouter.CellType.DESTINATION) {
									route = router.traceRoute(cell, direction);
									break findroute;
								}
							}
							// Horizontal counterpart: this list steps to column + 1, is blocked by
							// HORIZONTAL_PIPE, pays extra to cross VERTICAL_PIPE, and turns onto
							// the two vertical lists.
							for (PipeRouter.Cell cell : prevEast) {
								router.cellCount++;
								if (cell.costWest - 1 > distance) {
									router.blockedCells.add(cell);
									continue;
								}
								PipeRouter.Direction direction = PipeRouter.Direction.WEST;
								router.pipeCount++;
								boolean modified = false;
								if (cell.costWest == distance + 1) {
									// Expand the cell directly adjacent.
									int tx1 = cell.column + 1;
									int ty1 = cell.row;
									if (tx1 < router.bounds.right) {
										PipeRouter.Cell nextCell = PipeRouter.grid[tx1][ty1];
										// If the scratch value is out of date, reset it.
										if (nextCell.generation != PipeRouter.generation)
											nextCell.reset();
										PipeRouter.CellType type = nextCell.type;
										if (type == PipeRouter.CellType.NONE
												|| type == PipeRouter.CellType.VERTICAL_PIPE
												|| type == PipeRouter.CellType.DESTINATION) {
											int costToCell = 1 + 1 + distance + (type == PipeRouter.CellType.VERTICAL_PIPE ? 1 : 0);
											if (nextCell.costWest > costToCell) {
												modified = true;
												nextCell.costWest = costToCell;
												nextCell.westParent = direction;
												router.blockedCells.add(nextCell);
											}
										}
									}
								}
								if (cell.type == PipeRouter.CellType.NONE || cell.type == PipeRouter.CellType.DESTINATION) {
									int pipeCost = 1 + 1 + distance;
									if (cell.costSouth > pipeCost) {
										modified = true;
										cell.costSouth = pipeCost;
										cell.southParent = direction;
										router.destCells.add(cell);
									}
									if (cell.costNorth > pipeCost) {
										modified = true;
										cell.costNorth = pipeCost;
										cell.northParent = direction;
										router.sourceCells.add(cell);
									}
								}
								if (cell.costEast > 1 + distance + 1) {
									cell.costEast = 1 + distance + 1;
									cell.eastParent = direction;
								}
								if (modified) router.rowCount++;
								// Is this the destination cell?
								if (cell.type == PipeRouter.CellType.DESTINATION) {
									route = router.traceRoute(cell, direction);
									break findroute;
								}
							}
							// Mirrors the previous loop for the list that steps to column - 1.
							for (PipeRouter.Cell cell : prevWest) {
								router.cellCount++;
								if (cell.costEast - 1 > distance) {
									router.pipeCells.add(cell);
									continue;
								}
								PipeRouter.Direction direction = PipeRouter.Direction.EAST;
								router.pipeCount++;
								boolean modified = false;
								if (cell.costEast == distance + 1) {
									// Expand the cell directly adjacent.
									int tx1 = cell.column - 1;
									int ty1 = cell.row;
									if (tx1 >= router.bounds.left) {
										PipeRouter.Cell nextCell = PipeRouter.grid[tx1][ty1];
										// If the scratch value is out of date, reset it.
										if (nextCell.generation != PipeRouter.generation)
											nextCell.reset();
										PipeRouter.CellType type = nextCell.type;
										if (type == PipeRouter.CellType.NONE
												|| type == PipeRouter.CellType.VERTICAL_PIPE
												|| type == PipeRouter.CellType.DESTINATION) {
											int costToCell = 1 + 1 + distance + (type == PipeRouter.CellType.VERTICAL_PIPE ? 1 : 0);
											if (nextCell.costEast > costToCell) {
												modified = true;
												nextCell.costEast = costToCell;
												nextCell.eastParent = direction;
												router.pipeCells.add(nextCell);
											}
										}
									}
								}
								if (cell.type == PipeRouter.CellType.NONE || cell.type == PipeRouter.CellType.DESTINATION) {
									int pipeCost = 1 + 1 + distance;
									if (cell.costSouth > pipeCost) {
										modified = true;
										cell.costSouth = pipeCost;
										cell.southParent = direction;
										router.destCells.add(cell);
									}
									if (cell.costNorth > pipeCost) {
										modified = true;
										cell.costNorth = pipeCost;
										cell.northParent = direction;
										router.sourceCells.add(cell);
									}
								}
								if (cell.costWest > 1 + distance + 1) {
									cell.costWest = 1 + distance + 1;
									cell.westParent = direction;
								}
								if (modified) router.rowCount++;
								// Is this the destination cell?
								if (cell.type == PipeRouter.CellType.DESTINATION) {
									route = router.traceRoute(cell, direction);
									break findroute;
								}
							}
							// If no cell was queued or carried over, the wave has nowhere left to
							// go, and the link has no route.
							distance++;
							if (router.sourceCells.isEmpty() && router.destCells.isEmpty()
									&& router.blockedCells.isEmpty() && router.pipeCells.isEmpty()) {
								route = null;
								break findroute;
							}
						}
					}
					grid.mergeNanos = PaintUtil.addElapsed(startNanos3, grid.mergeNanos);
					// Found paths become net regions through addRegion. Failed links are kept as
					// plain point-pair rectangles in extraRects.
					if (route != null) {
						for (Rect region : route) {
							grid.addRegion(region, outline);
						}
					} else {
						grid.extraRects.add(rect);
					}
				}
				Collection<Rect> regions = outline.freeRects;
				Collection<Point> pins = outline.pins;
				// Find connections between all regions, and prune duplicates.
				long startNanos2 = System.nanoTime();
				// Maps each rectangle endpoint to the rectangles touching it. Below, ends are
				// taken as left/top and right-1/bottom-1, so the rectangles are treated as
				// half-open.
				Map<Point, Collection<Rect>> rectPoints = grid.indexByEndpoints(regions);
				TextUtil.check(new HashSet<Point>(pins).size() == pins.size());
				// Root all traversals at key points, such as pins and junctions.
				// A junction is anywhere the route splits into 3 or more directions.
				Map<Point, RouteGrid.RegionSet> rootRegions = new HashMap<Point, RouteGrid.RegionSet>();
				// Pins that are touched by a region, and any point touched by three or more
				// regions, become roots. The chains between roots are the candidate edges of the
				// final tree.
				for (Point key : pins) {
					if (rectPoints.get(key) != null) {
						rootRegions.put(key, grid.new RegionSet());
					}
				}
				for (Map.Entry<Point, Collection<Rect>> entry : rectPoints.entrySet()) {
					if (entry.getValue().size() >= 3) {
						rootRegions.put(entry.getKey(), grid.new RegionSet());
					}
				}
				// Build a region list from each start point, trimming duplicates.
				long startNanos3 = System.nanoTime();
				// From every root, each touching rectangle starts a walk along the chain until
				// another root is reached.
				for (Map.Entry<Point, RouteGrid.RegionSet> start : rootRegions.entrySet()) {
					for (Rect rect : rectPoints.get(start.getKey())) {
						// Load the route into a Region and link to the start point.
						List<Rect> outlineRects = new ArrayList<Rect>();
						Point key = start.getKey();
						for (;;) {
							outlineRects.add(rect);
							// The walk moves to whichever end of the current rectangle it did not
							// arrive at. The check requires the arrival point to be one of the two
							// ends.
							if (rect.left == key.x && rect.top == key.y) {
								key = new Point(rect.right - 1, rect.bottom - 1);
							} else {
								TextUtil.check(rect.right - 1 == key.x && rect.bottom - 1 == key.y);
								key = new Point(rect.left, rect.top);
							}
							// At a point that is not a root there are at most two rectangles, so
							// the walk continues with the one it did not come from.
							Iterator<Rect> i = rectPoints.get(key).iterator();
							if (rootRegions.get(key) != null) {
								TextUtil.check(key != start.getKey());
								// The chain length is the sum of width-1 plus height-1. For
								// example, a half-open Rect(2,5,7,6) adds 4 + 0 = 4, for the span
								// from (2,5) to (6,5).
								int cost = 0;
								for (Rect rect2 : outlineRects) {
									cost += rect2.right - rect2.left - 1 + rect2.bottom
											- rect2.top - 1;
								}
								TextUtil.check(cost > 0);
								// Passes the reached root's set, the chain length and the chain,
								// and stores the result on the starting root's set.
								start.getValue().regions.add(grid.new Region(rootRegions.get(key), cost,
									outlineRects));
								break;
							}
							Rect next = i.next();
							if (next == rect) {
								TextUtil.check(i.hasNext());
								next = i.next();
							}
							rect = next;
						}
					}
				}
				grid.checkNanos = PaintUtil.addElapsed(startNanos3, grid.checkNanos);
				// Include enough regions to connect all important points into a tree.
				// Use a simple spanning algorithm that prioritizes cheaper regions.
				List<Rect> newRegions = new ArrayList<Rect>();
				// Prim-style selection: starting from any root set, it repeatedly adds the
				// remaining set that holds the lowest-index region whose owner is already
				// connected, and copies that region's rectangles.
				if (rootRegions.size() > 0) {
					Set<RouteGrid.RegionSet> remaining = new HashSet<RouteGrid.RegionSet>();
					for (Map.Entry<Point, RouteGrid.RegionSet> point : rootRegions.entrySet()) {
						remaining.add(point.getValue());
					}
					Set<RouteGrid.RegionSet> connected = new HashSet<>();
					RouteGrid.RegionSet start = remaining.iterator().next();
					connected.add(start);
					remaining.remove(start);
					while (!remaining.isEmpty()) {
						RouteGrid.RegionSet bestPoint = null;
						int bestScore = Integer.MAX_VALUE;
						Collection<Rect> bestPath = null;
						for (RouteGrid.RegionSet target : remaining) {
							for (RouteGrid.Region region : target.regions) {
								if (region.index < bestScore && connected.contains(region.owner)) {
									bestScore = region.index;
									bestPath = region.rects;
									bestPoint = target;
								}
							}
						}
						// When no remaining root can be reached from the connected part, it is
						// left out of the tree.
						if (bestPoint == null) break;
						if (bestPath != null) {
							for (Rect rect : bestPath) {
								newRegions.add(rect);
							}
						}
						connected.add(bestPoint);
						remaining.remove(bestPoint);
					}
				}
				// Prune dead-end regions that don't end at a pin.
				boolean modified;
				// Repeats until stable: an endpoint used by a single rectangle that is not a pin
				// is a dead end, and that rectangle is dropped. Removing it can expose a new dead
				// end.
				do {
					modified = false;
					for (Map.Entry<Point, Collection<Rect>> entry : grid.indexByEndpoints(newRegions).entrySet()) {
						if (entry.getValue().size() == 1 && !pins.contains(entry.getKey())) {
							Rect rect = entry.getValue().iterator().next();
							newRegions.remove(rect);
							modified = true;
						}
					}
				} while (modified);
				// Merge straight routes.
				for (;;) {
					boolean modified2 = false;
					// Joins two collinear rectangles that meet at a non-pin point with exactly two
					// users. The endpoint index is rebuilt after every merge, because the union
					// invalidates it.
					for (Map.Entry<Point, Collection<Rect>> entry : grid.indexByEndpoints(newRegions).entrySet()) {
						if (entry.getValue().size() != 2 || pins.contains(entry.getKey()))
							continue;
						Iterator<Rect> i = entry.getValue().iterator();
						Rect rect = i.next();
						Rect rect2 = i.next();
						if (RouteGrid.isSingleRow(rect) && RouteGrid.isSingleRow(rect2)
								|| RouteGrid.isSingleColumn(rect) && RouteGrid.isSingleColumn(rect2)) {
							Rect union = new Rect(rect);
							union.union(rect2);
							newRegions.remove(rect);
							newRegions.remove(rect2);
							newRegions.add(union);
							modified2 = true;
							break;
						}
					}
					if (!modified2) break;
				}
				grid.insertNanos = PaintUtil.addElapsed(startNanos2, grid.insertNanos);
				// The pruned tree becomes the net's blocked set and joins rectGroups, which the
				// routers of later nets receive as existing routes.
				outline.blocked = newRegions;
				grid.rectGroups.add(newRegions);
				for (Rect rect : outline.blocked) {
					Collection<Rect> group;
					// Single-row rectangles are indexed by their top row and all others by their
					// left column. The same Rect objects are later turned to inclusive ends in
					// place, so these indexes see that change as well.
					if (RouteGrid.isSingleRow(rect)) {
						int index = rect.top;
						if (grid.rectsByTop[index] == null) {
							grid.rectsByTop[index] = new ArrayList<Rect>();
						}
						group = grid.rectsByTop[rect.top];
					} else {
						int index = rect.left;
						if (index < 0) throw new AssertionError();
						if (grid.rectsByLeft[index] == null) grid.rectsByLeft[index] =
								new ArrayList<Rect>();
						group = grid.rectsByLeft[rect.left];
					}
					group.add(rect);
				}
			}

			// Collect the routed regions of every net.
			grid.rectGroups = new ArrayList<Collection<Rect>>();
			// Rebuilds the groups in the original net order, not the sorted order, from each net's
			// final tree.
			for (RouteGrid.RouteProblem entry : problems) {
				grid.rectGroups.add(entry.blocked);
			}
			// Convert rectangular spans to inclusive coordinates.
			for (Collection<Rect> regionList : grid.rectGroups) {
				for (Rect rect : regionList) {
					// Turns the half-open ends into inclusive last cells, so right/bottom now name
					// the far endpoint itself.
					rect.right -= 1;
					rect.bottom -= 1;
				}
			}

			// Load up information about all points in use.
			grid.pointCounts = new HashMap<Point, Integer>();
			// Counts how many pins and rectangle ends land on each point. Points with a count of
			// three or more become tracer endpoints.
			for (Point point : grid.pins) {
				grid.incrementCount(grid.pointCounts, point);
			}
			for (Collection<Rect> rects : grid.rectGroups) {
				for (Rect rect : rects) {
					grid.incrementCount(grid.pointCounts, new Point(rect.left, rect.top));
					grid.incrementCount(grid.pointCounts, new Point(rect.right, rect.bottom));
				}
			}
			// Unrouted links are counted too. Their corners were never shifted, so they are
			// already point pairs.
			for (Rect rect : grid.extraRects) {
				grid.incrementCount(grid.pointCounts, new Point(rect.left, rect.top));
				grid.incrementCount(grid.pointCounts, new Point(rect.right, rect.bottom));
			}

			// Also construct an efficient path-following structure.
			WireTracer tracer = new WireTracer();
			// The tracer gets the unrouted links, the point usage, the junction points and the
			// problem's item maps, and then builds its paths from the routed groups.
			tracer.rects = grid.extraRects;
			tracer.pointCounts = grid.pointCounts;
			List<Point> endpoints = new ArrayList<Point>();
			for (Map.Entry<Point, Integer> entry : grid.pointCounts.entrySet()) {
				if (entry.getValue() >= 3) endpoints.add(entry.getKey());
			}
			tracer.endpoints = new HashSet<>();
			for (Point point : endpoints) {
				tracer.endpoints.add(point);
			}
			Collection<Point> junctions = problem.allPoints;
			tracer.junctions = new HashSet<>();
			for (Point point : junctions) {
				tracer.junctions.add(point);
			}
			tracer.pointItems = problem.pinsAt;
			tracer.itemSets = problem.netGroups;
			tracer.itemsById = problem.elements;
			// Must run after all fields above are set, since it reads them while walking the
			// groups.
			tracer.buildPaths(grid.rectGroups);

			// Save the resulting pin layouts.
			CircuitEditor editor = problem.schematic;
			Objects.requireNonNull(editor);
			// Publishing the tracer on the editor is how the result reaches the drawing code.
			editor.cache = tracer;
			// Cleared only after publishing, so the next pass, or a new task, passes the re-entry
			// check.
			this.owner.finished = false;

			ArrayUtils.assertTrue(problem.layout != null);
		}
		// Null only when nothing was pending at the start, in which case there is nothing to
		// redraw.
		if (problem == null) return;
		FullscreenActivity context = (FullscreenActivity) problem.layout.getContext();
		PreconditionUtils.ensureState(context != null);
		ArrayUtils.assertCondition(context.routeView != null);
		ArrayUtils.assertState(context.overlayView != null);
		// postInvalidate is used because this runs off the UI thread, and it schedules redraws of
		// both views there.
		context.routeView.postInvalidate();
		context.overlayView.postInvalidate();
		// The callback runs on the service's handler after the final problem in the loop has been
		// published.
		service.handler.post(this.callback);
	}
}
