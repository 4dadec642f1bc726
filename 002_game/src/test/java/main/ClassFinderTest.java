package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.Test;

public class ClassFinderTest {
	
	@Test
	public void modCompiledIntoAFolderUnderModIsFound() throws Exception {
		// Main reads mod/ in the working folder, as ClassFinder does.
		File modDir = new File("mod");
		// True only if this test created mod/, so it is deleted only in that case.
		boolean madeModDir = modDir.mkdir();
		// The nanoTime suffix keeps this folder apart from those of other runs.
		File folder = new File(modDir, "tinyMod" + System.nanoTime());
		Path src = Files.createTempDirectory("modsrc").resolve("TinyMod.java");
		Files.write(src, "package tinymod;\npublic class TinyMod implements main.Mod {}\n".getBytes(StandardCharsets.UTF_8));
		// Compiles against the game's own classes so main.Mod resolves.
		String gameClasses = new File(Mod.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		try {
			// The compiler returns 0 on success.
			assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
					"-cp", gameClasses, "-d", folder.getPath(), src.toString()));
			// The class path Main builds: every folder and jar in mod/.
			ArrayList<URL> urls = new ArrayList<>();
			for (File f : modDir.listFiles())
				if (f.isDirectory() || f.getName().endsWith(".jar"))
					urls.add(f.toURI().toURL());
			// The test's class loader is the parent, so the Mod found here is the same class as
			// main.Mod.
			ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
			
			// Main's call; it then makes each class found with its no-argument constructor.
			Class<? extends Mod> tiny = null;
			// An empty package prefix searches every package.
			for (Class<? extends Mod> c : ClassFinder.getSubclassesIn("", true, false, Mod.class, loader))
				if (c.getName().equals("tinymod.TinyMod"))
					tiny = c;
			assertNotNull(tiny);
			assertNotNull(tiny.getConstructor().newInstance());
		} finally {
			if (folder.exists())
				try (Stream<Path> walk = Files.walk(folder.toPath())) {
					// Reverse order deletes files before the folders that hold them.
					walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			if (madeModDir)
				modDir.delete();
			// ClassFinder keeps the names it found; later users in this JVM must not meet the deleted mod.
			Field names = ClassFinder.class.getDeclaredField("classNames");
			names.setAccessible(true);
			names.set(null, null);
		}
	}
	
}
