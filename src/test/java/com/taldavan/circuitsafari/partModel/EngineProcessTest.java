package com.taldavan.circuitsafari.partModel;

import app.automaton.TokenIterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 21: the engines as a process pipe through their TokenIterator overrides (libngspice-33 and
 * libspice3f5: stubs/native/ngspice-33.c and spice3f5.c, running Debian's ngspice).
 * Run in Robolectric's sandbox, as the app's callers are: the JVM loads a JNI library
 * into one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineProcessTest {

    static final String DIVIDER = "divider\n"
            + "V1 1 0 dc 10\n"
            + "R1 1 2 1k\n"
            + "R2 2 0 3k\n"
            + ".control\n"
            + "op\n"
            + "echo $&v(2)\n"
            + ".endc\n"
            + ".end\n";

    /** Feeds the divider to the engine in batch mode; returns the node voltage it prints. */
    static double divider(TokenIterator engine) {
        engine.setDelimiter("ngspice -b");
        assertTrue(engine.getLength() > 0);
        engine.setInput(DIVIDER);
        engine.skipWhitespace();
        engine.reset();
        String line;
        do {
            line = engine.readToken();
            assertNotNull("no result line", line);
        } while (!line.startsWith("No. of Data Rows"));
        assertTrue(engine.isEndOfInput());
        double v2 = engine.readDouble();
        // the rest of the number's line, then the end of the output
        assertEquals("", engine.readToken());
        assertNull(engine.readToken());
        assertTrue(engine.getPosition() >= 0);
        return v2;
    }

    @Test
    public void ngspiceSolvesDivider() {
        assertEquals(7.5, divider(new Ngspice()), 1e-9);
    }

    @Test
    public void spice3f5SolvesDivider() {
        assertEquals(7.5, divider(new Spice3f5()), 1e-9);
    }

    @Test
    public void errorsComeOnStderrAndExitCode() {
        Ngspice engine = new Ngspice();
        engine.setDelimiter("ngspice -b -n");
        engine.setInput("bad\nR1 1 0 1k\n.tran 1u 1m\n.print tran v(9)\n.end\n");
        engine.reset();
        StringBuilder errors = new StringBuilder();
        for (String line = engine.peekToken(); line != null; line = engine.peekToken()) {
            errors.append(line).append('\n');
        }
        assertTrue(errors.toString(), errors.toString().contains("Error:"));
        assertEquals(1, engine.getPosition());
    }
}
