package util;

/** A class for writing assertions whose checked expression always executes.<br>
 * For example, if you write<br>
 * assert doSomething(); //Assumes doSomething() always returns true<br>
 * Then the statement will not execute if assertions are disabled.<br>
 * If you use<br>
 * check(doSomething()); //Assumes doSomething() always returns true<br>
 * Then doSomething() will always execute, since it is evaluated as an argument. The assertion itself only fails if assertions are enabled (-ea flag).<br>
 *
 */
@SuppressWarnings("unused")
public class Asserter {
    /**
     * The argument is always evaluated, but the check is enforced only with -ea.
     */
    public static void check(boolean b){
        assert b;
    }

    /**Ensures b is true. If b is false and assertions are enabled, an AssertionError with the given message is thrown.
     * @param b The expression to assert is true
     * @param msg The message to record if b is not true*/
    public static void check(boolean b, String msg){
        // The message is used only when b is false and assertions are enabled.
        assert b:msg;
    }

    /**Ensures b is true. If b is false and assertions are enabled, the assertion will fail with a message containing the given message and debugging object.
     * @param b The expression to assert is true
     * @param msg A message to record if b is not true
     * @param debugObj An object whose toString() representation is included in the message of the AssertionError thrown if b is not true*/
    public static void check(boolean b, String msg, Object debugObj){
        // The message is built only on failure, and that is also when debugObj must be non-null,
        // because toString() is called on it.
        assert b:msg+debugObj.toString();
    }
}
