/*
 * Loads a Model from a path, reporting failures as IOException.
 */
package graphics;

import java.io.IOException;

public interface ModelLoader
{
	public Model load(String path) throws IOException;
}
