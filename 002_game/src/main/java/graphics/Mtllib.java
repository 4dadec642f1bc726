/*
 * Loads every .mtl material library under res/materials into a static registry keyed by its path
 * relative to that folder, and answers lookups and compatibility questions against it. Class
 * initialization runs reload. That loads common.mtl first as a fallback library, throws if it
 * fails, and then walks the folder tree. Each file is parsed line by line into Material objects,
 * and texture lookups are namespaced by the file's top-level subfolder. Material lookups fall back
 * to the common library, and the compatibility checks ignore names that common already defines.
 */
package graphics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import util.Calc;
import util.ResourceMap;

public class Mtllib {
	public static final File DIR = new File("res/materials");
	
	public static final String COMMON_MTL = "common.mtl";
	
	private static ResourceMap<Mtllib> mtllibs;
	private static Mtllib common;
	
	/**
	 * Has no body; calling it only forces class initialization, which runs the static block and so
	 * the first reload.
	 */
	public static void init() { }
	static {
		reload();
	}
	
	/**
	 * Replaces the whole registry, dropping every library loaded before. common is loaded and
	 * checked before the folder walk because getMaterial and the compatibility checks read it.
	 */
	public static void reload() {
		mtllibs = new ResourceMap<Mtllib>(new LinkedHashMap<String, Mtllib>());
		
		common = loadLib(new File(DIR, COMMON_MTL), "");
		if (common == null) throw new RuntimeException(
				COMMON_MTL+" was not loaded, "+
						"material subsystem can not proceed without it!");
		
		loadDir(DIR, "");
	}
	
	/**
	 * Recurses depth-first and builds relativePath with '/' separators, so a file sub/a.mtl under
	 * DIR is registered as "sub/a.mtl". Files not ending in .mtl and names already registered are
	 * skipped.
	 */
	protected static void loadDir(File dir, String relativePath) {
		System.out.print("Load Material dir: "+dir+" - ");
		if (dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				if (file.isDirectory()) {
					loadDir(file, relativePath+file.getName()+'/');
				} else {
					String name = relativePath + file.getName();
					if (!name.endsWith(".mtl")) continue;
					if (mtllibs.containsKey(name)) continue;
					loadLib(file, name);
				}
			}
		}
		System.out.println("... done.");
	}
	/**
	 * The namespace is the part of the name before the first '/', so "sub/a.mtl" uses "sub" and a
	 * top-level "a.mtl" uses null. If reading fails, nothing is registered and null is returned.
	 */
	protected static Mtllib loadLib(File file, String name) {
		System.out.print(name+" ");
		int sep = name.indexOf('/');
		List<Material> materials = readMats((sep==-1)?null:name.substring(0, sep),
											file);
		if (materials == null) return null;
		Mtllib mtllib = new Mtllib(name, materials);
		mtllibs.put(name, mtllib);
		return mtllib;
	}
	
	/**
	 * Returns the materials in file order, or null after printing the error if the file can't be
	 * read or a number fails to parse. Tag state is copied into a material when its newmtl line is
	 * read, so a tag must come before the newmtl it is meant for.
	 */
	public static List<Material> readMats(String namespace, File file) {
		String fname = file.getName();
		FileReader fr = null;
		BufferedReader br = null;
		//Load mtllib file
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			
			ArrayList<Material> list = new ArrayList<Material>();
			int materialIndex = 0;
			MtlTags tagState = new MtlTags();
			Material mtl = null;
			String line;
			while ((line = br.readLine()) != null) {
				
				line = line.trim();
				//Gather mod tags meant for this material
				if (tagState.readMod(file.toString(), line)) continue;
				
				if (line.startsWith("newmtl")) {
					line = strip(line, 6);
					mtl = new Material(fname, line, materialIndex);
					mtl.transparentFaces = tagState.transparentFaces;
					mtl.doubleSided =      tagState.doubleSided;
					mtl.skyColor =         tagState.skyColor;
					mtl.polygonOffset =    tagState.polygonOffset;
					mtl.subImage =         tagState.subimage;
					list.add(mtl);
					materialIndex++;
					
				} else if (line.startsWith("map_Ks")) {//Specular map
					mtl.specularTexture = true;
				} else if (line.startsWith("map_Kd")) {//Color map
					line = strip(line, 6);
					line = new TextureLoaderSettings(line).texName;
					if (!tagState.colorTexture) {
						//Important: Init color if the only color information is the texture
						mtl.diffuseColor[0] = 1;
						mtl.diffuseColor[1] = 1;
						mtl.diffuseColor[2] = 1;
						mtl.ambientColor = null;
					}
					mtl.diffuseTex = GFX.tex(namespace, line);
				} else if (line.startsWith("Ka")) {//Ambient color
					line = strip(line, 2);
					mtl.ambientColor = Calc.getFloatArray(line, 4, 1f);
					//Save memory by dropping it if it's the same as the diffuse color
					if (mtl.ambientColor.equals(mtl.diffuseColor)) mtl.ambientColor = null;
				} else if (line.startsWith("Kd")) {//Color
					line = strip(line, 2);
					// The material's current alpha, possibly set by an earlier d or Tr line, is
					// saved and re-applied because the diffuse array is replaced as a whole.
					float alpha = mtl.getAlpha();
					mtl.diffuseColor = Calc.getFloatArray(line);
					if (mtl.diffuseColor.equals(mtl.ambientColor)) mtl.ambientColor = null;
					mtl.setAlpha(alpha);
				} else if (line.startsWith("Ks")) {//Specular color
					line = strip(line, 2);
					mtl.specularColor = Calc.getFloatArray(line, 4, 1f);
				} else if (line.startsWith("Ke")) {//Emission color
					line = strip(line, 2);
					mtl.emitColor = Calc.getFloatArray(line, 4, 1f);
				} else if (line.startsWith("d ") || line.startsWith("d\t")) { // Alpha
					line = strip(line, 1);
					float alpha = Float.parseFloat(line);
					mtl.setAlpha(alpha);
				} else if (line.startsWith("Tr")) { // Alpha
					line = strip(line, 2);
					float alpha = Float.parseFloat(line);
					mtl.setAlpha(alpha);
				} else if (line.startsWith("Ns")) { //Specular weight
					line = strip(line, 2);
					float specular = Float.parseFloat(line);
					// Scales the 0 to 1000 Ns range down to 0 to 128. For example, Ns 500 gives
					// round(64.0) = 64 and Ns 96.08 gives round(12.3) = 12.
					mtl.specularWeight = (int)Math.round(specular * 128.0 / 1000.0);
				} else if (line.startsWith("illum")) {
					line = strip(line, 5);
					mtl.illum = Integer.parseInt(line);
				}
			}
			
			return list;
		} catch (IOException e) {
			System.err.println("Material loader fail: "+file);
			e.printStackTrace();
			return null;
		} catch (NumberFormatException e) {
			System.err.println("Material loader fail: "+file);
			e.printStackTrace();
			return null;
		} finally {
			Calc.forceClose(br);
			Calc.forceClose(fr);
		}
	}
	
	/**
	 * Drops the first start characters (the keyword), then everything from the first '#', then
	 * surrounding whitespace; strip("Ns 96 # shiny", 2) gives "96".
	 */
	protected static String strip(String line, int start) {
		line = line.substring(start);
		int commentIndex = line.indexOf("#");
		if (commentIndex != -1) line = line.substring(0, commentIndex);
		return line.trim();
	}
	
	
	
	
	
	
	
	
	public static Material getMaterial(String mtllib, String matName) {
		return getMaterial(null, mtllib, matName);
	}
	/**
	 * A library that is not found gives null without consulting common. Only a material missing
	 * from a found library falls back to common, which can still give null.
	 */
	public static Material getMaterial(String priorityFolder,
			String mtllib, String matName) {
		Mtllib lib = mtllibs.get(priorityFolder, mtllib);
		if (lib == null) return null;
		Material r = lib.get(matName);
		if (r == null) r = common.get(matName);
		return r;
	}
	
	public static Mtllib getMtllib(String mtllib) {
		return getMtllib(null, mtllib);
	}
	public static Mtllib getMtllib(String priorityFolder, String mtllib) {
		return mtllibs.get(priorityFolder, mtllib);
	}
	
	public static String[] listMTLLibs() {
		return mtllibs.keySet().toArray(new String[mtllibs.size()]);
	}
	public static boolean exists(String mtllib) {
		return mtllibs.containsKey(mtllib);
	}
	/**
	 * Two nulls or two unknown names count as matching. Otherwise the first library's names, minus
	 * those in common, must all be in the second; the test is one-way, so a second library with
	 * extra materials still matches.
	 */
	public static boolean matches(String mtllib0, String mtllib1) {
		if (mtllib0 == null) {
			if (mtllib1 == null) return true;
			return false;
		} else if (mtllib1 == null) return false;
		Mtllib boy = mtllibs.get(mtllib0);
		Mtllib girl = mtllibs.get(mtllib1);
		if (boy == null) {
			if (girl == null) return true;
			return false;
		} else if (girl == null) return false;
		LinkedHashSet<String> cmp = new LinkedHashSet<String>(boy.materials.keySet());
		cmp.removeAll(common.materials.keySet());
		return girl.containsAll(cmp);
	}
	/**
	 * A null collection is compatible with any existing library. Names in common are removed first
	 * because lookups fall back to it; with "grass" in common, {"stone", "grass"} only needs
	 * "stone" in the library.
	 */
	public static boolean isCompatible(String mtllib, Collection<String> materials) {
		if (mtllib == null) return false;
		Mtllib m = mtllibs.get(mtllib);
		if (m == null) return false;
		if (materials == null) return true;
		LinkedHashSet<String> cmp = new LinkedHashSet<String>(materials);
		cmp.removeAll(common.materials.keySet());
		return m.containsAll(cmp);
	}
	/** Returns the first loaded mtllib the materials are compatible to, or null. */
	public static String getFirstCompatibleMtllib(Collection<String> materialNames) {
		for (String libName : mtllibs.keySet()) {
			if (isCompatible(libName, materialNames)) return libName;
		}
		return null;
	}
	/**
	 * An unknown library or a null collection gives false.
	 */
	public static boolean specifiesAny(String mtllib, Collection<String> materialNames) {
		Mtllib m = mtllibs.get(mtllib);
		if (m == null) return false;
		return m.containsAny(materialNames);
	}
	
	
	
	
	
	
	/**
	 * simpleName drops everything up to the first '/'; when there is none, indexOf gives -1, so
	 * the whole name is kept.
	 */
	public final String name, simpleName;
	protected final LinkedHashMap<String, Material> materials;
	
	public Mtllib(String fullName, Collection<Material> materials) {
		this.name = fullName;
		this.simpleName = fullName.substring(fullName.indexOf('/')+1);
		this.materials = new LinkedHashMap<String, Material>();
		// Keyed by Material.name in collection order; a repeated name keeps its first position but
		// holds the later Material.
		for (Material m : materials) this.materials.put(m.name, m);
	}
	
	protected boolean contains(String mtl) { return this.materials.containsKey(mtl); }
	protected boolean containsAll(Collection<String> other) {
		if (other == null) return true;
		return this.materials.keySet().containsAll(other);
	}
	protected boolean containsAny(Collection<String> other) {
		if (other == null) return false;
		for (String m : other) if (this.materials.containsKey(m)) return true;
		return false;
	}
	
	protected Material get(String matName) {
		return this.materials.get(matName);
	}
	
	@Override public String toString() { return this.name; }
	
	public Material[] getMaterials() {
		return this.materials.values()
				.toArray(new Material[this.materials.size()]);
	}
	
	/**
	 * Each comment becomes a "# " line, and each material follows a blank line. One MtlTags
	 * instance is passed to all materials, so whatever state it holds carries from one material's
	 * output to the next.
	 */
	public void writeMtl(OutputStream output,
						String... comments) throws IOException {
		MtlTags tagState = new MtlTags();
		PrintStream ps = new PrintStream(output);
		for (int i=0; i<comments.length; i++) {
			ps.print("# ");
			ps.println(comments[i]);
		}
		for (Iterator<Material> it = this.materials.values().iterator(); it.hasNext(); ) {
			ps.println();
			it.next().writeMtl(ps, tagState);
		}
	}
}
