/*
 * Checks that the trigger's expression compiler treats true and false as literals only as whole
 * words, so names beginning with them stay variables.
 */
package game.esoteric;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class BoolExpressionTriggerTest {
	
	@Test
	public void onlyTheExactWordsTrueAndFalseAreLiterals() {
		assertEquals(Collections.singleton("trueEnding"), BoolExpressionTrigger.compiler.compile("trueEnding").getVariableNames());
		assertEquals(new HashSet<>(Arrays.asList("falseWall", "door")), BoolExpressionTrigger.compiler.compile("falseWall & door").getVariableNames());
		// Here true is a literal, so door is the only variable left.
		assertEquals(Collections.singleton("door"), BoolExpressionTrigger.compiler.compile("true & door").getVariableNames());
	}
}
