package app.circuit.editor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CircuitStateTest {
    /** Pasted parts are numbered past the highest designator in use, per prefix; a unit letter is no prefix. */
    @Test
    public void designatorCounterPassesTheHighestNumberInUse() {
        CircuitState circuit = new CircuitState();
        for (String label : new String[]{"R7", "R3", "U12B", "GND", "X", "C0"})
            circuit.bumpDesignatorCounter(label);
        assertEquals(8, circuit.getCounter("R"));
        assertEquals(13, circuit.getCounter("U"));
        assertEquals(1, circuit.getCounter("GND"));
        assertEquals(1, circuit.getCounter("X"));
        assertEquals(1, circuit.getCounter("C"));
        assertEquals(1, circuit.getCounter("L"));
    }
}
