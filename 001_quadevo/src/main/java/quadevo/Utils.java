package quadevo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

public class Utils
{
	/**
	 * Three-valued result for isSameFile, where comparing can fail.
	 */
	public static final byte TRUE = 1, FALSE = 0, UNKNOWN = -1;
	
	public static boolean hasSubdirs(File dir) {
		if (! dir.exists() || ! dir.isDirectory()) return false;
		File[] subs = dir.listFiles(); if (subs==null) return false;
		for (File f : subs) if (f.isDirectory()) return true;
		return false;
	}
	
	/** Opens a resource with respect to the package "quadevo" (the one which "Utils.class" is in).
	 * Throws an exception if the resource does not exist.
	 * The returned stream must be closed after use.
	 * @param fname A resource name, relative to the quadevo package unless it starts with '/'.
	 */
	public static InputStream getResourceAsStream(String fname) throws IOException
		{ return getResource(fname).openStream(); }

	/** Locates a resource with respect to the package "quadevo" (the one which "Utils.class" is in).
	 * Throws an exception if the resource does not exist.
	 * @param fname A resource name, relative to the quadevo package unless it starts with '/'.
	 */
	public static URL getResource(String fname)
		{ return getResource(Utils.class, fname); }

	
	/** Opens a resource with respect to the package containing the given class.
	 * Throws an exception if the resource does not exist.
	 * The returned stream must be closed after use.
	 * @param fname A resource name, relative to the package unless it starts with '/'.
	 */
	public static InputStream getResourceAsStream(Class<?> c, String fname) throws IOException
		{ return getResource(c, fname).openStream(); }

	/** Locates a resource with respect to the package containing the given class.
	 * Throws an exception if the resource does not exist.
	 * @param fname A resource name, relative to the package unless it starts with '/'.
	 */
	public static URL getResource(Class<?> c, String fname)
	{
		URL url = c.getResource(fname);
		if (url == null) throw new RuntimeException(fname + " does not exist (package=\""+c.getPackage().getName()+"\").");
		return url;
	}
	
	/** Compares two files by canonical path. Either may be null. */
	public static byte isSameFile(File from, File to)
	{
		if      (from == null)
			return to==null ? TRUE : FALSE;
		else if (to   == null)
			return from==null ? TRUE : FALSE;
		else {
			try { return from.getCanonicalPath() .equals(to.getCanonicalPath()) ? TRUE : FALSE; }
			catch (IOException err) {
				System.err.println("Warning: Failed to compare \""+from+"\" to \""+to+"\"");
				err.printStackTrace();
				return UNKNOWN;
			}
		}
	}	
	
	
	/**
	 * Depth-first delete; any entry whose name ends with an exemption is kept, and so are all its
	 * parents. Returns true only if f is gone.
	 */
	public static boolean deleteAll(File f, ArrayList<String> errorFiles, String... exemptions)
	{
		if(!f.exists())
			return true;
		
		// Check for exemptions.
		for (String e : exemptions)
			if (f.getName().endsWith(e))
				{ System.out.println("Skip: "+ f.getName()); return false; }
		
		boolean canDeleteMyself = true;
		if (f.isDirectory())
		{
			File[] files = f.listFiles();
			// An unlistable directory is left to f.delete() below, which reports it.
			if (files != null)
				for (File ff : files)
					canDeleteMyself &= Utils.deleteAll(ff, errorFiles, exemptions);
		}
		
		if(canDeleteMyself)
		{
			if (f.delete())
			{
				return true;
			} else {
				// Only the bare name is kept, not the path.
				if (errorFiles!=null) errorFiles.add(f.getName());
				return false;
			}
		}
		else
			return false;
	}
	
	/**
	 * On Windows this is the user's AppData\Roaming folder, otherwise the home directory.
	 */
	public static File getDefaultRoot()
	{
		String OS = (System.getProperty("os.name")).toUpperCase();
		if (OS.contains("WIN"))
		    return new File(new File(
		    		System.getProperty("user.home"), "AppData"), "Roaming");
		else
		    return new File(
		    		System.getProperty("user.home"));
	}
	
	
	public static void close(Closeable strm)
	{
		if (strm  != null) try { strm.close(); }
		catch (IOException err)
			{ System.err.println("Warning: Failed to close stream:");   err.printStackTrace(); }
	}
	
	
	/** Given a list of strings, concatenates them, enclosing them in double quotes,
	 * and escaping double quotes inside them (by preceding the double quotes by an odd number of backslashes).
	 * This procedure should make it such that each argument in the collection corresponds to a unique passed argument to any Java application.
	 * The exception is when some arguments are empty; in such a case, the App may receive fewer arguments than passed.
	 * @param args The list of arguments, in the order in which it is desired for them to appear in the final string.
	 */
	public static String joinArgs(Collection<String> args)
	{
		StringBuilder sb = new StringBuilder();
		
		boolean notFirst=false;
		for (String arg : args)
		{
			if (notFirst) sb.append(' ');
			notFirst = true;
			
			sb.append('"');
			// Counts a run of backslashes, since their meaning depends on whether a quote follows.
			int escapes = 0;
			for (int i=0; i<arg.length(); i++)
			{
				char c = arg.charAt(i);
				if (c == '\\')
					escapes ++;
				else {
					if (c == '"') {
						// Before a quote, each backslash is doubled and one more escapes the
						// quote: a\" becomes a\\\".
						for (int j=0; j<escapes; j++)
							sb.append("\\\\");
						sb.append('\\');
						sb.append(c);
					} else {
						for (int j=0; j<escapes; j++)
							sb.append('\\');
						sb.append(c);
					}
					escapes = 0;
				}
			}
			// Trailing backslashes are doubled so they don't escape the closing quote: ab\ becomes
			// "ab\\".
			for (int i=0; i<escapes; i++)
				sb.append("\\\\");
			sb.append('"');
		}
		
		return sb.toString();
	}
	
	/** Understands strings encoded by {@link #joinArgs(Collection)}.
	 * Also understands some other formats, e.g.
	 * no double quotes (the string is split based on whitespace).
	 */
	public static String[] splitArgs(String args)
	{
		ArrayList<String> r = new ArrayList<String>();
		
		final StringBuilder sb = new StringBuilder();
		int escapes = 0;
		boolean isStr = false;
		for (int i=0; i<args.length(); i++)
		{
			char c = args.charAt(i);
			if (c == '\\')
				escapes ++;
			else if  (c == '"') {
				// Each pair of backslashes before a quote is one literal backslash; an odd one
				// left over makes the quote literal.
				for (int j=0; j< escapes/2; j++)
					sb.append('\\');
				if   (escapes %2 == 1)
					sb.append('"');
				else {
					// An unescaped quote toggles quoting and adds no character.
					isStr = ! isStr;
				}
				escapes = 0;
			} else {
				for (int j=0; j<escapes; j++)
					sb.append('\\');
				escapes = 0;
				
				if ((! isStr) && Character.isWhitespace(c)) {
					// Whitespace outside quotes ends an argument; runs of it and empty quoted
					// arguments add nothing.
					if (sb.length() > 0) {
						r.add(sb.toString());
						sb.setLength(0);
					}
				}
				else            sb.append(c);
			}
		}
		if (sb.length() > 0) r.add(sb.toString());
		
		return r.toArray(new String[r.size()]);
	}
}
