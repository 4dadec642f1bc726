/*
 * Watches one named global counter and reports through its outgoing links whether the counter
 * satisfies a comparison against a fixed value. On start it evaluates the condition once and
 * registers as a counter listener. Each counter change only recomputes the pending state, and
 * step() sends a message and adopts that state when it differs from the last one sent. Changes
 * inside one step therefore collapse into at most one message, and a change undone before step()
 * runs sends nothing. reset() clears both states and unregisters, so start() and reset() are
 * expected to alternate.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;

import graphics.GFX;

import java.util.LinkedHashMap;
import java.util.Map;

import mechanics.CounterListener;
import mechanics.GlobalKeys;
import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

/**
 * Will trigger an ON event as soon as the counter with the chosen name satisfies the given condition.<br>
 * An OFF event is dispatched when the condition is not true.
 */
@Linkable.HelpText("Will trigger an ON event as soon as the counter with the chosen name satisfies the given condition.\n" +
				   "An OFF event is dispatched when the condition is not true.")
public class CounterTrigger extends Entity implements Placeable.DepthPlaceable, Linkable, StartResettable, Customizable, CounterListener {

	/**
	 * Outgoing link targets; every message this object sends goes to each of them.
	 */
	private final Linkable.LinkState links;

	/**
	 * Counter name
	 */
	protected String counter;
	
	/**
	 * Applied as compare(counterValue, value); toString gives the symbol, e.g. GTE prints ">=".
	 */
	public enum ComparisonOp {
		EQ("=="){
			public boolean compare(int left, int right) {
				if (left == right) {
					return true;
				}
				return false;
			}
		},
		NEQ("!="){
			public boolean compare(int left, int right) {
				if (left != right) {
					return true;
				}
				return false;
			}
		},
		GTE(">="){
			public boolean compare(int left, int right) {
				if (left >= right) {
					return true;
				}
				return false;
			}
		},
		LTE("<="){
			public boolean compare(int left, int right) {
				if (left <= right) {
					return true;
				}
				return false;
			}
		},
		GT(">"){
			public boolean compare(int left, int right) {
				if (left > right) {
					return true;
				}
				return false;
			}
		},
		LT("<"){
			public boolean compare(int left, int right) {
				if (left < right) {
					return true;
				}
				return false;
			}
		};
		public final String operator;
		/**
		 * Built lazily by byOperator() and reused by later calls.
		 */
		private static LinkedHashMap<String, ComparisonOp> opCache = null;
		/**
		 * Every constant above overrides this, so this false is only a default.
		 */
		public boolean compare(int left, int right) {
			return false;
		}
		ComparisonOp(String operator) {
			this.operator = operator;
		}
		@Override
		public String toString() {
			return operator;
		}
		/**
		 * Maps each operator symbol to its constant in declaration order, e.g. ">=" to GTE; the
		 * map is created on the first call and the same instance is returned afterwards, so all
		 * callers share it.
		 */
		public static Map<String, ComparisonOp> byOperator() {
			if (opCache == null) {
				opCache = new LinkedHashMap<>();
				for (ComparisonOp op : ComparisonOp.values()) {
					opCache.put(op.operator, op);
				}
			}
			return opCache;
		}
	}
	
	public enum Parameters {
		@PN("Counter Name")
		@SP.Filter(value = "((?!\\<map\\>)([^A-Za-z0-9_\\/])(?<!\\<map\\>))+")
		COUNTER, 
		@PN("Operator")
		OPERATOR, 
		@PN("Value")
		VALUE
	};
	
	/**
	 * Together with value this forms the condition "counter OPERATOR value"; the defaults give
	 * counter == 0.
	 */
	private ComparisonOp operator = ComparisonOp.EQ;
	private int value = 0;
	
	/**
	 * State last sent to the links; pendingState is the latest result of the condition, waiting
	 * for step() to send it.
	 */
	private boolean currentState = false;
	private boolean pendingState = false;
	
	public CounterTrigger(V3D pos, @PN("Counter Name") String counter) {
		super(pos, 257);
		links = new Linkable.LinkState(this);
		tex = GFX.spr("iconCounterTrigger");
		this.counter = counter;
	}
	
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		this.links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) {
		// Any incoming link throws rather than returning false, so this object can only be a link
		// source.
		throw new IllegalArgumentException(this + " cannot have incoming links...");
	}

	@Override
	public void step() {
		// Only a difference causes a send, so an unchanged condition never repeats its message.
		if (this.currentState != this.pendingState) {
			this.sendPendingMessage();
		}
	}

	@Override
	public void breakLink(Linkable other) {
		this.links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks() {
		return this.links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}

	@Override
	public Object push(Linkable source, Object message) {
		// Incoming messages are ignored; this object reacts only to counter changes.
		return false;
	}

	@Override
	public void sendInitialMessage() {
		// Sends the pending state even when it equals currentState, so links get a definite
		// starting value.
		this.sendPendingMessage();
	}
	
	private void sendPendingMessage() {
		for (Linkable l : this.links.getLinks()) {
			// currentState is updated only after every link has been pushed.
			l.push(this, DefaultMessage.valueOf(this.pendingState));
		}
		this.currentState = this.pendingState;
	}

	@Override
	public void transformationChanged(byte mask) {}

	@Override
	public void forceEagerEvaluation() {}
	
	@Override
	public void start() {
		this.currentState = false;
		// E.g. GTE with value 3 and a counter at 5 gives compare(5, 3) = true; currentState stays
		// false, so that true is sent on the next step or by sendInitialMessage.
		this.pendingState = this.operator.compare(this.getValue(), this.value);
		this.registerListener();
		this.visible = false;
	}
	
	protected void registerListener() {
		GlobalKeys.addCounterListener(this.counter, this);
	}
	
	protected void unregisterListener() {
		GlobalKeys.removeCounterListener(this.counter, this);
	}
	
	protected int getValue() {
		return GlobalKeys.getCounterValue(this.counter);
	}

	@Override
	public void reset() {
		this.currentState = false;
		this.pendingState = false;
		// Stops counter changes from reaching this object between runs.
		this.unregisterListener();
		this.visible = true;
	}

	@Override
	public void render() {
		PointSpriteRenderer.me.put3D(this.pos, 0, this.tex, (int) this.image, GFX.WHITE, Compass.CENTER, 1, 1, 0);
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		if (propertyName == Parameters.COUNTER) {
			this.counter = (String) value;
		} else 
		if (propertyName == Parameters.OPERATOR) {
			this.operator = (ComparisonOp) value;
		} else 
		if (propertyName == Parameters.VALUE) {
			// Expects an Integer; any other boxed type fails the cast.
			this.value = (int) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.COUNTER)) {
			return this.counter;
		}
		if (propertyName.equals(Parameters.OPERATOR)) {
			return this.operator;
		}
		if (propertyName.equals(Parameters.VALUE)) {
			return this.value;
		}
		return null;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public void counterChanged(String counterName, int newValue) {
		this.countChanged(newValue);
	}
	
	protected void countChanged(int newValue) {
		// Only records the result, using the operator and value set at the time of the change; the
		// message itself goes out from step().
		this.pendingState = this.operator.compare(newValue, this.value);
	}

}
