package app.tasks;

import app.circuit.parts.ElementInterface;

import java.util.Comparator;

/** Orders elements by 50-unit rows from top to bottom, then left to right within a row. */
public final class CircuitPositionComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        ElementInterface first = (ElementInterface) obj;
        ElementInterface second = (ElementInterface) obj2;
        // Floor groups y into 50-unit bands: y=49.9 gives row 0, y=50 gives row 1, and y=-1 gives
        // row -1.
        long round = Math.round(Math.floor(first.getPosition().y / 50.0f));
        long round2 = Math.round(Math.floor(second.getPosition().y / 50.0f));
        // x only breaks ties within a row. Both arguments must be ElementInterface, or the casts
        // throw.
        return round == round2 ? Double.compare((double) first.getPosition().x, (double) second.getPosition().x) : Long.compare(round, round2);
    }
}
