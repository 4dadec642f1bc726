package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Particle;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Random;

import main.Scene;

import mechanics.DestructionListener;
import mechanics.RegisteredTerrain;

import util.Calc;
import util.IntList;
import util.V3D;
import util.V3F;

public class ShatteringStainedGlass extends Entity implements DestructionListener, Particle{
	
	public class Simulator extends SphereEntity implements Particle{
		
		//static values for status
		private static final byte
		INIT     = 0,//moving around, but not yet landed on something solid
		LANDED   = 1,//fixed rotation - landed on the ground
		COMPLETE = 2;//completely at rest
		
		final int shardID;
		final Shard shard;
		byte status = INIT;
		
		/**
		 * 
		 * @param s
		 * @param sid
		 * @param rng a seeded random number generator, used for the same spin values every time
		 */
		public Simulator(Shard s, int sid, Random rng){
			// Shard centres are in model units, so they are scaled by xScale (1000) to give a
			// world position. The y and z offsets also use xScale.
			super(ShatteringStainedGlass.this.pos.clone().add(
				s.initialCenter.x() * ShatteringStainedGlass.this.xScale,
				s.initialCenter.y() * ShatteringStainedGlass.this.xScale,
				s.initialCenter.z() * ShatteringStainedGlass.this.xScale), 1610579966);
			shardID = sid;
			shard = s;
			gnd = 0;
			frict = 1.33d;
			// The start velocity points outward in the y/z plane, away from the glass centre, plus
			// a push along -x. A shard near the centre gets less push (-16) than the others (-18).
			speed.set(s.initialCenter.p);
			speed.x(0);
			speed.normalize();
			// Near-zero centres would normalize to a degenerate direction, so these shards only
			// get the -x push.
			if(s.initialCenter.len() < 0.01){
				speed.add(-16, 0, 0);
			}else{
				speed.add(-18, 0, 0);
			}
			// Shards farther from the centre fly slower. A centre length of 0.5 divides the speed
			// by 3.
			speed.multiply(1.0 / (1 + (s.initialCenter.len() * 4)));
			double azimuth = rng.nextDouble() * Math.PI * 2;
			double tilt    = (rng.nextDouble() - 0.5d) * Math.PI;
			//horizontal: (azimuth)
			double hh =  Math.cos(azimuth); //local horizontal, horizontal
			double hv = -Math.sin(azimuth); //local horizontal, vertical
			//vertical: (tilt)
			double vh =  Math.cos(tilt);    //local vertical, horizontal
			double vv = -Math.sin(tilt);    //local vertical, vertical
			V3F rand = new V3F(
				(float)(hh * vh),
				(float)(hv * vh),
				(float)vv
			);
			// The spin axis is the cross of the centre with X, perturbed by the seeded random unit
			// vector. Because the seed is fixed, each run gives identical spins.
			s.spinAxis = (s.initialCenter.clone().setCross(V3F.X).add(rand)).normalize();
			// The initial spin, 0.5235988 rad, is reduced with distance in the same way as the
			// speed.
			s.spin     = 0.5235988f / (1 + (s.initialCenter.len() * 4));
			World.me.addCollisionListener(this);
			visible = false;
		}
		
		/**
		 * Overrode from Entity.
		 * Updates the matching Shard's position in ShatteringStainedGlass
		 */
		@Override
		public void step(){
			super.step();
			if(gnd > 0){
				if(status == INIT){
					shard.spin = 0;
					//correct the rotation matrix
					V3F x = V3F.NEG_Z;
					// On landing, the shard's local x axis is pinned to -Z so it lies flat; the y
					// and z columns are then rebuilt below to stay orthonormal to it.
					shard.rotation[0][0] = 0;//positive x maps to negative z
					shard.rotation[1][0] = 0;
					shard.rotation[2][0] = -1;
					V3F y = new V3F(shard.rotation[0][1], shard.rotation[1][1], shard.rotation[2][1]);
					V3F z;
					// If the old y column is parallel to the new x axis, the cross product would
					// be zero, so a fresh perpendicular y is derived first.
					if(y.isMultipleOf(x)){
						z = new V3F(shard.rotation[0][2], shard.rotation[1][2], shard.rotation[2][2]);
						y.setCross(z, x);
						y.normalize();
						z.setCross(x, y);
					}else{
						z = x.createCross(y).normalize();
						y.setCross(z, x);
					}
					shard.rotation[0][1] = y.x();
					shard.rotation[1][1] = y.y();
					shard.rotation[2][1] = y.z();
					shard.rotation[0][2] = z.x();
					shard.rotation[1][2] = z.y();
					shard.rotation[2][2] = z.z();
					status = LANDED;
				}
			}else{
				//rotation in midair
				shard.spin = Math.max(0, shard.spin * 0.99f - 0.002f);
				// Skips tiny rotations so the matrix is not rebuilt every step for no visible
				// change.
				if(Math.abs(shard.spin) > 0.01){
					float[][] spinMatrix = Calc.makeEulerMatrix(shard.spinAxis.p, shard.spin);
					Calc.matrixMultiply3OptFirst(shard.rotation, spinMatrix);
				}
			}
			V3D tmp = pos.clone().sub(ShatteringStainedGlass.this.pos);
			tmp.multiply(1.0 / ShatteringStainedGlass.this.xScale);//this body's position relative to the stained glass
			if(status != INIT){
				//maintain rendering offset
				tmp.p[2] -= (radius - 0.1 - (0.075 * shardID)) / ShatteringStainedGlass.this.xScale;
			}
			shard.lastPos.set(shard.pos);
			//pos.p is final so we have to copy data into it
			shard.pos.set(tmp.p);
			// Marks the shard so the next render() rewrites its vertices; updateVerts() does
			// nothing while this is false.
			shard.changed = true;
			// Ending here marks the simulator COMPLETE before destroy(), which instanceDestroyed()
			// requires before it records transforms.
			if(gnd > 0 && speed.sqLen() < 0.1){
				//simulation over
				status = COMPLETE;
				destroy();
			}
		}
		
		/**
		 * Resets this Simulator's shard so that it interpolates towards the
		 * best constant position that can be calculated - the destroyed position.
		 */
		@Override
		public void destroy(){
			super.destroy();
			shard.spin = 0;
			// Setting lastPos equal to pos stops further interpolation, so the shard holds still.
			shard.lastPos.set(shard.pos);
		}
		
		@Override
		public void collide(
			Entity geometry, V3D atPos, V3D referencePoint, V3D referenceSpeed,
			V3D normal, V3D referenceNormal, double spin, double referenceRadius,
			double friction, int soundParam, byte topologyLevel, byte passIndex
		){
			// Terrain registered through ignoreTerrain() is passed through without any collision
			// response.
			if(geometry instanceof RegisteredTerrain && exceptions.contains((RegisteredTerrain)geometry)){
				return;
			}else{
				super.collide(geometry, atPos, referencePoint, referenceSpeed, normal, referenceNormal, spin, referenceRadius, friction, soundParam, topologyLevel, passIndex);
			}
		}
		
	}
	
	public static class Shard{
		
		final IntList vertexIndices = new IntList(4);
		
		/**
		 * the points around which we rotate the verts
		 */
		final V3F initialCenter = new V3F();
		
		/**
		 * true if position or spin has changed, false otherwise
		 */
		boolean changed = false;
		
		/**
		 * The position of the polygons forming this shard the last step.<br>
		 * Used for interpolation
		 */
		V3F lastPos;
		/**
		 * The position of the polygons forming this shard the latest step.<br>
		 * Used for interpolation.<br>
		 */
		V3F pos;
		
		V3F spinAxis;//axis, angle
		float spin = 0;//angle theta of rotation around spinAxis in radians
		float rotation[][] = new float[3][3];
		public Shard(){
			rotation[0][0] = 1;
			rotation[1][1] = 1;
			rotation[2][2] = 1;
		}
		
		public void readTransform(DataInputStream dis) throws IOException{
			pos.p[0] = dis.readFloat();
			pos.p[1] = dis.readFloat();
			pos.p[2] = dis.readFloat();
			// Equal lastPos and pos makes the loaded pose show immediately, with no interpolation.
			lastPos.set(pos);
			for(int j = 0; j < 3; ++j){
				for(int i = 0; i < 3; ++i){
					rotation[j][i] = dis.readFloat();
				}
			}
			spin = 0;
			changed = true;
		}
		
		public void writeTransform(DataOutputStream dos) throws IOException{
			dos.writeFloat(pos.p[0]);
			dos.writeFloat(pos.p[1]);
			dos.writeFloat(pos.p[2]);
			for(int j = 0; j < 3; ++j){
				for(int i = 0; i < 3; ++i){
					dos.writeFloat(rotation[j][i]);
				}
			}
		}
		
		/**
		 * Writes this shard's interpolated, rotated and offset vertices and normals
		 * into tVerts and tNormals, computed from the pristine iVerts and iNormals.<br>
		 * Returns true if the transformed arrays were written.
		 */
		public boolean updateVerts(float[] iVerts, float[] tVerts, float[] iNormals, float[] tNormals, float interp){
			//if true, we changed the transformed verts
			if(changed){
				float rot[][];
				// At full interpolation, or with no spin, the stored rotation is used as is, with
				// no copy or extra matrix work.
				if(interp >= 1.0f || spin == 0){
					rot = rotation;
				}else{
					//generate an interpolated rotation
					rot = Calc.clone2D(rotation);
					// Rotates back by (1 - interp) of the last step's spin, so the drawn angle
					// sits between the previous and current rotation. For example, with interp
					// 0.25 it unrotates 75% of spin.
					float[][] unrotationMatrix = Calc.makeEulerMatrix(spinAxis.p, spin * (-1.0f + interp));
					Calc.matrixMultiply3OptFirst(rot, unrotationMatrix);
				}
				V3F iPos;
				// Skips the average when the shard has not moved, or when interpolation is already
				// complete.
				if(interp >= 1.0f || lastPos.equals(pos)){
					iPos = pos;
				}else{
					iPos = lastPos.clone().makeAverage(pos, interp);
				}
				for(int j = 0; j < vertexIndices.length; ++j){
					int vIndex = vertexIndices.data[j];
					int v = vIndex * 3;
					//vector from the center of mass to the vertex
					float dx = iVerts[v    ] - initialCenter.p[0];
					float dy = iVerts[v + 1] - initialCenter.p[1];
					float dz = iVerts[v + 2] - initialCenter.p[2];
					//multiply the vector by the rotation matrix
					//and offset it by the interpolated position
					tVerts[v    ] = iPos.p[0] + dx * rot[0][0] + dy * rot[0][1] + dz * rot[0][2];
					tVerts[v + 1] = iPos.p[1] + dx * rot[1][0] + dy * rot[1][1] + dz * rot[1][2];
					tVerts[v + 2] = iPos.p[2] + dx * rot[2][0] + dy * rot[2][1] + dz * rot[2][2];
					//normals
					float nx = iNormals[v    ];
					float ny = iNormals[v + 1];
					float nz = iNormals[v + 2];
					tNormals[v    ] = nx * rot[0][0] + ny * rot[0][1] + nz * rot[0][2];
					tNormals[v + 1] = nx * rot[1][0] + ny * rot[1][1] + nz * rot[1][2];
					tNormals[v + 2] = nx * rot[2][0] + ny * rot[2][1] + nz * rot[2][2];
				}
				return true;
			}
			return false;
		}
		
	}
	
	public final String fname;

	public ShatteringStainedGlass(V3D pos, String fname){
		super(pos, 1610579966);
		this.fname = fname;
		xScale = 1000;
		initModel();
	}
	
	/**
		The shards of the model, ordered by their vertex group index.
	**/
	Shard shards[];
	boolean broken = false;
	boolean simulationFailed = false;
	Model model;
	LinkedHashSet<Simulator> simulators = new LinkedHashSet<Simulator>();
	HashSet<RegisteredTerrain> exceptions = new HashSet<RegisteredTerrain>();
	
	/***
	 * Loads the shatter model into the model field.  Disposes any current model.
	 * Can be reloaded to undo transforms.
	 * Initializes the shards field to hold the model's initial state, based on
	 * the model's vertex groups.
	 */
	private void initModel(){
		disposeModel();
		model = Model.getUnusedInstance("stainedGlassShatter.obj", null, null, true);
		float[] verts = model.getVertices();
		float[][] groups = model.getVertexGroupWeights();
		assert verts.length / 3 == groups.length :
		"Model error: " + (verts.length / 3) + '/' + groups.length;
		Shard[] shards = new Shard[256];
		int maxShard = 0;
		int numShards = 0;
		int floatIndex = 0;
		int vertex = 0;
		while(floatIndex < verts.length){
			int shardIndex;
			if(groups[vertex].length == 1){
				// A vertex group weight encodes the shard index as weight*256. Vertices with no
				// single group fall into shard 0. An index of 256 or more would overflow the
				// array.
				shardIndex = Math.round(groups[vertex][0] * 256);
			}else{
				shardIndex = 0;
			}
			if(shards[shardIndex] == null){
				shards[shardIndex] = new Shard();
				++numShards;
			}
			// This sums the vertices of each shard; line 347 divides the sum by the count to get
			// the centroid.
			shards[shardIndex].initialCenter.add(verts[floatIndex], verts[floatIndex + 1], verts[floatIndex + 2]);
			shards[shardIndex].vertexIndices.add(vertex);
			maxShard = Math.max(maxShard, shardIndex + 1);
			floatIndex += 3;
			++vertex;
		}
		int outIndex = 0;
		this.shards = new Shard[numShards];
		// Compacts the sparse slots in ascending index order, so the shard order and shardIDs
		// follow the vertex group index.
		for(int slot = 0;slot < maxShard;++slot){
			if(shards[slot] != null){
				this.shards[outIndex] = shards[slot];
				shards[slot].initialCenter.multiply(1.0f / shards[slot].vertexIndices.length);
				shards[slot].pos     = shards[slot].initialCenter.clone();
				shards[slot].lastPos = shards[slot].pos.clone();
				++outIndex;
			}
		}
	}
	
	/**
	 * Simulators ignore collisions with this specific body of terrain.
	 * @param t
	 */
	public void ignoreTerrain(RegisteredTerrain t){
		exceptions.add(t);
	}
	
	private void disposeModel(){
		if(model != null){
			model.isInUse = false;
			model = null;
		}
	}
	
	private void initSimulators(){
		disposeSimulators();
		// A fixed seed gives every simulation the same spins, so the recorded .shards file matches
		// a fresh run.
		Random rng = new Random(435684267532035690L);
		for(int i = 0; i < shards.length; ++i){
			Simulator sim = new Simulator(shards[i], i, rng);
			sim.setSectionMask(getSectionMask());
			sim.stepOnlyInSection = true;
			simulators.add(sim);
			sim.addDestructionListener(this);
		}
	}
	
	private void disposeSimulators(){
		for(Iterator<Simulator> it = simulators.iterator(); it.hasNext();){
			Simulator sim = it.next();
			// The simulator is removed before destroy() so that instanceDestroyed() finds it
			// already gone and does not modify the set during iteration.
			it.remove();
			sim.destroy();
		}
	}
	
	public void setBroken(boolean b){
		broken = b;
		if(b){//replay recorded movements or initialize Simulators
			readTransformsOrInitSimulators();
		}else{
			disposeSimulators();
			initModel();
		}
	}
	
	public void breakGlass(){
		broken = true;
		Audio.play("glass2", pos, 1, null, 1);
		initSimulators();
	}
	
	public boolean isBroken(){
		return broken;
	}
	
	@Override
	public void step(){
		super.step();
	}
	
	@Override
	public void render(){
		boolean changed = false;
		float[] iVerts = model.getVertices();
		float[] tVerts = model.getTransformedVertices();
		float[] iNormals = model.getNormals();
		float[] tNormals = model.getTransformedNormals();
		for(int i = 0; i < shards.length; ++i){
			changed |= shards[i].updateVerts(iVerts, tVerts, iNormals, tNormals, Scene.interp);
		}
		if(changed) model.update();
		GL2 gl = GFX.gl;
		BlendMode.REPLACE.set();
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScalef(xScale, xScale, xScale);
		model.render();
		gl.glPopMatrix();
		BlendMode.NORMAL.set();
	}
	
	/**
	 * Disposes all simulations and the model.
	 */
	@Override
	public void destroy(){
		super.destroy();
		disposeSimulators();
		disposeModel();
	}
	
	@Override
	public void revive(){
		super.revive();
		initModel();
	}
	
	@Override
	public void instanceDestroyed(Entity e) {
		if(e instanceof Simulator){
			// A simulator destroyed before coming to rest spoils the recording, and no file will
			// be written for this run.
			if(((Simulator)e).status != Simulator.COMPLETE){
				simulationFailed = true;
			}
			simulators.remove(e);
			// The file is written only once every shard has settled cleanly.
			if(simulators.isEmpty() && !simulationFailed){
				writeTransforms();
			}
		}
	}
	
	@Override
	public void instanceRevived(Entity e) {
		// Simulators are one-shot objects, so reviving one is refused.
		throw new UnsupportedOperationException(e + " cannot be revived");
	}
	
	void writeTransforms(){
		File f = new File("res/motion/" + fname + ".shards");
		// An existing recording is never overwritten.
		if(f.exists()){
			return;
		}
		DataOutputStream dos = null;
		try{
			dos = new DataOutputStream(new FileOutputStream(f));
			dos.writeChar('S');
			dos.writeChar('H');
			dos.writeChar('A');
			dos.writeChar('R');
			dos.writeChar('D');
			dos.writeChar('S');
			// Layout: six chars "SHARDS", the shard count, '{', then per shard 3 position floats
			// and 9 rotation floats in row order, then '}'. readTransformsOrInitSimulators() must
			// read in the same order.
			dos.writeInt(shards.length);
			dos.writeChar('{');
			for(int i = 0; i < shards.length; ++i){
				shards[i].writeTransform(dos);
			}
			dos.writeChar('}');
			System.out.println("The .shards file " + fname + " was successfully written.");
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			Calc.forceClose(dos);
		}
	}
	
	/**
	 * Reads in recorded transform data, sparing the step-by-step simulation process<br>
	 * If the data could not be found, initialize all simulators as normal.<br>
	 * These simulators will record a file upon completion.
	 */
	void readTransformsOrInitSimulators(){
		disposeSimulators();
		File f = new File("res/motion/" + fname + ".shards");
		DataInputStream dis = null;
		try{
			dis = new DataInputStream(new FileInputStream(f));
			// general purpose prefix for error loggings,
			// primitive suffix for each call
			final String C_ERR = "Corrupted .shards file " + fname + ": Expected: ";
			char got;//for error reporting, report received character
			char expected;//for error reporting, and to determine if valid
			if((got = dis.readChar()) != (expected = 'S')){
				throw new IOException(C_ERR + expected + "got: " + got);
			}
			if((got = dis.readChar()) != (expected = 'H')){
				throw new IOException(C_ERR + expected + "got: " + got);
			}
			if((got = dis.readChar()) != (expected = 'A')){
				throw new IOException(C_ERR + expected + "got: " + got);
			}
			if((got = dis.readChar()) != (expected = 'R')){
				throw new IOException(C_ERR + expected + "got: " + got);
			}
			if((got = dis.readChar()) != (expected = 'D')){
				throw new IOException(C_ERR + expected + "got: " + got);
			}
			if((got = dis.readChar()) != (expected = 'S')){
				throw new IOException(C_ERR + expected + "got: " + got);
			}
			int len = dis.readInt();
			// A count mismatch means the file belongs to a different model layout, so it is
			// rejected and the simulation is rerun.
			if(len != shards.length){
				throw new IOException(C_ERR + shards.length + "got: " + len);
			}
			if((got = dis.readChar()) != (expected = '{')){
				throw new IOException(C_ERR + expected + "got: " + got);
			}
			for(int i = 0; i < shards.length; ++i){
				shards[i].readTransform(dis);
			}
			if((got = dis.readChar()) != (expected = '}')){
				throw new IOException(C_ERR + expected + "got: " + got);
			}
		}catch(IOException e){
			if(e instanceof FileNotFoundException){
				System.out.println("The .shards file " + fname + " does not exist, re-running simulation from start.");
			}else{
				e.printStackTrace();
			}
			// Any read failure falls back to live simulation, which writes a new file when done.
			// Shards already read before the failure keep their loaded transforms until the
			// simulators move them.
			initSimulators();
		}finally{
			Calc.forceClose(dis);
		}
	}
	
}
