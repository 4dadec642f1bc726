/*
 * Replaces System.err with a stream that tells java.util.logging output apart from other error
 * text by inspecting the current stack. Plain writes go straight to the error target. Log output
 * is buffered per thread until a whole line is in; its level word is then matched against levels,
 * and the caller's threshold picks the system or error target. Thresholds are keyed by the class
 * name of the first frame after the logging frames, so setThreshold must name that class.
 */
package main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.logging.Level;

public class LogBlocker {
	
	/**
	 * Order matters: each level adds its name and localized name in rising severity, so CONFIG
	 * sits at 0 and 1, INFO at 8 and 9, WARNING at 10 and 11, and SEVERE at 12 and 13.
	 */
	private static final String[] levels = new String[] {
		Level.CONFIG.getName(),
		Level.CONFIG.getLocalizedName(),
		Level.FINEST.getName(),
		Level.FINEST.getLocalizedName(),
		Level.FINER.getName(),
		Level.FINER.getLocalizedName(),
		Level.FINE.getName(),
		Level.FINE.getLocalizedName(),
		Level.INFO.getName(),
		Level.INFO.getLocalizedName(),
		Level.WARNING.getName(),
		Level.WARNING.getLocalizedName(),
		Level.SEVERE.getName(),
		Level.SEVERE.getLocalizedName(),
	};
	/**
	 * Thresholds are indices into levels: a line whose level index is at or above the caller's
	 * threshold goes to the error target. THRESHOLD_NEVER (14) lies past the last index, so all of
	 * that caller's lines go to system output.
	 */
	public static final byte THRESHOLD_INFO = 8;
	public static final byte THRESHOLD_WARNING = 10;
	public static final byte THRESHOLD_SEVERE = 12;
	public static final byte THRESHOLD_NEVER = 14;
	private static final byte DEFAULT_THRESHOLD = 10;
	private static final HashMap<String, Byte> THRESHOLDS = new HashMap<String, Byte>();
	private static PrintStream[] targetStreams;
	public static PrintStream errorRoutingStream;
	
	public static void setThreshold(Class<?> caller, byte threshold) {
		setThreshold(caller.getName(), threshold);
	}
	
	public static void setThreshold(String caller, byte threshold) {
		THRESHOLDS.put(caller, threshold);
	}
	
	/**
	 * Per-thread routing state: partial log text, the caller frame of the current record and the
	 * target chosen for it.
	 */
	private static class State {
		private final ByteArrayOutputStream logBuf;
		private StackTraceElement currentLogCaller;
		private PrintStream currentLogTarget;
		private State() {
			this.logBuf = new ByteArrayOutputStream();
			this.currentLogCaller = null;
			this.currentLogTarget = null;
		}
	}
	
	private static final ThreadLocal<State> state = new ThreadLocal<State>() {
		@Override
		protected State initialValue() {
			return new State();
		}
	};
	
	public static void init(PrintStream systemOutput, PrintStream errorOutput) {
		targetStreams = new PrintStream[] {
			systemOutput,
			errorOutput,
		};
		errorRoutingStream = new PrintStream(new OutputStream() {
			// Walks the stack from the innermost frame; the first frame outside java.util.logging
			// that follows a logging frame is taken as the caller. A new caller clears the chosen
			// target so its level is detected again. Returns false when no logging frame is on the
			// stack.
			private boolean checkLogCall(State state) {
				boolean isLog = false;
				StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				for(int i = 0; i < trace.length; i++) {
					StackTraceElement e = trace[i];
					if(e.getClassName().startsWith("java.util.logging")) {
						isLog = true;
					} else if(isLog) {
						if(!e.equals(state.currentLogCaller)) {
							state.currentLogTarget = null;
							state.currentLogCaller = e;
						}
						return true;
					}
				}
				return false;
			}
			@Override
			public void write(int b) throws IOException {
				State s = state.get();
				if(checkLogCall(s)) {
					s.logBuf.write(b);
					detectLog(s);
				} else {
					targetStreams[1].write(b);
				}
			}
			@Override
			public void write(byte[] b) throws IOException {
				State s = state.get();
				if(checkLogCall(s)) {
					s.logBuf.write(b);
					detectLog(s);
				} else {
					targetStreams[1].write(b);
				}
			}
			@Override
			public synchronized void write(byte[] b, int off, int len) throws IOException {
				State s = state.get();
				if(checkLogCall(s)) {
					s.logBuf.write(b, off, len);
					detectLog(s);
				} else {
					targetStreams[1].write(b, off, len);
				}
			}
		});
		System.setErr(errorRoutingStream);
	}
	
	/**
	 * Acts once the buffer holds a complete line. It checks each line, not just the first, for a
	 * level name, and the first match sets the target. Example with the default threshold 10:
	 * "INFO: ..." (index 8) goes to system output, while "WARNING: ..." (index 10) goes to errors.
	 * With no match and no target yet, the text stays buffered for later writes; once a target is
	 * set, the whole buffer is printed and cleared.
	 */
	private static void detectLog(State s) {
		final String message = s.logBuf.toString();
		String separator = System.getProperty("line.separator");
		if(!message.contains(separator)) return;
		
		// At least one line was completed
		int start = 0, end;
		scan: while(start < message.length()) {
			end = message.indexOf(separator, start);
			if(end == -1) end = message.length();
			else end += separator.length();
			
			String line = message.substring(start, end);
			for(int i = 0; i < levels.length; i++) {
				if(line.startsWith(levels[i])) {
					Byte threshold = THRESHOLDS.get(s.currentLogCaller.getClassName());
					if(threshold == null) threshold = DEFAULT_THRESHOLD;
					int target = (i >= threshold) ? 1 : 0;
					s.currentLogTarget = targetStreams[target];
					break scan;
				}
			}
			
			start = end;
		}
		if(s.currentLogTarget != null) {
			s.currentLogTarget.print(message);
			s.logBuf.reset();
		}
	}
	
}
