/*
 * Stand-in for the maker's owg.util.boolCompiler library (not served), written from its callers
 * (game.esoteric.BoolExpressionTrigger, mechanics.books.maps.DefaultMapRegionLogic): compiles a
 * boolean expression over named variables into a program that can be evaluated.
 */
package owg.util.boolCompiler;

import java.util.LinkedHashSet;
import java.util.List;

import owg.util.boolCompiler.BoolTokenizer.Token;
import owg.util.boolCompiler.BoolTokenizer.Type;

public class BoolCompiler {
	private final BoolTokenizer tokenizer;
	private final BoolRecursiveDescentParser parser;

	public BoolCompiler() {
		this(new BoolTokenizer(), new BoolRecursiveDescentParser());
	}

	public BoolCompiler(BoolTokenizer tokenizer, BoolRecursiveDescentParser parser) {
		this.tokenizer = tokenizer;
		this.parser = parser;
	}

	/** @throws IllegalArgumentException if the expression is malformed */
	public BoolNode.BoolProgram compile(String expression) throws IllegalArgumentException {
		List<Token> tokens = tokenizer.tokenize(expression);
		LinkedHashSet<String> names = new LinkedHashSet<>();
		for (Token t : tokens) {
			if (t.type == Type.VAR) {
				names.add(t.text);
			}
		}
		return new BoolNode.BoolProgram(parser.parse(tokens), names);
	}
}
