/*
 * Stand-in for the maker's owg.util.boolCompiler library (not served), written from its callers
 * (game.esoteric.BoolExpressionTrigger, mechanics.books.maps.DefaultMapRegionLogic): splits a
 * boolean expression into tokens: variables, the literals true and false, the operators
 * ! (not), & or && (and), ^ (xor), | or || (or), and parentheses.
 */
package owg.util.boolCompiler;

import java.util.ArrayList;
import java.util.List;

public class BoolTokenizer {

	enum Type { VAR, TRUE, FALSE, NOT, AND, XOR, OR, OPEN, CLOSE }

	static final class Token {
		final Type type;
		final String text;
		final int pos;

		Token(Type type, String text, int pos) {
			this.type = type;
			this.text = text;
			this.pos = pos;
		}
	}

	/**
	 * The length of the variable name at the start of tokenString (the rest of the expression), or
	 * 0 if none starts there. By default a name is a run of letters, digits and underscores, other
	 * than the literals true and false.
	 * @throws IllegalArgumentException if the text there is malformed
	 */
	protected int matchVariableName(String tokenString) {
		int n = 0;
		while (n < tokenString.length() && (Character.isLetterOrDigit(tokenString.charAt(n)) || tokenString.charAt(n) == '_')) {
			n++;
		}
		String word = tokenString.substring(0, n);
		if (word.equals("true") || word.equals("false")) {
			return 0;
		}
		return n;
	}

	List<Token> tokenize(String expression) throws IllegalArgumentException {
		ArrayList<Token> tokens = new ArrayList<>();
		int i = 0;
		while (i < expression.length()) {
			char c = expression.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			int n = matchVariableName(expression.substring(i));
			if (n > 0) {
				tokens.add(new Token(Type.VAR, expression.substring(i, i + n), i));
				i += n;
			} else if (expression.startsWith("true", i)) {
				tokens.add(new Token(Type.TRUE, "true", i));
				i += 4;
			} else if (expression.startsWith("false", i)) {
				tokens.add(new Token(Type.FALSE, "false", i));
				i += 5;
			} else if (expression.startsWith("&&", i) || expression.startsWith("||", i)) {
				tokens.add(new Token(c == '&' ? Type.AND : Type.OR, expression.substring(i, i + 2), i));
				i += 2;
			} else {
				Type t;
				switch (c) {
				case '!': t = Type.NOT; break;
				case '&': t = Type.AND; break;
				case '^': t = Type.XOR; break;
				case '|': t = Type.OR; break;
				case '(': t = Type.OPEN; break;
				case ')': t = Type.CLOSE; break;
				default: throw new IllegalArgumentException("Unexpected character '" + c + "' at " + i + " in: " + expression);
				}
				tokens.add(new Token(t, String.valueOf(c), i));
				i++;
			}
		}
		return tokens;
	}
}
