/*
 * Checked exception carrying a description of why parsing failed.
 */
package app.expr;

public class ParseException extends Exception {
    public ParseException(String description) {
        super(description);
    }
}
