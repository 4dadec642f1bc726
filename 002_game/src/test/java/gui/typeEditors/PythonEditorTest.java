/*
 * Checks that getImport still resolves a Java class from import lines when a comment line comes
 * before the import or a comment trails it.
 */
package gui.typeEditors;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class PythonEditorTest {
	
	@Test
	public void getImportSkipsJythonCommentsInTheImportLines() {
		assertEquals(ArrayList.class, PythonEditor.getImport(
				new String[] {"# opens the gate", "from java.util import ArrayList"}, "ArrayList"));
		assertEquals(ArrayList.class, PythonEditor.getImport(
				new String[] {"from java.util import ArrayList  # the player"}, "ArrayList"));
	}
}
