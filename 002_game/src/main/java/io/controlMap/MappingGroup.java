/*
 * Kept at runtime so reflection can read the group and simpleName.
 */
package io.controlMap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MappingGroup
{
   String group();
   String simpleName();
}
