/*
 * Assigns textures and sprites a material, and each material carries a colour, a sound index and
 * sound names. On first use the static initializer walks the texture and sprite folders and reads
 * every sonancy.txt into a sorted name-to-material map for each folder kind. registerTexture fills
 * gaps by guessing from a texture's average colour and marks the maps as changed.
 * allTexturesLoaded then rewrites the files. getSonancyFor answers lookups, falling back to
 * Default.
 */
package mechanics;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Tex;
import graphics.Tex.Addressability;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import util.Calc;

public enum Sonancy {
	/**
	 * soundIndex values repeat: Default shares 1 with Rock, and Ash shares 4 with Cloud.
	 */
	Dirt(0, Calc.toFloat(0x655D44), "earth1", "earth7"),
	Rock(1, GFX.GRAY, "earth4", "earth5", "earth6"),
	Snow(2, GFX.WHITE, "sandlot"),
	Metal(3, GFX.mix4f(GFX.RUST, GFX.GRAY, 0.5f), "smash1", "smash2", "smash3", "smash4"),
	Cloud(4, GFX.WHITE, "sandlot"),
	Wood(5, GFX.GRAY, "earth4", "earth5", "earth6"),
	Default(1, GFX.GRAY, "explosion1", "explosion2", "explosion3", "explosion4"),
	Ash(4, GFX.mix4f(GFX.RUST, new float[]{0.125f, 0.125f, 0.125f, 1}, 0.75f), "sandlot"),
	;
	public final float[] defaultColor;
	public final int soundIndex;
	public final String[] breakageSounds;
	
	Sonancy(int soundIndex, float[] defaultColor, String... breakageSounds) {
		this.soundIndex = soundIndex;
		this.defaultColor = defaultColor;
		this.breakageSounds = breakageSounds;
	}
	
	private static final String SETTINGS_FILE_NAME = "sonancy.txt";
	/**
	 * Only the texture and sprite kinds get a map; other kinds look up null.
	 */
	private static final HashMap<Addressability, TreeMap<String, Sonancy>> map;
	static {
		map = new HashMap<>();
		map.put(Addressability.GFX_TEXTURES, scan(Addressability.GFX_TEXTURES));
		map.put(Addressability.GFX_SPRITES, scan(Addressability.GFX_SPRITES));
	}
	
	private static TreeMap<String, Sonancy> scan(Addressability addr) {
		TreeMap<String, Sonancy> textureMap = new TreeMap<>();
		Sonancy.scan(textureMap, new File(addr.folderPath), "");
		return textureMap;
	}
	/**
	 * Reads this directory's file, if present, then recurses with the subdirectory name and '/'
	 * added to the prefix. A line grass:Dirt in sub/sonancy.txt becomes key sub/grass. A repeated
	 * name keeps its last value.
	 */
	private static void scan(Map<String, Sonancy> textureMap, File directory, String startingNamespacePath) {
		final File sonancyFile = new File(directory, SETTINGS_FILE_NAME);
		if(sonancyFile.isFile()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(sonancyFile));
				br.readLine(); // throw away comment
				int line = 1;
				for(String in; (in = br.readLine()) != null; line += 1) {
					if(in.isEmpty())
						continue;
					// A name can't contain ':' because the line must split into exactly two parts.
					String[] split = in.split(":");
					if(split.length == 2) {
						final String fullName = startingNamespacePath + split[0];
						// An unknown material name makes valueOf throw IllegalArgumentException;
						// such a line is reported and skipped.
						try {
							textureMap.put(fullName, Sonancy.valueOf(split[1]));
						} catch (IllegalArgumentException e) {
							System.err.println("Error in sonancy file at line: " + line + ": " + split[1] + " is not a valid sonancy...");
						}
					} else {
						System.err.println("Error in sonancy file at line: " + line + ": " + in + " is not a valid key:value pair...");
					}
				}
			} catch (IOException e) {
				System.err.println("Could not read sonancy file...");
				e.printStackTrace();
			} finally {
				if(br != null)
					try {
						br.close();
					} catch (Exception e) {}
			}
		}
		for(File f : directory.listFiles()) {
			if(f.isDirectory()) {
				scan(textureMap, f, startingNamespacePath + f.getName() + '/');
			}
		}
	}
	private static boolean sonancyChanged = false;
	/**
	 * Names already known, whether read from a file or guessed earlier, are kept.
	 */
	public static void registerTexture(Addressability protocol, String name, byte[] data, int glFormat) {
		final Map<String, Sonancy> soni = map.get(protocol);
		if(soni == null || soni.containsKey(name)) return;
		
		final int bpp;
		// 1-byte formats are read as gray, the single byte standing for all three channels.
		if(glFormat == GL2.GL_ALPHA
				|| glFormat == GL2.GL_LUMINANCE
				|| glFormat == GL2.GL_RED) {
			bpp = 1;
		} else if(glFormat == GL2.GL_RGB) {
			bpp = 3;
		} else if(glFormat == GL2.GL_RGBA) {
			bpp = 4;
		} else {
			throw new IllegalArgumentException("Unsupported glFormat " + glFormat);
		}
		
		final double[] average = new double[3]; // red, green, blue
		double totalAlpha = 0;
		// With bpp 1, channel never advances, so the one byte feeds red, green and blue. Non-RGBA
		// formats weight every pixel by 1.
		for(int i = 0; i < data.length; i += bpp) {
			final double alpha = bpp == 4? (data[i+3] & 0xff) / 255.0 : 1;
			totalAlpha += alpha;
			int channel = i;
			average[0] += ((data[channel] & 0xff) * alpha) / 255f;
			if(bpp > 1) channel += 1;
			average[1] += ((data[channel] & 0xff) * alpha) / 255f;
			if(bpp > 1) channel += 1;
			average[2] += ((data[channel] & 0xff) * alpha) / 255f;
		}
		data = null; // free
		
		// Pixels count in proportion to their alpha: one RGBA pixel (255,0,0,128) averages to red
		// 1. With no data or zero total alpha the averages are NaN, Math.round turns them into 0,
		// and the result is Metal.
		average[0] /= totalAlpha;
		average[1] /= totalAlpha;
		average[2] /= totalAlpha;
		
		final float[] hsb = Color.RGBtoHSB((int) Math.round(average[0] * 255), (int) Math.round(average[1] * 255), (int) Math.round(average[2] * 255), null);
		final Sonancy m;
		final float hue = hsb[0], saturation = hsb[1], brightness = hsb[2];
		// Values are 0..1. Average (0.5,0.5,0.5) has saturation 0 and brightness about 0.5, giving
		// Rock; pure red gives Dirt. Hues from 0.5 to 0.9 end at Default.
		if(saturation < 0.1) { // white, gray, black
			if(brightness < 0.1) { // metal is dark
				m = Metal;
			} else if(brightness < 0.8) { // medium brightness is rock
				m = Rock;
			} else { // snow is bright
				m = Snow;
			}
		} else if((hue < 0.1) || (hue > 0.9)) { // reddish hues
			if(saturation > 0.55) {
				if(brightness > 0.5) {
					m = Dirt;
				} else { // probably metal (with rust)
					m = Metal;
				}
			} else if(brightness > 0.60) { // greater brightness and desat = metal (rust or whatever)
				m = Metal;
			} else {
				m = Wood;
			}
		} else if(hue < 0.5) {
			if(saturation < 0.185) { // rock is gray-ish
				m = Rock;
			} else if(saturation < 0.7) {
				m = Metal;
			} else { // saturated colors
				m = Dirt;
			}
		} else {
			m = Default;
		}
		System.out.println("Guessed sonancy for " + name + ": " + m);
		soni.put(name, m);
		sonancyChanged = true;
	}
	
	public static void allTexturesLoaded() {
		// Writes nothing unless a guess was added since the last write.
		if(!sonancyChanged) return;
		
		System.out.print("Sonancy maps changed, writing to files... ");
		for(Entry<Addressability, TreeMap<String, Sonancy>> e : map.entrySet()) {
			final Addressability addr = e.getKey();
			final TreeMap<String, Sonancy> soni = e.getValue();
			
			final HashMap<String, PrintWriter> pws = new HashMap<>();
			try {
				// Every entry is written back in sorted order. The namespace is the key up to its
				// last '/', so sub/grass is written to sub/sonancy.txt as grass:Dirt.
				for(Entry<String, Sonancy> se : soni.entrySet()) {
					final String name = se.getKey();
					
					final int sep = name.lastIndexOf('/'); // separator between directories
					final String namespace = sep == -1? "" : name.substring(0, sep);
					
					final PrintWriter pw = pw(pws, addr, namespace);
					pw.println(name.substring(sep + 1) + ":" + se.getValue().name());
				}
			} catch(IOException err) {
				System.err.println("Error writing sonancy file(s):");
				err.printStackTrace();
			} finally {
				for(PrintWriter pw : pws.values()) Calc.forceClose(pw);
			}
		}
		sonancyChanged = false;
		System.out.println("done.");
	}
	/**
	 * One writer per namespace, opened on first use. The PrintWriter(File) constructor truncates
	 * the old file, and the header line is the one that scan discards.
	 */
	private static PrintWriter pw(HashMap<String, PrintWriter> pws, Addressability addr, String namespace) throws IOException {
		PrintWriter pw = pws.get(namespace);
		if(pw == null) {
			pw = new PrintWriter(new File(new File(addr.folderPath, namespace), SETTINGS_FILE_NAME));
			pw.println("Texture Name to Sonancy mapping - " + Arrays.toString(values()));
			pws.put(namespace, pw);
		}
		return pw;
	}
	
	public static Sonancy getSonancyFor(Tex tex) {
		// A null texture, an unmapped kind or an unknown name gives Default.
		if(tex == null) return Default;
		final Map<String, Sonancy> soni = map.get(tex.getAddressability());
		if(soni == null) return Default;
		final Sonancy s = soni.get(tex.name);
		if(s == null) return Default;
		return s;
	}
}
