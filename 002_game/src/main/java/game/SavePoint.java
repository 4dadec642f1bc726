/*
 * Runs a placeable save point that moves through four states each step: disabled, enabling,
 * enabled and disabling. Trigger pushes and the world's global save-point switch drive the state,
 * and a per-type SavePointImpl animates the base, places the ball and builds render units. When
 * the living player comes within saveDistance of the ball of an enabled point, links get
 * TriggerOn, a hittable AuxTarget may be spawned, and the ball and a borrowed light brighten;
 * leaving range sends TriggerOff. Striking the target retriggers the links, snapshots a SaveState,
 * and opens the save dialog 23 steps later. The impl and glow renderer exist only while the
 * point's section overlaps the world section mask, and render units are rebuilt lazily from the
 * renderUnitsOutdated bitmask.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolObjMesh;
import game.environment.World;
import game.esoteric.Checkpoint;
import game.esoteric.PlayerLifeRefiller;
import game.particles.Smoke;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.BlendMode;
import graphics.GFX;
import graphics.LightUser;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Model;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.Obstruction;
import mechanics.PN;
import mechanics.SavePointI;
import mechanics.SaveState;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import menu.MenuMan;
import menu.MenuScreen;
import menu.SaveGameDialogScreen;

import util.Calc;
import util.V3D;
import util.V3F;

/**
 * The editor interfaces let the world configure, wire and reset the point, and
 * RenderUnitOwner.Mixed means geometry comes both from batched render units and from
 * renderBatchlessGeometry.
 */
@Linkable.HelpText("Trigger inputs will enable or disable the save point.\n"
		+ "ON event is dispatched to outputs when the player becomes in range of an enabled save point.\n"
		+ "OFF event is dispatched when the player ceases to satisfy this condition.\n"
		+ "In addition, OFF immediately followed by ON is dispatched if the player strikes the orbuculum "
		+ "while the condition is satisfied.")
public class SavePoint extends
	FreeRotateableImpl implements Placeable,
	FreeRotateable, Customizable, Linkable, StartResettable, SectionMaskListener, LightUser,
	AttackTarget.HitListener, RenderUnitOwner.Mixed, SavePointI {
// .IMPLEMENTATION
	public static final float US_BALL_SCALE = 0.333f;
	/**
	 * The cycle runs DISABLED, ENABLING, ENABLED, DISABLING, back to DISABLED. The two
	 * transitional states last as long as impl.open() or impl.close() keep returning false.
	 */
	private final static byte
		ST_DISABLED = 0,
		ST_ENABLING = 1,
		ST_ENABLED = 2,
		ST_DISABLING = 3;
	/**
	 * In step, only brightness above ENABLED_BRIGHTNESS acquires a dynamic light, so the in-range
	 * value (0.5) and the hit flash (1) light the scene while plain enabled (0.25) does not.
	 */
	static final float
		ENABLED_BRIGHTNESS = 0.25f,
		ENABLED_AND_IN_RANGE_BRIGHTNESS = 0.5f;
	
	/**
	 * Keys for get/setParameterValue; CHAIN_LENGTH is reported as enabled only for the WINCH type.
	 */
	public enum Parameters {
		TYPE, START_DISABLED,
		CHAIN_LENGTH,
		SAVE_DISTANCE, ONLY_FLASH_ON_SAVE
	}

	/**
	 * Each constant names a base mesh, a collision mesh, the impl class built by impl(), and extra
	 * models that preload() warms. PLAIN has no meshes, so spawnBaseModel leaves baseModel null
	 * for it.
	 */
	public enum SavePointType {
		WINCH(
			"savePointWinchBase.obj",
			"savePointWinchBaseCollisions.obj",
			WinchImpl.class,
			WinchImpl.DOOR_MODEL_FNAME, WinchImpl.AXLE_MODEL_FNAME, WinchImpl.CHAIN_MODEL_FNAME
		),
		PEDESTAL(
			"savePointPedestalBase.obj",
			"savePointPedestalBaseCollisions.obj",
			PedestalImpl.class,
			PedestalImpl.LID_MODEL_FNAME
		),
		ORNAMENTAL(
			"savePointOrnamentalBase.obj",
			"savePointOrnamentalBaseCollisions.obj",
			OrnamentalImpl.class,
			OrnamentalImpl.DRAPED_MODEL_FNAME, OrnamentalImpl.FOLDED_MODEL_FNAME
		),
		CLAW(
			"savePointClawBase.obj",
			"savePointClawBaseCollisions.obj",
			ClawImpl.class,
			ClawImpl.BUCKET_MODEL_FNAME, ClawImpl.LEVER_MODEL_FNAME
		),
		SHRUB(
			"savePointShrubBase.obj",
			"savePointShrubBaseCollisions.obj",
			ShrubImpl.class,
			ShrubImpl.LEAVES_MODEL_FNAME
		),
		PLAIN(
			null, null, PlainImpl.class
		);
		
		public final String
			baseModel,
			collisionModel;
		final Class<? extends SavePointImpl>
			implClass;
		final String[]
			additionalModels;
		/**
		 * Cleared by the first preload() so later calls on the same constant do nothing.
		 */
		private boolean
			uninitd = true;
		SavePointType(String baseModel, String collisionModel,
			Class<? extends SavePointImpl> implClass, String... additionalModels) {
			this.baseModel = baseModel;
			this.collisionModel = collisionModel;
			this.implClass = implClass;
			this.additionalModels = additionalModels;
		}
		
		/**
		 * The impls are non-static inner classes, so their no-argument constructors compile to
		 * constructors taking the enclosing SavePoint; that is why the lookup passes
		 * SavePoint.class. Any reflection failure is rethrown unchecked.
		 */
		SavePointImpl impl(SavePoint instance) {
			try {
				return implClass.getConstructor(SavePoint.class).newInstance(instance);
			}
			catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * Forces class initialisation of the impl and GlowRenderer and loads every model once,
		 * ahead of first use. It is reached through forceEagerEvaluationExt, and a missing class
		 * is only printed.
		 */
		public void preload() {
			if (uninitd) {
				try {
					Class.forName(implClass.getName(), true, implClass.getClassLoader());
					Class.forName(GlowRenderer.class.getName(), true, GlowRenderer.class.getClassLoader());
				}
				catch(ClassNotFoundException e) {
					e.printStackTrace();
				}
				if (baseModel != null) Model.get(baseModel);
				if (collisionModel != null) Model.get(collisionModel);
				for (String fileName: additionalModels) Model.get(fileName);
				uninitd = false;
			}
		}
		
	}

	/**
	 * Opens two doors and then lowers the ball on a physically simulated chain of TailLinks.
	 * Doors, axle, chain model and ball are batched render units, and the dangling chain itself is
	 * drawn in renderBatchlessGeometry.
	 */
	class WinchImpl implements SavePointImpl {
		final static String
			DOOR_MODEL_FNAME = "savePointWinchDoor.obj",
			AXLE_MODEL_FNAME = "savePointWinchAxle.obj",
			CHAIN_MODEL_FNAME = "savePointWinchChain.obj";
		final static float
			CHAIN_LINK_WIDTH = 0.1f,
			CHAIN_LINK_LENGTH = 0.1667f;
		/**
		 * M_CHAIN_EXTEND and M_BALL_POS both have the value 2, so setting either flag selects both
		 * the chain and the ball branches in validateRenderUnits.
		 */
		final static byte
			M_DOOR_ANGLE = 1,
			M_CHAIN_EXTEND = 2,
			M_BALL_POS = 2;
		/**
		 * open() adds PI/60 per step, so the doors need 15 steps to swing fully open.
		 */
		final static float
			MAX_DOOR_ANGLE = (float)(Math.PI / 4);
		/**
		 * Offsets in model units; genMatrix and getBallBasePos multiply them by xScale.
		 */
		final V3F
			DOOR_E_POS = new V3F(
				0.7f,
				0.25f,
				-0.6f
			),
			DOOR_W_POS = new V3F(
				-0.7f,
				0.25f,
				-0.6f
			),
			AXLE_POS = new V3F(
				0,
				-0.45f,
				-0.5f
			),
			BALL_BASE_POS = new V3F(
				0,
				0.25f,
				-0.825f
			);
		
		Model
			doorModel = StaticModel.procureStaticModel(DOOR_MODEL_FNAME),
			axleModel = StaticModel.procureStaticModel(AXLE_MODEL_FNAME),
			chainModel = StaticModel.procureStaticModel(CHAIN_MODEL_FNAME);
		/**
		 * chainExtend drives the axle spin and texture scroll; chainFallSp grows by gravity plus
		 * 0.1 each opening step.
		 */
		float
			doorAngle,
			chainExtend, chainFallSp;
		SphereEntity
			linkAttachmentPoint;
		TailLink[] chainLinks;
		/**
		 * Damps chain sounds: each clank adds to it, it falls by one per step, and it is
		 * subtracted from the next impact strength.
		 */
		int
			noiseBuffer;
		
		/**
		 * Built by type.impl() after start or sectionChanged has set state, so an already enabled
		 * point starts with open doors and a pre-extended chain.
		 */
		public WinchImpl() {
			doorAngle = SavePoint.this.isEnabledOrEnabling() ? MAX_DOOR_ANGLE : 0;
			if (SavePoint.this.isEnabledOrEnabling()) spawnLinks(true);
			noiseBuffer = 0;
		}
		
		/**
		 * Example with the defaults maxChainLength 64 and xScale 32: 0.3334*32 is 10.67, 64/10.67
		 * rounds up to 6, and (16+6)/3 in integer division gives 7 links of length 64/7, about
		 * 9.14 each.
		 */
		void spawnLinks(boolean preExtended) {
			noiseBuffer = 0;
			// Callers must destroy any existing chain first; stateChanged and the constructor
			// spawn only when chainLinks is null.
			assert chainLinks == null: "'links' must be null here!";
			int numLinks = (16 + (int)Math.ceil((double)SavePoint.this.maxChainLength /
													   (0.3334f * SavePoint.this.xScale))) / 3;
			chainLinks = new TailLink[numLinks];
			chainFallSp = 0;
			chainExtend = preExtended ? SavePoint.this.maxChainLength : 0;
			renderUnitsOutdated |= M_CHAIN_EXTEND;
			renderUnitsOutdated |= M_CHAIN_EXTEND;

			// The first link hangs from this massless, invisible, gravity-free sphere at the
			// ball's rest position, which simulateLinks re-pins every step.
			V3D basePos = getBallBasePos();
			linkAttachmentPoint = new SphereEntity(basePos);
			linkAttachmentPoint.radius = 1;
			linkAttachmentPoint.scale = 1;
			linkAttachmentPoint.mass = 0;
			linkAttachmentPoint.visible = false;
			linkAttachmentPoint.gravity = V3D.ZERO;

			// The chainLinks array is passed in, and the loop below reads every one of its slots
			// after this call.
			new TailLink(
				basePos.clone().add(0, 0, -1), 0,
				chainLinks,
				SavePoint.this.getDepth() - 1,
				SavePoint.this.maxChainLength / numLinks,
				CHAIN_LINK_WIDTH * SavePoint.this.xScale,
				1,
				null, null, linkAttachmentPoint,
				false, false
			);
			// A pre-extended chain is laid straight down along -z at segment spacing. Otherwise
			// every link except the last starts at the base with a random offset of up to 16 units
			// so the chain tumbles out, and the ball link sits exactly at the base.
			for(int i = 0; i < numLinks; ++i) {
				TailLink l = chainLinks[i];
				l.canCollideWithSphereEntities = true;
				l.friction *= 0.15;
				l.pos.set(basePos);
				if (preExtended) l.pos.p[2] -= i * SavePoint.this.maxChainLength / numLinks;
				else if (i < numLinks - 1) l.pos.add(
					V3D.fastRandom(),
					Math.random() * 16
				);
			}
			// With xScale 32 this is about 10.66, matching the radius of the drawn ball.
			chainLinks[numLinks - 1].radius = US_BALL_SCALE * SavePoint.this.xScale;
		}
		
		/**
		 * With no chain it only clears noiseBuffer.
		 */
		void destroyLinks() {
			noiseBuffer = 0;
			if (chainLinks != null) {
				for(TailLink t: chainLinks) t.destroy();
				chainExtend = 0;
				chainLinks = null;
				linkAttachmentPoint.destroy();
				linkAttachmentPoint = null;
				renderUnitsOutdated |= M_CHAIN_EXTEND;
				renderUnitsOutdated |= M_CHAIN_EXTEND;
			}
		}
		
		/**
		 * Called every step from SavePoint.step. It pins the first link to the anchor, runs string
		 * physics per link, and rebuilds each link's frame: z points from its predecessor, and x
		 * and y complete it. renderBatchlessGeometry uses that frame.
		 */
		void simulateLinks() {
			if (noiseBuffer > 0) --noiseBuffer;
			if (chainLinks != null) {
				chainLinks[0].updatePosition(
					linkAttachmentPoint.pos.x(),
					linkAttachmentPoint.pos.y(),
					linkAttachmentPoint.pos.z()
				);
				for(TailLink l: chainLinks) {
					final double prevSpeedZ = l.speed.z();
					l.stringPhysics();
					Entity pred = l.prev;
					if (pred == null) pred = l.parentObject;
					l.z.set(l.pos).sub(pred.pos);
					l.z.normalize();
					// set(V3D.X) runs before the argument is evaluated, so the dot product uses
					// the world X axis itself; this projects X off z, giving an x axis
					// perpendicular to the link.
					l.x.set(V3D.X).add(l.z, -l.z.dot(l.x)).normalize();
					l.y.setCross(l.z, l.x);
                    
                    // Captured after stringPhysics, so the difference measured after the player
                    // collision is the velocity change the collision caused.
                    final double oldSpeedX = l.speed.x();
                    final double oldSpeedY = l.speed.y();
                    final double oldSpeedZ = l.speed.z();
					if (l.collisionSphereEntity(Player.me)) {
						// Example: a speed change of 6 with an empty buffer plays at volume 0.75
						// and pitch about 1.2, then adds 12 to noiseBuffer, so an immediate second
						// clank needs a change above 16.
						double delta = Calc.dist(l.speed.x(), l.speed.y(), l.speed.z(), oldSpeedX, oldSpeedY, oldSpeedZ);
						delta -= noiseBuffer;
						if (delta > 4) {
							Audio.play(
								"chain" + ((int)(1 + 3 * Math.random())),
								getBallPos(), Math.min(delta / 8, 1),
								SavePoint.this.speed, Math.min(0.45 + delta / 8, 1.95) + 0.1 * Math.random()
							);
							noiseBuffer += 2 * delta;
						}
					}
					else if (l.tailIndex == chainLinks.length - 1) {
						double delta = l.speed.z() - prevSpeedZ;
						delta -= noiseBuffer;
						if (delta > 1) {
							Audio.play(
								"chain" + ((int)(1 + 3 * Math.random())),
								getBallPos(), Math.min(delta / 2, 1),
								SavePoint.this.speed, Math.min(0.45 + delta / 2, 1.95) + 0.1 * Math.random()
							);
							noiseBuffer += 4 * delta;
						}
					}
				}
				renderUnitsOutdated |= M_CHAIN_EXTEND;
			}
		}
		
		@Override
		public V3D getBallPos() {
			if (chainLinks == null) return getBallBasePos();
			return chainLinks[chainLinks.length - 1].pos.clone();
		}
		
		/**
		 * BALL_BASE_POS expressed along the entity axes and scaled by xScale; with xScale 32 the z
		 * offset is -26.4.
		 */
		V3D getBallBasePos() {
			return SavePoint.this.pos.clone()
								 .add(SavePoint.this.x, SavePoint.this.xScale * BALL_BASE_POS.x())
								 .add(SavePoint.this.y, SavePoint.this.xScale * BALL_BASE_POS.y())
								 .add(SavePoint.this.z, SavePoint.this.xScale * BALL_BASE_POS.z());
		}

		@Override
		public void stateChanged() {
			if (SavePoint.this.state == ST_ENABLING) {
				Audio.play("shipDoor", getBallPos(), 1, SavePoint.this.speed,
						   0.95 + 0.1 * Math.random());
				spawnLinks(false);
				// The winch loop starts silent; open() and close() raise its volume and pitch
				// through Audio.update as the chain moves.
				Audio.loop("machineChain", SavePoint.this.pos, 0, SavePoint.this.speed, 1);
				Audio.play("relay1", getBallPos(), 0.5, SavePoint.this.speed, 0.95 + 0.1 * Math.random());
			}
			else if (SavePoint.this.state == ST_DISABLING) {
				// Undoes the collision listener that open() adds once the doors are fully open;
				// from ENABLED the chain always exists.
				World.me.removeCollisionListener(chainLinks[chainLinks.length - 1]);
				Audio.loop("machineChain", SavePoint.this.pos, 0, SavePoint.this.speed, 1);
				Audio.play("relay1", getBallPos(), 0.5, SavePoint.this.speed, 1.15 + 0.1 * Math.random());
			}
			else if (SavePoint.this.state == ST_ENABLED) {
				if (doorAngle != MAX_DOOR_ANGLE) {
					doorAngle = MAX_DOOR_ANGLE;
					renderUnitsOutdated |= M_DOOR_ANGLE;
				}
				// Reached when the state is snapped without animation, such as on the first step
				// or on entering the section.
				if (chainLinks == null) spawnLinks(true);
			}
			else if (SavePoint.this.state == ST_DISABLED) {
				if (doorAngle != 0) {
					doorAngle = 0;
					renderUnitsOutdated |= M_DOOR_ANGLE;
				}
				if (chainLinks != null) destroyLinks();
			}
		}
		
		@Override
		public boolean open() {
			boolean ok = true;
			if (doorAngle < MAX_DOOR_ANGLE) {
				doorAngle += (float)(Math.PI / 60);
				if (doorAngle >= MAX_DOOR_ANGLE) {
					doorAngle = MAX_DOOR_ANGLE;
					Audio.play("click3", getBallPos(), 0.5, SavePoint.this.speed,
							   1.2 + 0.1 * Math.random());
					World.me.addCollisionListener(chainLinks[chainLinks.length - 1]);
				}
				else ok = false;
				renderUnitsOutdated |= M_DOOR_ANGLE;
			}
			// This length only animates the axle and chain texture; the links themselves fall
			// under their own physics.
			if (chainExtend < SavePoint.this.maxChainLength) {
				chainFallSp += Main.gravityMagnitude + 0.1;
				chainExtend += chainFallSp;
				if (chainExtend >= SavePoint.this.maxChainLength) {
					chainFallSp = 0;
					chainExtend = SavePoint.this.maxChainLength;
					Audio.stop("machineChain");
					Audio.play("chain" + ((int)(1 + 3 * Math.random())),
							   getBallPos(), 0.8, SavePoint.this.speed, 0.95 + 0.1 * Math.random());
				}
				else {
					Audio.update("machineChain", SavePoint.this.pos, Math.min(1, chainFallSp * 0.1),
								 SavePoint.this.speed, 0.25+ chainFallSp * 0.1);
					ok = false;
				}
				renderUnitsOutdated |= M_CHAIN_EXTEND;
			}
			return ok;
		}
		
		@Override
		public boolean close() {
			if (chainLinks != null && chainLinks[0].maxDist > 0) {
				for(TailLink l: chainLinks) l.maxDist = Math.max(0, l.maxDist - 2.0 / chainLinks.length);
				chainExtend -= 2.0;
				if (chainLinks[0].maxDist <= 0) {
					chainExtend = 0;
					Audio.stop("machineChain");
					Audio.play("shipDoor", getBallPos(), 1, SavePoint.this.speed,
							   0.95 + 0.1 * Math.random());
					Audio.play("relay1", getBallPos(), 0.5, SavePoint.this.speed, 1.45 + 0.1 * Math.random());
					destroyLinks();
				}
				else Audio.update("machineChain", SavePoint.this.pos, 0.5,
						          SavePoint.this.speed, 0.85);
				renderUnitsOutdated |= M_CHAIN_EXTEND;
				return false;
			}
			doorAngle -= (float)(Math.PI / 60);
			if (doorAngle <= 0) {
				doorAngle = 0;
				Audio.play("click3", getBallPos(), 0.5, SavePoint.this.speed,
						   1.2 + 0.1 * Math.random());
				return true;
			}
			renderUnitsOutdated |= M_DOOR_ANGLE;
			return false;
		}

		@Override
		public void validateRenderUnits() {
			if (renderUnitsOutdated != 0) {
				final OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;
				if (renderUnits == null) renderUnits = new RenderUnit[5][];
				int n = 0;
				final boolean
					door = (renderUnitsOutdated & M_DOOR_ANGLE) != 0,
					chain = (renderUnitsOutdated & M_CHAIN_EXTEND) != 0,
					ball = (renderUnitsOutdated & M_BALL_POS) != 0;
				if (door) n += 2;
				if (chain) n += 2;
				if (ball) ++n;
				final MatrixStack mvm = genMatrix(n);
				
				for(int i = 1; i < n; ++i) mvm.push();
				
				if (door) {
					mvm.translatef(DOOR_E_POS.p[0], DOOR_E_POS.p[1], DOOR_E_POS.p[2]);
					mvm.rotatef(-doorAngle, 0, 1, 0);
					if (renderUnits[0] == null) renderUnits[0] = otb.putModel(
						SavePoint.this, doorModel,
						true, mvm, null
					);
					else RenderUnit.setTransformation(
						renderUnits[0], mvm, null,
						doorModel.getFaceMaterials(), null
					);
					mvm.pop();
					mvm.translatef(DOOR_W_POS.p[0], DOOR_W_POS.p[1], DOOR_W_POS.p[2]);
					mvm.rotatef(doorAngle, 0, 1, 0);
					// The west door reuses the east door's model, mirrored by a half turn about z.
					mvm.rotatef(3.1415926535f, 0, 0, 1);
					if (renderUnits[1] == null) renderUnits[1] = otb.putModel(
						SavePoint.this, doorModel,
						true, mvm, null
					);
					else RenderUnit.setTransformation(
						renderUnits[1], mvm, null,
						doorModel.getFaceMaterials(), null
					);
					// Pops only when a later part still needs a fresh copy of the base matrix.
					if (chain || ball) mvm.pop();
				}
				if (chain) {
					mvm.pop();
					mvm.translatef(AXLE_POS.p[0], AXLE_POS.p[1], AXLE_POS.p[2]);
					mvm.push();
					// Spins the axle 10 degrees per unit of chain; 0.017453292 converts degrees to
					// radians, so a chain of 64 gives 640 degrees.
					if (chainExtend != 0) mvm.rotatef(-chainExtend * 10 * 0.017453292f, 1, 0, 0);
					if (renderUnits[2] == null) renderUnits[2] = otb.putModel(
						SavePoint.this, axleModel,
						true, mvm, null
					);
					else RenderUnit.setTransformation(
						renderUnits[2], mvm, null,
						axleModel.getFaceMaterials(), null
					);
					mvm.pop();
					final Material chainMat = OpaqueGeometryBatcher.genMaterial(GFX.tex("chainLink"), 0);
					chainMat.doubleSided = true;
					final MatrixStack chainTex = new MatrixStack(1, "SavePointChainTex");
					// Scrolls the chain texture by the extended length in link lengths;
					// 64/(32*0.1667) is about 12 links.
					chainTex.translatef(0, -chainExtend / (xScale * CHAIN_LINK_LENGTH), 0);
					if (renderUnits[3] == null) renderUnits[3] = new RenderUnit[] {otb.putModel(
						SavePoint.this, chainModel,
						true, chainMat, null,
						mvm, chainTex
					)};
					else renderUnits[3][0].setTransformation(mvm, chainTex, chainMat, null);
					if (ball) mvm.pop();
				}
				if (ball) {
					// Without a chain the ball rests at its base offset in model space. Otherwise
					// it is placed in world space at the last link, with the matrix reset and
					// rescaled by xScale before genBall applies US_BALL_SCALE.
					if (chainLinks == null) {
						mvm.translatef(BALL_BASE_POS.p[0], BALL_BASE_POS.p[1], BALL_BASE_POS.p[2]);
						SavePoint.this.genBall(mvm, 4);
					}
					else {
						mvm.identity();
						final TailLink end = chainLinks[chainLinks.length - 1];
						mvm.translated(end.pos.x(), end.pos.y(), end.pos.z());
						mvm.scalef(xScale, xScale, xScale);
						SavePoint.this.genBall(mvm, 4);
					}
				}

				renderUnitsOutdated = 0;
			}
		}

		@Override
		public void renderBatchlessGeometry() {
			GL2 gl = GFX.gl;
			if (chainLinks != null) {
				gl.glEnable(GL2.GL_ALPHA_TEST);
				gl.glDisable(GL2.GL_CULL_FACE);
				gl.glColor3fv(GFX.WHITE, 0);
				
				// The chain is drawn as two crossed textured strips along the simulated links.
				GFX.tex("chainLink").enable(0);
				
				final float
					r = xScale * CHAIN_LINK_WIDTH / 2;
				final SphereEntity firstLink = chainLinks[0];
                // Attachment point at z -0.325 in model units, above the ball's rest position.
                final V3D
                    apos = SavePoint.this.pos.clone()
                        .add(SavePoint.this.x, SavePoint.this.xScale * BALL_BASE_POS.x())
                        .add(SavePoint.this.y, SavePoint.this.xScale * BALL_BASE_POS.y())
                        .add(SavePoint.this.z, SavePoint.this.xScale * -0.325);
				gl.glBegin(GL2.GL_TRIANGLE_STRIP);
				float ty = 0;
				for(int i = chainLinks.length - 1; i >= 0; --i) {
					final TailLink l = chainLinks[i];
					gl.glNormal3d(-l.z.x(), -l.z.y(), -l.z.z());
					
					gl.glTexCoord2f(0, ty);
					gl.glVertex3d(
						l.pos.x() - r * l.x.x(),
						l.pos.y() - r * l.x.y(),
						l.pos.z() - r * l.x.z()
					);
					gl.glTexCoord2f(1, ty);
					gl.glVertex3d(
						l.pos.x() + r * l.x.x(),
						l.pos.y() + r * l.x.y(),
						l.pos.z() + r * l.x.z()
					);
					
					// Example: a segment of 9.14 over a link length of 0.1667*32 (5.33) repeats
					// the texture about 1.71 times.
					ty += l.maxDist / (CHAIN_LINK_LENGTH * xScale);
				}
				// final segment up to the chain's attachment point on the winch,
				// using the normal of the first link
                ty += (-0.325 - BALL_BASE_POS.z()) / CHAIN_LINK_LENGTH;
				gl.glNormal3d(-firstLink.z.x(), -firstLink.z.y(), -firstLink.z.z());
				gl.glTexCoord2f(0, ty);
				gl.glVertex3d(
					apos.x() - r * firstLink.x.x(),
					apos.y() - r * firstLink.x.y(),
					apos.z() - r * firstLink.x.z()
				);
				gl.glTexCoord2f(1, ty);
				gl.glVertex3d(
					apos.x() + r * firstLink.x.x(),
					apos.y() + r * firstLink.x.y(),
					apos.z() + r * firstLink.x.z()
				);
				gl.glEnd();
				
				// now the same spiel yet again but offset by half a texture coordinate,
				// making a plus sign around the chain:
				gl.glBegin(GL2.GL_TRIANGLE_STRIP);
				// Starting at 0.5 offsets this strip's links by half a texture repeat from the
				// first strip.
				ty = 0.5f;
				for(int i = chainLinks.length - 1; i >= 0; --i) {
					final TailLink l = chainLinks[i];
					gl.glNormal3d(-l.z.x(), -l.z.y(), -l.z.z());
					
					gl.glTexCoord2f(0, ty);
					gl.glVertex3d(
						l.pos.x() - r * l.y.x(),
						l.pos.y() - r * l.y.y(),
						l.pos.z() - r * l.y.z()
					);
					gl.glTexCoord2f(1, ty);
					gl.glVertex3d(
						l.pos.x() + r * l.y.x(),
						l.pos.y() + r * l.y.y(),
						l.pos.z() + r * l.y.z()
					);
					
					ty += l.maxDist / (CHAIN_LINK_LENGTH * xScale);
				}
                ty += (-0.325 - BALL_BASE_POS.z()) / CHAIN_LINK_LENGTH;
				gl.glNormal3d(-firstLink.z.x(), -firstLink.z.y(), -firstLink.z.z());
				gl.glTexCoord2f(0, ty);
				gl.glVertex3d(
					apos.x() - r * firstLink.y.x(),
					apos.y() - r * firstLink.y.y(),
					apos.z() - r * firstLink.y.z()
				);
				gl.glTexCoord2f(1, ty);
				gl.glVertex3d(
					apos.x() + r * firstLink.y.x(),
					apos.y() + r * firstLink.y.y(),
					apos.z() + r * firstLink.y.z()
				);
				gl.glEnd();
				GFX.texDisable();
				gl.glEnable(GL2.GL_CULL_FACE);
				gl.glDisable(GL2.GL_ALPHA_TEST);
			}
		}

		@Override
		public void destroy() {
			Audio.stop("machineChain");
			StaticModel.releaseStaticModel(doorModel);
			StaticModel.releaseStaticModel(axleModel);
			StaticModel.releaseStaticModel(chainModel);
			destroyLinks();
		}

		/**
		 * Gives the impulse to the last four links, falling from full strength at the ball to a
		 * quarter, so the chain swings as a whole; it requires a spawned chain.
		 */
		public void hitBall(V3D impulse, double multiplicator) {
			chainLinks[chainLinks.length - 1].speed.set(impulse).multiply(multiplicator);
			if (chainLinks.length > 1)
				chainLinks[chainLinks.length - 2].speed.set(impulse).multiply(multiplicator * .75);
			if (chainLinks.length > 2)
				chainLinks[chainLinks.length - 3].speed.set(impulse).multiply(multiplicator * .5);
			if (chainLinks.length > 3)
				chainLinks[chainLinks.length - 4].speed.set(impulse).multiply(multiplicator * .25);
		}

	}
	
	/**
	 * Swings a lid about the x axis over the ball with eased angular speed.
	 */
	class PedestalImpl implements SavePointImpl {
		final static String
			LID_MODEL_FNAME = "savePointPedestalLid.obj";
		/**
		 * MAX_LID_ANGLE is about 165.6 degrees.
		 */
		final static float
			BALL_Z = 0.6875f,
			MAX_LID_ANGLE = 2.8902655f;
		final static byte
			M_BALL = 1,
			M_LID = 2;
		
		Model
			lidModel;
		float
			lidAngle, lidAngleSp = 0;
		
		public PedestalImpl() {
			lidModel = StaticModel.procureStaticModel(LID_MODEL_FNAME);
			// The lid starts fully open if the point is already enabled.
			lidAngle = shouldEnable() ? MAX_LID_ANGLE : 0;
		}
		
		@Override
		public V3D getBallPos() {
			return SavePoint.this.pos.clone().add(SavePoint.this.z, SavePoint.this.xScale * BALL_Z);
		}

		@Override
		public void stateChanged() {
			if (state == ST_DISABLING || state == ST_ENABLING) {
				final V3D ballPos = getBallPos();
				Audio.play("valveCrank", ballPos, 0.33, SavePoint.this.speed,
						   0.95 + 0.1 * Math.random());
				// Initial push of MAX_LID_ANGLE/400, about 0.0072 rad per step, in the direction
				// of travel.
				lidAngleSp = (shouldEnable() ? 1 : -1) * MAX_LID_ANGLE / 400;
			}
			else if (state == ST_ENABLED) {
				lidAngleSp = 0;
				if (lidAngle != MAX_LID_ANGLE) {
					lidAngle = MAX_LID_ANGLE;
					renderUnitsOutdated |= M_LID;
				}
			}
			else if (state == ST_DISABLED) {
				lidAngleSp = 0;
				if (lidAngle != 0) {
					lidAngle = 0;
					renderUnitsOutdated |= M_LID;
				}
			}
		}

		@Override
		public boolean open() {
			renderUnitsOutdated |= M_LID;
			if (lidAngle < MAX_LID_ANGLE/2) {
				lidAngleSp += MAX_LID_ANGLE / 200;
			}
			else {
				lidAngleSp -= MAX_LID_ANGLE / 200;
			}
			lidAngle += lidAngleSp;
			if (lidAngle >= MAX_LID_ANGLE) {
				lidAngle = MAX_LID_ANGLE;
				lidAngleSp = 0;
				Audio.play("click3", getBallPos(), 0.5, SavePoint.this.speed,
						   1.2 + 0.1 * Math.random());
				return true;
			}
			return false;
		}

		@Override
		public boolean close() {
			renderUnitsOutdated |= M_LID;
			if (lidAngle > MAX_LID_ANGLE/2) {
				lidAngleSp -= MAX_LID_ANGLE / 200;
			}
			else {
				lidAngleSp += MAX_LID_ANGLE / 200;
			}
			lidAngle += lidAngleSp;
			if (lidAngle <= 0) {
				lidAngle = 0;
				lidAngleSp = 0;
				Audio.play("click3", getBallPos(), 0.5, SavePoint.this.speed,
						   1.2 + 0.1 * Math.random());
				return true;
			}
			return false;
		}

		@Override
		public void validateRenderUnits() {
			if (renderUnitsOutdated != 0) {
				final OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;
				if (renderUnits == null) renderUnits = new RenderUnit[2][];
				int n = 0;
				final boolean
					ball = (renderUnitsOutdated & M_BALL) != 0,
					lid = (renderUnitsOutdated & M_LID) != 0;
				if (ball) ++n;
				if (lid) ++n;
				final MatrixStack mvm = genMatrix(n);
				
				mvm.translatef(0, 0, BALL_Z);
				if (ball) {
					// genBall scales the matrix, so push and pop keep that scale out of the lid's
					// transform.
					if (lid) mvm.push();
					SavePoint.this.genBall(mvm, 0);
					if (lid) mvm.pop();
				}
				if (lid) {
					mvm.rotatef(lidAngle, 1, 0, 0);
					if (renderUnits[1] == null) renderUnits[1] = otb.putModel(
						SavePoint.this, lidModel,
						true, mvm, null
					);
					else RenderUnit.setTransformation(
						renderUnits[1], mvm, null,
						lidModel.getFaceMaterials(), null
					);
				}

				renderUnitsOutdated = 0;
			}
		}

		@Override
		public void renderBatchlessGeometry() {
			
		}

		@Override
		public void destroy() {
			StaticModel.releaseStaticModel(lidModel);
		}
		
	}

	/**
	 * Swaps the cloth between the draped model (index 0, disabled) and the folded model (index 1,
	 * enabled). Open and close complete in a single step, hidden by a smoke puff.
	 */
	class OrnamentalImpl implements SavePointImpl {
		final static String
			DRAPED_MODEL_FNAME = "savePointOrnamentalClothDraped.obj",
			FOLDED_MODEL_FNAME = "savePointOrnamentalClothFolded.obj";
		final static float
			BALL_Z = 0.38125f;
		final static byte
			M_BALL = 1,
			M_INDEX = 2;
		
		Model[]
			clothModels;
		byte
			modelIndex;
		
		public OrnamentalImpl() {
			clothModels = new Model[2];
			clothModels[0] = StaticModel.procureStaticModel(DRAPED_MODEL_FNAME);
			clothModels[1] = StaticModel.procureStaticModel(FOLDED_MODEL_FNAME);
			modelIndex = (byte)(shouldEnable() ? 1 : 0);
		}
		
		@Override
		public V3D getBallPos() {
			return SavePoint.this.pos.clone().add(SavePoint.this.z, SavePoint.this.xScale * BALL_Z);
		}

		@Override
		public void stateChanged() {
			if (state == ST_DISABLING || state == ST_ENABLING) {
				final V3D ballPos = getBallPos();
				Audio.play("poof", ballPos, 1, SavePoint.this.speed,
						   0.95 + 0.1 * Math.random());
				Smoke smoke = new Smoke(ballPos);
				smoke.zBufferOffset = -0.12f;
				smoke.color = GFX.WHITE;
				smoke.maxAlpha = 0.75f;
			}
			else if (state == ST_ENABLED) {
				if (modelIndex != 1) {
					modelIndex = 1;
					invalidateCloth();
				}
			}
			else if (state == ST_DISABLED) {
				if (modelIndex != 0) {
					modelIndex = 0;
					invalidateCloth();
				}
			}
		}

		@Override
		public boolean open() {
			modelIndex = 1;
			invalidateCloth();
			return true;
		}

		@Override
		public boolean close() {
			modelIndex = 0;
			invalidateCloth();
			return true;
		}
		
		/**
		 * A different model needs a new render unit, so the old cloth unit is destroyed rather
		 * than re-transformed.
		 */
		private void invalidateCloth() {
			if (renderUnits != null && renderUnits[0] != null) {
				RenderUnit.destroy(renderUnits[0]);
				renderUnits[0] = null;
			}
			renderUnitsOutdated |= M_INDEX;
		}

		@Override
		public void validateRenderUnits() {
			if (renderUnitsOutdated != 0) {
				final OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;
				if (renderUnits == null) renderUnits = new RenderUnit[2][];
				int n = 0;
				final boolean
					ball = (renderUnitsOutdated & M_BALL) != 0,
					index = (renderUnitsOutdated & M_INDEX) != 0;
				if (ball) ++n;
				if (index) ++n;
				final MatrixStack mvm = genMatrix(n);
				if (index) {
					if (renderUnits[0] == null) {
						renderUnits[0] = otb.putModel(
							SavePoint.this, clothModels[modelIndex],
							true, mvm, null
						);
					}
					else RenderUnit.setTransformation(
						renderUnits[0], mvm, null,
						clothModels[modelIndex].getFaceMaterials(), null
					);
					if (ball) mvm.push();
				}
				if (ball) {
					mvm.translatef(0, 0, BALL_Z);
					SavePoint.this.genBall(mvm, 1);
				}

				renderUnitsOutdated = 0;
			}
		}

		@Override
		public void renderBatchlessGeometry() {
			
		}

		@Override
		public void destroy() {
			StaticModel.releaseStaticModel(clothModels[0]);
			StaticModel.releaseStaticModel(clothModels[1]);
		}
		
	}

	/**
	 * Slides a lever along z that tilts four buckets arranged a quarter turn apart. leverPos 0
	 * means open (enabled) and 1 means closed (disabled).
	 */
	class ClawImpl implements SavePointImpl {
		final static String
			BUCKET_MODEL_FNAME = "savePointClawBucket.obj",
			LEVER_MODEL_FNAME = "savePointClawLever.obj";
		final static float
			BALL_Z = 0.9321f,
			// the z offset of the lever in open position:
			OPEN_LEVER_Z = 0.22568f,
			// the z offset of the lever in closed position:
			CLOSED_LEVER_Z = 0.38604f,
			// reference z offset of the lever for the bucket angle:
			REF_LEVER_Z = 0.26481f,
			// the bucket angle at the reference lever offset:
			REF_BUCKET_ANGLE = 0.7834259f,
			// horizontal distance between the lever axis and the bucket contact point:
			CONTACT_OFFSET_R = 0.13861f;
		
		final static byte
			M_BALL = 1,
			M_LEVER = 2;
		
		Model
			bucketModel = StaticModel.procureStaticModel(BUCKET_MODEL_FNAME),
			leverModel = StaticModel.procureStaticModel(LEVER_MODEL_FNAME);
		float
			leverPos;
			
		
		public ClawImpl() {
			leverPos = shouldEnable() ? 0 : 1;
		}
		
		@Override
		public V3D getBallPos() {
			return SavePoint.this.pos.clone().add(SavePoint.this.z, SavePoint.this.xScale * BALL_Z);
		}
		
		/**
		 * Interpolates from 0.22568 when open to 0.38604 when closed.
		 */
		public float getLeverZ() {
			return OPEN_LEVER_Z + leverPos * (CLOSED_LEVER_Z - OPEN_LEVER_Z);
		}
		
		/**
		 * Converts the lever height into the bucket tilt through the angle of the lever-to-bucket
		 * contact. Open: offset -0.0391 gives atan -0.275 and a tilt of about 1.059 rad. Closed:
		 * offset 0.1212 gives atan 0.7185, and minus 0.0648 the tilt is about 0.
		 */
		public float getBucketAngle() {
			final float
				contactRadius = CONTACT_OFFSET_R,
				leverOffset = getLeverZ() - REF_LEVER_Z,
				leverAngle = (float)Math.atan(leverOffset / contactRadius);
			return REF_BUCKET_ANGLE - leverAngle - 0.06481558f * leverPos;
		}

		@Override
		public void stateChanged() {
			if (state == ST_DISABLING || state == ST_ENABLING) {
				Audio.play("shipDoor", getBallPos(), 1, SavePoint.this.speed,
						   0.95 + 0.1 * Math.random());
			}
			else if (state == ST_ENABLED) {
				if (leverPos != 0) {
					leverPos = 0;
					renderUnitsOutdated |= M_LEVER;
				}
			}
			else if (state == ST_DISABLED) {
				if (leverPos != 1) {
					leverPos = 1;
					renderUnitsOutdated |= M_LEVER;
				}
			}
		}

		@Override
		public boolean open() {
			renderUnitsOutdated |= M_LEVER;
			leverPos = leverPos*0.9f - 1/60f;
			if (leverPos <= 0) {
				leverPos = 0;
				Audio.play("click3", getBallPos(), 0.33, SavePoint.this.speed,
						   0.7 + 0.1 * Math.random());
				return true;
			}
			return false;
		}

		@Override
		public boolean close() {
			renderUnitsOutdated |= M_LEVER;
			leverPos = (leverPos*9+1)/10 + 1/60f;
			if (leverPos >= 1) {
				leverPos = 1;
				Audio.play("click3", getBallPos(), 0.33, SavePoint.this.speed,
						   0.7 + 0.1 * Math.random());
				return true;
			}
			return false;
		}

		@Override
		public void validateRenderUnits() {
			if (renderUnitsOutdated != 0) {
				final OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;
				if (renderUnits == null) renderUnits = new RenderUnit[6][];
				final boolean
					ball = (renderUnitsOutdated & M_BALL) != 0,
					lever = (renderUnitsOutdated & M_LEVER) != 0;
				
				if (ball) {
					final MatrixStack mvm = genMatrix(1);
					mvm.translatef(0, 0, BALL_Z);
					SavePoint.this.genBall(mvm, 0);
				}
				if (lever) {
					final MatrixStack mvm = genMatrix(5);
					mvm.translatef(0, 0, BALL_Z);
					final float leverZ = getLeverZ();
					// BALL_Z cancels, so the net z offset is leverZ.
					mvm.translatef(0, 0, -BALL_Z + leverZ);
					if (renderUnits[1] == null) renderUnits[1] = otb.putModel(
						SavePoint.this, leverModel,
						true, mvm, null
					);
					else RenderUnit.setTransformation(
						renderUnits[1], mvm, null,
						leverModel.getFaceMaterials(), null
					);
					mvm.push();
					// Moves the bucket pivot to 0.5821 model units regardless of lever height.
					mvm.translatef(0, 0, -leverZ + 0.5821f);
					final float
						bucketAngle = getBucketAngle();
					// Three extra copies let each of the first three buckets pop back to the pivot
					// matrix; the fourth keeps the last copy.
					for(int i = 0; i < 3; ++i) mvm.push();
					for(int i = 0; i < 4; ++i) {
						mvm.rotatef((float)Math.PI * i / 2, 0, 0, 1);
						mvm.translatef(0, -0.13745f, 0);
						mvm.rotatef(bucketAngle, 1, 0, 0);
						if (renderUnits[2 + i] == null) renderUnits[2 + i] = otb.putModel(
							SavePoint.this, bucketModel,
							true, mvm, null
						);
						else RenderUnit.setTransformation(
							renderUnits[2 + i], mvm, null,
							bucketModel.getFaceMaterials(), null
						);
						if (i != 3) mvm.pop();
					}
				}

				renderUnitsOutdated = 0;
			}
		}

		@Override
		public void renderBatchlessGeometry() {
			
		}

		@Override
		public void destroy() {
			StaticModel.releaseStaticModel(bucketModel);
			StaticModel.releaseStaticModel(leverModel);
		}
		
	}

	/**
	 * Hides the ball in leaves that fade out by alpha testing. leavesAlpha 1 means fully leafy
	 * (disabled) and 0 means bare (enabled). The batched leaf unit is enabled only at alpha 1, and
	 * in-between values are drawn batchless.
	 */
	class ShrubImpl implements SavePointImpl {
		final static String
			LEAVES_MODEL_FNAME = "savePointShrubLeaves.obj";
		final static float
			BALL_Z = 0.88699996f;
		Model
			leavesModel = StaticModel.procureStaticModel(LEAVES_MODEL_FNAME);
		float
			leavesAlpha;
		
		public ShrubImpl() {
			leavesAlpha = shouldEnable() ? 0 : 1;
		}

		@Override
		public V3D getBallPos() {
			return SavePoint.this.pos.clone().add(SavePoint.this.z, SavePoint.this.xScale * BALL_Z);
		}

		@Override
		public void stateChanged() {
			final V3D ballPos = getBallPos();
			if (state == ST_DISABLING || state == ST_ENABLING) {
				Audio.play("rustle1", ballPos, 1, SavePoint.this.speed,
						   0.95 + 0.1 * Math.random());
			}
			else if (state == ST_ENABLED) {
				// The batched leaves are hidden before the alpha drops, so only the batchless fade
				// draws them from then on.
				if (leavesAlpha == 1) {
					if (renderUnits != null && renderUnits[1] != null)
						RenderUnit.setEnabled(renderUnits[1], false);
				}
				if (leavesAlpha != 0) {
					leavesAlpha = 0;
				}
			}
			else if (state == ST_DISABLED) {
				if (leavesAlpha < 1) {
					leavesAlpha = 1;
					if (renderUnits != null && renderUnits[1] != null)
						RenderUnit.setEnabled(renderUnits[1], true);
				}
			}
		}

		@Override
		public boolean open() {
			if (leavesAlpha == 1) {
				if (renderUnits != null && renderUnits[1] != null)
					RenderUnit.setEnabled(renderUnits[1], false);
			}
			leavesAlpha -= 1/15f;
			if (leavesAlpha <= 0) {
				leavesAlpha = 0;
				return true;
			}
			return false;
		}

		@Override
		public boolean close() {
			leavesAlpha += 1/15f;
			if (leavesAlpha >= 1) {
				leavesAlpha = 1;
				if (renderUnits != null && renderUnits[1] != null)
					RenderUnit.setEnabled(renderUnits[1], true);
				return true;
			}
			return false;
		}

		@Override
		public void validateRenderUnits() {
			if (renderUnitsOutdated != 0) {
				if (renderUnits == null) renderUnits = new RenderUnit[2][];
				final MatrixStack mvm = genMatrix(2);
				mvm.translatef(0, 0, BALL_Z);
				mvm.push();
				SavePoint.this.genBall(mvm, 0);
				mvm.pop();
				if (renderUnits[1] == null) renderUnits[1] =
					OpaqueGeometryBatcher.me.putModel(
						SavePoint.this, leavesModel,
						leavesAlpha == 1, mvm, null
					);
				else RenderUnit.setTransformation(
					renderUnits[1], mvm, null,
					leavesModel.getFaceMaterials(), null
				);

				renderUnitsOutdated = 0;
			}
		}

		@Override
		public void renderBatchlessGeometry() {
			if (leavesAlpha > 0 && leavesAlpha < 1) {
				final GL2 gl = GFX.gl;
				gl.glPushMatrix();
				gl.glMultMatrixf(SavePoint.this.transformationMatrix, 0);
				gl.glScalef(xScale, xScale, xScale);
				gl.glTranslatef(0, 0, BALL_Z);
				gl.glEnable(GL2.GL_ALPHA_TEST);
				gl.glAlphaFunc(GL2.GL_GREATER, 1 - 0.25f * leavesAlpha);
				leavesModel.render();
				leavesModel.render();
				gl.glDisable(GL2.GL_ALPHA_TEST);
				gl.glAlphaFunc(GL2.GL_GEQUAL, 1);
				gl.glPopMatrix();
			}
		}

		@Override
		public void destroy() {
			StaticModel.releaseStaticModel(leavesModel);
		}
		
	}
	
	/**
	 * Ball only: no base mesh, the ball at the entity position, and instant transitions.
	 */
	class PlainImpl implements SavePointImpl {
		
		public PlainImpl() {
			
		}
		
		@Override
		public V3D getBallPos() {
			return SavePoint.this.pos.clone();
		}

		@Override
		public void stateChanged() {
			
		}

		@Override
		public boolean open() {
			return true;
		}

		@Override
		public boolean close() {
			return true;
		}

		@Override
		public void validateRenderUnits() {
			if (renderUnitsOutdated != 0) {
				if (renderUnits == null) renderUnits = new RenderUnit[1][];
				final MatrixStack mvm = genMatrix(1);
				SavePoint.this.genBall(mvm, 0);
				renderUnitsOutdated = 0;
			}
		}

		@Override
		public void renderBatchlessGeometry() {
			
		}

		@Override
		public void destroy() {
			
		}
		
	}
	
	/**
	 * step() calls open() or close() once per step in the transitional states until one returns
	 * true, and calls stateChanged() after each state assignment. validateRenderUnits fills
	 * renderUnits slots according to renderUnitsOutdated.
	 */
	interface SavePointImpl {
		V3D getBallPos();
		void stateChanged();
		boolean open();
		boolean close();
		void destroy();
		void validateRenderUnits();
		void renderBatchlessGeometry();
	}
	
	/**
	 * Draws an additive glow sphere around the ball as its own entity.
	 */
	protected class GlowRenderer extends Entity {
		
		protected GlowRenderer() {
			super(SavePoint.this.pos, 256);
		}

		@Override
		public void render() {
			if (SavePoint.this.impl != null) {
				// Distance fade: full within sqrt(5e6), about 2236 units, of the player, and zero
				// beyond sqrt(6e6), about 2449.
				final float
					brightness = SavePoint.this.ballBrightness *
						Calc.limit(6 - (float)(pos.sqDistance(Player.me.pos)/1e6), 0, 1);
				if (brightness > 0) {
					final GL2 gl = GFX.gl;
					gl.glPushMatrix();
					final V3D bp = SavePoint.this.impl.getBallPos();
					gl.glTranslated(bp.x(), bp.y(), bp.z());
					// The winch ball swings freely in world space, so only the other types take on
					// the model's orientation.
					if (SavePoint.this.type != SavePointType.WINCH) {
						// apply only the rotation part of the model matrix
						final float[] tmp = SavePoint.this.transformationMatrix.clone();
						tmp[12] = 0;
						tmp[13] = 0;
						tmp[14] = 0;
						gl.glMultMatrixf(tmp, 0);
					}
					// 0.343 is slightly larger than the ball's 0.333, so the glow shell encloses
					// it; polygon offset pulls it forward except on the pedestal.
					final float scale = SavePoint.this.xScale * 0.343f;
					gl.glScalef(scale, scale, scale);

					gl.glDisable(GL2.GL_LIGHTING);
					gl.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
					if (SavePoint.this.type != SavePointType.PEDESTAL)
						gl.glPolygonOffset(-4, -4);
					BlendMode.ADD.set();
					// Example at brightness 0.25: glow is about 0.078, blend is 0 and pulse is
					// steady at 0.25, giving glow 0.203. At brightness 1, blend is 1, so pulse
					// oscillates between 0 and 1 over 30 ticks of sixtystage and glow clamps to 1.
					float glow = (float)(0.25*brightness +
										 0.25*Math.pow(brightness, 2) +
										 0.5*Math.pow(brightness, 21));
					
					float
						blend = (float)Math.pow(
							Math.max(0, (brightness - 0.25f) / 0.75f), 0.5
						);
					float pulse = (float)(0.5 * brightness *
										   (1 + (1 - blend) +
										    blend * Math.sin(Scene.sixtystage * Math.PI * 2 / 30))
									);
					glow = Math.min(1, glow + pulse * 0.5f);
					
					gl.glColor3fv(GFX.mix3f(
						GFX.mix3f(GFX.BLACK, World.me.getFogColor(), glow),
						GFX.mix3f(GFX.WHITE, GFX.GREEN, pulse),
						glow * 0.33f
					), 0);
					GFX.unitSphere1.render();
					
					gl.glDisable(GL2.GL_POLYGON_OFFSET_FILL);
					gl.glEnable(GL2.GL_LIGHTING);
					BlendMode.NORMAL.set();
					gl.glPopMatrix();
				}
			}
		}
	}

// CONSTRUCTION
	
	public SavePoint(
			V3D pos,

            @PN("type") SavePointType type,
			@PN("startDisabled") boolean startDisabled
	) {
		// The impl stays null here; start() creates it once the point's section is active. 0xFF
		// marks every part dirty.
		super(pos, 2147483636);
		renderUnits = null;
		renderUnitsOutdated = (byte)0xFF;
		xScale = 32f;
		yScale = xScale;
		this.type = type;
		// Must follow the xScale assignment, since the base mesh is built with it.
		spawnBaseModel();
		this.startDisabled = startDisabled;
		onlyCheckpoints = true;

		links = new LinkState(this);
	}

	/**
	 * Builds the static base mesh with a copy of the position, the same axes and scale, and the
	 * collision mesh in model slot 2, and makes this entity its mixin parent.
	 */
	private void spawnBaseModel() {
		if (type.baseModel == null) baseModel = null;
		else {
			baseModel = new VolObjMesh(
				pos.clone(), type.baseModel, null, xScale, VolObjMesh.TEXGEN.OFF
			);
			if (type.collisionModel != null) baseModel.setModel(2, type.collisionModel, null);
			baseModel.getXVector().set(getXVector());
			baseModel.getYVector().set(getYVector());
			baseModel.getZVector().set(getZVector());
			baseModel.transformationChanged((byte)4);
			baseModel.setObstruction(Obstruction.NEAR_OR_FAR);
			baseModel.setMixinParent(this);
		}
	}

// DATA
	boolean
		startDisabled, firstStep = false,
		onlyCheckpoints, isInSection;
	/**
	 * Trigger-controlled enable flag: start() sets it from startDisabled and push() toggles it.
	 */
	boolean pushEnable;
	byte state;
	/**
	 * Previous step's in-range value; its rising and falling edges fire on() and off().
	 */
	boolean pEnabledAndInRange;
	/**
	 * Hittable proxy for the ball, spawned by on() when a Checkpoint is linked, moved to the ball
	 * every step and destroyed by off().
	 */
	AuxTarget myTarget;
	float
		maxChainLength = 64, saveDistance = 256;
	float
		ballBrightness;
	/**
	 * -1 means no light is held.
	 */
	int
		ballLight = -1;
	/**
	 * Snapshot taken at hit time and handed to the save dialog when alarm 0 fires.
	 */
	SaveState
		savedState = null;
	/**
	 * Hit cooldown in steps: a hit sets it to 70, and step() counts it down.
	 */
	short
		repeatDisabler = 0;
	SavePointType
		type;
	RenderUnit[][]
		renderUnits;
	byte
		renderUnitsOutdated;
	SavePointImpl
		impl = null;
	VolObjMesh
	    baseModel;
	Entity
	    glowRenderer;
	final LinkState
		links;

// METHODS
	@Override
	public void savePointDisableStateChanged(boolean b) {}
	
	/**
	 * A point enables only when triggers allow it and the world has not disabled all save points.
	 */
	protected boolean shouldEnable() {
		return pushEnable && !World.me.getAllSavePointsDisabled();
	}
	
    @Override
    public void step() {
    	boolean enabledAndInRange = false;
		if (repeatDisabler > 0) --repeatDisabler;
        super.step();
		if (impl != null) {
			final boolean enable = shouldEnable();
			// On the first step after start, firstStep is false, so the state snaps to its target
			// without animation; pushes made between start and this step are absorbed this way.
			if (!firstStep && state != (enable ? ST_ENABLED : ST_DISABLED)) {
				state = enable ? ST_ENABLED : ST_DISABLED;
				ballBrightness = enable ? ENABLED_BRIGHTNESS : 0;
				impl.stateChanged();
			}
			// A transition is never reversed midway: an enabling point finishes opening before
			// ENABLED sees enable false and starts closing, and likewise for closing.
			if (state == ST_DISABLED) {
				if (enable) {
		    		state = ST_ENABLING;
		    		impl.stateChanged();
				}
			}
			else if (state == ST_ENABLING && impl.open()) {
	    		state = ST_ENABLED;
	    		impl.stateChanged();
			}
			if (state == ST_ENABLED) {
				if (!enable) {
					state = ST_DISABLING;
					impl.stateChanged();
				}
				else if (!Player.me.isDead() && Player.me.pos.distance(impl.getBallPos()) < saveDistance) {
					enabledAndInRange = true;
				}
			}
			else if (state == ST_DISABLING && impl.close()) {
				freeLight();
				state = ST_DISABLED;
				impl.stateChanged();
			}
			if (impl instanceof WinchImpl) ((WinchImpl)impl).simulateLinks();
			if (enabledAndInRange && !pEnabledAndInRange) on();
			if (myTarget != null) {
                myTarget.pos.set(impl.getBallPos());
            }
			final float targetBrightness;
			if (shouldEnable()) targetBrightness = enabledAndInRange ? ENABLED_AND_IN_RANGE_BRIGHTNESS : ENABLED_BRIGHTNESS;
			else targetBrightness = 0;
			// The light is requested only while brightness exceeds the enabled level and released
			// once it falls back.
			if (ballBrightness > ENABLED_BRIGHTNESS) acquireLight();
			if (ballLight != -1) {
				if (ballBrightness <= ENABLED_BRIGHTNESS) freeLight();
				else {
					// Example: brightness 1 gives 1; brightness 0.5 gives (0.25/0.75) squared,
					// about 0.111.
					float normalized = (ballBrightness - ENABLED_BRIGHTNESS) / (1 - ENABLED_BRIGHTNESS);
					normalized = (float)Math.pow(normalized, 2);
					GFX.setLightColor(
						ballLight, this,
						GFX.mix4f(
							GFX.mix4f(GFX.BLACK, World.me.getFogColor(), normalized),
							GFX.WHITE, normalized * 0.33f
						)
					);
					// At full brightness the quadratic term is 1e-6. Dimmer values add a
					// flickering term that oscillates over 30 ticks of sixtystage.
					final float attenuation =
						0.000001f * ballBrightness +
						0.000015f * (1 - ballBrightness) *
							(0.7f - 0.3f * Calc.fastSin(
								(float)(Math.PI*2) * Scene.sixtystage / 30
							));
					GFX.setLightAttenuation(ballLight, this, 0.05f * (1 - ballBrightness), attenuation, attenuation);
				}
			}
			// Brightness rises by 1/60 and falls by 1/30 per step: the 0.25 to 0.5 rise takes 15
			// steps, and so does the 1 to 0.5 decay after a flash.
			if (ballBrightness < targetBrightness)
				ballBrightness = Math.min(ballBrightness + 1/60f, targetBrightness);
			else if (ballBrightness > targetBrightness)
				ballBrightness = Math.max(ballBrightness - 1/30f, targetBrightness);
		}
    	if (pEnabledAndInRange && !enabledAndInRange) off();
    	pEnabledAndInRange = enabledAndInRange;
		firstStep = true;
    }
	
	/**
	 * Every link gets Off before any link gets On.
	 */
	private void retrigger() {
		for(Linkable l: links) l.push(this, DefaultMessage.TriggerOff);
		for(Linkable l: links) l.push(this, DefaultMessage.TriggerOn);
	}
	
	/**
	 * accepted counts only Checkpoint links that return TRUE, unless onlyCheckpoints is false, in
	 * which case any accepting link counts. Only an accepted push flashes the ball to full
	 * brightness. Alarm 1 refills the player's life 30 steps later in either case.
	 */
	private void on() {
		boolean
			hasCheckpoint = false,
			accepted = false;
		for(Linkable l: links) {
			if (l instanceof Checkpoint) hasCheckpoint = true;
			if (Boolean.TRUE.equals(l.push(this, DefaultMessage.TriggerOn)) &&
					(l instanceof Checkpoint || !onlyCheckpoints)
			) accepted = true;
		}
		if (hasCheckpoint) {
			// The target is stationary, non-hostile and reports hits back to this point's hit().
			myTarget = new AuxTarget(impl.getBallPos(), this, 3, true, false);
			myTarget.mass = 0;
			myTarget.radius = 8;
			myTarget.scale = 1.5f;
			myTarget.setHostile(false);
			myTarget.setHitListener(this);
			myTarget.gravity = V3D.ZERO;
		}
		if (accepted) ballBrightness = 1;
		alarm[1] = 30;
	}
	private void off() { destroyTarget(); for(Linkable l: links) l.push(this, DefaultMessage.TriggerOff); }
	
	private void acquireLight() {
		if (ballLight == -1) ballLight = GFX.requestLight(this, 0.67f, 1f);
	}
	
	private void freeLight() {
		if (ballLight != -1) {
			GFX.freeLight(ballLight, this);
			ballLight = -1;
		}
	}
	
	private void destroyTarget() {
		if (myTarget != null) {
			myTarget.destroy();
			myTarget = null;
		}
	}
	
	/**
	 * Render units go first, before the impl releases the static models they draw.
	 */
	private void destroyImpl() {
		invalidateRenderUnits();
		if (impl != null) {
			impl.destroy();
			impl = null;
		}
		if (glowRenderer != null) {
			glowRenderer.destroy();
			glowRenderer = null;
		}
	}

    @Override
    protected void transformationChangedExt(byte mask) {
        if (baseModel != null) {
            baseModel.getPosition().set(pos);
            baseModel.getXVector().set(getXVector());
            baseModel.getYVector().set(getYVector());
            baseModel.getZVector().set(getZVector());
            baseModel.transformationChanged((byte)(5 & mask));
		}
	}

	@Override
	protected void forceEagerEvaluationExt() {
		validateRenderUnits();
		type.preload();
	}
	
	private boolean isEnabledOrEnabling() { return state == ST_ENABLING || state == ST_ENABLED; }
	
	/**
	 * Shade rises with the square of brightness: 0 gives 0.15, 0.25 gives about 0.203, 0.5 gives
	 * 0.3625 and 1 gives 1. The scale is applied to the caller's current matrix, and the unit in
	 * slot at is created once and re-transformed afterwards.
	 */
	void genBall(MatrixStack mvm, int at) {
		final float shade = Math.min(1, 0.15f + 0.85f * (float)Math.pow(ballBrightness, 2));
		final float[]
			tint = new float[] {shade, shade, shade, 1};
		final Material
			mat = OpaqueGeometryBatcher.genMaterial(null, 0);
		mat.illum = Material.Illum.REFLECTIVE.index;
		mvm.scalef(US_BALL_SCALE, US_BALL_SCALE, US_BALL_SCALE);
		if (renderUnits[at] == null) renderUnits[at] = new RenderUnit[] {
			OpaqueGeometryBatcher.me.putModel(
				SavePoint.this, GFX.unitSphere1,
				true, mat, tint, mvm, null
			)
		};
		else renderUnits[at][0].setTransformation(
			mvm, null, mat, tint
		);
	}

	@Override
	public void render() {
		forceEagerEvaluation();
		renderBatchlessGeometry();
	}
	
	@Override
	public void renderBatchlessGeometry() {
		if (impl != null) {
			impl.renderBatchlessGeometry();
		}
	}
	
	/**
	 * The base is the model matrix scaled by xScale, so impl offsets are written in model units;
	 * maxDepth must cover the pushes the caller makes.
	 */
	private MatrixStack genMatrix(int maxDepth) {
		final MatrixStack r = new MatrixStack(maxDepth, "SavePoint matrix");
		r.set(transformationMatrix);
		r.scalef(xScale, xScale, xScale);
		return r;
	}
	
	/**
	 * Without an impl, one empty slot leaves nothing to draw.
	 */
	private void validateRenderUnits() {
		if (impl != null) impl.validateRenderUnits();
		else renderUnits = new RenderUnit[1][0];
	}
	
	@Override
	public boolean useBatchedRendering() {
		return true;
	}
	
	@Override
	public RenderUnit[] getRenderUnits() {
		forceEagerEvaluation();
		return Calc.mergeArrays(RenderUnit.class, renderUnits);
	}
	
	/**
	 * Destroys every unit and marks all parts dirty, so the next validation rebuilds from scratch.
	 */
	private void invalidateRenderUnits() {
		if (renderUnits != null) {
			for(int i = 0; i < renderUnits.length; ++i) RenderUnit.destroy(renderUnits[i]);
			renderUnits = null;
		}
		renderUnitsOutdated = (byte)0xFF;
	}

	@Override
	public void destroy() {
		super.destroy();
		invalidateRenderUnits();
	}

	@Override
	public void alarmTriggered(int index) {
		if (index == 0) {
			final SaveState currentSaveState = savedState;
			savedState = null;
			openSaveDialog(currentSaveState);
		}
		else if (index == 1) {
			new PlayerLifeRefiller();
		}
	}

	@Override
	public void start() {
		pushEnable = !startDisabled;
		pEnabledAndInRange = false;
		state = shouldEnable() ? ST_ENABLED : ST_DISABLED;
		ballBrightness = shouldEnable() ? ENABLED_BRIGHTNESS : 0;
        World.me.addSectionMaskListener(this);
        isInSection = World.me.getSectionMask().overlaps(getSectionMask());
        if (isInSection) {
        	invalidateRenderUnits();
        	impl = type.impl(this);
        	glowRenderer = new GlowRenderer();
        }
		firstStep = false;
	}

	@Override
	public void reset() {
		resetAlarms();
		savedState = null;
		repeatDisabler = 0;
		destroyTarget();
		destroyImpl();
		freeLight();
		World.me.removeSectionMaskListener(this);
	}

	@Override
	public Object push(Linkable source, Object message) {
		if (message == DefaultMessage.TriggerOn && !pushEnable) {
			pushEnable = true;
			return true;
		}
		else if (message == DefaultMessage.TriggerOff && pushEnable) {
			pushEnable = false;
			return true;
		}
		return false;
	}
	
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}

	@Override
	public void sendInitialMessage() {}

	@Override
	public void setParameterValue(Enum<?> propertyName,
			Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.TYPE) {
			type = (SavePointType)value;
			if (baseModel != null) {
				baseModel.setMixinParent(null);
				baseModel.destroy();
			}
			spawnBaseModel();
		}
		else if (propertyName == Parameters.START_DISABLED) {
			startDisabled = (Boolean)value;
		}
		else if (propertyName == Parameters.CHAIN_LENGTH) {
			maxChainLength = (Float)value;
		}
		else if (propertyName == Parameters.SAVE_DISTANCE) {
			saveDistance = (Float)value;
		}
		else if (propertyName == Parameters.ONLY_FLASH_ON_SAVE) {
			onlyCheckpoints = (Boolean)value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.TYPE) {
			return type;
		}
		else if (propertyName == Parameters.START_DISABLED) {
			return startDisabled;
		}
		else if (propertyName == Parameters.CHAIN_LENGTH) {
			return maxChainLength;
		}
		else if (propertyName == Parameters.SAVE_DISTANCE) {
			return saveDistance;
		}
		else if (propertyName == Parameters.ONLY_FLASH_ON_SAVE) {
			return onlyCheckpoints;
		}
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return propertyName == Parameters.CHAIN_LENGTH ? type == SavePointType.WINCH : true;
	}

	@Override
	public Enum<?>[] getParameterNames() { return Parameters.values(); }
	
	@Override
	public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
		if (newMask.overlaps(getSectionMask())) {
			if (!isInSection) {
		    	state = shouldEnable() ? ST_ENABLED : ST_DISABLED;
		    	ballBrightness = shouldEnable() ? ENABLED_BRIGHTNESS : 0;
		    	assert impl == null: "impl must be null here";
	        	invalidateRenderUnits();
	        	impl = type.impl(this);
	        	glowRenderer = new GlowRenderer();
		    	isInSection = true;
			}
		}
		else if (isInSection) {
			freeLight();
        	destroyImpl();
        	isInSection = false;
	    	state = shouldEnable() ? ST_ENABLED : ST_DISABLED;
	    	ballBrightness = shouldEnable() ? ENABLED_BRIGHTNESS : 0;
		}
	}

	@Override
	public void unassignLight(int index) {
		if (index == ballLight) ballLight = -1;
	}
	
	@Override
	public void getLightVector(float[] lightVector, int lightIndex) {
		if (lightIndex == ballLight) {
			impl.getBallPos().toFloat(lightVector, 0);
			if (type == SavePointType.PEDESTAL) lightVector[2] += 0.1;
		}
	}
	
	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
		if (repeatDisabler == 0) {
			retrigger();
			ballBrightness = 1;
			alarm[0] = 23;
			savedState = Root.createSaveState(false);
			repeatDisabler = 70;
			Audio.play("crystalHit", source.pos, 1, speed, .975 + 0.05 * Math.random());
		}
		else Audio.play("crystalDud", source.pos, 1, speed, 0.975 + 0.05 * Math.random());
		if (impl instanceof WinchImpl) {
			((WinchImpl)impl).hitBall(impulse, multiplicator);
		}
		return AttackTarget.Hit.SILENT;
	}
	
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) { return 0; }
	
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) { return 0; }
	
	/**
	 * Does nothing while the player is dead. Otherwise it queues a paused state that plays the
	 * pause sound and shows the save dialog for the given snapshot.
	 */
	public static void openSaveDialog(SaveState currentSaveState) {
		if (!Player.me.isDead()) {
			Scene.pushGameStateAsap(new Runnable() {
				@Override
				public void run() {
					Audio.play("pause", null, 1, null, 1);
				}
			}, new MenuMan(true, new MenuMan.MenuSpawner() {
				@Override
				public MenuScreen<?> createMenu(MenuMan m) {
					return new SaveGameDialogScreen(m, currentSaveState, true);
				}
			}));
		}
	}
}
