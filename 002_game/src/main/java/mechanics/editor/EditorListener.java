/*
 * A callback that receives the editor lifecycle events listed below, around start and reset.
 */
package mechanics.editor;

public interface EditorListener {


	public enum EditorEvent {

		PRE_START,

		POST_SECTION_ANALYSIS,

		PRE_INITIAL_MESSAGES,

		POST_START,

		PRE_RESET,

		POST_RESET,
	}


	public void editorEvent (EditorEvent eventType);
}
