/*
 * Holds one shared, stateless instance, INSTANCE, of an implementation that adds no members of its
 * own.
 */
package app.tasks;

public final class EmptyCallback implements b.c.a.a.g.a_2 {
    public static final EmptyCallback INSTANCE = new EmptyCallback();
}
