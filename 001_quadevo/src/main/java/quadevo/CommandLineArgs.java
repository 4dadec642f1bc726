/*
 * Reads the optional command line args file named in the game info, resolved against the game
 * directory, into an ordered list of entries. Each line of the form key=value sets arg, name or
 * description on the entry being built, and a line starting with "~" closes that entry. Entries
 * without an arg are dropped with warnings. The reader returns null when no path is configured,
 * the file is missing, reading fails, or no valid entry was kept.
 */
package quadevo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class CommandLineArgs {
	
	public static class CommandLineArg {
		private String arg=null, name=null, description=null;
		
		/**
		 * An entry is kept only if arg is set; a name or description without an arg is reported as
		 * a warning before the entry is rejected.
		 */
		private boolean validate(File file) {
			if (arg==null) {
				if (name!=null) {
					System.err.println("Warning: Command line argument in file \""+file+"\" has no arg, but has a name: "+name);
				}
				if (description!=null) {
					System.err.println("Warning: Command line argument in file \""+file+"\" has no arg, but has a description: "+description);
				}
				return false;
			}
			return true;
		}
		
		public String getArg() {
			return arg;
		}
		
		public String getName() {
			// Falls back to the arg, so an entry holding only arg=-debug is shown as "-debug".
			return name==null ? arg : name;
		}
		
		public String getDescription() {
			return description;
		}
		
		@Override
		public String toString() {
			return getClass().getSimpleName()+"(arg="+arg+",name="+name+",description="+description+")";
		}
	}
	
	private ArrayList<CommandLineArg> args;
	
	
	public int size() {
		return args.size();
	}
	
	public CommandLineArg getArg(int i) {
		return args.get(i);
	}
	
	public boolean isEmpty() {
		return args.isEmpty();
	}
	
	public CommandLineArgs() {
		args = new ArrayList();
	}
	
	public static CommandLineArgs readCommandLineArgs(Quadevo launcher) {
		if (launcher.gameInfo.commandLineArgsFilePath==null) {
			return null;
		}
		File argsFile = new File(launcher.getGameDir(), launcher.gameInfo.commandLineArgsFilePath);
		
		if (!argsFile.exists()) {
			System.err.println("Warning: The command line args file \""+argsFile+"\" does not exist!");
			return null;
		}
		
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(argsFile));
			CommandLineArgs result = new CommandLineArgs();
			CommandLineArg current = new CommandLineArg();
			String in;
			
			while ((in=br.readLine())!=null) {
				// The entry is replaced even when rejected, so its fields never leak into the next
				// entry.
				if (in.startsWith("~")) {
					if (current.validate(argsFile)) {
						result.args.add(current);
					} else {
						System.err.println("Warning: No valid arg before ~ in command line args file \""+argsFile+"\"");
					}
					current = new CommandLineArg();
					
				} else {
					// Only the first '=' splits the line, so values may contain '='. Lines without
					// '=' are skipped silently.
					int sep = in.indexOf('=');
					if (sep!=-1) {
						String prop = in.substring(0, sep).trim();
						// The key is trimmed, but only one whitespace character after '=' is
						// skipped: "arg =  -x" gives prop "arg" and val " -x".
						if (in.length()>sep+1 && Character.isWhitespace(in.charAt(sep+1))) {
							sep++;
						}
						String val = in.substring(sep+1, in.length());
						
						if (prop.equals("arg")) {
							current.arg = val;
						} else if (prop.equals("name")) {
							current.name = val;
						} else if (prop.equals("description")) {
							current.description = val;
						} else {
							System.err.println("Warning: Unrecognised command line arg property \""+prop+"\" in command line args file \""+argsFile+"\"");
						}
					}
				}
			}
			
			// The last entry needs no closing "~". If it is invalid and nothing was collected, the
			// file is treated as empty and null is returned.
			if (current.validate(argsFile)) {
				result.args.add(current);
			} else {
				if (result.args.isEmpty()) {
					return null;
				}
				System.err.println("Warning: No valid arg after last ~ in command line args file \""+argsFile+"\"");
			}
			
			return result;
		} catch (IOException err) {
			System.err.println("Warning: Failed to parse command line args file \""+argsFile+"\":");
			err.printStackTrace();
			return null;
		} finally {
			// Closes the reader on every path, including the early null return.
			Utils.close(br);
		}
	}
}
