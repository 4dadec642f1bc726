package util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A class loader that defines the classes asked of findClass itself, from the class files its
 * parent can see, so they get loaded afresh in this loader (with their own static state and native
 * library bindings). Everything they refer to is still loaded through the parent.
 */
public class CustomClassLoader extends ClassLoader {
	
	public CustomClassLoader(ClassLoader parent) {
		super(parent);
	}
	
	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		// Defining the same name twice in one loader throws LinkageError, so a class this loader
		// already defined is returned as it is.
		Class<?> c = findLoadedClass(name);
		if (c != null)
			return c;
		String file = name.replace('.', '/') + ".class";
		// Only the bytes come from the parent; defineClass below makes this loader the class's own
		// loader.
		try (InputStream in = getParent().getResourceAsStream(file)) {
			if (in == null)
				throw new ClassNotFoundException(name);
			byte[] b = in.readAllBytes();
			return defineClass(name, b, 0, b.length);
		}
		catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}
}
