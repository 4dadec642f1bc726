/*
 * A parser for ShallowSerializer that reads an enum value from text. It maps the literal strings
 * "true" and "false" to two given constants and passes any other text to the library's enum
 * parser.
 */
package util;

import owg.shallowserializer.Parser;
import owg.shallowserializer.TypeParser;

public class BoolOrEnumParser<T extends Enum<T>> implements Parser<T> {
    @SuppressWarnings("unchecked")
    private final Parser<T> internalParser=(Parser<T>)(Parser<?>)TypeParser.enumParser;
    private final T falseVal;
    private final T trueVal;
    public BoolOrEnumParser(T fv, T tv){
        falseVal=fv;
        trueVal=tv;
    }

    @Override
    public T parse(Class<T> type, String str, T ref) throws IllegalArgumentException {
        // The match is exact and case-sensitive, so "True" goes to the enum parser.
        if("true".equals(str))return trueVal;
        if ("false".equals(str))return falseVal;
        return internalParser.parse(type, str, ref);
    }
}
