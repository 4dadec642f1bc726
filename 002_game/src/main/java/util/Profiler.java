/*
 * Measures where time goes between successive calls: each accumulate charges the time since the
 * previous call, or since construction, to a key after subtracting the estimated cost of one
 * System.nanoTime call. print reports the total elapsed milliseconds and up to the 50 largest keys
 * in microseconds. The overhead estimate is static and is measured by the first Profiler
 * constructed.
 */
package util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Profiler<T> 
{
	/**
	 * Total microseconds per key, stored as int.
	 */
	final HashMap<T, Integer> profile;
	final long firstTime;
	long lastTime;
	final String description;
	private StringFunction<? super T> toString;
	
	public Profiler(String description, StringFunction<? super T> toString) {
		this.description = description;
		this.toString = toString;
		this.profile = new HashMap<T, Integer>();
		
		if (overhead == -1) {
			// This must be determined
			int N = 1000;
			long t0 = System.nanoTime();
			
			for (int t=0; t<N; t++) {
				System.nanoTime();
			}
			
			// Average nanoseconds per call over 1000 calls, truncated by integer division.
			overhead = (System.nanoTime()-t0)/N;
			System.out.println("System.nanoTime() overhead estimated to: "+overhead);
		}
		
		firstTime = System.nanoTime();
		lastTime = firstTime;
	}
	
	/**
	 * Accumulates time elapsed since last call to accumulate and 
	 * associates that with the given type
	 * 
	 * @param type
	 */
	public void accumulate(T type) {
		long time = System.nanoTime();
		
		Integer def = profile.get(type);
		if (def == null)
			def = 0;
		// Only the clamped span is divided: 5300 ns elapsed with 300 ns overhead adds 5 us; a
		// negative span adds 0, and sub-microsecond remainders are lost on each call.
		profile.put(type, (int)(def+Math.max(0, time-lastTime-overhead)/1000));
		
		// Time spent inside this method is charged to the next key.
		lastTime = time;
	}
	
	public void print() {
		System.out.println(description+" completed in "+((System.nanoTime()-firstTime)/1000000)+" ms");
		if (profile == null)
			return;
		
		@SuppressWarnings("unchecked")
		Map.Entry<T, Integer>[] array = profile.entrySet().toArray(new Map.Entry[profile.size()]);
		Collections.sort(Arrays.asList(array), new Comparator<Map.Entry<T, Integer>>() {
			@Override
			public int compare(Map.Entry<T, Integer> o1, Map.Entry<T, Integer> o2) {
				// Orders entries by descending total.
				return o2.getValue()-o1.getValue();
			}
		});
		for (int i=0;i<Math.min(50, array.length);i++) {
			System.out.println(
					toString.toString(array[i].getKey())+
					": "+array[i].getValue()+" us");
		}
	}
	
	
	public static interface StringFunction<U> {
		public String toString(U val);
	}
	
	public static StringFunction<Object> defaultToString = new StringFunction<Object>() {
		@Override
		public String toString(Object val) {
			return String.valueOf(val);
		}
	};
	
	public static StringFunction<Class<?>> classToString = new StringFunction<Class<?>>() {
		@Override
		public String toString(Class<?> val) {
			if (val == null)
				return "NULL";
			
			String name = val.getSimpleName();
			// Anonymous classes have an empty simple name.
			if (name.isEmpty()) // Disambiguate class by full name if no simplename
				return val.toString();
			else
				return name;
		}
	};
	
	/**
	 * -1 marks the estimate as not yet measured.
	 */
	private static long overhead = -1;
}
