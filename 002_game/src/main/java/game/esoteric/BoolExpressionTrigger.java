package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;
import game.WorldEditor;
import game.environment.World;

import graphics.GFX;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import mechanics.CounterListener;
import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.PN;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import owg.util.boolCompiler.BoolCompiler;
import owg.util.boolCompiler.BoolNode;
import owg.util.boolCompiler.BoolRecursiveDescentParser;
import owg.util.boolCompiler.BoolTokenizer;

import util.Compass;
import util.NullTuple;
import util.Triplet;
import util.V3D;

/**
 * This object will trigger valid boolean expressions of keys possessed, counters set, or object's section being visible.
 *
 */
@Linkable.HelpText("Will trigger an ON event as soon as the specified boolean expression becomes true.\n"
	+ "The expression may contain the following variables: \n"
	+ "-GlobalKey key names (which may contain \"<map>\" for the current map name)\n"
	+ "-Keyset name and key name separated by a dot (KeySet.KeyName)\n"
	+ "-'[' followed by a counter name, then a comparison operator, a number, and ']' (e.g. [counter>=10]).\n"
	+ "-'$' followed by the name of an object (becomes true when the object's section is visible)")
public class BoolExpressionTrigger extends Entity implements Placeable.DepthPlaceable, Linkable, StartResettable, Customizable, KeySetListener, SectionMaskListener, CounterListener {
	//Instance fields
	private final Linkable.LinkState links;
	private String expression;
	private boolean currentState;
	private boolean stateDirty;

	//Stateful variables
	private BoolNode.BoolProgram program; //compiled version of expression
	private HashMap<String, SectionMask> varsToSections; //name of variable beginning with '$' -> section mask of object
	private HashSet<String> keysets; //set of keysets being listened to
	private HashMap<String, ArrayList<Triplet<String, CounterTrigger.ComparisonOp, Integer>>> countersToVars; //counter name -> list of tuples containing the corresponding variable's name, comparison, and reference number
	private HashMap<String, Boolean> context; //variable name -> current value of the variable

	//Parameter editor pseudo-fields
	private static final NullTuple checkButton = new NullTuple();

	public static enum Parameters {
		@PN("Expression") EXPRESSION,
		@PN("Syntax check") CHECK,
	}

	/** An expression compiler that recognizes key, counter names, and object names. */
	public static final BoolCompiler compiler = new BoolCompiler(
			new BoolTokenizer() {
				@Override protected int matchVariableName(String tokenString) {
					//Check prefix - either nothing, the counter variable '[', or the object variable '$'
					char ch = tokenString.charAt(0);
					int startPos;
					boolean acceptDot;
					boolean expectComparator;
					if(ch == '[' || ch == '$') {
						startPos = 1;
						acceptDot = false;
						expectComparator = ch == '[';
					} else {
						startPos = 0;
						acceptDot = true;
						expectComparator = false;
					}

					//Match letters, numbers, and at most one period (keyset separator)
					int matchedChars = 0;
					for(int i = startPos; i < tokenString.length(); i++) {
						ch = tokenString.charAt(i);
						// matchedChars only advances on letters, digits and underscores, so a
						// trailing dot is not consumed: "Set." matches 3 characters.
						if(BoolExpressionTrigger.isLetterDigitUnderscore(ch)) { matchedChars = i+1;}
						else if(ch=='.' && acceptDot){ acceptDot = false;}
						else { break;}
					}

					//If a counter expression, expect a comparator and number
					if (matchedChars == 0) { return 0;} //ignore empty match
					if (expectComparator) {
						//Match comparator
						if (tokenString.length() > matchedChars) {
							// Operators are tried in map iteration order and the first prefix
							// match wins, so a short operator can shadow a longer one that begins
							// with it unless byOperator orders them.
							for (String op : CounterTrigger.ComparisonOp.byOperator().keySet()) {
								if (tokenString.startsWith(op, matchedChars)) {
									//Parse number immediately afterwards
									int start = matchedChars+op.length();
									// A missing ']' falls through to the comparator error below
									// rather than reporting the bracket itself.
									int end = tokenString.indexOf(']', start);
									if (end != -1) {
										try {
											Integer.parseInt(tokenString.substring(start, end));
											// Returns the index just past ']', so the whole "[name
											// op number]" span becomes one variable token; the
											// number is parsed here only to reject bad input
											// early.
											return end+1; //found a complete matching expression
										} catch (NumberFormatException err) {
											throw new IllegalArgumentException("The substring "+tokenString.substring(start,end)+" in the counter string "+tokenString.substring(0,end+1)+" could not be parsed as a number.");
										}
									}
								}
							}
						}
						// Also reached when the name ends the string, e.g. "[count" with nothing
						// after it.
						throw new IllegalArgumentException("The counter string "+tokenString.substring(0, matchedChars)+" was not followed by a valid comparator string");
					}

					//Exclude "true" and "false", which are literals rather than variables
					if (matchedChars == 4 && tokenString.regionMatches(0, "true", 0, 4)) { return 0;}
					if (matchedChars == 5 && tokenString.regionMatches(0, "false", 0, 5)) { return 0;}
					return matchedChars;
				}
			},
			new BoolRecursiveDescentParser());

	/** Returns true if ch is a letter, digit, or underscore */
	protected static boolean isLetterDigitUnderscore(char ch) {
		return ch == '_' || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || ch>='0' && ch<='9';
	}

	public BoolExpressionTrigger(V3D pos) {
		super(pos, 257);
		setDepth(257);
		links = new Linkable.LinkState(this);
		tex = GFX.spr("iconBool");
		expression = "";
		stateDirty = false;
	}

	@Override public void addLink(Linkable other) throws IllegalArgumentException { links.addIfAccepted(this, other);}
	/**
	 * Entries may only start here; anything trying to link into this trigger is rejected.
	 */
	@Override public boolean acceptLink(Linkable source) { throw new IllegalArgumentException(this+" cannot have incoming links...");}
	@Override public void breakLink(Linkable other) { links.breakLink(other);}
	@Override public Linkable[] getLinks() { return links.getLinks();}
	@Override public void setLinks(Linkable[] links) { this.links.setLinks(links);}

	@Override
	public void step() {
		// Evaluation is deferred to step so that several key, counter or section events in one
		// frame cause a single evaluation and at most one message.
		if (stateDirty) {
			boolean oldState = currentState;
			updateState();
			//Notify links only when the result changes
			if (oldState != currentState) {
				for (Linkable l : links.getLinks()) { l.push(this, DefaultMessage.valueOf(currentState));}
			}
		}
	}

	@Override public Object push(Linkable source, Object message) { return false;}
	/**
	 * Sends the current value to every link unconditionally, unlike step, which sends only on
	 * change.
	 */
	@Override public void sendInitialMessage() {
		//Update state if needed, without triggering messages
		if (stateDirty) { updateState();}

		//Send message
		for (Linkable l : links.getLinks()) { l.push(this, DefaultMessage.valueOf(currentState));}
	}

	/** Combines the boolean state of all attached keys, counters, and objects and sets currentState */
	private void updateState() {
		currentState = program.eval(context);
		stateDirty = false;
	}

	@Override public void transformationChanged(byte mask) {}
	@Override public void forceEagerEvaluation() {}

	@Override
	public void start() {
		visible = false;

		//Compile boolean expression
		try {
			// Placeholders such as "<map>" are substituted before compiling, so the compiled
			// variable names already contain the current map name.
			program = compiler.compile(GlobalKeys.format(expression));
			// Forces the first step to evaluate the expression, but listeners are notified only if
			// the result differs from currentState.
			stateDirty = true; //force an update

			//Create empty data structures
			varsToSections = new HashMap<>();
			keysets = new HashSet<>();
			countersToVars = new HashMap<>();
			context = new HashMap<>();

			//Resolve names
			for (String var : program.getVariableNames()) {
				if (var.charAt(0) == '$') {
					//Remote Section: store the section mask of the remote object
					String objectName = var.substring(1);
					Placeable obj = WorldEditor.me.getObject(objectName);

					if (obj == null) {
						System.err.println("Warning: The object "+objectName+" referenced by "+this+" does not exist.");
						// A missing object stays false for the whole run because it is not put in
						// varsToSections and never updates.
						context.put(var, false); //set expression to false
					} else {
						SectionMask section = obj.getSectionMask();
						varsToSections.put(var, section);
						// Seeds the context with the current state so the first evaluation is
						// correct before any change event arrives.
						context.put(var, World.me.getSectionMask().overlaps(section));
					}
				} else if (var.charAt(0) == '[') {
					//Find comparator
					int begin;
					// Mirrors the tokenizer: the counter name is the run of letters, digits and
					// underscores after '['. The tokenizer already validated the form, so the
					// comparator is expected to be found here.
					for (begin = 1; begin < var.length(); begin++) { //skip '['
						char c = var.charAt(begin);
						if (!isLetterDigitUnderscore(c)) { break;} //found start of operator
					}

					//Get comparator, then parse number
					String counterName = var.substring(1, begin);
					CounterTrigger.ComparisonOp comparisonOp = null;
					for (Map.Entry<String, CounterTrigger.ComparisonOp> op : CounterTrigger.ComparisonOp.byOperator().entrySet()) {
						if (var.startsWith(op.getKey(), begin)) {
							begin += op.getKey().length();
							comparisonOp = op.getValue();
							break;
						}
					}

					// Drops the closing ']': for "[coins>=10]" this parses "10".
					int number = Integer.parseInt(var.substring(begin, var.length()-1));

					//Local counter variable: attach this as a counter listener to the appropriate counter
					ArrayList<Triplet<String, CounterTrigger.ComparisonOp, Integer>> list = countersToVars.get(counterName);
					if (list == null) {
						list = new ArrayList<Triplet<String, CounterTrigger.ComparisonOp, Integer>>();
						countersToVars.put(counterName, list);
						// Registers once per counter name; later variables on the same counter
						// only add to the list, so one change event updates all of them.
						GlobalKeys.addCounterListener(counterName, this);
					}

					list.add(new Triplet<String, CounterTrigger.ComparisonOp, Integer>(var, comparisonOp, number));
					context.put(var, comparisonOp.compare(GlobalKeys.getCounterValue(counterName), number));
				} else {
					//Local key: listen to updates from the corresponding keyset
					//If the keyset name is absent, treat as equivalent to the "Global Keys" keyset
					String keySetName, keyName;
					int dotPos = var.indexOf('.');
					if (dotPos == -1) {
						// Must match the name checked in keyAdded, where keys of this keyset are
						// stored without a prefix to match the bare variable names.
						keySetName = "Global Keys";
						keyName = var;
					} else {
						keySetName = var.substring(0, dotPos);
						keyName = var.substring(dotPos+1);
					}

					//Add to keyset and retrieve current value
					boolean fresh = keysets.add(keySetName);
					if (fresh) {
						GlobalKeys.addKeyListener(keySetName, this);
					}

					context.put(var, GlobalKeys.hasKey(keySetName, keyName));
				}
			}

			//Add section mask listener
			if (!varsToSections.isEmpty()) {
				World.me.addSectionMaskListener(this);
			}
		} catch(IllegalArgumentException err) {
			//Compilation failed - print to standard err and do nothing
			System.err.println("Warning: ("+this+") Boolean expression compilation failed:");
			err.printStackTrace();
		}
	}

	@Override
	public void reset() {
		visible = true;
		// program is non-null only after a successful start, so this guards against unregistering
		// listeners that were never added.
		if(program != null) {
			//Reset fields
			stateDirty = false;
			program = null;
			context = null;

			//Remove section mask listener
			if (!varsToSections.isEmpty()) {
				World.me.removeSectionMaskListener(this);
			}
			varsToSections = null;

			//Remove counter listeners
			for (String counterName : countersToVars.keySet()) {
				GlobalKeys.removeCounterListener(counterName, this);
			}
			countersToVars = null;

			//Remove keyset listeners
			for (String keySetName : keysets) {
				GlobalKeys.removeKeyListener(keySetName, this);
			}
			keysets = null;
		}
	}

	@Override
	public void render() {
		PointSpriteRenderer.me.put3D(pos, 0,tex, (int)image, GFX.WHITE, Compass.CENTER, 1,1, 0);
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		if (propertyName == Parameters.EXPRESSION) {
			expression = (String)value;
		}else if (propertyName == Parameters.CHECK) {
			try {
				compiler.compile(GlobalKeys.format(expression));
			} catch(IllegalArgumentException err) {
				System.err.println("Boolean expression compilation failed:");
				err.printStackTrace();
			}
		}

	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.EXPRESSION)) { return expression;}
		else if (propertyName.equals(Parameters.CHECK)) { return checkButton;}
		return null;
	}

	@Override public Enum<?>[] getParameterNames() { return Parameters.values();}
	@Override public boolean isParameterEnabled(Enum<?> propertyName) { return true;}

	@Override public void keyAdded(String keySetName, String key) {
		// Rebuilds the variable name used in start: "Global Keys" entries are bare, others are
		// "KeySet.Key". Keys not in the expression just add unused entries.
		if (keySetName.equals("Global Keys")) { context.put(key, true);}
		else { context.put(keySetName+'.'+key, true);}
		stateDirty = true;
	}

	@Override
	public void counterChanged(String counterName, int newValue) {
		ArrayList<Triplet<String, CounterTrigger.ComparisonOp, Integer>> vars = countersToVars.get(counterName);
		for (Triplet<String, CounterTrigger.ComparisonOp, Integer> t : vars) {
			boolean val = t.b.compare(newValue, t.c);
			// Unboxing assumes every listed variable was put in context during start.
			boolean old = context.put(t.a, val);
			if (val != old) {
				stateDirty = true;
			}
		}
	}

	@Override
	public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
		// Every tracked object is rechecked against the new world mask, since any of them may have
		// become visible or hidden.
		for (Map.Entry<String, SectionMask> e : varsToSections.entrySet()) {
			boolean val = newMask.overlaps(e.getValue());
			boolean old = context.put(e.getKey(), val);
			if (val != old) {
				stateDirty = true;
			}
		}
	}
}
