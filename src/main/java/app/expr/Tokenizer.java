package app.expr;

import java.util.Locale;

// Read a token from an expression
public class Tokenizer {
	/**
	 * Identifier text is read only when first peeked, accepted, measured or stepped past. The mode
	 * in effect at that moment decides where the identifier ends.
	 */
	public enum ParseMode {
		IN_EXPRESSION,			// '+' and '-' end an identifier
		NOT_IN_EXPRESSION,		// Parentheses and commas are skipped like whitespace
		V_OR_I,					// Identifiers may contain '+' and '-', as in the arguments of V() and I()
	}
	
	public enum TokenType {
		DOUBLE,		// A floating number (see the 'number' member)
		STRING,		// A "string literal"
		IDENTIFIER,	// A name
		OTHER		// A special character such as =
	}
	
    public char[] input;
    public String token;
    public TokenType type;
    public double number;
    public int tokenStart;
	public int position = 0;
	public ParseMode mode;
	public boolean pendingIdentifier;	// The text of the current identifier has not been read yet

	// Read the next token. Returns the previous token.
	public String nextToken() {		
		// A pending identifier is read first so that position moves past it before the next token
		// starts.
		if (type == TokenType.IDENTIFIER && pendingIdentifier) {
			pendingIdentifier = false;
			token = readWord();
		}
		String previousTokenText = token;
		this.type = TokenType.OTHER;
		skipWhitespace();
		tokenStart = position;
		// The empty token marks the end of input. accept() with no arguments returns false there.
		if (position == input.length) { // end reached
			token = "";
			return previousTokenText;
		}
		char c = input[position];
		char next = ' ';
		if (position < input.length - 1)
			next = input[position + 1];
		
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c == '_') || (c == '$')) {
        	type = TokenType.IDENTIFIER;
        	pendingIdentifier = true;
        	return previousTokenText;
		} else if (
				(c >= '0' && c <= '9') ||
				(c == '.' && next >= '0' && next <= '9')
			) {
			// Skip integral part
			int i = position;
			while (i < input.length && input[i] >= '0' && input[i] <= '9')
				i++;
			// Skip decimal point
			if (i < input.length && input[i] == '.')
				i++;
			// Skip fractional part
			while (i < input.length && input[i] >= '0' && input[i] <= '9')
				i++;
			if (i < input.length && (input[i] == 'e' || input[i] =='E')) {
				int exponentStart = i;
				i++;
				// Skip exponentiation sign
				if (i < input.length && (input[i] == '+' || input[i] == '-'))
					i++;
				// Skip exponentiation digits
				if (i < input.length && input[i] >= '0' && input[i] <= '9') {
					while (i < input.length && input[i] >= '0' && input[i] <= '9')
						i++;
				} else
					i = exponentStart;	// Mantissa not followed by valid exponentiation. Revert to before the 'e'
			}
			
			token = new String(input, position, i - position);
			position = i;
			try {
				number = Double.parseDouble(token);
				// Only the first letter of a suffix after a number scales it, case-insensitively.
				// So "10kohm" is 10000 and "1MEG" is 1e6, while "1M" and "1m" are both 0.001. An
				// unknown suffix such as "5V" leaves 5.
				String word = readWord().toUpperCase(Locale.ENGLISH);
				// Read spice prefix
				if (word.length() > 0) {
					switch (word.charAt(0)) {
					case 'T':
						number *= 1e12;
						break;
					case 'G':
						number *= 1e9;
						break;
					case 'M':
						if (word.length() >= 3 && word.charAt(1) == 'E' && word.charAt(2) == 'G')
							number *= 1e6;
						else
							number *= 1e-3;
						break;
					case 'K':
						number *= 1e3;
						break;
					case 'U':
						number *= 1e-6;
						break;
					case 'N':
						number *= 1e-9;
						break;
					case 'P':
						number *= 1e-12;
						break;
					case 'F':
						number *= 1e-15;
						break;
					}
				}
				type = TokenType.DOUBLE;
				// The token text includes the suffix, so NumberLiteral text keeps "10k".
				token = new String(input, tokenStart, position - tokenStart);
			} catch (NumberFormatException e) {
				// The scanned text always has the form digits[.digits][e[+-]digits] and starts
				// with a digit or '.'+digit, so parsing cannot fail.
				throw new AssertionError();
			}
			if (isNumber())
				return previousTokenText;
		}
		// If no closing quote is found, position is restored and '"' falls through as a
		// one-character token.
		if (c == '"') {
			// Try to parse a string literal without escape sequences
			int start = position;
			int j = position + 1;
			while (j != input.length && input[j] != '"')
				j++;
			if (j != input.length) {
				position = j + 1;
				type = TokenType.STRING;
				token = new String(input, start + 1, j - start - 1);
			} else
				position = start;
			if (type == TokenType.STRING)
				return previousTokenText;
		}
		if (c == '*' && next == '*') {
			position += 2;
			type = TokenType.OTHER;
			token = "**";
			return previousTokenText;
        }
		if (c == '=' && next == '=') {
			position+=2;
			type = TokenType.OTHER;
			token = "==";
			return previousTokenText;
		}
		if (c == '!' && next == '=') {
			position += 2;
			token = "!=";
			return previousTokenText;
		}
		if (c == '<' && next == '=') {
			position += 2;
			token = "<=";
			return previousTokenText;
		}
		if (c == '>' && next == '=') {
			position += 2;
			token = ">=";
			return previousTokenText;
		}
		// "&" and "&&" both yield "&", and "|" and "||" both yield "|", so the parser treats them
		// alike.
		if (c == '&') {
			position++;
			if (next == '&') position++;
			token = "&";
			return previousTokenText;
		}
		if (c == '|') {
			position++;
			if (next == '|') position++;
			token = "|";
			return previousTokenText;
		}
		
		position++;
		token = c + "";
		return previousTokenText;
	}

	// Create a tokenizer for parsing the given string
	public Tokenizer(String string, ParseMode mode) {
		this.mode = mode;
		this.input = string.toCharArray();
		// The first token is read at once, so token always holds the lookahead.
		nextToken();
	}
	
	public String substring(int start, int count) {
		return new String(input, start, count);
	}
	
	public int tokenLength() {
		if (type == TokenType.IDENTIFIER && pendingIdentifier) {
			pendingIdentifier = false;
			token = readWord();
		}
		return position - tokenStart;
	}

	// See if the current token is one of the given tokens (or whether there is any token if none are given).
	public boolean accept(String... expectedTokens) {
		// The pending word is read only when some expected token starts with a letter. Otherwise a
		// pending identifier matches nothing, and only the no-argument form returns true. Each
		// expected token must be non-empty.
		boolean maybeIdentifier = false;
		for (String s: expectedTokens)
			if (Character.isAlphabetic(s.charAt(0)))
				maybeIdentifier = true;
		if (pendingIdentifier && maybeIdentifier) {
			pendingIdentifier = false;
			token = readWord();
		}
		if (type == TokenType.IDENTIFIER && pendingIdentifier)
			return expectedTokens.length == 0;
		if (expectedTokens.length == 0) {
			return !"".equals(token);
		}
		for (String expectedToken : expectedTokens) {
			if (expectedToken.equals(token)) {
				return true;
			}
		}
		return false;
	}

	// See if the next token is a number
	public boolean isNumber() {
		return type == TokenType.DOUBLE;
	}
	
	public boolean isIdentifier() {
		return type == TokenType.IDENTIFIER;
	}
	
	// Read the next token as a number. The next token must be a number.
	public double consumeNumber() {
		if (!isNumber())
			throw new AssertionError();
		double value = this.number;
		nextToken();
		return value;
	}
	
	// Read the next token as a number literal. The next token must be a number.
	public NumberLiteral consumeNumberLiteral() {
		if (!isNumber())
			throw new AssertionError();
		double value = this.number;
		// nextToken returns the text of the number being consumed, suffix included.
		String text = nextToken();
		return new NumberLiteral(text, value);
	}
	
	// Read a word starting at the current position and move past it
	public final String readWord() {
		int start = position;
		// In IN_EXPRESSION mode a '+' or '-' ends the word, so "a+b" splits into three tokens. In
		// the other modes it does not.
		while (position < input.length && (
				(input[position] >= 'a' && input[position] <= 'z') ||
				(input[position] >= 'A' && input[position] <= 'Z') ||
				(input[position] >= '0' && input[position] <= '9') ||
				(input[position] == '_') ||
				(input[position] == '.') ||
				(input[position] == '+' || input[position] == '-') ||
				(input[position] == '$')
			) && !(mode == ParseMode.IN_EXPRESSION && (input[position] == '+' || input[position] == '-'))
		)
			position++;
		return new String(input, start, position - start);
	}
	
	public String peekToken() {
		if (type == TokenType.IDENTIFIER && pendingIdentifier) {
			pendingIdentifier = false;
			token = readWord();
		}
		return token;
	}

	// Skip whitespace that is not currently significant
	public final void skipWhitespace() {
		while (position < input.length &&
				(input[position] == ' ' ||
				 input[position] == '\t' ||
				 input[position] == '\n' ||
				 input[position] == '(' ||
				 input[position] == ')' ||
				 input[position] == ',')) {
			// Only NOT_IN_EXPRESSION skips '(', ')' and ','. The other modes stop at them so they
			// become tokens.
			if (mode != ParseMode.NOT_IN_EXPRESSION &&
				 input[position] != ' ' &&
				 input[position] != '\t' &&
				 input[position] != '\n'
			) {
				break;
			}
			position++;
		}
	}
	
	// Replace the current token with the given identifier
	public void setIdentifier(String string) {
		this.token = string;
		this.type = TokenType.IDENTIFIER;
	}
}
