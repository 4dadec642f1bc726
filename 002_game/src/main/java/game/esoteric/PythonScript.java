/*
 * Hosts one level-editor object that runs a user-written Python (Jython) script and forwards game
 * events to hook functions the script defines, looked up by name in the script's own namespace. A
 * class-wide interpreter compiles each script once, keeping the bytecode in a memory map and in
 * per-map cache files keyed by a SHA-1 of the source. A script that fails to compile is passed
 * through a text preprocessor and recompiled. start binds editor objects, message and mask
 * constants into the namespace and runs the script's top level. Event methods then call the
 * matching hooks through a shared stack of namespaces, and reset undoes stored transforms, clears
 * the namespace and unregisters listeners, so start must run before any event method or reset.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;
import game.SphereEntity;
import game.WorldEditor;
import game.environment.World;

import graphics.GFX;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import main.Main;

import mechanics.AttackTarget;
import mechanics.CollisionNotifyable;
import mechanics.CounterListener;
import mechanics.DestructionListener;
import mechanics.FixedSpinnable;
import mechanics.FreeSpinnable;
import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.PN;
import mechanics.SP;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.SimpleScriptAddon;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;
import mechanics.localization.ScriptLanguage;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.python.antlr.base.mod;
import org.python.apache.xerces.impl.dv.util.Base64;
import org.python.compiler.Module;
import org.python.core.BytecodeLoader;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.ParserFacade;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyNewWrapper;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.core.PySystemState;
import org.python.core.PyTuple;
import org.python.core.PyType;
import org.python.util.PythonInterpreter;

import util.ActionRelay;
import util.Calc;
import util.Compass;
import util.IOrderHashSet;
import util.Pair;
import util.V3D;

/**
 * The help text lists the message protocol scripts are written against: FunctionInvoker pairs call
 * a named function, other senders reach push, and the script answers through this.broadcast or
 * this.send.
 */
@Linkable.HelpText(
"The python script may send and receive messages from other linkables.\n" +
"A message from a FunctionInvoker object will execute the named function with true or false as the argument, depending on the trigger message.\n" +
"If another message is received, the push function will be called, if it is implemented by the script." +
"The push function takes 2 arguments: The sender object and the message. " +
"The message will typically be ON or OFF. " +
"The push function should return True if it was successful. " +
"If it returns any other value, then the trigger object may send a FAIL message signifying that it has canceled the operation. " +
"For example: If a TimedLever sends an ON event, and the push function returns False, then the lever will be jammed and send a FAIL message.\n" +
"To send a message from the script, use the this.broadcast function, which takes the message as argument. " +
"The this.broadcast function will return whether any of the linked objects responded positively to the message. " +
"The message should typically be ON or OFF. " +
"Alternatively, the this.send function may be used, which takes as arguments the recipient and the message. " +
"If the script has an initial state, then it should" +
"send the initial output in the sendInitialMessage function, which takes no arguments."
)
public class PythonScript extends Entity implements Placeable, Linkable, StartResettable, Customizable, AttackTarget.HitListener, ActionListener, DestructionListener, SectionMaskListener, KeySetListener, CounterListener, CollisionNotifyable {
	// Editor parameter keys, read and written through getParameterValue and setParameterValue.
	public static enum Parameters {
		@PN("") @SP.Python SCRIPT,
		@PN("") STEP_ONLY_IN_SECTION
	}
	
	
	final String C_THIS = "this", C_STATE = "State", C_OBJECT_GROUPS = "objectGroups";
	final String C_ON = "ON", C_OFF = "OFF";
	final String C_POSITION = "POSITION", C_SCALE = "SCALE", C_ROTATION = "ROTATION", C_SPATIAL = "SPATIAL", C_VISUAL = "VISUAL", C_CUSTOM = "CUSTOM";
	final String C_L1 = "L1", C_L2 = "L2";
    // Name/description pairs, alternating, for each name that start binds into a script's
    // namespace; even indexes are names, odd indexes are descriptions.
    public final String[] BUILTIN_CONSTANTS = { C_THIS, "This PythonScript object", C_STATE, "State container", C_OBJECT_GROUPS, "Object groups dict", C_ON, "Trigger ON message", C_OFF, "Trigger OFF message", 
                                         C_POSITION, "Position changed", C_SCALE, "Scale changed", C_ROTATION, "Rotation changed", C_SPATIAL, "Pos/rot/scale changed", 
                                         C_VISUAL, "Visuals changed", C_CUSTOM, "Custom param changed", C_L1, "Primary language", C_L2, "Secondary language" };
	
	// Names of the optional hook functions a script may define; each event method looks its name
	// up in locals and quietly skips or warns when it is absent.
	final String FUNCTION_ALARM_TRIGGERED = "alarmTriggered", FUNCTION_IS_IN_SECTION = "isInSection", FUNCTION_STEP = "step", FUNCTION_BEGIN_STEP = "beginStep", FUNCTION_END_STEP = "endStep", FUNCTION_SEND_INITIAL_MESSAGE = "sendInitialMessage", FUNCTION_RESET = "reset", FUNCTION_PUSH = "push", FUNCTION_ACTION_PERFORMED = "actionPerformed", FUNCTION_HIT = "hit", FUNCTION_GET_LIFE = "getLife", FUNCTION_GET_MAX_LIFE = "getMaxLife", FUNCTION_INSTANCE_DESTROYED = "instanceDestroyed", FUNCTION_KEY_ADDED = "keyAdded", FUNCTION_COUNTER_CHANGED = "counterChanged", FUNCTION_NOTIFY_COLLISION = "notifyCollision";
	
	// Hook signatures as display strings, giving the argument order each event method passes to
	// tryCall.
	public final String[] BUILTIN_FUNCTIONS = { FUNCTION_ALARM_TRIGGERED + "(index)", FUNCTION_IS_IN_SECTION + "(b)", FUNCTION_STEP + "()", FUNCTION_BEGIN_STEP + "()", FUNCTION_END_STEP + "()", FUNCTION_SEND_INITIAL_MESSAGE + "()", FUNCTION_RESET + "()", FUNCTION_PUSH + "(source, message)", FUNCTION_ACTION_PERFORMED + "(event)", FUNCTION_INSTANCE_DESTROYED + "(obj)", FUNCTION_HIT + "(sourceTarget, cause, damage, impulseVector)", FUNCTION_GET_LIFE + "(sourceTarget)", FUNCTION_GET_MAX_LIFE + "(sourceTarget)", FUNCTION_KEY_ADDED + "(key)", FUNCTION_COUNTER_CHANGED + "(counterName, newValue)", FUNCTION_NOTIFY_COLLISION + "(geometry, obj, refPoint, refSpeed, normal, refRadius, friction, topologyLevel, passIndex)" };
	
	
	// One interpreter is shared by every PythonScript; which namespace it runs in is switched per
	// call through contextStack.
	static PythonInterpreter interpreter;
	// Stack of namespaces that are currently running, so a script calling into another script's
	// function gets the callee's namespace and the caller's is restored afterwards.
	static Stack<PyStringMap> contextStack;
	
	// Has no body of its own; calling it loads the class, which runs the static initializer below.
	public static void init() {return;} // calling this triggers the static interpreter initialization
	
	static {
		System.out.print("Initializing Python interpreter... ");
		long t = System.currentTimeMillis();
		// Jython's system state must be initialized with the mod class loader before the
		// interpreter is created.
		PySystemState.initialize(System.getProperties(), null, null, Main.modClassLoader);
		interpreter = new PythonInterpreter();
		contextStack = new Stack<>();
		
		// Warm-up compile with a null directory and hash, so nothing is written to disk and the
		// pair's hash is null.
		Pair<byte[], PyCode> code = compileAndSave(null, "HelloWorld", "print \"Hello World ~\"\n", null);
        interpreter.exec(code.b);
		System.out.println("Done: " + (System.currentTimeMillis()-t) + " ms");
		
		// The cache map is only created here, after the warm-up, because compileAndSave never
		// touches it; getCode must not run before this line.
		inMemoryCache = new HashMap<>();
	}
	
	final LinkState links;
	String script;
	// The script's namespace; hook lookups, tryCall and tryExec all use it, start fills it and
	// reset clears it.
	PyStringMap locals;
	public RSyntaxTextArea area;
	public ActionRelay areaRelay;
	// active gates only the step, beginStep and endStep hooks; hasTriggered becomes true on the
	// first broadcast and then stops sendInitialMessage from calling the script's function.
	boolean active, hasTriggered;
	
	// Makes ctx the interpreter's locals and records it, so popContext can go back to the previous
	// one when nested calls return.
	static void pushContext(PyStringMap ctx) {
		interpreter.setLocals(ctx);
		contextStack.push(ctx);
	}
	
	// Restores the enclosing namespace; when the stack empties, the interpreter keeps the last
	// namespace set.
	static void popContext() {
		contextStack.pop();
		if(!contextStack.isEmpty())
			interpreter.setLocals(contextStack.peek());
	}
	
	// firstStep is false after start until the first step call completes, which getFirstStep
	// reports.
	boolean gameStarted = false, firstStep = false;
	// addons and storedTransformations are null outside a running game; start creates them and
	// reset drops them.
	IOrderHashSet<SimpleScriptAddon> addons = null;
	ArrayList<Operation.Transformation.TransformationData> storedTransformations = null;
	
	
	// Script and namespace start empty; start builds the namespace and compiles the script text.
	// The defaults are 30 alarms and step events only in section.
	public PythonScript(V3D pos, @PN("Step events only in section") boolean stepOnlyInSection, @PN("Number of alarms") int numAlarms) {
		super(pos, 256, numAlarms);
		this.links = new LinkState(this);
		this.stepOnlyInSection = stepOnlyInSection;
		this.tex = GFX.spr("iconPython");
		this.locals = new PyStringMap();
		this.script = new String();
	}
	public PythonScript(V3D pos, @PN("Step events only in section") boolean stepOnlyInSection) {this(pos, stepOnlyInSection, 30);}
	public PythonScript(V3D pos) {this(pos, true);}
	
	// Turns C-like habits into Python in two passes: token rewriting, then adding missing colons
	// after block headers. getCode calls it only when the cached bytecode cannot be used. If the
	// parentheses go negative, it returns the text with only the token rewrites applied.
	public static String preprocessor(String name, String input) {
		final byte NONE = 0, DECL = 1, KEYW = 2, EXPR = 3;
		
		// Builds one alternation regex, one branch per key, from the map; every key is escaped by
		// hand where regex needs it.
		HashMap<String,String> tokens = new HashMap<>();
		StringBuilder keys = new StringBuilder("(");
		tokens.put("||", " or ");		keys.append("\\|\\|"	+"|");
		tokens.put("&&", " and ");		keys.append("&&"		+"|");
		tokens.put("else if", "elif");	keys.append("else if"	+"|");
		tokens.put("++", "+=1");		keys.append("\\+\\+"	+"|");
		tokens.put("--", "-=1");		keys.append("\\-\\-"	+"|");
		// The trailing '|' left by the last append becomes the closing ')', giving "(\|\||&&|else
		// if|\+\+|\-\-)".
		keys.setCharAt(keys.length()-1, ')');
		Pattern pattern = Pattern.compile(keys.toString());
		keys = null;
		Matcher matcher = pattern.matcher(input);
		// Each match is replaced by its mapped text, e.g. "x++" becomes "x+=1" and "a && b"
		// becomes "a  and  b". This pass runs over the whole text, strings and comments included.
		if(matcher.find()) {
			StringBuffer sb = new StringBuffer();
			do {
				String key = matcher.group(1);
				String replacement = tokens.get(key);
				System.out.println(name + ": Autocorrected " + key + " to " + replacement);
				matcher.appendReplacement(sb, replacement);
			} while(matcher.find());
			matcher.appendTail(sb);
			input = sb.toString();
		}
		
		
		// Second pass state: mode says whether the current line began with a declaration (def), an
		// expression keyword (if, for, ...) or a bare keyword (try, else, finally), and
		// expectColon marks that a ':' must end the header.
		String modeWord = null;
		
		HashSet<String> decl = new HashSet<>(Arrays.asList("def"));
		HashSet<String> keyw = new HashSet<>(Arrays.asList("try","finally","else"));
		HashSet<String> expr = new HashSet<>(Arrays.asList("if","elif","where","for","except"));
		
		StringBuilder output = new StringBuilder();
		int mode = NONE;
		int firstParen = -1, lastParen = -1;
		int parens = 0;
		boolean expectColon = false;
		Queue<Integer> newColons = new LinkedList<>();
		boolean isEscaped = false, isInString = false, isComment = false;
		char stringChar = 0;
		// isClear stays true until the line has shown a word or non-space character, so only the
		// first word of a line can start a mode.
		boolean isClear = true;
		int lineNumber = 0;
		
		String word = "";
		for(int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			
			// process alpha words
			if(Character.isLetterOrDigit(c) || c == '_') {word += c;}
			else {
				// A word is checked once the character ending it is seen; that character is still
				// handled in the same iteration, e.g. the '\n' after "else" both sets KEYW mode
				// and gets the colon.
				if(isClear && !word.isEmpty()) {
					if(decl.contains(word)) {
						mode = DECL;
						modeWord = word;
					} else if(expr.contains(word)) {
						mode = EXPR;
						modeWord = word;
					} else if(keyw.contains(word)) {
						mode = KEYW;
						expectColon = true;
						modeWord = word;
					}
				}
				// Any finished word or non-space character means later words on the line are no
				// longer its first word.
				if(!word.isEmpty() || !Character.isWhitespace(c))
					isClear = false;
				word = "";
			}
			
			if(c == '\n') {
				lineNumber++;
				isClear = true;
			}
			
			if(isComment) {
				if(c == '\n') isComment = false;
			}
			else if(isInString) {
				// A quote closes the string only if it matches the opening quote and isn't
				// escaped; a backslash toggles the escape, so "\\" leaves the next character
				// unescaped.
				if(c == stringChar && !isEscaped)
					isInString = false;
				if(c == '\\')
					isEscaped = !isEscaped;
				else
					isEscaped = false;
			}
			else {
				// The colon goes in front of the comment or newline that ends the header. For
				// example "if (x > 1)\n" gets ':' placed before '\n', giving "if (x > 1):\n".
				if(expectColon && (c == '#' || c == '\n')) {
					// For "for (i in r)\n" both recorded parentheses become spaces, giving "for  i
					// in r :\n".
					if(modeWord.equals("for")) { // replace the outer parentheses in "for (...)" with spaces
						output.replace(firstParen, firstParen+1, " ");
						output.replace(lastParen, lastParen+1, " ");
					}
					// Recorded only for the summary message printed at the end.
					newColons.add(lineNumber);
					output.append(':');
					parens = 0;
					firstParen = -1;
					lastParen = -1;
					mode = NONE;
					expectColon = false;
				}
				
				if(c == '#') {
					isComment = true;
				}
				else if(c == '\'' || c == '"') {
					isInString = true;
					stringChar = c;
				}
				else if(c == ':') {
					// A colon the author typed ends the header, so nothing is added, e.g. "else:"
					// or "if (a):".
					parens = 0;
					firstParen = -1;
					lastParen = -1;
					mode = NONE;
					expectColon = false;
				}
				
				// Only parenthesized headers are handled: in EXPR mode a non-space character
				// before any '(' drops the mode, so "if x > 1" is left alone. DECL mode lets the
				// function name pass, so "def f(x)\n" becomes "def f(x):\n".
				if(mode == EXPR || mode == DECL) {
					
					if(c == '(') {
						if(firstParen == -1)
							firstParen = output.length();
						parens++;
						expectColon = false;
					}
					else if(parens == 0 && mode == EXPR && !Character.isWhitespace(c)) {
						// Also fires after the closing ')', so "if (a) and b" cancels the colon
						// because the header goes on past the parentheses.
						parens = 0;
						mode = NONE;
						expectColon = false;
					}
					else if(c == ')') {
						// lastParen is the output position of the ')' that closes the outermost
						// group, used by the "for" rewrite.
						if(parens == 1)
							lastParen = output.length();
						if(--parens == 0)
							expectColon = true;
						else if(parens < 0) {
							// More ')' than '(' stops processing and returns the token-rewritten
							// input without any colon changes.
							System.err.println(name + ": Parentheses underflow in " + "python script" + " at line: " + lineNumber);
							return input;
						}
					}
					
				}
			}
			
			output.append(c);
		}
		
		if(!newColons.isEmpty())
			System.out.println(name + ": Autocorrected missing colons at lines: " + Arrays.toString(newColons.toArray()));
		return output.toString();
	}
	
	// Runs whenever the game has started, even while the script is inactive; warns if an alarm
	// fired but the script has no alarmTriggered.
	@Override
	public void alarmTriggered(int i) {
		if(gameStarted) {
			if(locals.has_key(FUNCTION_ALARM_TRIGGERED)) {
				PyObject alarmFunction = locals.get(Py.java2py(FUNCTION_ALARM_TRIGGERED));
				if(alarmFunction != null && alarmFunction.isCallable())
					tryCall(alarmFunction, i);
			}
			else System.err.println("Warning: alarm[" + i + "] was set for " + this + " but no alarm function was defined...");
		}
	}
	
	// The step hook runs only while started and active, but addons step whenever the game has
	// started; super.step runs in every case, and firstStep is set afterwards.
	@Override
	public void step() {
		if(gameStarted && active) {
			if(locals.has_key(FUNCTION_STEP)) {
				PyObject stepFunction = locals.get(Py.java2py(FUNCTION_STEP));
				if(stepFunction != null && stepFunction.isCallable())
					tryCall(stepFunction);
			}
		}
		if(gameStarted)
			for(SimpleScriptAddon s : addons)
				s.step();
		super.step();
		firstStep = true;
	}
	@Override
	public void beginStep() {
		if(gameStarted && active) {
			if(locals.has_key(FUNCTION_BEGIN_STEP)) {
				PyObject stepFunction = locals.get(Py.java2py(FUNCTION_BEGIN_STEP));
				if(stepFunction != null && stepFunction.isCallable())
					tryCall(stepFunction);
			}
		}
		if(gameStarted)
			for(SimpleScriptAddon s : addons)
				s.beginStep();
		super.beginStep();
	}
	@Override
	public void endStep() {
		if(gameStarted && active) {
			if(locals.has_key(FUNCTION_END_STEP)) {
				PyObject stepFunction = locals.get(Py.java2py(FUNCTION_END_STEP));
				if(stepFunction != null && stepFunction.isCallable())
					tryCall(stepFunction);
			}
		}
		if(gameStarted)
			for(SimpleScriptAddon s : addons)
				s.endStep();
		super.endStep();
	}
	public boolean getFirstStep() {return firstStep;}
		
	@Override
	public void render() {
		PointSpriteRenderer.me.put3D(pos, 0, tex, (int)image, GFX.WHITE, Compass.CENTER, 1, 1, 0);
	}

	// Link handling is delegated to the shared LinkState, which refuses a link that would make a
	// cycle.
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {links.addIfAccepted(this, other);}
	@Override
	public boolean acceptLink(Linkable source) {links.failIfRecursive(source); return true;}
	@Override
	public void breakLink(Linkable other) {links.breakLink(other);}
	@Override
	public Linkable[] getLinks() {return links.getLinks();}
	@Override
	public void setLinks(Linkable[] links) {this.links.setLinks(links);}
	
	// Before start, every message gets false. A FunctionInvoker message must be a Pair of function
	// name and boolean; the named function is called with that boolean and its raw Python result
	// is returned (null if the call failed).
	@Override
	public Object push(Linkable source, Object message) {
		if(!gameStarted) return false;
		if(source instanceof FunctionInvoker) {
			assert(message instanceof Pair);
			String functionName = ((Pair<String, Boolean>) message).a;
			boolean argument = ((Pair<String, Boolean>) message).b;
			if(locals.has_key(functionName)) {
				PyObject function = locals.get(Py.java2py(functionName));
				return tryCall(function, argument);
			}
			else {
				System.err.println("Warning: Trying to execute: " + functionName + ", but no such function was defined.");
				new Throwable().printStackTrace();
				return false;
			}
		}
		else if(locals.has_key(FUNCTION_PUSH)) {
			// Only the Python True object counts as success; a truthy value such as 1, or a failed
			// call, returns false, which callers such as a lever may treat as failure.
			PyObject pushFunction = locals.get(Py.java2py(FUNCTION_PUSH));
			if(pushFunction != null && pushFunction.isCallable()) {
				if(tryCall(pushFunction, source, message) == Py.True)
					return true;
				else 
					return false;
			}
		}
		else System.err.println("Warning: " + this + " received a " + FUNCTION_PUSH + "(" + source + "," + message + "), but no " + FUNCTION_PUSH + " function was defined...");
		return false;
	}
	@Override
	public void sendInitialMessage () {
		// Skipped once the script has broadcast, because the output has then been sent already.
		// Addons are notified in every case, so start must have run (addons is null otherwise).
		if(!hasTriggered && gameStarted && locals.has_key(FUNCTION_SEND_INITIAL_MESSAGE)) {
			PyObject initialMessageFunction = locals.get(Py.java2py(FUNCTION_SEND_INITIAL_MESSAGE));
			if(initialMessageFunction != null && initialMessageFunction.isCallable()) {
				PyObject sendInitialMessageFunction = locals.get(Py.java2py(FUNCTION_SEND_INITIAL_MESSAGE));
				tryCall(sendInitialMessageFunction);
			}
		}
		for(SimpleScriptAddon s : addons)
			s.sendInitialMessage();
	}

	@Override
	public void transformationChanged(byte mask) {
		return;
	}
	
	@Override
	public void forceEagerEvaluation() {
		return;
	}
	
	// True only if the recipient returns Boolean.TRUE; any other reply, including null, is false.
	public boolean send(Linkable recipient, Object message) {
		return Boolean.TRUE.equals(recipient.push(this, message));
	}
	
	// Every linked object receives the message, even after one accepts it; the result is true if
	// any returned Boolean.TRUE.
	public boolean broadcast(Object message) {
		this.hasTriggered = true;
		boolean r = false;
		for(Linkable l : links)
			if(Boolean.TRUE.equals(l.push(this, message))) r = true;
		return r;
	}

	
	public static interface Consumer { // convenience interface for anonymous callbacks
		public void consume(Object o);
	}
	
	// Records the current transform of an editor-created object so reset or restoreTransformation
	// can put it back. Objects not in the editor list are rejected.
	public void storeTransformation(Placeable p) {
		int index = WorldEditor.me.indexOf(p);
		if(index == -1)
			throw new IllegalArgumentException("Cannot store transform for object " + p + " because it was not created in the editor!");
		Operation.Transformation.TransformationData td = new Operation.Transformation.TransformationData(index, p, (byte) 71, false);
		td.skipApplyingName = true;
		storedTransformations.add(td);
		
	}
	// Forwards a change mask to the object; the bit constants bound in start (POSITION 1, SCALE 2,
	// ROTATION 4, VISUAL 8, CUSTOM 16) can be ORed, e.g. SPATIAL 7 = 1|2|4.
	public void update(Placeable p, byte mask) {
		p.transformationChanged(mask);
	}
	// If the same object was stored more than once, the earliest entry is applied; a missing entry
	// only prints a warning with a stack trace.
	public void restoreTransformation(Placeable p) {
		for(Operation.Transformation.TransformationData td : storedTransformations)
			if(WorldEditor.me.getObject(td.objectIndex) == p) {
				apply(td);
				return;
			}

		new Throwable("Warning: No transform stored for: " + p).printStackTrace();
		
	}
	// After the transform is applied, velocity and spin are zeroed so the object doesn't keep
	// moving from where it was before the restore. The object must be an Entity.
	private void apply(Operation.Transformation.TransformationData td) {
		td.apply(WorldEditor.me);
		Placeable obj = WorldEditor.me.getObject(td.objectIndex);
		((Entity)obj).speed.set(0, 0, 0);
		if(obj instanceof FreeSpinnable)
			((FreeSpinnable)obj).setSpin(null, 0);
		if(obj instanceof FixedSpinnable)
			((FixedSpinnable)obj).setSpin(0);
	}
	
	// Order matters: the namespace is filled before the script's top level runs, so that code can
	// already use these names and define hooks.
	@Override
	public void start() {
		this.active = true;
		this.hasTriggered = false;
		this.gameStarted = true;
		this.firstStep = false;
		this.visible = false;
		this.storedTransformations = new ArrayList<>();
		this.addons = new IOrderHashSet<>();

		this.locals.__setitem__(C_THIS, Py.java2py(this));
		// Every editor object is bound under its own name; if two share a name, the later one in
		// editor order replaces the earlier one.
		for(int i = 0; i < WorldEditor.me.getNumObjects(); i++) {
			Placeable p = WorldEditor.me.getObject(i);
			this.locals.__setitem__(p.getName(), Py.java2py(p));
		}
		this.locals.__setitem__(C_OBJECT_GROUPS, Py.java2py(WorldEditor.me.getObjectGroups()));
		this.locals.__setitem__(C_ON, Py.java2py(DefaultMessage.TriggerOn));
		this.locals.__setitem__(C_OFF, Py.java2py(DefaultMessage.TriggerOff));
		this.locals.__setitem__(C_POSITION, Py.java2py((byte) 1));
		this.locals.__setitem__(C_SCALE, Py.java2py((byte) 2));
		this.locals.__setitem__(C_ROTATION, Py.java2py((byte) 4));
		this.locals.__setitem__(C_SPATIAL, Py.java2py((byte) 7));
		this.locals.__setitem__(C_VISUAL, Py.java2py((byte) 8));
		this.locals.__setitem__(C_CUSTOM, Py.java2py((byte) 16));
		// Two language handles for this script, index 0 for the primary language and 1 for the
		// secondary one.
		this.locals.__setitem__(C_L1, Py.java2py(new ScriptLanguage(World.me.getCurrentMapData().name, getName(), 0)));
		this.locals.__setitem__(C_L2, Py.java2py(new ScriptLanguage(World.me.getCurrentMapData().name, getName(), 1)));
		// __new__ for the State type: it returns a plain instance of the requested subtype, which
		// scripts use as a free-form attribute container.
		PyNewWrapper newImpl = new PyNewWrapper() {
			private static final long serialVersionUID = 136748767899L;
            public PyObject new_impl(boolean init, PyType subtype, PyObject[] args, String[] keywords) {
                return new PyObject(subtype);
            }
        };
		// Creates a Python class named State with object as its only base and an empty dict, and
		// binds it so scripts can write State().
		this.locals.__setitem__(C_STATE, PyType.newType(newImpl, PyType.TYPE, C_STATE, new PyTuple(new PyObject[] { PyObject.TYPE }), new PyStringMap()) );
		// The cache key is this object's toString; if compiling fails, the result is null and the
		// script's top level does not run.
		PyCode code = getCode(toString(), script);
		if(code != null)
			tryExec(code);
		// Paired with removeSectionMaskListener at the start of reset.
		World.me.addSectionMaskListener(this); // and don't forget to unregister in reset()
	}
	
	public void setActive(boolean isActive) { active = isActive; }
	public boolean isActive() {return active;}
	
	// Thrown inside getCode when the cached hash differs from the current one; its message shows
	// both hashes in Base64 and it leads to a quiet recompile.
	private static class HashMismatchException extends IllegalArgumentException {
		private static final long serialVersionUID = 1592823671897864950L;
		public HashMismatchException(byte[] hash, byte[] cmp) {
			super(Base64.encode(hash) + " did not match " + Base64.encode(cmp));
		}
	}
	
	// Maps "<map>/<name>.dat" to the pair of source hash and compiled code; it lasts as long as
	// the class and is shared by all scripts.
	private static HashMap<String, Pair<byte[], PyCode>> inMemoryCache;
	// Returns cached code when the SHA-1 of the raw script matches the stored hash. Otherwise it
	// preprocesses, compiles, writes the cache file and updates the memory cache. Returns null
	// only if compiling fails.
	private static PyCode getCode(String name, String script) {
		String dname = World.me.getCurrentMapData().name;
		if(dname == null)
			dname = "null";
		String fname = name + ".dat";
		String uname = dname + "/" + fname;
		// Cache files go under res/generated/pyCache/<map name>, with "null" used when the map has
		// no name.
		File dir = new File("res/generated/pyCache", dname);
		boolean hasDir = false;
		byte[] hash = null;
		try {
			if(dir.exists() && !dir.isDirectory())
				throw new IOException(dir + " exists but is not a directory!");
			if(!dir.exists() && !Calc.mkdirs(dir)) 
				throw new IOException(dir + " did not exist and could not be created!");
			hasDir = true;
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// The hash covers the unprocessed text, while the cached bytecode comes from the
			// preprocessed text, so an unchanged source always maps to the same bytecode.
			hash = md.digest(script.getBytes());
			
			// A memory miss falls back to the disk file; a file that cannot be read throws before
			// the put, so nothing is cached then.
			Pair<byte[], PyCode> p = inMemoryCache.get(uname);
			if(p == null) {
				p = loadBin(dir, fname);
				inMemoryCache.put(uname, p);
			}
			if(!Arrays.equals(hash, p.a))
				throw new HashMismatchException(hash, p.a);
			return p.b;
			
		} catch (Exception e) {
			// Hash mismatches and missing files are the normal recompile cases and only print a
			// note; anything else also prints a stack trace.
			if(e instanceof HashMismatchException || e instanceof FileNotFoundException)
				System.out.println(name + " has to be recompiled because: " + e.getMessage());
			else {
				System.err.println("Warning: Unexpected error reading Python cache file for " + name + ":");
				e.printStackTrace();
			}
			try {
				script = preprocessor(name, script);
				Pair<byte[], PyCode> p = compileAndSave(hasDir ? dir : null, fname, script, hash);
				// If hashing failed, the hash is null and the result is not cached, so the next
				// call tries again.
				if(hash != null)
					inMemoryCache.put(uname, p);
				return p.b;
			} catch (Exception err) {
				System.err.println("Error in compiling python script:");
				err.printStackTrace();
				return null;
			}
		}
	}
	
	// Reads the cache file: a 1-byte unsigned hash length, the hash, a 2-byte unsigned code
	// length, then the bytecode. Hashes can be up to 255 bytes and code up to 65535 bytes.
	private static Pair<byte[], PyCode> loadBin(File dir, String fname) throws FileNotFoundException, IOException {
		FileInputStream fis = null;
		DataInputStream dis = null;
		try {
			fis = new FileInputStream(new File(dir, fname));
			dis = new DataInputStream(fis);
			
			int hashLength = dis.readByte() & 0xFF;
			byte[] hashBytes = new byte[hashLength];
			dis.readFully(hashBytes);
			
			int codeLength = dis.readShort() & 0xFFFF;
			byte[] bytecode = new byte[codeLength];
			dis.readFully(bytecode);
			PyCode code = BytecodeLoader.makeCode(fname, bytecode, fname);
			
			return new Pair<byte[], PyCode>(hashBytes, code);
		} catch(FileNotFoundException e) {
			throw new FileNotFoundException("The Python cache file " + fname + " does not exist.");
		} catch(Exception e) {
			throw new IOException("There was a problem reading the Python cache file " + fname, e);
		} finally {
			try {if(dis != null) dis.close();}
			catch(IOException e) {e.printStackTrace();}
			try {if(fis != null) fis.close();}
			catch(IOException e) {e.printStackTrace();}
		}
	}
	
	// Parses in exec mode, compiles to Java bytecode in memory, then optionally writes it in the
	// loadBin format. A failure to write only warns, and the compiled code is still returned.
	private static Pair<byte[], PyCode> compileAndSave(File dir, String fname, String script, byte[] hash) {
		// Compilation uses the shared interpreter's system state, whatever thread or context calls
		// it.
		Py.setSystemState(interpreter.getSystemState());
		CompilerFlags cflags = new CompilerFlags();
        mod node = ParserFacade.parse(script, CompileMode.exec, fname, cflags);
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        try {
            Module.compile(node, ostream, fname, fname, true, false, cflags);
        } catch (Throwable t) {
            // Compiler failures are turned into Python parse errors that carry the file name, so
            // getCode reports them as compile errors.
            throw ParserFacade.fixParseError(null, t, fname);
        }
        byte[] bytecode = ostream.toByteArray();
		if(dir != null) {
			FileOutputStream fos = null;
			DataOutputStream dos = null;
			try {
				fos = new FileOutputStream(new File(dir, fname));
				dos = new DataOutputStream(fos);
				
				dos.writeByte(hash.length);
				dos.write(hash);
				dos.writeShort(bytecode.length);
				dos.write(bytecode);
				
			} catch(Exception e) {
				System.err.println("Warning: Could not save Python cache file " + fname + ":");
				e.printStackTrace();
			} finally {
				try {if(dos != null) dos.close();}
				catch(IOException e) {e.printStackTrace();}
				try {if(fos != null) fos.close();}
				catch(IOException e) {e.printStackTrace();}
			}
		}
		PyCode code = BytecodeLoader.makeCode(fname, bytecode, fname);
		return new Pair<byte[], PyCode>(hash, code);
	}
	
	// Runs top-level code in this script's namespace. Errors print both traces and give false.
	// popContext in finally keeps the stack balanced on failure.
	private boolean tryExec(PyCode code) {
		try {
			pushContext(locals);
			interpreter.exec(code);}	
		catch(Exception e) {
			System.err.println("Error in python script " + this + ": ");
			e.printStackTrace();
			new Throwable("Java stack trace: ").printStackTrace();
			return false;
		}
		finally {
			popContext();
		}
		return true;
	}
	
	// Converts each Java argument with java2py, calls the function with this script's namespace
	// pushed, and returns its result, or null after printing the error.
	private PyObject tryCall(PyObject function, Object... args) {
		try {
			pushContext(locals);
			PyObject[] pyArgs = new PyObject[args.length];
			for(int i = 0; i < args.length; i++)
				pyArgs[i] = Py.java2py(args[i]);
			return function.__call__(pyArgs);
		}	
		catch(Exception err) {
			System.err.println("Error in python script " + this + ": ");
			err.printStackTrace();
			new Throwable("Java stack trace: ").printStackTrace();
			return null;
		}
		finally {
			popContext();
		}
	}
	
	// Undoes start in order: stop section events, call the script's reset, restore stored
	// transforms in store order, reset addons, then clear the namespace so the next start rebuilds
	// it. start must have run first, because the lists are null before it.
	@Override
	public void reset() {
		World.me.removeSectionMaskListener(this);
		this.isInSection = true;
		if(gameStarted && locals.has_key(FUNCTION_RESET)) {
			PyObject resetFunction = locals.get(Py.java2py(FUNCTION_RESET));
			if(resetFunction != null && resetFunction.isCallable())
				tryCall(resetFunction);
		}
		for(Operation.Transformation.TransformationData td : storedTransformations)
			apply(td);
		storedTransformations = null;
		for(SimpleScriptAddon s : addons)
			s.reset();
		addons = null;
		locals.clear();
		visible = true;
		// Clears every pending alarm so none fires after the reset.
		for(int i = 0; i < alarm.length; i++)
			alarm[i] = 0;
		GlobalKeys.removeKeyListenerEverywhere(this);
		GlobalKeys.removeCounterListenerEverywhere(this);
		this.active = false;
		this.gameStarted = false;
	}
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		// A String[] value is joined line by line under a "#Converted" comment line, which Python
		// ignores, e.g. {"a=1","b=2"} gives "#Converted\na=1\nb=2".
		if(propertyName.equals(Parameters.SCRIPT)) {
			if(value instanceof String[]) {
				this.script = "#Converted";
				for(String s : (String[])value) 
					this.script += "\n" + s;
			}
			else
				this.script = (String)value;
		}
		else if(propertyName.equals(Parameters.STEP_ONLY_IN_SECTION))
			this.stepOnlyInSection = (Boolean) value;
	}
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if(propertyName.equals(Parameters.SCRIPT))
			return script;
		else if(propertyName.equals(Parameters.STEP_ONLY_IN_SECTION))
			return stepOnlyInSection;
		else
			return null;
	}
	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) { return true; }
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(gameStarted) {
			if(locals.has_key(FUNCTION_ACTION_PERFORMED)) {
				PyObject actionFunction = locals.get(Py.java2py(FUNCTION_ACTION_PERFORMED));
				if(actionFunction != null && actionFunction.isCallable())
					tryCall(actionFunction, e);
			}
			else System.err.println("Warning: " + this + " was registered as an action listener on " + e.getSource() + ", but no " + FUNCTION_ACTION_PERFORMED + " function was defined...");
		}
	}
	
	@Override
	public void instanceDestroyed(Entity e) {
		if(!gameStarted) {
			System.err.println("Warning: PythonScript object has not cleared up destructionListeners on map objects");
			new Throwable().printStackTrace();
		}
		else {
			if(locals.has_key(FUNCTION_INSTANCE_DESTROYED)) {
				PyObject instanceDestroyedFunction = locals.get(Py.java2py(FUNCTION_INSTANCE_DESTROYED));
				if(instanceDestroyedFunction != null && instanceDestroyedFunction.isCallable())
					tryCall(instanceDestroyedFunction, e);
			}
		}
	}
	@Override
	public void instanceRevived(Entity e) { // should never happen
		System.err.println("Warning: PythonScript object has not cleared up destructionListeners on map objects");
		new Throwable().printStackTrace();
	}
	
	public boolean isInSection;
	@Override
	public void sectionChanged(Entity source,SectionMask oldMask, SectionMask newMask) {
		// Only world section changes count: isInSection becomes true when the new mask overlaps
		// this object's mask, and the script's isInSection hook receives that boolean.
		if(source == World.me && gameStarted && gameStarted) {
			isInSection = newMask.overlaps(getSectionMask());
			if(locals.has_key(FUNCTION_IS_IN_SECTION)) {
				PyObject sectionFunction = locals.get(Py.java2py(FUNCTION_IS_IN_SECTION));
				if(sectionFunction != null && sectionFunction.isCallable())
					tryCall(sectionFunction, isInSection);
			}
		}	
	}

	// The script's hit result must convert to AttackTarget.Hit. A missing hook, failed call, null
	// or wrong type falls back to Hit.FALSE. The multiplicator is not passed to the script.
	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
		if(gameStarted) {
			if(locals.has_key(FUNCTION_HIT)) {
				PyObject hitFunction = locals.get(Py.java2py(FUNCTION_HIT));
				if(hitFunction != null && hitFunction.isCallable()) {
					PyObject r = tryCall(hitFunction, source, cause, damage, impulse);
					try {
						AttackTarget.Hit h = Py.tojava(r, AttackTarget.Hit.class);
						if(h == null)
							throw new IllegalArgumentException(FUNCTION_HIT + " cannot return null!");
						return h;
					} catch(Exception e) {
						System.err.println("Warning from " + this + ": Return value from " + FUNCTION_HIT + " was not an instance of " + AttackTarget.Hit.class.getSimpleName() + ": " + r);
						e.printStackTrace();
					}
				}
			}
			else System.err.println("Warning: " + this + " was registered as a " + FUNCTION_HIT + " listener on " + source + ", but no " + FUNCTION_HIT + " function was defined...");
		}
		return AttackTarget.Hit.FALSE;
	}
	// The result must convert to a Float; 0 is returned when the hook is missing, fails or returns
	// something else.
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		if(gameStarted && locals.has_key(FUNCTION_GET_LIFE)) {
			PyObject getLifeFunction = locals.get(Py.java2py(FUNCTION_GET_LIFE));
			if(getLifeFunction != null && getLifeFunction.isCallable()) {
				PyObject r = tryCall(getLifeFunction, source);
				try {
					Float life = Py.tojava(r, Float.class);
					if(life == null)
						throw new IllegalArgumentException(FUNCTION_GET_LIFE + " cannot return null!");
					return life;
				} catch(Exception e) {
					System.err.println(this + ": Return value from " + FUNCTION_GET_LIFE + " was not an instance of " + Float.class.getSimpleName() + ": " + r);
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	// Same conversion and fallback to 0 as getLife.
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		if(gameStarted && locals.has_key(FUNCTION_GET_MAX_LIFE)) {
			PyObject getLifeFunction = locals.get(Py.java2py(FUNCTION_GET_MAX_LIFE));
			if(getLifeFunction != null && getLifeFunction.isCallable()) {
				PyObject r = tryCall(getLifeFunction, source);
				try {
					Float life = Py.tojava(r, Float.class);
					if(life == null)
						throw new IllegalArgumentException(FUNCTION_GET_MAX_LIFE + " cannot return null!");
					return life;
				} catch(Exception e) {
					System.err.println(this + ": Return value from " + FUNCTION_GET_MAX_LIFE + " was not an instance of " + Float.class.getSimpleName() + ": " + r);
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	
	
	
	// Only the key reaches the script; the key set name is not passed on.
	@Override
	public void keyAdded(String keySetName, String key) {
		if(gameStarted) {
			if(locals.has_key(FUNCTION_KEY_ADDED)) {
				PyObject keyFunction = locals.get(Py.java2py(FUNCTION_KEY_ADDED));
				if(keyFunction != null && keyFunction.isCallable()) {
					tryCall(keyFunction, key);
				}
			}
			else System.err.println("Warning: " + this + " was registered as a key listener, but no " + FUNCTION_KEY_ADDED + " method was defined...");
		}
	}
	
	@Override
	public void counterChanged(String counterName, int newValue) {
		if(gameStarted) {
			if(locals.has_key(FUNCTION_COUNTER_CHANGED)) {
				PyObject counterFunction = locals.get(Py.java2py(FUNCTION_COUNTER_CHANGED));
				if(counterFunction != null && counterFunction.isCallable()) {
					tryCall(counterFunction, counterName, newValue);
				}
			}
			else System.err.println("Warning: " + this + " was registered as a counter listener, but no " + FUNCTION_COUNTER_CHANGED + " method was defined...");
		}
	}
	
	// All nine collision values go to the script in declaration order; a result that isn't a
	// non-null Boolean, or a missing hook, gives false.
	@Override
	public boolean notifyCollision(Entity geometry, SphereEntity object, V3D referencePoint, V3D referenceSpeed, V3D normal, double referenceRadius, double friction, byte topologyLevel, byte passIndex) {
		if(gameStarted) {
			if(locals.has_key(FUNCTION_NOTIFY_COLLISION)) {
				PyObject notifyCollisionFunction = locals.get(Py.java2py(FUNCTION_NOTIFY_COLLISION));
				if(notifyCollisionFunction != null && notifyCollisionFunction.isCallable()) {
					PyObject r = tryCall(notifyCollisionFunction, geometry, object, referencePoint, referenceSpeed, normal, referenceRadius, friction, topologyLevel, passIndex);
					try {
						Boolean val = Py.tojava(r, Boolean.class);
						if(val == null)
							throw new IllegalArgumentException(FUNCTION_NOTIFY_COLLISION + " cannot return null!");
						return val;
					} catch(Exception e) {
						System.err.println(this + ": Return value from " + FUNCTION_NOTIFY_COLLISION + " was not an instance of " + Boolean.class.getSimpleName() + ": " + r);
						e.printStackTrace();
					}
				}
			}
			else System.err.println("Warning: " + this + " was registered as a collision notifyable, but no " + FUNCTION_NOTIFY_COLLISION + " method was defined...");
		}
		return false;
	}
	
	// Addons are stored in insertion order with no duplicates; only valid between start and reset,
	// while the set exists.
	public boolean addAddon(SimpleScriptAddon addon) {return addons.add(addon);}
	public boolean removeAddon(SimpleScriptAddon addon) {return addons.remove(addon);}
	
	
	
	// Returns a callable wrapper for a function in this script's namespace, so another script
	// holding this object can call that function. Unknown or non-callable names throw
	// NoSuchMethodError.
	public Object __getattr__(String name) { // lets scripts call functions defined in this script's locals as attributes
		if(locals.has_key(name)) {
			PyObject func = locals.get(Py.java2py(name));
			if(func != null && func.isCallable()) return new FuncWrapper(func);
		}
		throw new NoSuchMethodError(this + " does not define the function '" + name + "'");
	}
	
	// Holds a function from the outer script so it is always called with that script's namespace
	// pushed, whoever calls it.
	public class FuncWrapper {
		private final PyObject func;
		public FuncWrapper(PyObject func) { this.func = func; }
		/**
		 * Goes through tryCall, so errors are printed and null is returned instead of being thrown
		 * to the calling script.
		 */
		public Object __call__(Object... args) { return tryCall(func, args); }
	}
}
