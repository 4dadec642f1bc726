package settings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Indicates that the annotated field is part of the GUI of an object.*/
@Retention(RetentionPolicy.RUNTIME)
public @interface UI {}
