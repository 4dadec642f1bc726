/*
 * Builds a list of fully qualified class names and then resolves, by package and parent type, the
 * classes that getSubclassesIn returns. When src/main/java exists, the names are collected by
 * walking that folder and written to res/classes.txt. Otherwise they are read back from that file.
 * Names from mod-src and from each folder or jar inside mod are added afterwards. The combined
 * list is computed once into classNames. Each getSubclassesIn call then filters that list by
 * prefix and depth, loads the matches without initialising them, and keeps those assignable to the
 * parent class.
 */
package main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import util.Calc;
import util.IOrderHashSet;

public class ClassFinder {
	
	/**
	 * Filled on the first getSubclassesIn call and reused by every later call.
	 */
	private static String[] classNames;
	
	
	private static String[] findAllClasses(){
		
		IOrderHashSet<String> fileList = new IOrderHashSet<String>();
		File sourceFolder = new File("src/main/java");
		File sourceFile = new File("res/classes.txt");
		
		if(sourceFolder.isDirectory()){

			System.out.print("Searching "+sourceFolder+" for java class files... ");
			
			PrintWriter pw = null;
			
			try{
				pw = new PrintWriter(sourceFile);
				// File layout is a header line, a count line, then one class name per line; the
				// reading branch below depends on exactly this order.
				pw.println("Class name list. Do not touch.");
				
				searchDir(sourceFolder,fileList,"",".java");
				
				
				// Written after the search so the count equals the number of names that follow.
				pw.println(fileList.size());
				for(String f : fileList)
					pw.println(f);
				
			}catch(IOException e){
				
				throw new RuntimeException(e);
				
			}finally{
				try{ pw.close(); }catch(Exception e){}
			}
			
		}else{
			
			System.out.print("Reading class names from "+sourceFile+"... ");
			
			if(!sourceFile.exists()){
				throw new RuntimeException("Error: The game cannot find res/classes.txt and there is no source folder!");
			}
			
			BufferedReader br = null;
			int numClasses = -1;
			
			try{
				br = new BufferedReader(new FileReader(sourceFile));
				
				String line = br.readLine(); // skip the first line
				line = br.readLine();
				numClasses = Integer.parseInt(line);
				
				for(int i=0;i<numClasses;i++){
					line = br.readLine();
					fileList.add(line);
				}
				
				System.out.println("Success: Found "+numClasses+" class names: "+fileList);
				
			}catch(IOException e){
				// numClasses still -1 means reading failed before the count was parsed.
				if(numClasses == -1){
					throw new RuntimeException("Error: Could not read "+sourceFile+"!",e);
				}else{
					throw new RuntimeException("Error: Could not read "+sourceFile+"! Expected "+numClasses+" class names.",e);
				}
			}catch(NumberFormatException e){
				throw new RuntimeException("Error: Expected integer at line 2 of "+sourceFile+"!",e);
			}finally{
				Calc.forceClose(br);
			}
		}
		
		File modSourceFolder = new File("mod-src");
		if(modSourceFolder.isDirectory()){
			System.out.print("Searching "+modSourceFolder+" for java class files... ");
			searchDir(modSourceFolder,fileList,"",".java");
		}
		
		
		File mod = new File("mod");
		if(mod.isDirectory()){
			// check all mod-folders for class files
			for(File f : mod.listFiles()){
				if(f.isDirectory()){
					// Each mod folder is a classpath root: the prefix starts empty, so a/b/C.class
					// inside it yields a.b.C.
					searchDir(f,fileList,"",".class");
				}else if(f.getName().endsWith(".jar")){
					searchJarFile(f,fileList);
				}
			}
		}

		System.out.println("Success: Found "+fileList.size()+" class names: "+fileList);

		return fileList.toArray(new String[fileList.size()]);

	}
	
	private static void searchJarFile(File jarFile, IOrderHashSet<String> classNameList){
		ZipInputStream zin = null;
		try{
			zin = new ZipInputStream(new FileInputStream(jarFile));
			ZipEntry entry;
			while((entry = zin.getNextEntry()) != null){
				if(!entry.isDirectory() && entry.getName().endsWith(".class")){
					// turn the entry path into a qualified class name
					String className = entry.getName().replace('/','.');
					classNameList.add(className.substring(0,className.length()-6));
				}
			}
		}catch(IOException err){
			err.printStackTrace();
		}finally{
			Calc.forceClose(zin);
		}
	}
	
	private static void searchDir(File folder, IOrderHashSet<String> classNameList, String prefix, String ext){
		// Dummy.java or Dummy.class is skipped at every depth of the walk.
		String dummy = "Dummy"+ext; // files with this name are skipped
		
		for(File f : folder.listFiles()){
			if(f.isDirectory()){
				// The prefix grows by one dotted directory name per level, e.g. main then util
				// gives "main.util.".
				searchDir(f,classNameList,prefix+f.getName()+".",ext);
			}else if(f.getName().endsWith(ext) && !f.getName().equals(dummy)){
				String s = f.getName();
				classNameList.add(prefix+s.substring(0,s.length()-ext.length()));
			}
		}
	}
			
	
	public static <T> ArrayList<Class<? extends T>> getSubclassesIn(String packageName, 
			boolean recursive, boolean includeAbstract, Class<T> parentClass, ClassLoader classLoader){
		
		if(classNames == null){
			classNames = findAllClasses();
		}
		// For a package "game.entities" this is 2; a direct member such as "game.entities.Foo"
		// also has 2 dots, while classes in subpackages have more and fail the non-recursive test.
		int packageDepth = Calc.countOccurrences(packageName, '.')+1;
		
		// find all classes in classNames that are in the given package
		ArrayList<Class<? extends T>> list = new ArrayList<Class<? extends T>>();
		for(int i=0; i<classNames.length; i++){
			String className = classNames[i];
			if(className.startsWith(packageName) && (recursive ? true : Calc.countOccurrences(className,'.') == packageDepth)){
				// satisfies package and depth
				try{
					// Passing false for initialize avoids running static initialisers just to test
					// the type.
					Class<?> c = Class.forName(className,false,classLoader);
					// isAssignableFrom is reflexive, so parentClass itself is included when
					// concrete; with includeAbstract false, abstract classes and interfaces are
					// dropped.
					if(parentClass.isAssignableFrom(c) && (includeAbstract || (!Modifier.isAbstract(c.getModifiers()) && !Modifier.isInterface(c.getModifiers())))){
						// satisfies parent class and does not violate includeAbstract
						list.add(c.asSubclass(parentClass));
					}
				}catch(ClassNotFoundException e){
					// Names come from files on disk, so a single name that cannot be loaded aborts
					// the whole lookup.
					throw new RuntimeException("Faulty class name: "+className,e);
				}
			}
		}
		return list;
		
	}

}
