/*
 * Applies a changed hide-surface setting to the world through the world editor's runnable queue
 * rather than at once.
 */
package game;

import util.Property;
import util.PropertyListener;

import game.environment.World;

class WorldEditorHideSurfaceListener implements PropertyListener<Boolean> {
    @Override
    public void valueChanged(Property<? extends Boolean> property, Boolean oldValue, final Boolean newValue) {
        WorldEditor.me.enqueueRunnable(new Runnable() {
            @Override
            public void run() {
                World.me.updateSurfaceHidden(newValue);
            }
        });
    }
}
