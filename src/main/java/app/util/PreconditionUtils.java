/*
 * Static assertion helpers and two content-URI tools. Every check method takes a condition the
 * caller has already evaluated and passes it to check. check throws an AssertionError without a
 * message when the condition is false and returns otherwise; the names differ but the behaviour
 * does not. displayNameOf finds a file name for a URI. createOpenIntent and createSaveIntent build
 * storage-access picker intents, whose results are content URIs of the kind displayNameOf reads.
 * No method keeps state between calls.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.IOException;

/**
 * Assertion helpers: each check throws an {@link AssertionError} when its condition is false.
 * The many names come from the call sites; they all hand on to {@link #check(boolean)}.
 * Also the two content-URI helpers that the file screens share.
 */
public final class PreconditionUtils {

    /**
     * Private, so this holder of static helpers cannot be instantiated from outside.
     */
    private PreconditionUtils() {
    }

    /** Throws an {@link AssertionError} unless {@code condition} holds. */
    public static void check(boolean condition) {
        // This is an explicit throw, not a Java assert statement, so it runs whether or not
        // assertions are enabled in the runtime.
        if (!condition) {
            // No message is attached. The stack trace, with the name of the wrapper that was
            // called, is the only sign of which check failed.
            throw new AssertionError();
        }
    }

    public static void assertState(boolean condition) {
        check(condition);
    }

    public static void assertTrue(boolean condition) {
        check(condition);
    }

    public static void checkArgument(boolean condition) {
        check(condition);
    }

    /**
     * The caller does the null test itself, as in checkArgumentNotNull(x != null); this method
     * sees only the boolean.
     */
    public static void checkArgumentNotNull(boolean condition) {
        check(condition);
    }

    public static void checkAttributePresent(boolean condition) {
        check(condition);
    }

    public static void checkAttributesPresent(boolean condition) {
        check(condition);
    }

    public static void checkBoundExtraIndex(boolean condition) {
        check(condition);
    }

    public static void checkBoundTimeHistory(boolean condition) {
        check(condition);
    }

    public static void checkBranchIndex(boolean condition) {
        check(condition);
    }

    public static void checkCheckView(boolean condition) {
        check(condition);
    }

    public static void checkCircuit(boolean condition) {
        check(condition);
    }

    public static void checkCondition(boolean condition) {
        check(condition);
    }

    public static void checkContent(boolean condition) {
        check(condition);
    }

    public static void checkDescription(boolean condition) {
        check(condition);
    }

    public static void checkElementNotNull(boolean condition) {
        check(condition);
    }

    public static void checkExtraIndex(boolean condition) {
        check(condition);
    }

    public static void checkHistoryPresent(boolean condition) {
        check(condition);
    }

    public static void checkIconRow(boolean condition) {
        check(condition);
    }

    public static void checkInitialized(boolean condition) {
        check(condition);
    }

    public static void checkInvariant(boolean condition) {
        check(condition);
    }

    public static void checkNextIndex(boolean condition) {
        check(condition);
    }

    public static void checkOwned(boolean condition) {
        check(condition);
    }

    public static void checkPaint(boolean condition) {
        check(condition);
    }

    public static void checkParametersPresent(boolean condition) {
        check(condition);
    }

    public static void checkPart(boolean condition) {
        check(condition);
    }

    public static void checkPartGiven(boolean condition) {
        check(condition);
    }

    public static void checkPinModel(boolean condition) {
        check(condition);
    }

    public static void checkPinPart(boolean condition) {
        check(condition);
    }

    public static void checkPresent(boolean condition) {
        check(condition);
    }

    public static void checkPrimaryHistory(boolean condition) {
        check(condition);
    }

    public static void checkRangePresent(boolean condition) {
        check(condition);
    }

    public static void checkRow(boolean condition) {
        check(condition);
    }

    public static void checkSampleIndex(boolean condition) {
        check(condition);
    }

    public static void checkSelection(boolean condition) {
        check(condition);
    }

    public static void checkService(boolean condition) {
        check(condition);
    }

    public static void checkServicePresent(boolean condition) {
        check(condition);
    }

    public static void checkSet(boolean condition) {
        check(condition);
    }

    public static void checkSlot(boolean condition) {
        check(condition);
    }

    public static void checkSlotBranchHistory(boolean condition) {
        check(condition);
    }

    public static void checkSlotHistory(boolean condition) {
        check(condition);
    }

    public static void checkStartIndex(boolean condition) {
        check(condition);
    }

    /**
     * The same test as every other name here: a bad state surfaces as an AssertionError, not an
     * IllegalStateException.
     */
    public static void checkState(boolean condition) {
        check(condition);
    }

    public static void checkStateNotNull(boolean condition) {
        check(condition);
    }

    public static void checkStepsPresent(boolean condition) {
        check(condition);
    }

    public static void checkSummaryView(boolean condition) {
        check(condition);
    }

    public static void checkThumbnail(boolean condition) {
        check(condition);
    }

    public static void checkTrue(boolean condition) {
        check(condition);
    }

    public static void checkValid(boolean condition) {
        check(condition);
    }

    public static void checkValueGiven(boolean condition) {
        check(condition);
    }

    public static void checkValueIndex(boolean condition) {
        check(condition);
    }

    public static void checkValueObjectGiven(boolean condition) {
        check(condition);
    }

    public static void checkValueStored(boolean condition) {
        check(condition);
    }

    public static void checkValuesPresent(boolean condition) {
        check(condition);
    }

    public static void ensure(boolean condition) {
        check(condition);
    }

    public static void ensureState(boolean condition) {
        check(condition);
    }

    public static void expect(boolean condition) {
        check(condition);
    }

    /**
     * Like every wrapper here, fail throws only when given false; fail(true) returns normally.
     */
    public static void fail(boolean condition) {
        check(condition);
    }

    public static void require(boolean condition) {
        check(condition);
    }

    public static void requireCircuitState(boolean condition) {
        check(condition);
    }

    public static void requireNets(boolean condition) {
        check(condition);
    }

    public static void requirePosition(boolean condition) {
        check(condition);
    }

    public static void requireTouchPoint(boolean condition) {
        check(condition);
    }

    public static void validate(boolean condition) {
        check(condition);
    }

    public static void verify(boolean condition) {
        check(condition);
    }

    public static void verifyArgument(boolean condition) {
        check(condition);
    }

    public static void verifyState(boolean condition) {
        check(condition);
    }

    /**
     * The display name of a content URI (its {@link OpenableColumns#DISPLAY_NAME}), or the last
     * path segment when the provider gives none.
     */
    public static String displayNameOf(Context context, Uri uri) throws IOException {
        String name = null;
        // Only content URIs have a provider to ask. A file URI or any other scheme goes straight
        // to the path fallback.
        if ("content".equals(uri.getScheme())) {
            // The projection holds only DISPLAY_NAME, so column 0 is that name. There is no
            // selection or sort order.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            // ContentResolver.query may return null, and that case is handled like a missing name.
            if (cursor != null) {
                try {
                    // moveToFirst is false for an empty result, and a null cell is skipped. Both
                    // cases fall through to the path segment.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        name = cursor.getString(0);
                    }
                } finally {
                    // In finally, so the cursor is closed even when reading the row throws.
                    cursor.close();
                }
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (name == null) {
            // Reached when neither the provider nor the path gives a name, e.g. for a URI with no
            // path segments.
            throw new IOException("No file name for " + uri);
        }
        return name;
    }

    public static String computeName(Context context, Uri uri) throws IOException {
        // Same result and the same exceptions as displayNameOf.
        return displayNameOf(context, uri);
    }

    /**
     * An {@link Intent#ACTION_OPEN_DOCUMENT} intent that asks the user for an openable file of type
     * {@code mimeType} (a pattern such as {@code "*}{@code /*"} is allowed).
     */
    public static Intent createOpenIntent(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams through
        // the content resolver.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        return intent;
    }

    /**
     * An {@link Intent#ACTION_CREATE_DOCUMENT} intent that asks the user where to save a file
     * named {@code fileName} of type {@code mimeType}, starting at {@code initialUri} when given.
     */
    public static Intent createSaveIntent(Uri initialUri, String fileName, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        // EXTRA_TITLE is the suggested file name, which the user may change in the picker.
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        if (initialUri != null) {
            // This key is the value of DocumentsContract.EXTRA_INITIAL_URI. A null initialUri
            // skips it, and the picker then opens at its own default location.
            intent.putExtra("android.provider.extra.INITIAL_URI", initialUri);
        }
        return intent;
    }
}
