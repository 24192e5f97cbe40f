/*
 * Recursive-descent parser that turns expression text into an Expression tree, driving a Tokenizer
 * that always holds the current token. Each binary level receives an operand its caller has
 * already parsed and folds in its own operators in a loop. For every right operand it calls
 * parseUnary and then the next tighter level. From loosest to tightest the levels are ternary, |,
 * ^, &, comparisons, additive, multiplicative, ** and unary. parseUnary recurses back into
 * parseConditional for parentheses, braces and call arguments, and the tokenizer mode is switched
 * only while V(...) and I(...) arguments are read.
 */
package app.expr;

import app.expr.BinaryExpression.BinaryOperator;
import app.expr.FunctionNode.FunctionType;
import app.expr.UnaryExpression.UnaryOperator;
import app.util.PreconditionUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ExpressionParser {

	public enum Dialect {
		UNKNOWN,
		NGSPICE,
		PSPICE
	}
	
	public ExpressionParser(Dialect dialect) {
		
	}
	
	public Expression parse(String expression) throws ParseException {
		Tokenizer tokenizer = new Tokenizer(expression, Tokenizer.ParseMode.IN_EXPRESSION);
		Expression result = parseConditional(tokenizer);
		// accept() with no arguments is true while any token remains, so input such as "1 2"
		// parses 1 and then fails here.
		if (tokenizer.accept())
			throw new ParseException("Extra characters after expression");
		PreconditionUtils.checkTrue(result != null);
		return result;
	}
	
	/**
	 * The condition is an OR chain, and both branches recurse into parseConditional, so "a ? b : c
	 * ? d : e" nests as a ? b : (c ? d : e).
	 */
	public Expression parseConditional(Tokenizer tokenizer) throws ParseException {
		Expression expression = parseBitwiseXor(parseUnary(tokenizer), tokenizer);
		// The tokenizer turns "||" into "|", so both spellings build the same OR node; the chain
		// is left-associative, a|b|c becoming (a|b)|c.
		while (tokenizer.accept("|")) {
			tokenizer.nextToken();
			expression = new BinaryExpression(BinaryOperator.OR, expression, parseBitwiseXor(parseUnary(tokenizer), tokenizer));
		}
		if ("?".equals(tokenizer.peekToken())) {
			tokenizer.nextToken();
			Expression left = parseConditional(tokenizer);
			if (!":".equals(tokenizer.peekToken()))
				throw new ParseException(": expected");
			tokenizer.nextToken();
			Expression right = parseConditional(tokenizer);
			return new TernaryExpression(expression, left, right);
		}
		return expression;
	}
	
	public final Expression parseBitwiseXor(Expression expression, Tokenizer tokenizer) throws ParseException {
		expression = parseBitwiseAnd(expression, tokenizer);
		while (tokenizer.accept("^")) {
			tokenizer.nextToken();
			expression = new BinaryExpression(BinaryOperator.XOR, expression, parseBitwiseAnd(parseUnary(tokenizer), tokenizer));
		}
		return expression;
	}
	
	public final Expression parseBitwiseAnd(Expression expression, Tokenizer tokenizer) throws ParseException {
		expression = parseComparison(expression, tokenizer);
		// The tokenizer turns "&&" into "&" as well, so both spellings reach this loop.
		while (tokenizer.accept("&")) {
			tokenizer.nextToken();
			expression = new BinaryExpression(BinaryOperator.AND, expression, parseComparison(parseUnary(tokenizer), tokenizer));
		}
		return expression;
	}

	public final Expression parseComparison(Expression expression, Tokenizer tokenizer) throws ParseException {
		expression = parseAdditive(expression, tokenizer);
		// The tokenizer yields "<=" and ">=" as single tokens before "<" and ">" are tried.
		// Comparisons chain left to right, so "a < b < c" builds (a < b) < c.
		while (tokenizer.accept("==", "!=", "<=", ">=", "<", ">")) {
			String comparative = tokenizer.nextToken();
			Expression right = parseUnary(tokenizer);
			right = parseAdditive(right, tokenizer);
			switch(comparative) {
			case "==":
				expression = new BinaryExpression(BinaryOperator.EQUAL, expression, right);
				break;
			case "!=":
				expression = new BinaryExpression(BinaryOperator.NOT_EQUAL, expression, right);
				break;
			case "<=":
				expression = new BinaryExpression(BinaryOperator.LESS_THAN_OR_EQUAL, expression, right);
				break;
			case ">=":
				expression = new BinaryExpression(BinaryOperator.GREATER_THAN_OR_EQUAL, expression, right);
				break;
			case "<":
				expression = new BinaryExpression(BinaryOperator.LESS_THAN, expression, right);
				break;
			case ">":
				expression = new BinaryExpression(BinaryOperator.GREATER_THAN, expression, right);
				break;
			default:
				throw new AssertionError();
			}
		}
		return expression;
	}
	
	public final Expression parseAdditive(Expression expression, Tokenizer tokenizer) throws ParseException {
		expression = parseMultiplicative(expression, tokenizer);
		// The right operand is parsed at multiplicative level, so "a - b * c" becomes a - (b * c)
		// and "a - b - c" becomes (a - b) - c.
		while (tokenizer.accept("+", "-")) {
			String op = tokenizer.nextToken();
			Expression right = parseUnary(tokenizer);
			right = parseMultiplicative(right, tokenizer);
			switch(op) {
			case "+":
				expression = new BinaryExpression(BinaryOperator.ADD, expression, right);
				break;
			case "-":
				expression = new BinaryExpression(BinaryOperator.SUBTRACT, expression, right);
				break;
			default:
				throw new AssertionError();
			}
		}
		return expression;
	}

	public final Expression parseMultiplicative(Expression expression, Tokenizer tokenizer) throws ParseException {
		expression = parsePower(expression, tokenizer);
		while (tokenizer.accept("*", "/", "%")) {
			String op = tokenizer.nextToken();
			Expression right = parseUnary(tokenizer);
			right = parsePower(right, tokenizer);
			switch(op) {
			case "*":
				expression = new BinaryExpression(BinaryOperator.MULTIPLY, expression, right);
				break;
			case "/":
				expression = new BinaryExpression(BinaryOperator.DIVIDE, expression, right);
				break;
			case "%":
				expression = new BinaryExpression(BinaryOperator.MODULO, expression, right);
				break;
			default:
				throw new AssertionError();
			}
		}
		return expression;
	}
	
	public final Expression parsePower(Expression expression, Tokenizer tokenizer) throws ParseException {
		// The right operand is only a unary, so "a ** b ** c" becomes (a ** b) ** c; a leading
		// minus is already applied by parseUnary, so "-2 ** 2" is parsed as (-2) ** 2.
		while (tokenizer.accept("**")) {
			tokenizer.nextToken();
			Expression right = parseUnary(tokenizer);
			expression = new BinaryExpression(BinaryOperator.POWER, expression, right);
		}
		return expression;
	}
	
	public final Expression parseUnary (final Tokenizer tokenizer) throws ParseException {
		// Prefix operators recurse, so "--x" yields NEGATE(NEGATE(x)) and "+x" yields just x.
		if (tokenizer.accept("+", "-", "!", "~")) {
			final String op = tokenizer.nextToken();
			Expression operand = parseUnary(tokenizer);
			switch (op) {
			case "+":
				return operand;
			case "-":
				// A minus before a number literal becomes a negative literal instead of a NEGATE
				// node, e.g. "-3" gives text "-3" and value -3.0.
				if (operand instanceof NumberLiteral)
					return new NumberLiteral("-" + operand.getText(), -((NumberLiteral)operand).getValue());
				else
					return new UnaryExpression(UnaryOperator.NEGATE, operand);
			case "!":
			case "~":
				return new UnaryExpression(UnaryOperator.NOT,  operand);
			default:
				throw new AssertionError();
			}
		} else if (tokenizer.accept("(")) {
			tokenizer.nextToken();
			Expression operand = parseConditional(tokenizer);
			if (!tokenizer.accept(")"))
				throw new ParseException(") expected");
			tokenizer.nextToken();
			// The parentheses stay in the tree so that getText can reproduce them; braces build a
			// GroupedExpression instead.
			return new Parenthesized(operand);
		} else if (tokenizer.accept("{")) {
			tokenizer.nextToken();
			Expression operand = parseConditional(tokenizer);
			if (!tokenizer.accept("}"))
				throw new ParseException("} expected");
			tokenizer.nextToken();
			return new GroupedExpression(operand);
		} else if (tokenizer.isNumber()) {
			// The text is read before consumeNumber moves past it and keeps any SPICE suffix, e.g.
			// "10k" keeps text "10k" with value 10000.
			String text = tokenizer.peekToken();
			double value = tokenizer.consumeNumber();
			return new NumberLiteral(text, value);
		} else if (tokenizer.isIdentifier()) {
			// Names are upper-cased with a fixed locale, so "v" and "V" look up the same function
			// tables and a variable "r1" is stored as "R1".
			final String name = tokenizer.nextToken().toUpperCase(Locale.ENGLISH);
			if (tokenizer.accept("(")) {
				// The "(" is the current token but has not been consumed yet, so the first
				// argument is scanned with '+' and '-' allowed in words: "V(out+)" reads out+ as
				// one identifier.
				if (name.equals("V") || name.equals("I")) {
					// Node names inside V(...) and I(...) may contain '+' and '-'
					tokenizer.mode = Tokenizer.ParseMode.V_OR_I;
					tokenizer.skipWhitespace();
				}
				tokenizer.nextToken();
				final ArrayList<Expression> args = new ArrayList<Expression>();
				// A ")" right after "(" means no arguments; such a call falls through to a
				// FunctionCall with an empty array.
				if (!tokenizer.accept(")"))
					args.add(parseConditional(tokenizer));
				while (tokenizer.accept(",")) {
					tokenizer.nextToken();
					args.add(parseConditional(tokenizer));
				}
				// Normal mode is restored before the closing ")" is checked, and the whitespace
				// before it is skipped under that mode.
				tokenizer.mode = Tokenizer.ParseMode.IN_EXPRESSION;
				tokenizer.skipWhitespace();
				if (!tokenizer.accept(")"))
					throw new ParseException(") expected");
				tokenizer.nextToken();
				FunctionType functionType;
				// The argument count picks the node type: with 1, 2 or 3 arguments a dedicated
				// node is used when the name is in that count's table; any other count or unknown
				// name becomes a generic FunctionCall.
				if (args.size() == 1 && (functionType = FunctionNode.functionsByName.get(name)) != null)
					return new FunctionNode(functionType, args.get(0));
				else if (args.size() == 2 && FunctionExpression.nameToKind.get(name) != null)
					return new FunctionExpression(FunctionExpression.nameToKind.get(name), args.get(0), args.get(1));
				else if (args.size() == 3 && TernaryFunction.functionsByName.get(name) != null)
					return new TernaryFunction(TernaryFunction.functionsByName.get(name), args.get(0), args.get(1), args.get(2));
				else
					return new FunctionCall(name, args.toArray(new Expression[0]));
			} else {
				return new VariableExpression(name);
			}
		} else {
			throw new ParseException("expression expected");
		}
	}
}
