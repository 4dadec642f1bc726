/*
 * Depth-limited minimax with alpha-beta pruning over a fixed move set. compute starts a four-ply
 * search with alpha as the default move at negative infinity and beta as a null move at positive
 * infinity. alphaBeta applies each move through GameState.progress and recurses until depth 0 or a
 * dead state, which evaluate scores.
 */
package mechanics;

public class AlphaBeta<T> {

	public static abstract class GameState<Y> {
		protected final boolean dead;
		protected final int maxIndex;
		protected final int currentPlayerIndex;

		public GameState(boolean dead, int maxIndex, int currentPlayerIndex) {
			this.dead = dead;
			this.maxIndex = maxIndex;
			this.currentPlayerIndex = currentPlayerIndex;
		}

		public abstract GameState<Y> progress(Move<Y> move);

		public abstract double evaluate();
	}

	public static class Move<X> {
		public final X myMove;
		public double heuristicValue;

		public Move(X move, double heuristicValue) {
			this.myMove = move;
			this.heuristicValue = heuristicValue;
		}

		public Move<X> withValue(double heuristicValue) {
			this.heuristicValue = heuristicValue;
			return this;
		}
	}

	public final String name;
	public final T[] moveSet;
	public final int defaultMoveIndex;

	public AlphaBeta(String name, T[] moveSet, int defaultMoveIndex) {
		this.name = name;
		this.moveSet = moveSet;
		this.defaultMoveIndex = defaultMoveIndex;
	}

	public Move<T> compute(GameState<T> currentState) {
		return alphaBeta(currentState, 4, new Move<T>(moveSet[defaultMoveIndex], Double.NEGATIVE_INFINITY),
				new Move<T>(null, Double.POSITIVE_INFINITY));
	}

	public Move<T> alphaBeta(GameState<T> state, int currentDepth, Move<T> a, Move<T> b) {
		// Leaf results carry the default move; callers only read their value.
		if (currentDepth == 0 || state.dead) {
			return new Move<T>(moveSet[defaultMoveIndex], state.evaluate());
		}
		// The side to move is found by comparing indices: the max player raises alpha, the other
		// side lowers beta.
		final boolean maxPlayer = state.maxIndex == state.currentPlayerIndex;
		Move<T> v;
		for (T dir : moveSet) {
			// get actual direction
			final Move<T> cMove = new Move<T>(dir, 0);
			// get new value
			v = alphaBeta(state.progress(cMove), currentDepth - 1, a, b);
			if (maxPlayer) {
				// withValue changes cMove in place and returns it, so the kept bound names the
				// move that produced the value.
				a = a.heuristicValue >= v.heuristicValue ? a : cMove.withValue(v.heuristicValue);
			} else {
				b = b.heuristicValue <= v.heuristicValue ? b : cMove.withValue(v.heuristicValue);
			}
			// Example: alpha 5 and a minimising child that brings beta to 3 give 3 <= 5, so the
			// remaining moves are skipped.
			if (b.heuristicValue <= a.heuristicValue) {
				break;
			}
		}
		// At the root, if no move beats negative infinity, the default move is returned.
		if (maxPlayer)
			return a;
		else
			return b;
	}
}
