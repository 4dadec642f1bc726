/*
 * Runs a command by starting the given shell process, writing the command to its standard input
 * and waiting for the process to exit. Standard output is gathered on its own thread and passed to
 * the callback when the stream ends, so execute may return before the callback has run.
 */
package main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;

class ShellExecute {

	public static interface ShellRunnable {
		public void run(String output, Exception error);
	}

	/**
	 * Returns the shell's exit code; if starting, writing or waiting throws, onComplete gets
	 * (null, e) on the calling thread and -1 is returned.
	 */
	public static int execute(String shell, String command, ShellRunnable onComplete) {
		try {
			Process p = Runtime.getRuntime().exec(shell);
			new Thread(new SyncPipe(p.getInputStream(), onComplete), "ShellExecute-SyncPipe").start();
			// The error stream is drained and discarded so the shell cannot block on it either.
			new Thread(new SyncPipe(p.getErrorStream(), new ShellRunnable() {
				@Override
				public void run(String output, Exception error) {
				}
			}), "ShellExecute-SyncPipe-Err").start();
			PrintWriter stdin = new PrintWriter(p.getOutputStream());
			stdin.println(command);
			// Closing stdin ends the shell's input, so it exits after the single command instead
			// of waiting for more.
			stdin.close();
			int returnCode = p.waitFor();
			return returnCode;
		} catch (Exception e) {
			onComplete.run(null, e);
			return -1;
		}

	}

	private static class SyncPipe implements Runnable {
		private final ShellRunnable output;
		private final InputStream istrm;

		public SyncPipe(InputStream istrm, ShellRunnable output) {
			this.istrm = istrm;
			this.output = output;
		}

		@Override
		public void run() {
			try {
				final byte[] buffer = new byte[1024];
				final ByteArrayOutputStream subOutBuffer = new ByteArrayOutputStream();

				int length = 0;
				// Reads until end of stream, so the callback receives the whole output at once,
				// decoded with the platform default charset.
				while ((length = istrm.read(buffer)) != -1) {
					subOutBuffer.write(buffer, 0, length);
				}
				output.run(subOutBuffer.toString(), null);
			} catch (Exception e) {
				// A read failure is only printed; the callback is not called in that case.
				e.printStackTrace();
			}
		}
	}
}
