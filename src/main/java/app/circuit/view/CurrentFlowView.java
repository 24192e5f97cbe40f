/*
 * Draws moving dots along the wires of the circuit layout, over the circuit view. Each dot's
 * brightness comes from a decaying peak of the current summed per connector, and its motion comes
 * from the change in phase since the previous frame. onDraw reads outlines, paths and connectors
 * from the editor's cached layout and the pin nets from the editor. Across frames it keeps
 * per-wire peak levels, dot offsets and previous phases, indexed by net and then by wire within
 * the net. It shares averagePeakCurrent, layoutChanged and flowDrawn with SimulatorService.
 */
package app.circuit.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;

import app.tasks.TextUtil;
import app.circuit.editor.CircuitEditor;
import app.circuit.editor.Pin;
import app.drawing.layout.WireTracer;
import app.automaton.PartPin;

import app.util.PreconditionUtils;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Overlay view that draws dots moving along the wires to show the current flowing through them.
 */
public class CurrentFlowView extends View {
	/**
	 * Reused every frame; onDraw copies its width and colour from the circuit view's paint before
	 * drawing.
	 */
	public Paint paint = new Paint();

	public FullscreenActivity activity;
	
	/**
	 * Layout seen on the previous frame, compared by reference, so any new WireTracer object
	 * counts as a layout change.
	 */
	public WireTracer lastCircuit;

	// Phase of current flow for all points within all wires at the previous frame.
	public List<double[]> prevOffsets = new ArrayList<double[]>();

	// Peak current levels for all wires
	public List<double[]> peakLevels = new ArrayList<double[]>();

	// Current offsets for all wires
	public List<double[]> offsets = new ArrayList<double[]>();

	// Largest current seen in the previous frame
	public double peakCurrent;
	
	// Smoothing factor for the peak levels
	public double decay = 0.9;
	    
	public CurrentFlowView(FullscreenActivity activity) {
		super(activity);
		this.activity = activity;
		
		// onDraw switches the style to FILL, and it stays FILL for later frames.
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Nothing is drawn until the simulator service instance exists.
		if (SimulatorService.instance == null) return;
		
		PreconditionUtils.checkInvariant(canvas != null);
		
		PreconditionUtils.checkState(activity != null);
		CircuitView view = activity.circuitView;
		PreconditionUtils.checkArgument(view != null);

		PreconditionUtils.checkCondition(view.getPaint() != null);
		paint.setStrokeWidth(view.getPaint().getStrokeWidth());
		paint.setColor(view.getPaint().getColor());

		// Establish correct offset.
		canvas.scale(view.getScale(), view.getScale());
		// Because the translate follows the scale, the translation is multiplied by the scale
		// factor.
		canvas.translate(view.getTranslationX(), view.getTranslationY());

		boolean drawCurrent = true;
		
		long t1 = System.nanoTime();
		
		// Generate a scheme for drawing the current passing through a particular wire.
		float baseStrokeWidth = paint.getStrokeWidth();
		paint.setColor(activity.currentFlowColor);
    	// This half width is replaced below by the circuit view's full width before anything is
    	// drawn.
    	paint.setStrokeWidth(baseStrokeWidth / 2.0F);
    	paint.setStyle(Paint.Style.FILL);
		
		SimulatorService ac = SimulatorService.instance;
		PreconditionUtils.validate(ac != null);
		PreconditionUtils.ensure(activity != null);
		PreconditionUtils.checkState(activity.simulatorService != null);		
		CircuitEditor ee = activity.simulatorService.editor;
		PreconditionUtils.checkArgument(ee != null);
		
		// Current wire layout: outlines, paths and pin connectors of each net.
		WireTracer layoutCircuit = ee.cache;

		PreconditionUtils.checkCondition(activity.circuitView != null);
		PreconditionUtils.checkInvariant(activity.circuitView.getPaint() != null);
		PreconditionUtils.assertState(paint != null);
		// Remember the width.
		float strokeWidth = activity.circuitView.getPaint().getStrokeWidth();
		paint.setStrokeWidth(strokeWidth);
		
		// Check if the circuit has changed since the last refresh.
		PreconditionUtils.check(drawCurrent);
		if (layoutCircuit != lastCircuit) {
			ac.layoutChanged.set(true);
			lastCircuit = layoutCircuit;
		}

		// The layout was redrawn, so drop the accumulated offsets and previous phases.
		if (ac.layoutChanged.getAndSet(false)) {
			offsets = new ArrayList<double[]>();
			prevOffsets = new ArrayList<double[]>();
		}

		// When flow is disabled this stays null, and prevOffsets keeps its old value because it is
		// only replaced when flow is enabled.
		List<double[]> newPhases = null;
		// Only collect phases when current flow is enabled.
		if (ac.currentFlowEnabled) newPhases = new ArrayList<double[]>();

		if (layoutCircuit == null) TextUtil.check(layoutCircuit != null);
		if (layoutCircuit.outlines != null) {
		    
		    int oc = 0;
			List<Set<Pin>> currentLevels = ee.getPinNets();
		    
			List<List<List<Point>>> wireList = layoutCircuit.paths;
			List connectors = layoutCircuit.connectors;

			// The reference level is a tenth of last frame's peak, or 1 when that peak was zero;
			// for example, a peak of 50 gives 5, and the running average then moves 10% toward 5 /
			// 5 = 1.
			double newPeakCurrent = peakCurrent / 10;
			if (newPeakCurrent == 0) newPeakCurrent = 1;
			ac.averagePeakCurrent = ac.averagePeakCurrent * decay + (1 - decay) * (newPeakCurrent / 5.0);
			
			// Outer lists are sized to the number of nets; the arrays for each net start empty and
			// get their size once connectors are read.
			if (peakLevels.size() != wireList.size()) {
				peakLevels = new ArrayList<double[]>();
				for(int i = 0; i < wireList.size(); i++) {
					peakLevels.add(new double[0]);
				}				
			}

			if (offsets.size() != wireList.size()) {
				offsets = new ArrayList<double[]>();
				for(int i = 0; i < wireList.size(); i++) {
					offsets.add(new double[0]);
				}				
			}
			
			peakCurrent = 0;
			for(List<List<PointF>> wires : layoutCircuit.outlines) {
				PreconditionUtils.require(wires != null);
				
				double[] phases = null;
				Set<Pin> currentNode = null;
				
				if (currentLevels.size() > oc) {
					currentNode = currentLevels.get(oc);
					
					if (ac.currentFlowEnabled && connectors != null) {
						// Sum current and phase over the pins of each connector.
						phases = new double[((PartPin[][]) connectors.get(oc)).length];
						
						double[] currents = new double[((PartPin[][]) connectors.get(oc)).length];
						int y = 0;
						for(PartPin[] point : (PartPin[][]) connectors.get(oc)) {
							double current = 0, phase = 0;
							
							if (ac.hasSolution()) {
								for(PartPin pin : point) {
									current += pin.part.getPinVoltage(pin.pinIndex);
									phase += pin.part.getPinResistance(pin.pinIndex );
								}	
							}
														
							currents[y] = current;

							// Wraps the phase into [0, 20), the same range as the dot spacing; for
							// example, -3 becomes 17.
							phase = phase % 20.0;
							if (phase < 0) phase += 20.0;
							phases[y] = phase;
							
							y++;
						}
						newPhases.add(phases);
						
						// A change in connector count reallocates the array, so its stored levels
						// or offsets start again from zero.
						if (peakLevels.get(oc).length != currents.length) {
							peakLevels.set(oc, new double[currents.length]);
						}
						if (offsets.get(oc).length != currents.length) {
							offsets.set(oc, new double[currents.length]);
						}
						
						for(int i = 0; i < currents.length; i++) {
							double current = Math.abs(currents[i]);
							if (current > peakCurrent) peakCurrent = current;
							
							// Peak hold with decay: the stored level becomes max(previous,
							// current) * 0.9. For example, a previous level of 2 with current 1
							// gives 1.8; with current 3 it gives 2.7.
							if (peakLevels.get(oc)[i] < current) {
								peakLevels.get(oc)[i] = current;
							}
							peakLevels.get(oc)[i] *= decay;
						}
					}
					PreconditionUtils.assertTrue(currentNode != null);
				}
				
				int po = 0;
				for(List<PointF> points : wires) {
					PreconditionUtils.expect(points != null);
					
					double current = 0;
					if (ac.currentFlowEnabled && connectors != null) {
						// Wire index po also indexes the connector arrays, so a net's wires and
						// connectors must line up one to one.
						current = peakLevels.get(oc)[po];
					}
					// Dots move only while playing, when the current exceeds 1% of the reference
					// and last frame's phases match this frame's net and connector counts. On the
					// first frame after a reset that match fails, so nothing is drawn.
					boolean doit = ac.currentFlowEnabled && ac.isPlaying() && current > newPeakCurrent / 100
							&& phases != null && prevOffsets.size() == currentLevels.size()
							&& prevOffsets.get(oc).length == phases.length;

					if (doit) {
					    // Currents at or above the reference draw fully opaque; below it alpha
					    // scales with the square root, so a quarter of the reference gives alpha
					    // 127.
					    int alpha = current > newPeakCurrent ? 255 : (int) (255 * Math.sqrt(current / newPeakCurrent));

					    // The phase change since the last frame moves the dots.
					    double xOffset = phases[po] - prevOffsets.get(oc)[po];
					    List<Point> path = wireList.get(oc).get(po);
					    Point startWire = path.get(0);
					    Point endWire = path.get(path.size() - 1);

					    boolean verticalWire = startWire.y == endWire.y;
					    // The sign flips when the wire's start lies beyond its end, comparing x
					    // when both ends share a y and comparing y otherwise.
					    boolean directionSwitch = verticalWire ? 
					    		startWire.x > endWire.x :
					    			startWire.y > endWire.y;

					    if (directionSwitch) {
							xOffset = -xOffset;
						}

					    float prevY = 0, prevX = 0;
					    double[] offt = offsets.get(oc);
					    offt[po] += xOffset;

					    for (int j = 0; j < points.size(); j++) {
							PreconditionUtils.verify(points.get(j) != null);

							float x = points.get(j).x;
							float y = points.get(j).y;

							// The first point only sets the previous position.
							if (j != 0) {
								// Spacing between the dots.
								double dashLen = 20.0;
								// Keeps the accumulated offset within one spacing, [0, 20).
								offt[po] = offt[po] % dashLen;
								if (offt[po] < 0) offt[po] += dashLen;

								// Segments whose y changes by less than 10 are drawn along x at
								// the new point's y; all others are drawn along y at the new
								// point's x.
								if (Math.abs(prevY - y) < 10.0f) {

									float startX = prevX, endX;
									double xDelta = offt[po];
									// On a segment that runs backward, the range is swapped and
									// the offset negated so the dots keep moving along the path
									// direction.
									if (prevX > x) {
										endX = prevX;
										startX = x;
										xDelta = -xDelta;
									} else {
										endX = x;
									}

									// For example, an offset of 7 on a reversed segment becomes
									// -7, which wraps to 13.
									double initialOffset = xDelta % dashLen;
									if (initialOffset < 0) initialOffset += dashLen;

									if (!Double.isNaN(initialOffset)) {

										TextUtil.check(initialOffset >= 0 && initialOffset <= dashLen);

										paint.setAlpha(alpha);
										// Places dots of radius 6 every 20 units from the offset
										// start up to, but not including, the segment end.
										for (float xx = startX + (float) initialOffset; xx < endX; xx += dashLen)
											canvas.drawCircle(xx, y, 6.0F, paint);
									}
								} else {
									float startY = prevY, endY;
									double yDelta = offt[po];
									if (prevY > y) {
										endY = prevY;
										startY = y;					
										yDelta = -yDelta;
									} else {
										endY = y;
									}

									double initialOffset = yDelta % dashLen;
									if (initialOffset < 0) initialOffset += dashLen;

										if (!Double.isNaN(initialOffset)) {
										TextUtil.check(initialOffset >= 0 && initialOffset <= dashLen);

										paint.setAlpha(alpha);								
										for (float yy = startY + (float) initialOffset; yy < endY; yy += dashLen)
											canvas.drawCircle(x, yy, 6.0F, paint);
									}
								}
							}

							prevX = x;
							prevY = y;
						}
					}
					po++;
				}
				oc++;
			}
			
			// Set after every frame that had wire outlines, whether or not dots were drawn.
			ac.flowDrawn.set(true);

			// This frame's phases become the reference for the next frame's motion.
			if (ac.currentFlowEnabled) prevOffsets = newPhases;
		}
	}
}
