/*
 * Marks a field that read requires its config file to assign.
 */
package bundle;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Mandatory
{
}
