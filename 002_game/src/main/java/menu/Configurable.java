/*
 * Declares no members; the menu screens here pass it as their type argument.
 */
package menu;

public interface Configurable {
}
