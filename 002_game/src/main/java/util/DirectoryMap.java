package util;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;

public class DirectoryMap {
	protected static class FileRecord {
		public final File file;
		public final int depth;
		public FileRecord(File file, int depth) {
			this.file = file;
			this.depth = depth;
		}
	}
	
	protected static final Comparator<File> FILE_COMPARATOR = new Comparator<File>() {
		@Override
		public int compare(File o1, File o2) {
			return o1.getName().compareTo(o2.getName());
		}
	};
	
	public final File root;
	public final String relativePath;
	public final DirectoryMap parent;
	private final HashMap<String, DirectoryMap> dirs;
	private final HashMap<String, FileRecord> files;
	public DirectoryMap(File root) {
		this(null, root, "");
	}
	public DirectoryMap(DirectoryMap parent, File root, String relativePath) {
		this.parent = parent;
		this.root = root;
		this.relativePath = relativePath;
		this.dirs = new HashMap<>();
		this.files = new HashMap<>();
		if (root.isDirectory()) {
			for (File f : root.listFiles()) {
				if (f.isFile())
					register(f.getName(), f, 0);
				else if (f.isDirectory()) {
					dirs.put(f.getName(), new DirectoryMap(this, f, relativePath+f.getName()+'/'));
				}
			}
		}
		return;
	}
	
	private void register(String fname, File file, int depth) {
		files.put(fname, new FileRecord(file, depth));
		//recursively ensure parent keeps track of the best one
		if (parent != null)
			parent.conditionallyRegister(fname, file, depth+1);
	}
	
	private void conditionallyRegister(String fname, File file, int depth) {
		FileRecord oldFile = files.get(fname);
		if (oldFile == null || !oldFile.file.isFile())
			//file is new!
			register(fname, file, depth);
		else {
			//old file exists. Determine which one is better.
			if (depth < oldFile.depth)
				//new file is closer!
				register(fname, file, depth);
			else if (FILE_COMPARATOR.compare(file, oldFile.file) < 0) {
				//new file has an earlier alphabetical name
				//this ensures deterministic results even when direct filepaths are not specified
				register(fname, file, depth);
			}
		}
	}
	
	public String find(String fname) {
		return find(null, fname);
	}
	
	public String find(String priorityFolder, String fname) {
		if (fname == null)
			return null;
		
		if (priorityFolder != null) {
			//look in priority folder
			DirectoryMap priMap = subMap(priorityFolder);
			if (priMap != null) {
				String f = priMap.find(null, fname);
				if (f != null)
					return f;
			}
		}
		
		FileRecord file = files.get(fname);
		if (file != null) {
			if (file.file.isFile())
				return relativePath+root.toPath().relativize(file.file.toPath()).toString().replace(File.separatorChar, '/');
			files.remove(fname);
		}
		
		return dumbFind(priorityFolder, fname);
	}
	
	private String dumbFind(String excludeDir, String fname) {
		File file = new File(root, fname);
		if (file.isFile()) {
			register(fname, file, 0);
			return relativePath+fname;
		}
		for (File f : root.listFiles()) {
			String dname = f.getName();
			if (excludeDir == null || !excludeDir.equals(dname)) {
				DirectoryMap subMap = subMap(dname);
				if (subMap != null) {
					String r = subMap.dumbFind(null, fname);
					if (r != null)
						return r;
				}
			}
		}
		return null;
	}

	private DirectoryMap subMap(String dirName) {
		DirectoryMap subMap = dirs.get(dirName);
		if (subMap == null) {
			File subDir = new File(root, dirName);
			if (subDir.isDirectory()) {
				subMap = new DirectoryMap(this, subDir, relativePath+subDir.getName()+'/');
				dirs.put(dirName, subMap);
			}
		}
		return subMap;
	}

}
