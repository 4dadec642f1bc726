/*
 * Hands River.validateModel a model whose groups are named top, left and right but whose vertex,
 * normal, group and face arrays are all empty, and checks that the river keeps no lines. The model
 * goes into Model's static cache under the river's model name, so no file is loaded. A finally
 * block removes it so later tests never see it.
 */
package game;

import static org.junit.Assert.assertNull;

import graphics.Model;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class RiverTest {
	
	/**
	 * Writes a field declared on c, which may be a superclass of o's class, past its private
	 * access.
	 */
	private static void set(Object o, Class<?> c, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}
	
	/** The river and its model are made without their constructors, which need GL; no vertex is in the "top" group. */
	@Test
	public void modelWithEmptyTopGroupIsRejected() throws Exception {
		ObjenesisStd objenesis = new ObjenesisStd();
		Model model = objenesis.newInstance(Model.class);
		set(model, Model.class, "groupNames", new String[] {"top", "left", "right"});
		set(model, Model.class, "vertices", new float[0]);
		set(model, Model.class, "normals", new float[0]);
		set(model, Model.class, "vertexGroups", new int[0][]);
		set(model, Model.class, "faceTuples", new int[0]);
		set(model, Model.class, "mtllib", "river");
		set(model, Model.class, "defaultMTLLib", "river");
		// models is static, so get(null) reads the shared map itself, not a copy.
		Field models = Model.class.getDeclaredField("models");
		models.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, Model> cache = (Map<String, Model>) models.get(null);
		cache.put("RiverTest.obj", model);
		try {
			River river = objenesis.newInstance(River.class);
			river.modelName = "RiverTest.obj";
			Method validateModel = River.class.getDeclaredMethod("validateModel");
			validateModel.setAccessible(true);
			validateModel.invoke(river);
			assertNull(river.lines);
		} finally {
			cache.remove("RiverTest.obj");
		}
	}
}
