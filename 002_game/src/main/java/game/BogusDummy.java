/*
 * A wind-driven sphere entity of radius 320 that registers as a collision listener when built and
 * destroys itself on any alarm. Each step pulls its speed toward the local wind with a drag that
 * grows with the square of their difference, while it collides with no other sphere and draws with
 * a bed sheet texture.
 */
package game;

import game.environment.World;

import graphics.GFX;
import graphics.Tex;

import main.Main;

import mechanics.IncrementalCollisionListener;

import util.V3D;

public class BogusDummy extends SphereEntity implements IncrementalCollisionListener {

	public BogusDummy(final V3D pos) {
		super(pos);
		radius = 320f;
		// Drawn size matches the collision radius.
		scale = (float) radius;
		World.me.addCollisionListener(this);
	}

	@Override
	public void alarmTriggered(final int key) {
		destroy();
	}

	@Override
	public void step() {
		super.step();
		final V3D rest = World.me.wind(pos);
		// Drag is the squared speed difference from wind times airResistance, e.g. a difference of
		// 10 gives 100 times airResistance.
		final double airForce = speed.sqDistance(World.me.wind(pos)) * Main.airResistance;
		speed.accelerateTowards(rest, airForce);
	}

	@Override
	public void endStep() {
		super.endStep();
	}

	@Override
	public void collide(final Entity geometry, final V3D atPos, final V3D referencePoint, final V3D referenceSpeed, final V3D normal, final V3D referenceNormal, final double spin, final double referenceRadius, final double friction, final int soundParam, final byte topologyLevel, final byte passIndex) {
		super.collide(geometry, atPos, referencePoint, referenceSpeed, normal, referenceNormal, spin, referenceRadius, friction, soundParam, topologyLevel, passIndex);
	}

	@Override
	public V3D getProperSpeed() {
		return speed;
	}

	@Override
	public boolean canCollideWith(final SphereEntity o) {
		// Returns false for every other sphere.
		return false;
	}

	@Override
	public void render() {
		final Tex tex = GFX.tex("bedSheet");
		// The texture is bound around the parent's drawing and disabled afterwards.
		tex.enable(0);
		super.render();
		GFX.texDisable();
	}

}
