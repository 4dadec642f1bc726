/*
 * Holds the world editor's preferences as Property fields with default values, along with a
 * ShallowSerializer built for this class. Each field carries a Comment annotation that describes
 * it to the serializer. The fields are final, so values change through the Property objects
 * themselves.
 */
package mechanics.editor;

import game.WorldEditor;
import game.environment.VolAxisBlock;

import owg.shallowserializer.ShallowSerializer;

import util.Property;

public class WorldEditorSettings {
	
	public static final ShallowSerializer<WorldEditorSettings> SERIALIZER = new ShallowSerializer<>(WorldEditorSettings.class);
	
	@ShallowSerializer.Comment("The selected class in the editor ui.")
	public final Property<Class> selectedClass = new Property<>(Class.class, VolAxisBlock.class);
	
	@ShallowSerializer.Comment("Whether shift+MMB rotates the camera, or just MMB.")
	public final Property<Boolean> shiftRotation = new Property<>(true);
	
	@ShallowSerializer.Comment("Whether the camera uses the 3d unprojected cursor as its rotation pivot.")
	public final Property<Boolean> cursorPivot = new Property<>(true);
	
	@ShallowSerializer.Comment("Specifies how the pivot for rotation and scaling is determined.")
	public final Property<WorldEditor.Pivot> pivotMode = new Property<>(WorldEditor.Pivot.MEAN);
	
	@ShallowSerializer.Comment("Whether selecting a MTL for a model should select that MTL for related model slots where appropriate.")
	public final Property<Boolean> unifiedModelMTL = new Property<>(true);
	
	@ShallowSerializer.Comment("Whether scale factors are automatically applied from the parameter editor.")
	public final Property<Boolean> autoApplyScale = new Property<>(true);
	
}
