/*
 * Records a Pony's per-step control inputs as a list of snapshots and replays them onto a Pony,
 * acting as a script addon whose step() is driven from outside. record() and play() set the shared
 * state byte and register with the parent script; each step() then appends or applies one
 * snapshot, and stop() resets the state and unregisters. Recordings are stored with Kryo. read()
 * only starts an asynchronous byte read on a thread pool, and accessors that need the data call
 * validateNow() first, which waits for and deserializes those bytes.
 */
package game;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import game.esoteric.PythonScript;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import main.Main;

import mechanics.SimpleScriptAddon;

import util.Calc;
import util.V3D;

public class RecordedMotion implements SimpleScriptAddon{

	private static final byte NOP = 0;
	private static final byte REC = 1;
	private static final byte PLAY = 2;
	
	/**
	 * One step's inputs, plus the pony's position and axes when they were captured; play() feeds
	 * these back through apply().
	 */
	public static class ControlState{
		
		V3D pos;
		V3D x;
		V3D z;
		
		V3D targetVector;
		boolean requestJump;
		boolean requestFlapping;
		boolean requestRetract;
		
		boolean dodgeHold;
		int dodgeNum;
		
		boolean attackHold;
		int attackNum;
		
		//Flight pitch, roll, and yaw
		float pitch;
		float roll;
		float yaw;
		
		private ControlState(){}
		
		@Deprecated
		public ControlState(String s){
			String[] ss = s.split(":");
			try {
				targetVector = new V3D(Double.parseDouble(ss[0]), Double.parseDouble(ss[1]), Double.parseDouble(ss[2]));
				requestJump = Boolean.parseBoolean(ss[3]);
				requestFlapping = Boolean.parseBoolean(ss[4]);
				pitch = Float.parseFloat(ss[5]);
				roll = Float.parseFloat(ss[6]);
				yaw = Float.parseFloat(ss[7]);
			}catch(Exception e){
				System.err.println("Corrupt control data");
				e.printStackTrace();
			}
		}
		
		public ControlState(Pony p){
			
			// Position and axes are captured only in these listed states with a nonzero last
			// rotation angle; otherwise pos stays null and apply() leaves the pony's placement
			// alone.
			if((p.state==0||p.state==8||p.state==10||p.state==4||p.state==5)&&p.lastRotationAngle!=0){
				pos = p.lastPos.clone();
				x = p.lastVX.clone();
				z = p.lastVZ.clone();
			}
			
			targetVector = p.targetVector.clone();
			
			// Jump, dodge and attack come from the pony's last* fields, while flapping and retract
			// come from the live fields.
			requestJump = p.lastRequestJump;
			requestFlapping = p.requestFlapping;
			requestRetract = p.requestRetract;

			dodgeHold = p.lastDodgeHold;
			dodgeNum = p.lastDodgeNum;
			
			attackHold = p.lastAttackHold;
			attackNum = p.lastAttackNum;
			
			pitch = p.pitch;
			roll = p.roll;
			yaw = p.yaw;
		}
		
		public void apply(Pony p){
			
			// x and z are assigned together with pos in the constructor, so a non-null pos means
			// the orientation is present too.
			if(pos!=null){
				p.pos.set(pos);
				p.setOrientation(x, z, false);
				
				p.autoTurnDetectVX.set(x);
			}
			
			p.targetVector.set(targetVector);
			
			p.requestJump = requestJump;
			p.requestFlapping = requestFlapping;
			p.requestRetract = requestRetract;
			
			p.dodgeHold = dodgeHold;
			p.dodgeNum = dodgeNum;
			
			p.attackHold = attackHold;
			p.attackNum = attackNum;
			
			p.pitch = pitch;
			p.roll = roll;
			p.yaw = yaw;
		}
		
		@Deprecated
		public void write(BufferedWriter b) throws IOException{
			b.write(targetVector.p[0]+":"+targetVector.p[1]+":"+targetVector.p[2]+":"+requestJump+":"+requestFlapping+":"+pitch+":"+roll+":"+yaw+"\n");
		}
	}
	
	public static class RecordedMotionData{
		
		/**
		 * Copied into the pony's useOldVisualToGround flag by play(), where 0 turns it on.
		 */
		private int version;//0=pre-ground change, 1=post-ground change
		
		/**
		 * One snapshot per recorded step, in order; playback indexes it by playbackPosition.
		 */
		private ArrayList<ControlState> q;
		
		private V3D startLocation;
		private V3D startX;
		private V3D startZ;
		
		public RecordedMotionData(){
			version = 0;
		}
		
		public RecordedMotionData(Pony source){
			
			version = 1;
			
			q = new ArrayList<ControlState>();
			
			startLocation = source.pos.clone();
			startX = source.vX.clone();
			startZ = source.vZ.clone();
			
		}
	}
	
	/**
	 * Script this addon registers with; when null, record() and play() only change state, so
	 * step() must be called by other code.
	 */
	private PythonScript parent = null;
	
	private File myFile = null;
	
	/**
	 * Bytes of a file read still in flight; validateNow() consumes it, and reset() cancels it.
	 */
	private Future<byte[]> pendingData = null;
	private RecordedMotionData data = null;
	
	private byte state = NOP;
	
	private Pony p = null;
	/**
	 * Index of the next snapshot step() will apply.
	 */
	private int playbackPosition = 0;
	
	/**
	 * Stops the pony and clears its controls so recording starts from rest, then stores its
	 * current location and axes as the start pose.
	 */
	public void record(Pony source){
		this.p = source;
		p.stop();
		p.resetControls();
		p.resetAttackControls();
		data = new RecordedMotionData(source);
		pendingData = null;
		state = REC;
		if(parent!=null) parent.addAddon(this);
	}
	
	private void validateNow(){
		if(pendingData!=null){
			Input i = null;
			try {
				// Blocks for up to ten seconds; a timeout throws, which the catch turns into data
				// = null.
				byte[] dataBytes = pendingData.get(10, TimeUnit.SECONDS);
				if(dataBytes==null){
					data = null;
				}else{
					Kryo k = WorldEditor.getKryo(true, false, false);
					i = new Input(new ByteArrayInputStream(dataBytes));
					data = (RecordedMotionData) k.readClassAndObject(i);
				}
			}catch(Exception e){
				System.err.println("Could not parse Recorded Motion data from file: "+myFile);
				e.printStackTrace();
				data = null;
			} finally {
				// Cleared whatever the outcome, so the file is waited on and parsed at most once;
				// later calls use data as it stands.
				pendingData = null;
				Calc.forceClose(i);
			}
		}
	}
	
	public void play(Pony target){
		
		validateNow();
		if(data==null){
			System.err.println("Warning: Cannot play back blank recorded motion...");
			return;
		}
		this.p = target;
		p.stop();
		p.resetControls();
		p.resetAttackControls();
		// Puts the pony back in the recorded start pose so the replayed inputs act from the same
		// place they were recorded from.
		target.useOldVisualToGround = data.version==0;
		target.resetGroundState();
		target.setOrientation(data.startX, data.startZ, true);
		target.interp = 1.0f;
		target.setLocation(data.startLocation);

		playbackPosition = 0;
		state = PLAY;
		if(parent!=null) parent.addAddon(this);
	}
	
	/**Applies the last recorded state to the pony instead of playing the motion back, then stops.*/
	public void stopAndLoadLast(){
		// Only prints a warning; the method still goes on to apply the last snapshot.
		if(state!=PLAY) new Throwable("Warning: "+this+" cannot stopAndLoadLast when it is not playing!").printStackTrace();
		if(p==null) return;
		if(data==null){
			System.err.println("Warning: Cannot play back blank recorded motion...");
			return;
		}
		p.useOldVisualToGround = false;
		p.stop();
		p.resetControls();
		p.resetAttackControls();
		// With no snapshots the pony is simply left stopped where it is.
		if(!data.q.isEmpty()){
			ControlState last = data.q.get(data.q.size()-1);
			last.apply(p);
		}
		p.interp = 1.0f;
		stop();
	}
	
	public void stop(){
		state = NOP;
		if(p!=null) p.useOldVisualToGround = false;
		p = null;
		playbackPosition = 0;
		if(parent!=null) parent.removeAddon(this);
	}
	
	/**
	 * Falls back to the start location when there are no steps or the last step did not capture a
	 * position. Returns the stored vector itself, not a copy, or null when no data could be loaded.
	 */
	public V3D getTargetLocation(){
		validateNow();
		if(data==null){
			System.err.println("Warning: Cannot get the target location of blank recorded motion...");
			return null;
		}
		if(data.q!=null&&data.q.size()>0){
			ControlState fin = data.q.get(data.q.size()-1);
			if(fin.pos!=null) return fin.pos;
		}
		return data.startLocation;
	}
	
	@Override
	public void beginStep(){
		
	}

	@Override
	public void step(){
		// For example, with three snapshots, playing steps apply indices 0, 1 and 2, and the
		// fourth step finds no next snapshot and calls stop().
		if(state == REC) data.q.add(new ControlState(p));
		else if(state == PLAY){
			if(hasNext()){
				data.q.get(playbackPosition).apply(p);
				playbackPosition++;
			}else stop();
		}
		
	}
	
	@Override
	public void endStep(){
		
	}
	
	@Override
	public void sendInitialMessage(){
		
	}

	@Override
	public void reset(){
		if(pendingData != null){
			// cancel(false) does not interrupt a read already running; with pendingData null,
			// validateNow() afterwards leaves data unchanged.
			pendingData.cancel(false);
			pendingData = null;
		}
	}
	
	public int getFormatVersion(){
		validateNow();
		return data.version;
	}
	
	public boolean isRecording(){
		if(state == REC) return true;
		return false;
	}
	
	public boolean isStopped(){
		if(state == NOP) return true;
		return false;
	}
	
	public boolean isPlaying(){
		if(state == PLAY) return true;
		return false;
	}

	public float getProgress() {
		validateNow();
		// Fraction of snapshots already applied, such as 3 of 12 giving 0.25.
		return (float)playbackPosition/(float)data.q.size();
	}
	
	public void write(File f) {
		Output o = null;
		try{
			this.myFile = f;
			
			// Any existing file is moved to a file of the same name under backup/ before it is
			// overwritten.
			if(f.exists()){
				Calc.move(f, new File("backup/", f.getName()));
			}
			
			File dir = f.getParentFile();
			// Only logs; the write is still attempted, and if it fails the catch below reports it.
			if(!dir.exists() && !dir.mkdir() ||
					!dir.isDirectory()){
				System.err.println("Failed to create the motion directory: "+dir+", please inspect the folder structure.");
			}
			
			// Uses the same Kryo settings as validateNow(), and writes the class with the object
			// so the reader can cast the result back.
			Kryo k = WorldEditor.getKryo(true, false, false);
			o = new Output(new FileOutputStream(f));
			k.writeClassAndObject(o, data);
		}catch(Exception e){
			System.err.println("Could not write Recorded Motion to file: "+f);
			e.printStackTrace();
		} finally {
			if (o != null) {
				o.close();
			}
		}
	}
	
	/**
	 * Same as read(File), but also attaches the script so record() and play() can register with
	 * it.
	 */
	public static RecordedMotion read(PythonScript script, File f) {
		RecordedMotion r = read(f);
		if (r != null) {
			r.parent = script;
		}
		return r;
	}
	/**
	 * Returns at once; data stays null until validateNow() collects and parses the bytes.
	 */
	public static RecordedMotion read(final File f){
		RecordedMotion r = new RecordedMotion();
		r.myFile = f;
		
		r.pendingData = Main.fileReadThreadPool.submit(new Callable<byte[]>(){
			@Override
			public byte[] call() throws Exception {
				FileInputStream in = null;
				try{
					in = new FileInputStream(f);
					
					ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
					byte[] buffer = new byte[4096];
					
					// Copies until read() returns -1 at end of file; the 4 KB buffer is reused for
					// each chunk.
					while(true){
						int read = in.read(buffer);
						if(read<0) break;
						out.write(buffer, 0, read);
					}
					
					return out.toByteArray();
				}catch(Exception err){
					System.err.println("Failed to read Recorded Motion file: "+f);
					err.printStackTrace();
					// A null result makes validateNow() leave data null.
					return null;
				} finally {
					Calc.forceClose(in);
				}
			}
		});
		
		return r;
	}
	
	public boolean hasNext(){
		validateNow();
		// True while playbackPosition is below the snapshot count, so a recording of length n
		// yields exactly n true results during playback.
		if(data.q==null) return false;
		if(playbackPosition<data.q.size()) return true;
		return false;
	}
	
	/**Returns the length of this Recorded Motion sequence, in steps; 0 when no data could be loaded.*/
	public int getLengthInSteps(){
		validateNow();
		if(data==null) return 0;
		return data.q.size();
	}
	
	/**Returns the current step of this Recorded Motion sequence.*/
	public int getPlaybackPosition(){
		return playbackPosition;
	}

	public boolean isReady() {
		// Also true when no read was started or the result has already been consumed; only a read
		// still in progress returns false.
		if(pendingData!=null&&!pendingData.isDone()) return false;
		return true;
	}
}
