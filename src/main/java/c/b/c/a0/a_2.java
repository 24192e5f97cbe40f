package c.b.c.a0;

import io.grpc.Context;
import io.opencensus.trace.Span;

import java.util.logging.Logger;

/**
 * Holds one shared context key, created once when the class loads.
 */
public final class a_2 {
  /** The context key under which the current span is stored. */
  public static final Context.Key<Span> a;

  static {
    Logger logger = Logger.getLogger(Context.class.getName());
    a = Context.key("opencensus-trace-span-key");
  }
}
