/*
 * Stand-in for the maker's owg.util.boolCompiler library (not served), written from its callers
 * (game.esoteric.BoolExpressionTrigger, mechanics.books.maps.DefaultMapRegionLogic): a node of a
 * compiled boolean expression, and the compiled program.
 */
package owg.util.boolCompiler;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public abstract class BoolNode {

	/** The value of this node, with the variables' values from the context. */
	abstract boolean eval(Map<String, Boolean> context);

	/** A compiled expression: its variables' names and its evaluation. */
	public static class BoolProgram {
		private final BoolNode root;
		private final Set<String> variableNames;

		BoolProgram(BoolNode root, Set<String> variableNames) {
			this.root = root;
			this.variableNames = Collections.unmodifiableSet(variableNames);
		}

		/** The names of the variables in the expression, in order of first appearance. */
		public Set<String> getVariableNames() {
			return variableNames;
		}

		/**
		 * @param context the value of each variable
		 * @throws IllegalArgumentException if a variable that is evaluated has no value in the context
		 */
		public boolean eval(Map<String, Boolean> context) {
			return root.eval(context);
		}
	}

	static final class Const extends BoolNode {
		final boolean value;

		Const(boolean value) {
			this.value = value;
		}

		@Override boolean eval(Map<String, Boolean> context) {
			return value;
		}
	}

	static final class Var extends BoolNode {
		final String name;

		Var(String name) {
			this.name = name;
		}

		@Override boolean eval(Map<String, Boolean> context) {
			Boolean v = context.get(name);
			if (v == null) {
				throw new IllegalArgumentException("No value for variable " + name);
			}
			return v;
		}
	}

	static final class Not extends BoolNode {
		final BoolNode a;

		Not(BoolNode a) {
			this.a = a;
		}

		@Override boolean eval(Map<String, Boolean> context) {
			return !a.eval(context);
		}
	}

	/** A binary operator: '&', '^' or '|'. */
	static final class Op extends BoolNode {
		final char op;
		final BoolNode a, b;

		Op(char op, BoolNode a, BoolNode b) {
			this.op = op;
			this.a = a;
			this.b = b;
		}

		@Override boolean eval(Map<String, Boolean> context) {
			switch (op) {
			case '&': return a.eval(context) && b.eval(context);
			case '|': return a.eval(context) || b.eval(context);
			default: return a.eval(context) ^ b.eval(context);
			}
		}
	}
}
