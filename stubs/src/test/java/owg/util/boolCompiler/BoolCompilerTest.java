package owg.util.boolCompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class BoolCompilerTest {
	private static boolean eval(String expression, boolean a, boolean b, boolean c) {
		HashMap<String, Boolean> context = new HashMap<>();
		context.put("a", a);
		context.put("b", b);
		context.put("c", c);
		return new BoolCompiler().compile(expression).eval(context);
	}

	@Test
	public void precedence() {
		// ! before & before ^ before |
		assertEquals(true, eval("a | b & !c", true, false, false));
		assertEquals(false, eval("!a & b", true, true, false));
		assertEquals(false, eval("a ^ b & c", true, true, true));
		assertEquals(true, eval("a ^ b | c", true, true, true));
		assertEquals(false, eval("(a | b) && c", true, false, false));
		assertEquals(true, eval("!(a & b) || false", true, false, false));
		assertEquals(Arrays.asList("c", "a", "b"), Arrays.asList(new BoolCompiler().compile("c & (a | c) ^ b").getVariableNames().toArray()));
	}

	@Test
	public void badInputIsRejected() {
		for (String bad : new String[] { "", "a &", "(a | b", "a b", "a ) b", "a # b", "!" }) {
			try {
				new BoolCompiler().compile(bad);
				fail("compiled: " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
