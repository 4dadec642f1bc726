/*
 * Single-method callback receiving a played sound's name, position, volume and playback settings.
 */
package audio;

import util.V3D;

public interface Drugs {
	void soundPlaying(String name, V3D location, double volume, V3D velocity, double pitch, double scale, boolean loop);
}
