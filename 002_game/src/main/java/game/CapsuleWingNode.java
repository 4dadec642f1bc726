/*
 * Path node whose getNext link the spawner follows to build the wing's closed route.
 */
package game;

import mechanics.editor.Linkable;

public interface CapsuleWingNode extends Linkable {
  
  public CapsuleWingNode getNext();

}
