/*
 * Runtime-retained annotation carrying one required string value, readable through reflection.
 */
package mechanics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.RUNTIME)
public @interface PN {
  String value();
}
