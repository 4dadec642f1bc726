/*
 * Holds three values in public fields, compared, hashed and printed by value in the same way as
 * Pair.
 */
package util;

import java.util.Objects;

/**
 * Three values, held in public fields.
 */
public class Triplet<A, B, C> {
	public A a;
	public B b;
	public C c;
	
	public Triplet(A a, B b, C c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Triplet))
			return false;
		Triplet<?, ?, ?> o = (Triplet<?, ?, ?>) obj;
		// Null components are allowed: Objects.equals counts two nulls as equal, and Objects.hash
		// gives null a hash of zero.
		return Objects.equals(a, o.a) && Objects.equals(b, o.b) && Objects.equals(c, o.c);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(a, b, c);
	}
	
	@Override
	public String toString() {
		return "(" + a + ", " + b + ", " + c + ")";
	}
}
