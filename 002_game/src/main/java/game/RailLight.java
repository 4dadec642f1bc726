package game;

import game.environment.World;

import graphics.GFX;
import graphics.LightUser;

import java.util.LinkedHashSet;
import java.util.Stack;

import mechanics.DestructionListener;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.Compass;
import util.V3D;
import util.V3F;

/**
 * A light that follows the player along a network of connected light rails.
 */
public class RailLight extends Entity implements Placeable, Customizable, DestructionListener, Colorable, LightUser, Linkable,
		StartResettable, SectionMaskListener {
	/** Determines the transformation of the rail light based on the position and characteristics of the connected point. */
	public static interface LightRail extends Linkable {
		/**
		 * Returns the horizontal direction of the light-facing side of this rail.
		 * <p>The returned vector should have a length of 1.
		 * If this direction is interpolated, the interpolated vector should be re-normalized.</p>
		 * @return the horizontal direction of the light-facing side of this rail, relative to its center
		 */
		public double getLightH();
		
		/**
		 * Returns the "vertical" direction of the light-facing side of this rail.
		 * <p>The returned vector should have a length of 1.
		 * If this direction is interpolated, the interpolated vector should be re-normalized.</p>
		 * @return the "vertical" direction of the light-facing side of this rail, relative to its center
		 */
		public double getLightV();
	}
	
	protected static enum Parameters {
		/** The vertical distance up to which the light stays at full strength. */
		VERT_MINOR_RANGE,
		/** The vertical distance at which the light has faded to 0. Set to -1 to disable vertical falloff. */
		VERT_MAJOR_RANGE,
		/** The distance along the rail's "depth" direction up to which the light stays at full strength. */
		DEPTH_MINOR_RANGE,
		/** The distance along the rail's "depth" direction at which the light has faded to 0. Set to -1 to disable this falloff. */
		DEPTH_MAJOR_RANGE,
		/** The distance along the rail's "lateral" direction up to which the light stays at full strength. */
		LAT_MINOR_RANGE,
		/** The distance along the rail's "lateral" direction at which the light has faded to 0. Set to -1 to disable this falloff. */
		LAT_MAJOR_RANGE,
		/** If checked, the light requires an on-event from a linked trigger before turning on. */
		REQUIRE_ON_EVENT,
		/** The priority by which this light is evaluated for. */
		PRIORITY,
		/** Whether the fog color influences this lamp's color. Default: false */
		USE_FOG_COLOR,
		/** Whether to illuminate around the entity's position, or uniformly in a direction. */
		IS_POSITIONAL,
		/** Light strength constant attenuation: 1 */
		CONSTANT_ATTENUATION,
		/** Light strength linear attenuation: x */
		LINEAR_ATTENUATION,
		/** Light strength quadratic attenuation: x² */
		QUADRATIC_ATTENUATION,
		/** The offset of the light from the entity's position. */
		POSITIONAL_OFFSET
	}
	
	/** The initial position of the rail light. */
	V3D startPos;
	/** The rail this light rail is currently connected to. Can be null. */
	LightRail connRail = null;
	/** All rail nodes reachable from the connected rail, used to track the player's position. */
	LightRail[] nodes = null;
	/** The current direction of the light. */
	V3D lightDir;
	/** The current factor of the light. */
	float lightFactor;
	/** The current assigned light index, or -1. */
	int myLight = -1;
	/** Signals that an On event has been received. */
	boolean hasOnEvent;
	/** Set when the game starts. */
	boolean isStarted;
	/** Whether the fog color is multiplied into the light color. Default: false */
	boolean useFogColor;
	/** If true, the light stays off until an On event has been received. */
	boolean requireOnEvent;
	/** The light's priority relative to other lights. Default: 0.95 */
	float lightPriority;
	/** If true, illuminates around the position. */
	private boolean isPositional;
	/** The light's constant attenuation. */
	protected float constant;
	/** The light's linear attenuation. */
	protected float linear;
	/** The light's quadratic attenuation. */
	protected float quadratic;
	/** How much offset of the light's position. */
	protected float posOffset;
	/** The light's offset from the rail along the depth direction, and the falloff ranges in that direction.
	 * A major range of -1 disables the falloff. */
	float depthOff, depthMin, depthMaj;
	/** The light's offset from the rail along the lateral direction, and the falloff ranges in that direction.
	 * A major range of -1 disables the falloff. */
	float latOff, latMin, latMaj;
	/** The light's vertical offset from the rail, and the vertical falloff ranges.
	 * A major range of -1 disables the falloff. */
	float vertOff, vertMin, vertMaj;
	
	/**
	 * Create a rail light at the given point.
	 * @param pos the position to place the rail light at
	 */
	public RailLight(V3D pos) {
		// Each stored-off value is applied again on reset, except the offsets, which start derives
		// from the rail.
		super(pos, 65664);
		startPos = pos.clone();
		
		lightDir = new V3D(0, 0, -1);
		lightFactor = 0;
		
		lightPriority = 0.95f;
		isPositional = false;
		constant = 1;
		linear = 1f / 10000;
		quadratic = 1f / 100000;
		posOffset = 0;

		isStarted = false;
		requireOnEvent = false;
		hasOnEvent = true;
		
		tex = GFX.spr("iconRailLamp");
		World.me.addSectionMaskListener(this);
	}
	
	@Override
	public void transformationChanged(byte mask) {
		// Only bit 1 of the mask re-bases the start position, so reset returns the light to where
		// it was last placed.
		if ((mask & 1) != 0) {
			startPos.set(pos);
		}
	}
	
	@Override
	public void forceEagerEvaluation() {
		// no eager stuff
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
	}
	
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		if (!(other instanceof LightRail)) {
			throw new IllegalArgumentException(this + " can only be connected to a Light Rail!");
		}
		// A light links to at most one rail; a second link is refused instead of silently
		// replacing the first.
		if (connRail != null) {
			throw new IllegalArgumentException(this + " is already connected to a rail!");
		}
		connRail = (LightRail)other;
		connRail.addDestructionListener(this);
	}
	
	@Override
	public void breakLink(Linkable other) {
		if (other == connRail) {
			connRail = null;
		}
		// The destruction listener is removed even when other is not the connected rail.
		other.removeDestructionListener(this);
	}

	@Override
	public void instanceDestroyed(Entity e) {
		assert e == connRail;
		connRail = null;
	}
	
	@Override
	public void instanceRevived(Entity e) {
		// Revive is only expected after instanceDestroyed cleared the link to the same rail.
		assert connRail == null;
		connRail = (LightRail)e;
	}
	
	@Override
	public Linkable[] getLinks() {
		if (connRail == null) {
			return new Linkable[0];
		}
		return new Linkable[] { connRail };
	}
	
	@Override
	public void setLinks(Linkable[] links) {
		// Removes the old listener first so a replaced rail no longer reports its destruction
		// here.
		if (connRail != null) {
			connRail.removeDestructionListener(this);
			connRail = null;
		}
		if (links.length > 0) {
			connRail = (LightRail)links[0];
			connRail.addDestructionListener(this);
		}
	}
	
	/**
	 * Push the given message into this linkable.
	 * @param source the source linkable, may be null if the message originates from the editor
	 * @param message the message object
	 * @return anything, specific to the linkable, may be null
	 */
	@Override
	public Object push(Linkable source, Object message) {
		// Returns true only when the state actually flips; a repeated On or Off returns false.
		if (message == Linkable.DefaultMessage.TriggerOn && !hasOnEvent) {
			hasOnEvent = true;
			return true;
		} else if (message == Linkable.DefaultMessage.TriggerOff && hasOnEvent) {
			hasOnEvent = false;
			return true;
		}
		
		return false;
	}
	
	@Override
	public void sendInitialMessage() {
		// nothing to do
	}
	
	@Override
	public void step() {
		super.step();
		// Nothing is computed before start has collected the nodes or while the light's section is
		// outside the active one.
		if (nodes != null && World.me.getSectionMask().overlaps(getSectionMask())) {
			float currentLightFactor;
			if (hasOnEvent && isStarted) {
				// check for closest node
				V3D target = Player.me.pos;
				// Height differences count three times as much when choosing nodes, e.g. a node 2
				// units above the player is as far as one 6 units away horizontally.
				double VM = 3;
				LightRail cNode = null;
				double cNodeDist = Double.MAX_VALUE;
				for (LightRail n : nodes) {
					V3D np = n.getPosition();
					double dist = Calc.dist(np.x() - target.x(), np.y() - target.y(), (np.z() - target.z()) * VM);
					if (dist < cNodeDist) {
						cNodeDist = dist;
						cNode = n;
					}
				}
				// With an empty node list no node is found and the light fades out.
				if (cNode == null) {
					currentLightFactor = 0;
				} else {
					// find next node
					LightRail nNode = null;
					double nNodeDist = Double.MAX_VALUE;
					for (Linkable l : cNode.getLinks()) {
						if (l instanceof LightRail) {
							V3D lp = l.getPosition();
							double dist = Calc.dist(lp.x() - target.x(), lp.y() - target.y(), (lp.z() - target.z()) * VM);
							// A neighbour at distance exactly 0 from the player is skipped.
							if (dist > 0 && dist < nNodeDist) {
								nNodeDist = dist;
								nNode = (LightRail)l;
							}
						}
					}
					if (nNode == null) {
						currentLightFactor = 0;
					} else {
						// Assumes the two nodes lie at different positions; with equal positions
						// cnDist is 0 and the division yields NaN or infinity.
						double cnDist = cNode.getPosition().distance(nNode.getPosition());
						// actual sub-section
						V3D nNodeDir = nNode.getPosition().clone().sub(cNode.getPosition()).multiply(1 / cnDist);
						V3D ctOffset = target.clone().sub(cNode.getPosition());
						// Clamped so the light stays between the two nodes, e.g. with nodes 10
						// apart a projection of -3 gives 0 and 14 gives 10.
						double proj = Calc.limit(ctOffset.dot(nNodeDir), 0, cnDist);
						
						// 0 at the closest node and 1 at the next, e.g. a projection of 2.5 over
						// 10 gives 0.25.
						double interp = proj / cnDist;

						double interpH = cNode.getLightH() * (1 - interp) + nNode.getLightH() * interp;
						double interpV = cNode.getLightV() * (1 - interp) + nNode.getLightV() * interp;
						// point on the rail segment nearest to the target
						V3D point = cNode.getPosition().clone().add(nNodeDir, proj);
						V3D ddir = new V3D(interpH, interpV, 0).normalize();
						
						// ldir is orthogonal to the depth dir
						V3D ldir = new V3D(-ddir.y(), ddir.x(), 0);
						
						// Reapplies the offsets captured in start, now in the local frame of the
						// interpolated rail direction.
						point.add(ddir, depthOff);
						point.add(ldir, latOff);
						point.p[2] += vertOff;

						// Moves an eighth of the way toward the target each step, so the light
						// glides instead of jumping.
						lightDir.makeAverage(ddir, 0.125);
						pos.makeAverage(point, 0.125);
						
						V3D ptOffset = target.clone().sub(point);
						
						double depthFactor = ptOffset.dot(ddir);
						double latFactor = ptOffset.dot(ldir);
						double vertFactor = ptOffset.z();
						
						if (depthMaj == -1) {
							depthFactor = 1;
						} else {
							// Full strength up to the minor range and zero at the major range,
							// e.g. min 2, max 6, distance 4 gives 0.5.
							depthFactor = Math.min(1, Math.max(0, 1 - (Math.abs(depthFactor) - depthMin) / (depthMaj - depthMin)));
						}
						if (latMaj == -1) {
							latFactor = 1;
						} else {
							latFactor = Math.min(1, Math.max(0, 1 - (Math.abs(latFactor) - latMin) / (latMaj - latMin)));
						}
						if (vertMaj == -1) {
							vertFactor = 1;
						} else {
							vertFactor = Math.min(1, Math.max(0, 1 - (Math.abs(vertFactor) - vertMin) / (vertMaj - vertMin)));
						}
						currentLightFactor = (float) Math.max(0, depthFactor * latFactor * vertFactor);
					}
				}
			} else {
				currentLightFactor = 0;
			}
			// move toward the target factor by at most 0.1 per step
			lightFactor = (float)Calc.limit(lightFactor + Calc.limit(currentLightFactor - lightFactor, -0.1, 0.1), 0d, 1d);
			if (lightFactor > 0) {
				if (myLight == -1) {
					// Only requested once per assignment; a negative result other than -1 leaves
					// no usable light and keeps further requests from being made.
					myLight = GFX.requestLight(this, lightPriority, isPositional ? 1 : 0);
				}
				if (myLight >= 0) {
					defineLight(lightFactor);
				}
			} else
			if (myLight >= 0) {
				freeLight();
			}
		}
	}
	
	@Override
	public void start() {
		if (connRail != null) {
			// visit nodes
			LinkedHashSet<LightRail> coverage = new LinkedHashSet<>();
			Stack<LightRail> unvisited = new Stack<>();
			
			coverage.add(connRail);
			unvisited.push(connRail);
			
			while (!unvisited.isEmpty()) {
				LightRail next = unvisited.pop();
				for (Linkable l : next.getLinks()) {
					if (l instanceof LightRail) {
						if (coverage.add((LightRail)l)) {
							unvisited.push((LightRail)l);
						}
					}
				}
			}
			nodes = coverage.toArray(new LightRail[coverage.size()]); 
			
			double ch = connRail.getLightH();
			double cv = connRail.getLightV();
			
			V3D cp = connRail.getPosition();
			
			// Rotates the placement offset into the rail's frame, e.g. with H 0 and V 1 a light 3
			// units along +y from the rail gets depthOff 3 and latOff 0.
			depthOff = (float)((pos.x() - cp.x()) * ch + (pos.y() - cp.y()) * cv);
			latOff = (float)((pos.x() - cp.x()) * -cv + (pos.y() - cp.y()) * ch);
			vertOff = (float)(pos.z() - connRail.getPosition().z());
		}
		isStarted = true;
		// The editor icon is hidden while running and shown again on reset.
		visible = false;
	}
	
	@Override
	public void reset() {
		pos.set(startPos);
		nodes = null;
		// Without the required On event the light starts on.
		hasOnEvent = !requireOnEvent;
		isStarted = false;
		if (myLight != -1) {
			freeLight();
		}
		lightDir.set(V3D.NEG_Z);
		lightFactor = 0;
		visible = true;
	}
	
	@Override
	public void render() {
		PointSpriteRenderer.me.put3D(pos, 0, tex, (int) image, GFX.WHITE, Compass.CENTER, 1f, 1f, 0);
	}
	
	@Override
	public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
		assert source == World.me;
		// Gives the light index back when the active section no longer overlaps this light.
		if (!newMask.overlaps(sectionMask) && myLight != -1) {
			freeLight();
		}
	}
	
	/** Frees up the current light index with GFX. */
	private void freeLight() {
		GFX.freeLight(myLight, this);
		myLight = -1;
	}
	
	@Override
	public void unassignLight(int index) {
		// Called when the index is taken away, so no free call is made here.
		if (myLight == index) {
			myLight = -1;
		}
	}
	
	private void defineLight(float currentLightFactor) {
		float[] col = color;
		if (useFogColor) {
			col = Calc.multiplyEachOpt(col.clone(), World.me.getFogColor());
		}
		// Scales the color toward black, e.g. a factor of 0.5 halves each component.
		if (currentLightFactor < 1) {
			col = GFX.mix4f(GFX.BLACK, col, currentLightFactor);
		}
		GFX.setLightColor(myLight, this, col);
		// Distance attenuation only applies to positional lights; directional ones keep only the
		// constant term.
		GFX.setLightAttenuation(myLight, this, constant, isPositional ? linear : 0, isPositional ? quadratic : 0);
	}

	/** Computes the light's direction, or its position if the light is positional. */
	@Override
	public void getLightVector(float[] lightVector, int lightIndex) {
		V3F ld = new V3F(lightDir.p, 0);
		ld.normalize();
		// Sets z and then scales the whole vector, tilting the direction below the horizontal
		// plane.
		ld.z(-0.57735026F).multiply(0.86602545F);
		
		if (isPositional) {
			ld.multiply(posOffset)
			.add((float)pos.p[0], (float)pos.p[1], (float)pos.p[2]);
		} else {
			ld.reverse();
		}
		lightVector[0] = ld.x();
		lightVector[1] = ld.y();
		lightVector[2] = ld.z();
	}
	
	/**
	 * Set the parameter's value. Unknown parameters are ignored.
	 * @param propertyName the parameter name enum
	 * @param value the value to store
	 */
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.PRIORITY) {
			lightPriority = (float)value;
		} else
		if (propertyName == Parameters.USE_FOG_COLOR) {
			useFogColor = (boolean)value;
		} else
		if (propertyName == Parameters.REQUIRE_ON_EVENT) {
			requireOnEvent = (boolean)value;
			// Changing the requirement also resets the current On state to match it.
			hasOnEvent = !requireOnEvent;
		} else
		if (propertyName == Parameters.DEPTH_MINOR_RANGE) {
			depthMin = (float)value;
		} else
		if (propertyName == Parameters.DEPTH_MAJOR_RANGE) {
			depthMaj = (float)value;
		} else
		if (propertyName == Parameters.LAT_MINOR_RANGE) {
			latMin = (float)value;
		} else
		if (propertyName == Parameters.LAT_MAJOR_RANGE) {
			latMaj = (float)value;
		} else
		if (propertyName == Parameters.VERT_MINOR_RANGE) {
			vertMin = (float)value;
		} else
		if (propertyName == Parameters.VERT_MAJOR_RANGE) {
			vertMaj = (float)value;
		} else
		if (propertyName == Parameters.IS_POSITIONAL) {
			isPositional = (boolean)value;
		} else
		if (propertyName == Parameters.CONSTANT_ATTENUATION) {
			constant = (float)value;
		} else
		if (propertyName == Parameters.LINEAR_ATTENUATION) {
			linear = (float)value;
		} else
		if (propertyName == Parameters.QUADRATIC_ATTENUATION) {
			quadratic = (float)value;
		} else
		if (propertyName == Parameters.POSITIONAL_OFFSET) {
			posOffset = (float)value;
		}
	}

	/**
	 * Returns the parameter's value.
	 * @param propertyName the parameter name enum
	 * @return the value, may be null if the parameter doesn't exist
	 */
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.PRIORITY) {
			return lightPriority;
		} else
		if (propertyName == Parameters.USE_FOG_COLOR) {
			return useFogColor;
		} else
		if (propertyName == Parameters.REQUIRE_ON_EVENT) {
			return requireOnEvent;
		} else
		if (propertyName == Parameters.DEPTH_MINOR_RANGE) {
			return depthMin;
		} else
		if (propertyName == Parameters.DEPTH_MAJOR_RANGE) {
			return depthMaj;
		} else
		if (propertyName == Parameters.LAT_MINOR_RANGE) {
			return latMin;
		} else
		if (propertyName == Parameters.LAT_MAJOR_RANGE) {
			return latMaj;
		} else
		if (propertyName == Parameters.VERT_MINOR_RANGE) {
			return vertMin;
		} else
		if (propertyName == Parameters.VERT_MAJOR_RANGE) {
			return vertMaj;
		} else
		if (propertyName == Parameters.IS_POSITIONAL) {
			return isPositional;
		} else
		if (propertyName == Parameters.CONSTANT_ATTENUATION) {
			return constant;
		} else
		if (propertyName == Parameters.LINEAR_ATTENUATION) {
			return linear;
		} else
		if (propertyName == Parameters.QUADRATIC_ATTENUATION) {
			return quadratic;
		} else
		if (propertyName == Parameters.POSITIONAL_OFFSET) {
			return posOffset;
		}
		
		return null;
	}

	/**
	 * Tests if the given parameter is enabled and thus manipulatable by the editor.
	 * @param propertyName the parameter name enum
	 * @return true if manipulatable, false otherwise
	 */
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		// These values only affect positional lights, so the editor disables them otherwise.
		if (propertyName == Parameters.POSITIONAL_OFFSET
		|| propertyName == Parameters.QUADRATIC_ATTENUATION
		|| propertyName == Parameters.LINEAR_ATTENUATION) {
			return isPositional;
		}
		return true;
	}
	
	/**
	 * Retrieve an enum of a custom parameters which can be set on this object.
	 * @return the parameter names array or null if there aren't any parameters for this object
	 */
	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
}
