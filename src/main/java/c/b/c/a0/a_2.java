package c.b.c.a0;

import c.a.b_2;
import c.b.c.o;

import java.util.logging.Logger;

/**
 * Holds one shared context key, created once when the class loads.
 */
public final class a_2 {
  /** The context key under which the current span is stored. */
  public static final b_2.c_2<o> a;

  static {
    Logger logger = b_2.f;
    a = new b_2.c_2<>("opencensus-trace-span-key");
  }
}
