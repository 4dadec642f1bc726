/*
 * Lists the two window libraries offered as a setting.
 */
package settings;

public enum WindowLibrary{NEWT, Swing}
