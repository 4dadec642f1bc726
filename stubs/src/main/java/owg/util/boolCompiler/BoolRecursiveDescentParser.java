/*
 * Stand-in for the maker's owg.util.boolCompiler library (not served), written from its callers
 * (game.esoteric.BoolExpressionTrigger, mechanics.books.maps.DefaultMapRegionLogic): builds the
 * tree of a tokenized boolean expression. Precedence, highest first: ! (not), & (and), ^ (xor),
 * | (or); binary operators group from the left; parentheses group.
 */
package owg.util.boolCompiler;

import java.util.List;

import owg.util.boolCompiler.BoolTokenizer.Token;
import owg.util.boolCompiler.BoolTokenizer.Type;

public class BoolRecursiveDescentParser {

	private List<Token> tokens;
	private int next;

	/** @throws IllegalArgumentException if the tokens do not form an expression */
	synchronized BoolNode parse(List<Token> tokens) throws IllegalArgumentException {
		this.tokens = tokens;
		next = 0;
		if (tokens.isEmpty()) {
			throw new IllegalArgumentException("Empty expression");
		}
		BoolNode r = or();
		if (next < tokens.size()) {
			throw error("Unexpected");
		}
		return r;
	}

	private boolean accept(Type t) {
		if (next < tokens.size() && tokens.get(next).type == t) {
			next++;
			return true;
		}
		return false;
	}

	private IllegalArgumentException error(String what) {
		if (next >= tokens.size()) {
			return new IllegalArgumentException(what + " end of expression");
		}
		Token t = tokens.get(next);
		return new IllegalArgumentException(what + " '" + t.text + "' at " + t.pos);
	}

	private BoolNode or() {
		BoolNode r = xor();
		while (accept(Type.OR)) {
			r = new BoolNode.Op('|', r, xor());
		}
		return r;
	}

	private BoolNode xor() {
		BoolNode r = and();
		while (accept(Type.XOR)) {
			r = new BoolNode.Op('^', r, and());
		}
		return r;
	}

	private BoolNode and() {
		BoolNode r = unary();
		while (accept(Type.AND)) {
			r = new BoolNode.Op('&', r, unary());
		}
		return r;
	}

	private BoolNode unary() {
		if (accept(Type.NOT)) {
			return new BoolNode.Not(unary());
		}
		if (accept(Type.OPEN)) {
			BoolNode r = or();
			if (!accept(Type.CLOSE)) {
				throw error("Expected ')' before");
			}
			return r;
		}
		if (accept(Type.TRUE)) {
			return new BoolNode.Const(true);
		}
		if (accept(Type.FALSE)) {
			return new BoolNode.Const(false);
		}
		if (next < tokens.size() && tokens.get(next).type == Type.VAR) {
			return new BoolNode.Var(tokens.get(next++).text);
		}
		throw error("Expected a variable, literal, '!' or '(' before");
	}
}
