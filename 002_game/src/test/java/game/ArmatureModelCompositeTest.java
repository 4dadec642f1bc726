/*
 * Checks ArmatureModelComposite's armature setup and object attachment without a GL thread. Each
 * instance is made by Objenesis, so its fields are set by hand and the non-public initArmature is
 * run through reflection. One test checks that two composites get distinct armature objects. The
 * other turns a bone and checks that attaching an object there leaves its position unchanged.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

import graphics.Bone;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Placeable;
import util.V3D;

public class ArmatureModelCompositeTest {
	
	@Test
	public void twoCompositesOnOneArmatureAnimateTwoArmatures() throws Exception {
		// Made without their constructor, which needs the GL thread for the model.
		ObjenesisStd o = new ObjenesisStd();
		// Looked up and made accessible once, so the loop can run it on both instances.
		Method initArmature = ArmatureModelComposite.class.getDeclaredMethod("initArmature");
		initArmature.setAccessible(true);
		ArmatureModelComposite first = o.newInstance(ArmatureModelComposite.class);
		ArmatureModelComposite second = o.newInstance(ArmatureModelComposite.class);
		for (ArmatureModelComposite c : new ArmatureModelComposite[] {first, second}) {
			// Both composites name the same file, so a shared armature would show up as one
			// object.
			c.armatureName = "cat.bvh";
			c.attachments = new LinkedHashMap<>();
			initArmature.invoke(c);
		}
		// The check is on identity, so two equal but separate armatures pass and one shared
		// instance fails.
		assertNotSame(first.armature, second.armature);
	}
	
	/** An object attached while its bone is turned a quarter about z stays where it was put. */
	@Test
	public void attachingToATurnedBoneKeepsTheObjectInPlace() throws Exception {
		ArmatureModelComposite c = new ObjenesisStd().newInstance(ArmatureModelComposite.class);
		c.armatureName = "cat.bvh";
		c.attachments = new LinkedHashMap<>();
		Method initArmature = ArmatureModelComposite.class.getDeclaredMethod("initArmature");
		initArmature.setAccessible(true);
		initArmature.invoke(c);
		// Zero position, unit x, y and z axes and a scale of 1 give the composite an identity
		// placement, so only the bone's turn can affect the result.
		c.pos = new V3D();
		for (String axis : new String[] {"x", "y", "z"}) {
			Field f = FreeRotateableImpl.class.getDeclaredField(axis);
			f.setAccessible(true);
			f.set(c, new V3D(axis.equals("x") ? 1 : 0, axis.equals("y") ? 1 : 0, axis.equals("z") ? 1 : 0));
		}
		c.xScale = c.yScale = c.zScale = 1;
		Bone bone = c.armature.bones[0];
		// The rows give a quarter turn about z.
		bone.units = new float[][] {{0, -1, 0}, {1, 0, 0}, {0, 0, 1}};
		V3D where = new V3D(bone.currentPosition[0] + 10, bone.currentPosition[1], bone.currentPosition[2]);
		// getPosition returns `where` itself, so any change attachObject makes to the position
		// shows in `where`. hashCode answers 1 so the proxy can be hashed, and every other call
		// returns null.
		Placeable p = (Placeable) Proxy.newProxyInstance(Placeable.class.getClassLoader(), new Class<?>[] {Placeable.class},
				(proxy, m, a) -> m.getName().equals("getPosition") ? where : m.getName().equals("hashCode") ? 1 : null);
		c.originalsSet = true; // the animation has started
		c.attachObject(p, bone.name);
		// Only x and y are checked: the object must stay 10 along x from the bone, not be swung
		// onto y.
		assertEquals(bone.currentPosition[0] + 10, where.x(), 1e-4);
		assertEquals(bone.currentPosition[1], where.y(), 1e-4);
	}
}
