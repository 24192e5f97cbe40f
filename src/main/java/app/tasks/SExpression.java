/*
 * S-expression model in which every value can print itself on one line, and lists can also print
 * in an indented multi-line form. SExprParser turns text into these values: parenthesised lists
 * become ListExpression, double-quoted text becomes StringExpression, and other tokens become
 * numbers or interned symbols. The printer and the parser use the same escapes, so a
 * StringExpression's compact form parses back to the same string.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * S-expression values (symbols, numbers, strings and nested lists of such values)
 * with a parser and printers.
 */
public class SExpression {
    /**
     * Converts a value to a human-readable string representation. The default implementation does not add any newlines.
     *
     * @return the printed representation of this value
     */
    public String toCompactString() {
        // Symbols and numbers do not override this, so a symbol prints its name and a number
        // prints the text it was parsed from.
        return toString();
    }

    /**
     * Returns a pretty-printed human-readable string containing this S-expression.
     *
     * @return the pretty-printed representation of this value
     */
    public String format() {
        return toCompactString();
    }

    /**
     * An interned symbol.
     */
    public static class SymbolExpression extends SExpression {
        /**
         * Static, so it is shared by every parser and keeps every interned name for as long as the
         * class is loaded.
         */
        public static Map<String, SymbolExpression> symbolTable = new HashMap<>();

        public String name;

        public SymbolExpression(String name) {
            this.name = name;
        }

        /**
         * The first instance interned under a name is stored and returned; later instances with
         * that name get the stored one, so interned symbols with equal names are the same object
         * and can be compared with ==.
         */
        public SymbolExpression intern() {
            String key = name;

            SymbolExpression result = symbolTable.get(key);

            if (result == null) {
                symbolTable.put(key, this);

                return this;
            } else {
                return result;
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A number, keeping the text it was parsed from.
     */
    public static class NumberExpression extends SExpression {
        public double number;
        /**
         * Kept so that printing reproduces the input exactly: "1.50" prints as "1.50", not "1.5".
         */
        public String text;

        public NumberExpression(String text) {
            this.text = text;
            // Throws NumberFormatException for text that is not a number, which the parser catches
            // to make a symbol instead. Double.parseDouble also accepts forms such as "1f" or
            // "-Infinity", so these become numbers.
            this.number = Double.parseDouble(text);
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * A quoted string.
     */
    public static class StringExpression extends SExpression {
        public String value;

        public StringExpression(String value) {
            this.value = value;
        }

        @Override
        public String toCompactString() {
            // Each backslash or double quote gets a backslash in front, so the value a"b prints as
            // "a\"b"; toString returns the raw value instead.
            StringBuilder sb = new StringBuilder();

            sb.append('"');
            for (int i = 0; i < value.length(); ++i) {
                char ch = value.charAt(i);
                if (ch == '\\' || ch == '"') {
                    sb.append('\\');
                }
                sb.append(ch);
            }
            sb.append('"');

            return sb.toString();
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * A list of values.
     */
    public static class ListExpression extends SExpression {
        public SExpression[] items;

        public ListExpression(List<SExpression> list) {
            this.items = list.toArray(new SExpression[0]);
        }

        @Override
        public String format() {
            StringBuilder sb = new StringBuilder();
            writePretty(sb, 0);
            return sb.toString();
        }

        @Override
        public String toCompactString() {
            StringBuilder sb = new StringBuilder();

            sb.append('(');
            boolean first = true;
            for (SExpression item : items) {
                if (!first) {
                    sb.append(' ');
                }
                sb.append(item.toCompactString());
                first = false;
            }
            sb.append(')');

            return sb.toString();
        }

        /**
         * Returns the backing array itself, so writing to it changes this expression.
         */
        public SExpression[] getItems() {
            return items;
        }

        public final void appendIndent(StringBuilder sb, int depth) {
            for (int i = 0; i < depth; ++i) {
                sb.append(' ');
            }
        }

        /**
         * Writes a pretty representation of this S-expression to the given StringBuilder.
         *
         * @param sb the StringBuilder to append to
         * @param depth the current indentation depth
         */
        public final void writePretty(StringBuilder sb, int depth) {
            // Each call writes its own indentation first and a newline last, so nested calls line
            // up, and format's result always ends in a newline.
            appendIndent(sb, depth);

            SExpression[] list = items;

            // A list with at most three items and no nested list fits on one line, e.g. (at 1 2);
            // a fourth item or any nested list switches to the multi-line form.
            boolean hasNoLists = list.length <= 3 && Arrays.stream(list).noneMatch(item -> item instanceof ListExpression);

            if (hasNoLists) {
                sb.append(toCompactString());
            } else {
                // Trace for (a (b c)) at depth 0: "(" then "a\n", then the nested list indents
                // itself as " (b c)\n", then ")\n", giving "(a\n (b c)\n)\n".
                sb.append('(');
                boolean first = true;
                for (SExpression item: list) {
                    if (item instanceof ListExpression) {
                        if (first) {
                            sb.append('\n');
                        }
                        ((ListExpression)item).writePretty(sb, depth + 1);
                    } else {
                        // The first atom stays on the line of the opening parenthesis; later atoms
                        // are indented one level deeper.
                        if (!first) {
                            appendIndent(sb, depth + 1);
                        }
                        sb.append(item.toCompactString());
                        sb.append('\n');
                    }
                    first = false;
                }
                appendIndent(sb, depth);
                sb.append(')');
            }
            sb.append('\n');
        }
    }

    /**
     * S-expression parser.
     */
    public static class SExprParser {
        public char[] chars;
        public int pos, end;
        /**
         * The character being examined; advance sets it to '\0' once the input runs out, which
         * ends the token loops.
         */
        public char current;
        /**
         * How many outer-list items are still to be parsed before returning early; a starting
         * value of zero or less never reaches 0 when decremented, so the whole list is read.
         */
        public int depth;
        // Nesting level of the element currently being parsed
        public int listDepth;

        public final void advance() {
            current = pos == end ? '\0' : chars[pos++];
        }

        public final void skipWhitespace() {
            while (Character.isWhitespace(current)) {
                advance();
            }
        }

        /**
         * numberOfCalls limits how many items of the outermost list are parsed: parse("(a b c)",
         * 2) returns (a b) and leaves c unread, while 0 or a negative value parses everything. It
         * has no effect when the input is not a list.
         */
        public SExpression parse(String s, int numberOfCalls) throws SExprParseException {
            pos = 0;
            depth = numberOfCalls;
            listDepth = 0;
            // A trailing space makes the last token end before the input does.
            chars = (s + ' ').toCharArray();
            end = chars.length;
            if (pos == end) {
                throw new SExprParseException("S-expression expected");
            }
            current = chars[pos++];

            return parseExpression();
        }

        public final SExpression parseExpression() throws SExprParseException {
            skipWhitespace();

            if (pos == end) {
                throw new SExprParseException("S-expression expected");
            }

            if (current == '(') {
                advance();
                skipWhitespace();

                List<SExpression> list = new ArrayList<>();
                while (current != ')') {
                    ++listDepth;
                    list.add(parseExpression());

                    listDepth--;
                    // listDepth returns to 0 only after an item of the outermost list, so items of
                    // nested lists do not count against depth.
                    if (listDepth == 0) {
                        depth--;
                        if (depth == 0) {
                            return new ListExpression(list);
                        }
                    }

                    skipWhitespace();

                    // If the input ends before the closing parenthesis, the partial list is
                    // printed to standard output and then the exception is thrown.
                    if (pos == end) {
                        System.out.println(new ListExpression(list).format());
                        throw new SExprParseException(") expected");
                    }
                }
                advance();

                return new ListExpression(list);
            } else if (current == '"') {
                advance();
                StringBuilder sb = new StringBuilder();

                while (current != '"') {
                    // A backslash makes the next character literal, undoing StringExpression's
                    // escaping, so the text "a\"b" reads as a"b.
                    if (current == '\\') {
                        advance();
                    }
                    sb.append(current);
                    if (pos == end) {
                        throw new SExprParseException("\" expected");
                    }
                    advance();
                }
                advance();

                return new StringExpression(sb.toString());
            } else {
                StringBuilder sb = new StringBuilder();

                boolean startsWithLetter = Character.isAlphabetic(current);
                // Only whitespace, ')' or the end of input ends a token; '(' and '"' do not, so
                // a(b is read as one symbol.
                while (!Character.isWhitespace(current) && current != ')' && current != '\0') {
                    sb.append(current);
                    advance();
                }

                // Tokens that start with a letter are always symbols, so NaN and Infinity stay
                // symbols. Other tokens become numbers when Double.parseDouble accepts them, e.g.
                // -5, and otherwise fall back to symbols, e.g. +.
                if (startsWithLetter) {
                    return new SymbolExpression(sb.toString()).intern();
                } else {
                    try {
                        return new NumberExpression(sb.toString());
                    } catch (NumberFormatException e) {
                        return new SymbolExpression(sb.toString()).intern();
                    }
                }
            }
        }
    }

    public static class SExprParseException extends Exception {
        public SExprParseException(String message) {
            super(message);
        }
    }
}
