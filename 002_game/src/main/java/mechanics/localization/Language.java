package mechanics.localization;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import mechanics.PonyData;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.util.PythonInterpreter;

public class Language {
	
	public static void main (String[] args) {
		String key = "666";
		String stub = "There [isAre, _2] [quant, _1, _2] \t";
		PonyData pon = PonyData.SULPHUR;
		Language lang1 = new Language("english", MissingKeysMode.IGNORE);
		Language lang2 = new Language("nynorsk", MissingKeysMode.APPEND_FILE);
		System.out.println();
		System.out.println(lang1.text("english", key, stub, pon, (int)(Math.random()*10)));
		System.out.println(lang2.text("english", key, stub, pon, (int)(Math.random()*10)));
	}
	
	/**
	 * Language scripts live here or in its direct subdirectories.
	 */
	public static final File DIR = new File("res/lang");
	
	/** The language name, which corresponds exactly to the filename of the python file. */
	public final String name;
	
	/** The missing keys mode determines the behaviour of the language when keys are missing from its lexicon. */
	final MissingKeysMode missingKeysMode;
	
	/** The python interpreter used for translation. */
	final PythonInterpreter interpreter;
	
	/** The python dictionary object a.k.a. lexicon. If the language does not
	 * declare a lexicon, this value must be set to null. */
	private PyDictionary lexicon;
	
	public Language (String name, MissingKeysMode missingKeysMode) {
		this.name = name;
		this.missingKeysMode = missingKeysMode;
		this.interpreter = new PythonInterpreter();
		reloadLang();
	}
	
	public void reloadLang () {
		// Fresh locals on every reload so definitions from a previous load do not remain.
		interpreter.setLocals(new PyStringMap());
		
		// 1. Register all public instance methods of DefaultLanguageMethods in the
		// interpreter. Overloaded methods are grouped into one wrapper that picks
		// the overload matching the given arguments.
		DefaultLanguageMethods defaults = new DefaultLanguageMethods(this);
		
		Coercer coercer = new Coercer.MakeTextCoercer();
		
		HashMap<String, InstanceMethodWrapper> defaultMethodMap = new HashMap<>();
		// Only public non-static methods become script functions, so helpers can stay private.
		for (Method method : DefaultLanguageMethods.class.getDeclaredMethods()) {
			if (Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers())) {
				InstanceMethodWrapper wrapper = defaultMethodMap.get(method.getName());
				if (wrapper == null) {
					wrapper = new InstanceMethodWrapper(defaults, method.getName(), coercer, method);
					defaultMethodMap.put(method.getName(), wrapper);
					interpreter.set(method.getName(), wrapper);
				} else {
					wrapper.addMethod(method);
				}
			}
		}
		
		// 2. Define a translation function decorator 'Lookup' that performs "lookup"
		// on the return value of the function. This makes the method return and output
		// translated text, while still defining the string in the python scripts.
		interpreter.exec(""
			+ "def Lookup(func):\n"
			+ "    def wrapper(*args, **kwargs):\n"
			+ "        return lookup(func(*args, **kwargs));\n"
			+ "    return wrapper;\n"
		);
		
		// 3. Execute custom translation files.
		execIfExists(DIR);
		// The top-level script runs first, then one per subdirectory, so later scripts can
		// override names; listFiles may return null if DIR is not a directory.
		File[] files = DIR.listFiles();
		for (File f : files != null ? files : new File[0]) {
			if (f.isDirectory()) {
				execIfExists(f);
			}
		}
		
		final PyObject lexiconValue = interpreter.get("lexicon");
		if (lexiconValue instanceof PyDictionary) {
			this.lexicon = (PyDictionary) lexiconValue;
		} else {
			if (lexiconValue != null) {
				System.err.println("Warning: The language " + this + " declares a non-dictionary lexicon: " + lexiconValue);
			}
			this.lexicon = null;
		}
		// A missing lexicon is only warned about; lookups then always go through missingKeysMode.
		if (missingKeysMode != MissingKeysMode.IGNORE && this.lexicon == null) {
			System.err.println("Warning: The language " + this + " should have a lexicon, but doesn't");
		}
		
	}
	
	/** @param folder - The folder in which to search for the language script. */
	private void execIfExists (File folder) {
		File f = new File(folder, name + ".py");
		if (f.exists()) {
			interpreter.execfile(f.toString());
		}
	}
	
	/** Translates a string if it can be translated.
	 * @param key - The key to use into the lexicon or language script.
	 * @return If the key does not exist, it returns "untranslated" text. */
	public String lookup (String key, String nativeStub) {
		// With no stub the key itself is the fallback text.
		nativeStub = nativeStub == null ? key : nativeStub;
		if (lexicon == null) {
			return missingKeysMode.missingKey(this, key, nativeStub);
		} else {
			Object val = lexicon.get(key);
			if (val == null) {
				return missingKeysMode.missingKey(this, key, nativeStub);
			} else {
				return val.toString();
			}
		}
	}
	
	public String text (String nativeLanguage, String key, String nativeStub, Object... args) {
		// If the caller's native language is this language, the stub is used directly without a
		// lexicon lookup.
		String stub = nativeLanguage.equals(name) ? (nativeStub == null ? key : nativeStub) : lookup(key, nativeStub);
		return eval(stub, args);
	}
	
	public String text (String key, Object... args) {
		return eval(lookup(key, null), args);
	}
	
	/** Replaces occurrences of '[expr1, expr2, ...]' by executing
	 * the method 'expr1' in Python with the arguments 'expr2', etc. */
	protected String eval (final String stub, final Object... args) {
		// Extra capacity leaves room for substituted invocation results.
		StringBuilder textOutput = new StringBuilder(stub.length() + 128);
		
		boolean esc = false;
		boolean ignoreSpaces = false;
		ArrayList<Object> invocation = null;
		
		// Points at textOutput outside brackets and at a term buffer inside them.
		StringBuilder currentOutput = textOutput;
		INFINITE: for (int i = 0 ; ; ++i) {
			if (i >= stub.length()) {
				break INFINITE;
			}
			final char c = stub.charAt(i);
			if (esc) {
				// If escaped: Use 'c' symbolically, unprocessed.
				currentOutput.append(c);
				esc = false;
				continue INFINITE;
			} else if (c == '\\') {
				// If not escaped and escape sequence: Start escape and stop ignoring spaces
				esc = true;
				// An escaped character ends leading-space skipping, so "\ " keeps a space.
				ignoreSpaces = false;
				continue INFINITE;
			}
			if (ignoreSpaces && Character.isWhitespace(c)) {
				// If ignoring spaces and whitespace: Ignore space and keep ignoring spaces.
				continue INFINITE;
			}
			// End ignoring spaces.
			ignoreSpaces = false;
			if (invocation == null) {
				// If outside an invocation: Start when '[' is encountered, else pass through.
				if (c == '[') {
					// Start invocation
					invocation = new ArrayList<>();
					// Term text collects separately until ',' or ']' ends it.
					currentOutput = new StringBuilder();
					// Immediately continue when starting invocation. This mandates
					// that '[' must occur first, so if it is escaped when not at
					// the beginning of an invocation, it is "softly" used symbolically.
					continue INFINITE;
				} else {
					currentOutput.append(c);
					// Use 'c' symbolically, unprocessed.
					continue INFINITE;
				}
			} else {
				// If inside an invoaction: Exit if ']' or ',', else pass through
				if (c != ']' && c != ',') {
					currentOutput.append(c);
					// Use 'c' symbolically, unprocessed.
					continue INFINITE;
				}
			}
			/* At this point in the program, the code is obligated to do one of:
			 * 1. Add a function and an argument to 'invocation', ignoring 'c'.
			 * 2. Add a non-function term as an argument to 'invocation', ignoring 'c'.
			 * 3. Add a non-function term as the last argument to 'invocation', store
			 *    'invocation' in 'output', possibly with the final value only
			 *    (if the function expression is non-callable) and reset 'invocation'.
			 * Note that the invocation sequence can never end without using both brackets. */
			String term = currentOutput.toString();
			// Empty terms such as "[]" or "[f,,x]" are rejected.
			if (term.isEmpty()) {
				throw new IllegalArgumentException(in(stub, i) + "Empty term");
			}
			// Function name or argument
			if (term.charAt(0) == '_') {
				// Argument
				Object arg;
				try {
					// "_0" passes this Language, "_1" the first argument, "_-1" the last; for
					// three args "_-1" is args[2].
					int id = Integer.parseInt(term.substring(1));
					if (id == 0) {
						arg = this; // Pass lang object
					} else if (id > 0) {
						arg = args[id - 1]; // Get 1-based argument
					} else {
						arg = args[args.length + id]; // Get -1-based argument
					}
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException(in(stub, i) + "The underscore-prefixed term \"" + term + "\" is not a parsable integer");
				} catch (ArrayIndexOutOfBoundsException e) {
					throw new IllegalArgumentException(in(stub, i) + "The term \"" + term + "\" refers to an out-of-bounds argument (args=" + Arrays.toString(args) + ")");
				}
				invocation.add(arg);
			} else {
				// Function name
				if (invocation.isEmpty()) {
					// If first term: The term must be a function; attempt to get 'func' using 'interpreter.get'.
					PyObject function = interpreter.get(term);
					// Only the first term is looked up in the interpreter; later plain terms stay
					// literal strings.
					if (function == null) {
						throw new IllegalArgumentException(in(stub, i) + "The term \"" + term + "\" should be a function name, but isn't defined in " + this);
					} else if (!function.isCallable()) {
						throw new IllegalArgumentException(in(stub, i) + "The term \"" + term + "\" refers to \"" + function + "\", which isn't callable");
					}
					invocation.add(function);
				} else {
					// If not first term: The term must be a direct string; turn it into a direct string without using 'interpreter.get'.
					invocation.add(term);
				}
			}
			if (c == ']') {
				// End invocation
				currentOutput = textOutput;
				Object first = invocation.get(0);
				// A non-callable first term can only be an argument, allowed only alone; "[_1]"
				// prints the first argument.
				if (first instanceof PyObject && ((PyObject)first).isCallable()) {
					PyObject[] pyArgs = new PyObject[invocation.size() - 1];
					for (int j = 0; j < pyArgs.length; j ++) {
						// Arguments are converted to Python values; plain terms become Python
						// strings.
						pyArgs[j] = Py.java2py(invocation.get(1 + j));
					}
					PyObject result;
					try {
						result = ((PyObject)first).__call__(pyArgs);
					} catch (Exception e) {
						throw new IllegalArgumentException(in(stub, i) + "Python error: " + e.toString(), e);
					}
					currentOutput.append(String.valueOf(result));
				} else {
					if (invocation.size() == 1) {
						currentOutput.append(String.valueOf(first));
						// Use 'stub symbolically, unprocessed.
					} else {
						throw new IllegalArgumentException(in(stub, i) + "The invocation sequence contains multiple terms, but the first term is not a valid function name");
					}
				}
				// Resetting invocation makes the next '[' begin a new invocation; nesting is not
				// supported.
				invocation = null;
			} else {
				// Accept term and continue invocation
				currentOutput.setLength(0);
				// Ignore following followup spaces
				ignoreSpaces = true;
			}
		}
		// A trailing backslash or an unclosed '[' at the end of the stub is an error.
		if (esc) {
			throw new IllegalArgumentException(in(stub, stub.length()) + "Unterminated escape sequence");
		} else if (invocation != null) {
			throw new IllegalArgumentException(in(stub, stub.length()) + "Unterminated invocation sequence (missing \']\')");
		}
		return textOutput.toString();
	}
	
	private String in (final String str, final int index) {
		// Positions are 1-based for messages.
		return "Position " + (index + 1) + " in \"" + str + "\": ";
	}
	
	@Override
	public String toString () {
		return '\'' + name + '\'';
	}
	
}
