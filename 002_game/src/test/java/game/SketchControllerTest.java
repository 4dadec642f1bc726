package game;

import static org.junit.Assert.assertEquals;

import graphics.Armature;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;

import mechanics.sketching.SketchModel;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class SketchControllerTest {

	@Test
	public void initEndsWhileTheStrokesAreStillLoading() throws Exception {
		// Made without its constructor, which needs GL, a book and a pony; its own loader thread
		// reads the strokes from a pipe that stays empty until step() is waiting for it.
		ObjenesisStd objenesis = new ObjenesisStd();
		SketchController c = objenesis.newInstance(SketchController.class);
		c.pencilArmature = objenesis.newInstance(Armature.class);
		c.sketchModel = new SketchModel(1);
		c.relativeFrame = 79; // INIT_LENGTH - 1
		File dir = Files.createTempDirectory("sketch").toFile();
		File pipe = new File(dir, "strokes");
		new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
		Constructor<?> loaderClass = Class.forName("game.SketchController$1").getDeclaredConstructors()[0];
		loaderClass.setAccessible(true);
		Thread loader = (Thread) loaderClass.newInstance(c, "SketchController-Loader", pipe);
		set(c, "dataLock", new Object());
		set(c, "loaderThread", loader);
		loader.start();
		Thread game = new Thread(() -> {
			try {
				c.step();
			} catch (RuntimeException e) {
				// The rest of the step needs the pony and models.
			}
		});
		try {
			game.start();
			while (game.isAlive() && game.getState() != Thread.State.WAITING)
				Thread.sleep(10);
			new FileOutputStream(pipe).close(); // an empty stroke file
			game.join(5000);
			assertEquals(SketchController.DRAW, c.getStatus());
		} finally {
			game.interrupt();
			loader.join();
			pipe.delete();
			dir.delete();
		}
	}

	private static void set(SketchController c, String name, Object value) throws Exception {
		Field f = SketchController.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(c, value);
	}
}
