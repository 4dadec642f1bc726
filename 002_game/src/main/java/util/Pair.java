/*
 * Holds two values in public fields, compared and hashed by value; changing a field breaks lookup
 * of a Pair already stored as a hash key.
 */
package util;

import java.util.Objects;

/**
 * Two values, held in public fields.
 */
public class Pair<A, B> {
	public A a;
	public B b;
	
	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Pair))
			return false;
		Pair<?, ?> o = (Pair<?, ?>) obj;
		return Objects.equals(a, o.a) && Objects.equals(b, o.b);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(a, b);
	}
	
	@Override
	public String toString() {
		return "(" + a + ", " + b + ")";
	}
}
