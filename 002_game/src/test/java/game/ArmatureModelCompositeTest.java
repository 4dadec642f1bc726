package game;

import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class ArmatureModelCompositeTest {
	
	@Test
	public void twoCompositesOnOneArmatureAnimateTwoArmatures() throws Exception {
		// Made without their constructor, which needs the GL thread for the model.
		ObjenesisStd o = new ObjenesisStd();
		// initArmature is not public, so it is reached by reflection.
		Method initArmature = ArmatureModelComposite.class.getDeclaredMethod("initArmature");
		initArmature.setAccessible(true);
		ArmatureModelComposite first = o.newInstance(ArmatureModelComposite.class);
		ArmatureModelComposite second = o.newInstance(ArmatureModelComposite.class);
		for (ArmatureModelComposite c : new ArmatureModelComposite[] {first, second}) {
			c.armatureName = "cat.bvh";
			// Skipping the constructor leaves attachments null, so it is set here first.
			c.attachments = new LinkedHashMap<>();
			initArmature.invoke(c);
		}
		// Each composite must get its own armature, or animating one would move the other.
		assertNotSame(first.armature, second.armature);
	}
}
