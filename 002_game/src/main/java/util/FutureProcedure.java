package util;

import java.util.concurrent.Future;

public abstract class FutureProcedure {
	protected final Future<?> future;
	public FutureProcedure(Future<?> future) {
		this.future = future;
	}
	public void await() {
		try {
			future.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		run();
	}
	protected abstract void run();
}
