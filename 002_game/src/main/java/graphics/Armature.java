/*
 * Loads BVH skeleton animations into bones with per-frame channel data, caches one armature per
 * file name and makes cheap copies. get parses a file once through the private constructor;
 * softCopy clones bones from memory so each user can pose its own copy; computeFrame poses every
 * bone for a frame and render draws that pose as lines. joinBVH concatenates BVH clips sharing a
 * skeleton into one file, guarded by a .dat cache of frame counts and modification times.
 */
package graphics;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import util.Calc;
import util.DirectoryMap;

public class Armature{
	/**
	 * Each file load takes the next id; soft copies reuse their source's id, so id() matches
	 * across copies of one file.
	 */
	private static long ID_COUNTER = 0;
	
	public static final String ARMATURE_DIR = "res/armature";
	public static final DirectoryMap DIR_MAP = new DirectoryMap(new File(ARMATURE_DIR));
	
	/**
	 * Cache by file name; a load that hit an I/O or number-format error is still stored, since the
	 * constructor only prints those.
	 */
	private static HashMap<String, Armature> armatures = new HashMap<String, Armature>();
	
	public static Armature get(String fileName){
		if(fileName == null){
			return null;
		}
		if(armatures.containsKey(fileName)){
			return armatures.get(fileName);
		}else{
			Armature a = new Armature(fileName);
			armatures.put(fileName, a);
			return a;
		}
	}
	
	public static String[] getFileNames(){
		String[] names = Calc.filter(Calc.listFileNames(Armature.ARMATURE_DIR, 5), "(.*\\.bvh)");
		return names;
	}
	
	/**
	 * Bones in file declaration order, so every parent precedes its children; null until a Frames
	 * line has been parsed.
	 */
	public Bone[] bones;
	public int frames;
	//number of different frames. The frame numbers are in the range 0-frames-1
	public float frameTime;
	public final File file;
	public final String fname;
	private final long id;
	public boolean isInUse;
	
	HashMap<String, Bone> boneMap;
	
	private Armature(String filename){
		fname = filename;
		file = new File(ARMATURE_DIR, fname);
		id = ID_COUNTER++;
		isInUse = false;

		// parents holds the enclosing bones of the current nesting level, and boneQ keeps bones in
		// declaration order until the bone count is known at the Frames line.
		Stack<Bone> parents = new Stack<Bone>();
		Queue<Bone> boneQ = new LinkedList<Bone>();
		boneMap = new HashMap<String, Bone>();
		Bone bone = null;
		int boneIndex = 0;
		int frameIndex = 0;
		boolean endSite = false;
		boolean frameData = false;

		FileReader fr = null;
		BufferedReader br = null;
		try{
			if(file == null){
				throw new FileNotFoundException("The armature file \"" + fname + "\" could not be located.");
			}
			fr = new FileReader(file);
			br = new BufferedReader(fr);

			String line;
			while((line = br.readLine()) != null){
				line = Mtllib.strip(line, 0);
				// For "ROOT Hips" the name is "Hips"; the current bone becomes the new bone's
				// parent and is pushed so the closing brace can restore it.
				if(line.startsWith("ROOT") || line.startsWith("JOINT")){
					line = line.substring(line.indexOf(' ') + 1);

					parents.push(bone);
					bone = new Bone(this, bone, line, boneIndex);
					boneMap.put(line, bone);
					boneQ.offer(bone);

					boneIndex++;

				}else if(line.startsWith("CHANNELS")){
					// For "CHANNELS 6 Xposition Yposition Zposition Zrotation Xrotation Yrotation"
					// the count is 6, enabling rotation and, because Xposition appears, position
					// data; "CHANNELS 3 Zrotation Xrotation Yrotation" enables rotation only.
					line = line.substring(line.indexOf(' ') + 1);
					int numEndIndex = line.indexOf(' ');
					if(numEndIndex == -1){
						numEndIndex = line.length();
					}
					String numStr = line.substring(0, numEndIndex);
					int channels = Integer.parseInt(numStr);

					if(channels > 0){
						bone.enableRotData();
					}
					if(line.contains("Xposition")){
						bone.enablePosData();
					}
					if(line.contains("Xscale")){
						bone.enableScaData();
					}

				}else if(line.startsWith("}")){
					// An End Site block creates no bone, so its closing brace must not pop a
					// parent.
					if(!endSite){
						bone = parents.pop();
					}
					endSite = false;

				}else if(line.startsWith("End Site")){
					endSite = true;

				}else if(line.startsWith("MOTION")){
					frameData = true;

				}else if(line.startsWith("Frames: ")){
					// The Frames and Frame Time lines are tested before the frameData branch, so
					// they are not read as frame data even after MOTION.
					frames = Integer.parseInt(line.substring("Frames: ".length()));
					bones = new Bone[boneIndex];
					for(int i = 0; i < boneIndex; ++i){
						bones[i] = boneQ.poll();
						bones[i].findMirror();
						bones[i].setFrameNumber(frames);
					}

				}else if(line.startsWith("Frame Time: ")){
					frameTime = Float.parseFloat(line.substring("Frame Time: ".length()));

				}else if(line.startsWith("OFFSET") && !endSite){
					line = line.substring(line.indexOf(' ') + 1);
					bone.setOffsetFromParent(Calc.getFloatArray(line));

				}else if(frameData){
					// One line is one frame: values are consumed left to right, each bone taking
					// getBlockSize values in declaration order.
					float[] data = Calc.getFloatArray(line);
					int position = 0;
					for(int i = 0; i < boneIndex; ++i){
						bones[i].addData(data, position);
						position += bones[i].getBlockSize();
					}
					frameIndex++;
				}
			}

		}catch(IOException e){
			// Errors are only printed, so the armature keeps whatever was parsed before the
			// failure.
			System.err.println("Armature loader fail: " + file);
			e.printStackTrace();

		}catch(NumberFormatException e){
			System.err.println("Armature loader fail: " + file);
			e.printStackTrace();

		}finally{
			Calc.forceClose(br);
			Calc.forceClose(fr);
		}
	}

	private Armature(String fname, File file, long id){
		this.fname = fname;
		this.file = file;
		this.id = id;
	}

	public void computeFrame(int frame, float interpolate, boolean mirror){
		// Valid frames are 0 to frames-1; with frames 0, every call throws.
		if(frame < 0 || frame >= frames){
			throw new IllegalStateException("Frame index out of bounds: " + frame + " (0-" + frames + ")");
		}
		for(int i = 0; i < bones.length; ++i){
			bones[i].compute(frame, interpolate, mirror, false);
		}
	}
	
	public void restoreRestPose(){
		for(int i = 0; i < bones.length; ++i){
			bones[i].restoreRestPose();
		}
	}

	@Override
	public String toString(){
		String str = "Armature: ";
		for(int i = 0; i < bones.length; ++i){
			str += bones[i].toString();
		}
		str += " [EOF]";
		return str;
	}

	public static long id(Armature a){
		if(a == null){
			return -1;
		}else{
			return a.id;
		}
	}

	/**
	 * Use only after the BVH file has been loaded at least once.
	 * This method simply duplicates the armature information already in memory,
	 * without looking in the BVH file again.
	 */
	public Armature softCopy(){
		// The copy shares name, file and id with its source but owns new bones and a new bone map.
		Armature result = new Armature(fname, file, id);
		result.frameTime = frameTime;
		result.frames = frames;

		result.boneMap = new HashMap<String, Bone>();
		result.bones = new Bone[bones.length];
		for(int i = 0; i < bones.length; ++i){
			Bone b = new Bone(result, bones[i]);
			result.bones[i] = b;
			result.boneMap.put(bones[i].name, b);
		}
		// Parents are relinked in a second pass, after the first pass has put every copied bone in
		// the map, so getBone finds the copy rather than the source's bone.
		for(int i = 0; i < bones.length; ++i){
			if(bones[i].getParent() != null){
				result.bones[i].setParent(result.getBone(bones[i].getParent().name));
			}
			result.bones[i].findMirror();
		}
		result.isInUse = false;

		return result;
	}

	public Bone getBone(String boneName){
		return boneMap.get(boneName);
	}

	/**
	 * Returns each source's frame count in order, so clip i starts at the sum of the earlier
	 * counts: sources with 40 and 25 frames give a joined file of 65 frames, the second clip
	 * starting at frame 40. Returns null if writing the join fails.
	 */
	public static int[] joinBVH(String outputName, String... sources){
		int[] lengths = new int[sources.length];
		File[] inBVH = new File[sources.length];
		for(int i = 0; i < sources.length; ++i){
			inBVH[i] = new File(ARMATURE_DIR, sources[i]);
		}
		File datFile = new File(ARMATURE_DIR, outputName + ".dat");

		//check the cache

		boolean mismatch = false;
		DataInputStream biDat = null;
		try{
			biDat = new DataInputStream(new FileInputStream(datFile));
			// The .dat layout is a short source count, then per source its name, frame count and
			// last-modified time, matching what the write pass produces.
			int bvhCount = biDat.readShort() % 65535;
			if(bvhCount == sources.length){
				for(int i = 0; i < bvhCount; ++i){
					String fname = biDat.readUTF();
					if(!sources[i].equals(fname)){
						System.out.println("Source file at index " + i + " in " + outputName + " BVH, changed from "
								+ sources[i] + " to " + fname + ".");
						mismatch = true;
					}else{
						lengths[i] = biDat.readInt();
						long expectedDate = biDat.readLong();
						long actualDate = inBVH[i].lastModified();
						if(expectedDate != actualDate){
							System.out.println("Source file at index " + i + " in " + outputName
									+ " BVH is modified. (expected: " + expectedDate + ", actual: " + actualDate + ")");
							mismatch = true;
						}
					}
				}
			}else{
				System.out.println("Source number for " + outputName + " BVH changed from " + sources.length + " to "
						+ bvhCount + ".");
				mismatch = true;
			}
		}catch(FileNotFoundException err){
			System.out.println("Data file for " + outputName + " BVH is missing.");
			mismatch = true;
		}catch(IOException err){
			System.err.println("Warning: Failed to read data file for " + outputName + ":");
			err.printStackTrace();
			mismatch = true;
		}finally{
			Calc.forceClose(biDat);
		}
		biDat = null;

		// A cache that matches in count, names and timestamps returns the cached lengths without
		// touching the joined .bvh.
		if(mismatch == false){
			System.out.println("Info: " + outputName + " BVH is up to date.");
			return lengths;
		}

		//create an output BVH & cache it

		PrintWriter boBVH = null;
		DataOutputStream boDat = null;
		BufferedReader biBVH = null;
		try{
			File outBVH = new File(ARMATURE_DIR, outputName + ".bvh");
			boBVH = new PrintWriter(outBVH);
			boDat = new DataOutputStream(new FileOutputStream(datFile));
			boDat.writeShort(sources.length);

			Queue<String> data = new LinkedList<String>();
			ArrayList<String> boneStructure = new ArrayList<String>();
			int frames = 0;
			int frameLength = -1;
			float frameTime = 0;

			for(int i = 0; i < sources.length; ++i){
				biBVH = new BufferedReader(new FileReader(inBVH[i]));

				int ind = 0;
				String str;
				// Header lines up to Frames are copied only from the first source; later sources
				// are compared line by line, and differences only produce warnings.
				while(!(str = biBVH.readLine()).startsWith("Frames: ")){
					if(i == 0){
						boBVH.println(str);
						boneStructure.add(str);
					}else if(!str.equals(boneStructure.get(ind))){
						System.err.println(
								"Warning: " + sources[i] + " has different frame structure from " + sources[0]);
						System.err.println(
								"    At line: " + ind + ": Found " + str + ", expected" + boneStructure.get(ind));
					}
					ind++;
				}
				lengths[i] = Integer.parseInt(str.substring("Frames: ".length()));
				frames += lengths[i];

				str = biBVH.readLine();
				if(i == 0){
					frameTime = Float.parseFloat(str.substring("Frame Time: ".length()));
				}

				boolean first = true;
				while((str = biBVH.readLine()) != null){
					if(first){
						int fl = str.split(" ").length;
						if(i == 0){
							frameLength = fl;
						}else{
							if(fl != frameLength){
								System.err.println("Warning: " + sources[i] + " has different frame structure from "
										+ sources[0]);
							}
						}
						first = false;
					}
					// Frame lines are queued in source order and written after the combined
					// header, since the total frame count is only known after all sources are
					// read.
					data.offer(str);
				}

				boDat.writeUTF(sources[i]);
				boDat.writeInt(lengths[i]);
				boDat.writeLong(inBVH[i].lastModified());

				biBVH.close();
				biBVH = null;
			}
			boBVH.println("Frames: " + frames);
			boBVH.println("Frame Time: " + frameTime);
			while(!data.isEmpty()){
				boBVH.println(data.poll());
			}

		}catch(IOException e){
			System.err.println("BVH join fail: " + outputName);
			e.printStackTrace();
			return null;

		}finally{
			Calc.forceClose(biBVH);
			Calc.forceClose(boBVH);
			Calc.forceClose(boDat);
		}
		return lengths;
	}

	public void render(){
		GL2 gl = GFX.gl;

		// Depth testing is off while drawing so the skeleton stays visible through geometry, and
		// is switched back on afterwards.
		gl.glDisable(GL.GL_DEPTH_TEST);

		gl.glColor3f(1, 0, 1);

		gl.glBegin(GL.GL_LINES);
		// Each bone with a parent gives one magenta line from its current position to its
		// parent's; the root draws nothing.
		for(Bone b : bones){
			if(b.getParent() != null){
				gl.glVertex3fv(b.currentPosition, 0);
				gl.glVertex3fv(b.getParent().currentPosition, 0);
			}
		}
		gl.glEnd();

		gl.glEnable(GL.GL_DEPTH_TEST);
	}
}
