/*
 * Builds and throws exceptions whose stack traces begin at the code that called these helpers.
 * Each thrower creates its exception and passes it through trimStackTrace, which cuts away the
 * frames of this class, so the top frame points at the caller and not at the helper.
 */
package app.support.exceptions;

import kotlin.KotlinNullPointerException;
import app.util.PaintUtil;
import java.util.Arrays;
import java.util.List;

public class Exceptions {

    public static void throwParameterNotNull(String paramName) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // On common JVMs index 0 is getStackTrace and 1 is this method; Android's VM adds a frame
        // before them. The frame after this method's is the method that called this one.
        int index = 0;
        while (!Exceptions.class.getName().equals(stackTrace[index].getClassName())) index++;
        // The loop stops at the first frame of this class, which is this method, so the following
        // frame names the method whose parameter was null; it is used only in the message.
        StackTraceElement caller = stackTrace[index + 1];
        String callerClassName = caller.getClassName();
        String callerMethodName = caller.getMethodName();
        IllegalArgumentException exception = new IllegalArgumentException("Parameter specified as non-null is null: method " + callerClassName + "." + callerMethodName + ", " + "parameter " + paramName);
        trimStackTrace(exception);
        throw exception;
    }

    public static <T extends Throwable> T trimStackTrace(T exception) {
        String prefix = Exceptions.class.getName();

        // Drop every frame up to and including the last one from this class
        int higherFrames = -1;
        // higherFrames stays -1 when no frame has exactly this class name, so subList starts at 0
        // and the trace is kept whole.
        StackTraceElement[] oldTrace = exception.getStackTrace();
        int oldIndex = oldTrace.length;
        for (int i = 0; i < oldIndex; i++) {
            StackTraceElement frame = oldTrace[i];
            if (prefix.equals(frame.getClassName())) {
                higherFrames = i;
            }
        }
        List<StackTraceElement> oldList = Arrays.asList(oldTrace);
        // Only frames below the last match are kept, in their order; e.g. a trace of helper,
        // helper, caller, main becomes caller, main.
        List<StackTraceElement> newList = oldList.subList(higherFrames + 1, oldIndex);
        StackTraceElement[] newTrace = newList.toArray(new StackTraceElement[newList.size()]);
        exception.setStackTrace(newTrace);
        return exception;
    }

    public static void checkNotNull(Object object, String name) {
        if (object == null) {
            // The message joins name with " must not be null", and the type is
            // IllegalStateException, unlike the IllegalArgumentException from
            // throwParameterNotNull.
            IllegalStateException exception = new IllegalStateException(PaintUtil.concat(name, " must not be null"));
            trimStackTrace(exception);
            throw exception;
        }
    }

    public static void throwSentinel() {
        // Throws a KotlinNullPointerException without a message, trimmed the same way.
        KotlinNullPointerException exception = new KotlinNullPointerException();
        trimStackTrace(exception);
        throw exception;
    }
}
