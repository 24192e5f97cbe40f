/*
 * Runs a circuit simulation on a background thread and reports its outcome to the UI. start2
 * stores the service, solver and output, then starts a SimulationThread. The thread posts a 100 ms
 * ticker on a main-looper handler, runs the solver at minimum priority and turns each failure type
 * into a user message. After dispatching the output and closing its buffer stream, it shows any
 * message and stops the ticker. It then posts to the service handler a runnable that moves the
 * playback state to an acknowledged or end state.
 */
package app.automaton;

import android.os.Handler;
import android.os.Looper;

import app.circuit.editor.CircuitState;
import app.circuit.view.SimulationRun;
import app.expr.EvalException;
import app.matrix.MatrixException;
import app.tasks.LogBuffer;
import app.tasks.TextUtil;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

public class SimulationHost {
    public CircuitSolver circuit;
    public SimulationRun output;
    /**
     * Set before start, so SimulationThread can read it to lower its own priority.
     */
    public Thread thread;

    public SimulatorService simulator;
    /**
     * Created by the simulation thread on the main looper; it carries updateTicker.
     */
    public Handler handler;
    public boolean sparse;


    /**
     * Reposts itself every 100 ms on handler until SimulationThread removes it at the end of the
     * run.
     */
    public Runnable updateTicker = new Runnable() {
        @Override
        public void run() {
            boolean isSparse = sparse;
            handler.postDelayed(this, 100);
        }
    };

    /**
     * All three arguments must be non-null; the thread starts only after the checks pass.
     */
    public void start2(SimulatorService simulator, CircuitSolver circuit, SimulationRun output) {
        this.simulator = simulator;
        this.circuit = circuit;
        sparse = circuit.realtimeOutput;
        this.output = output;
        if (simulator == null)
            throw new AssertionError();
        if (circuit == null)
            throw new AssertionError();
        if (output == null)
            throw new AssertionError();
        thread = new Thread(new SimulationThread());
        thread.start();
    }

    public class SimulationThread implements Runnable {


        @Override
        public void run() {
            // normalCompletion is true only when runSimulation returns. msg is the text shown to
            // the user, and exit is the failure behind it, null when the run ended without error.
            boolean normalCompletion = false;
            String msg = null;
            Throwable exit = null;
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(updateTicker, 100);

            // thread is this same thread, set in start2 before start, so the solver runs at
            // minimum priority.
            thread.setPriority(Thread.MIN_PRIORITY);

            // Each catch maps one failure type to a message; RuntimeException comes last so
            // runtime types such as NullPointerException and ArrayIndexOutOfBoundsException get
            // their own messages.
            try {
                circuit.runSimulation();
                normalCompletion = true;

            } catch (MatrixException e) {
                msg = "The matrix is singular";
                exit = e;

            } catch (ModelException e) {
                msg = "Zero ohm loop at " + e.getMessage();
                exit = e;

            } catch (CircuitSolver.FloatingNodeException e) {
                msg = "Cannot find solution";
                exit = e;

            } catch (CircuitSolver.MissingElementException e) {
                msg = "Current controlled source input is not a DC voltage source";
                exit = e;

            } catch (NullPointerException e) {
                msg = "Null pointer exception";
                exit = e;

            } catch (AssertionError e) {
                msg = "Assertion Error - hit View->Log for more details";
                exit = e;

            } catch (ArrayIndexOutOfBoundsException e) {
                msg = "Array index out of bounds";
                exit = e;

            } catch (StackOverflowError e) {
                msg = "Stack Overflow";
                exit = e;
            } catch (SolverException e) {
                msg = e.getMessage();
                exit = e;
            } catch (EvalException e) {
                msg = "Spice expression evaluation exception: " + e.getMessage();
                exit = e;
            } catch (SimulationError e) {
                msg = e.getMessage();
                exit = e;
            } catch (OutOfMemoryError e) {
                msg = "Out of memory - please reduce the oscilloscope buffer size";
                exit = e;
            } catch (SourceException e) {
                // do nothing
            } catch (CircuitException e) {
                // A CircuitException counts as success when the run is finished or has no second
                // sweep, there is no measure spec or pointIndex is its last value (5 values means
                // index 4), and dumpFlag is off.
                CircuitState ctl = simulator.circuit;
                if (ctl == null)
                    throw new AssertionError();

                if (ctl.finished || !ctl.secondSweepEnabled) {
                    sim.state.CircuitState.SweepSpec tr = ctl.netlist.measureSpec;
                    boolean sweepComplete = (tr == null || ctl.pointIndex == tr.values.size() - 1);
                    if (sweepComplete && !ctl.netlist.dumpFlag) {
                        msg = "End of successful simulation";
                        // exit stays null, so the message below is shown as a notice;
                        // normalCompletion stays false, so the playback step takes its
                        // not-completed branch.
                        exit = null;
                    }
                }
            } catch (RuntimeException e) {
                msg = "Unexpected exception: " + e;
                exit = e;
            }

            // Output is dispatched even after a failure; running out of memory here replaces any
            // earlier message.
            try {
                output.dispatchFrame();
            } catch (OutOfMemoryError e) {
                msg = "Out of memory - please reduce the oscilloscope buffer size";
                exit = e;
            }


            // The stream is closed and set to null; a close failure throws AssertionError.
            if (output.bufferStream != null) {
                try {
                    output.bufferStream.close();
                } catch (IOException e) {
                    throw new AssertionError();
                }
                output.bufferStream = null;
            }

            LogBuffer log = simulator.logger;
            TextUtil.check(log != null);

            // Both branches show msg when it is set; a failure with exit set must carry a message.
            if (exit != null) {
                if (msg == null)
                    throw new AssertionError();
                Exception e = new Exception();
                SimulatorService.showError(msg);
            } else {
                if (msg != null) {
                    SimulatorService.showError(msg);
                }
            }


            // Hand the final playback state back to the UI thread.
            handler.removeCallbacks(updateTicker);
            // Copied into a final local so the posted runnable can read it.
            final boolean completed = normalCompletion;
            // Runs on the service's handler. After a normal return, only a pending reload, rewind
            // or restart is acknowledged; any other state is reported as abnormal termination and
            // ends playback. After a failure or end of sweep, rewind and restart are still
            // acknowledged, and every other state, reloading included, becomes END_OF_SIMULATION.
            simulator.handler.post(new Runnable() {
                @Override
                public void run() {
                    SimulatorService.PlaybackState END_OF_SIMULATION = SimulatorService.PlaybackState.END_OF_SIMULATION;
                    SimulatorService.PlaybackState RESTART_ACKNOWLEDGED = SimulatorService.PlaybackState.RESTART_ACKNOWLEDGED;
                    SimulatorService.PlaybackState REWIND_ACKNOWLEDGED = SimulatorService.PlaybackState.REWIND_ACKNOWLEDGED;

                    TextUtil.check(simulator.playbackState != null);
                    if (completed) {
                        switch (simulator.playbackState) {
                            case RELOADING:
                                simulator.playbackState = SimulatorService.PlaybackState.RELOAD_ACKNOWLEDGED;
                                break;
                            case REWINDING:
                                simulator.playbackState = REWIND_ACKNOWLEDGED;
                                break;
                            case RESTARTING:
                                simulator.playbackState = RESTART_ACKNOWLEDGED;
                                break;
                            default:
                                TextUtil.check(simulator.logger != null);
                                SimulatorService.showError("Abnormal simulator termination - hit View->Log for more details");
                                simulator.playbackState = END_OF_SIMULATION;
                        }
                    } else {
                        switch (simulator.playbackState) {
                            case REWINDING:
                                simulator.playbackState = REWIND_ACKNOWLEDGED;
                                break;
                            case RESTARTING:
                                simulator.playbackState = RESTART_ACKNOWLEDGED;
                                break;
                            default:
                                simulator.playbackState = END_OF_SIMULATION;
                        }
                    }
                }
            });
        }

    }
}
