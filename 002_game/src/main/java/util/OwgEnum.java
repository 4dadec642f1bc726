/*
 * Provides enum-like constants whose instances can also be created at runtime, including from
 * files. A registering constructor appends the instance to a per-class OwgEnumInfo list in the
 * shared static map, and its position at that moment becomes its ordinal. The class-keyed lookups
 * (values, valueOf, exists, getValue, getNumValues) go through getInfo, which forces the
 * subclass's static initializer to run first so statically declared constants are listed before
 * any lookup. read and readDir build instances through the no-argument constructor, fill them with
 * a per-class cached ShallowSerializer and name them after the file, while unregistered instances
 * carry ordinal -1.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import owg.shallowserializer.ShallowSerializer;

public abstract class OwgEnum<E extends OwgEnum<E>> {
	
	/**
	 * Registry for one concrete class: enumConstants keeps registered instances in creation order,
	 * and nameCache maps names already looked up to their index in that list.
	 */
	protected static
	class OwgEnumInfo<T extends OwgEnum<?>>
	{
		final Class<T> enumClass;
		ArrayList<T> enumConstants = new ArrayList<T>();
		HashMap<String, Integer> nameCache = new HashMap<String, Integer>();
		
		public OwgEnumInfo(Class<T> type) {
			this.enumClass = type;
		}
	}
	
	/**
	 * Keyed by the runtime class, because the instance getInfo() uses getClass(), so each concrete
	 * subclass gets its own constant list and ordinal sequence.
	 */
	protected static HashMap<Class<?>, OwgEnumInfo<?>> enumInfo = new HashMap<Class<?>, OwgEnumInfo<?>>();
	/**
	 * One serializer per class, created on first request by getSerializerFor and reused
	 * afterwards.
	 */
	protected static HashMap<Class<?>, ShallowSerializer<?>> serializers = new HashMap<Class<?>, ShallowSerializer<?>>();
	
	private String name; // Cannot be final due to clone
	/**
	 * Index in the class's constant list at registration, or -1 when unregistered; unregister
	 * rewrites it through reflection even though it is final.
	 */
	public final transient int ordinal;
	
	protected OwgEnum()
	{
		this(true);
	}
	
	protected OwgEnum(boolean register)
	{
		this(null, register);
	}
	
	protected OwgEnum(String name, boolean register)
	{
		// Registration runs inside the superclass constructor, before subclass fields are set;
		// ordinal is the list size before the add, so the first constant of a class gets 0 and the
		// third gets 2.
		if (register) {
			OwgEnumInfo<OwgEnum<E>> info = getInfo();
			ordinal = info.enumConstants.size();
			info.enumConstants.add(this);
		}
		else {
			ordinal = -1;
		}
		
		// A null name is resolved lazily by getName from the public static field holding this
		// instance.
		this.name = name;
	}
	
	/**
	 * Makes a duplicate of this enum
	 *
	 * @param register if true, the clone will be registered in the ordinal system as well
	 * @param name the name that should be applied to the clone
	 * @return the cloned object (not the same as this)
	 */
	public E clone(boolean register, String name)
	{
		Class type = getClass();
		OwgEnum<E> clone = (OwgEnum<E>) getSerializerFor(type).copy(this);
		
		// unregister takes the copy out of the class list if it is there and sets its ordinal to
		// -1.
		if (!register)
			unregister(clone);
		
		clone.name = name;
		
		return (E) clone;
	}
	
	public static <T> ShallowSerializer<T> getSerializerFor(Class<T> enumClass) {
		ShallowSerializer<T> s = (ShallowSerializer<T>) serializers.get(enumClass);
		// The new serializer is set to write and read null values as the text null.
		if (s == null) {
			s = new ShallowSerializer<T>(enumClass);
			s.setNullBehaviour(ShallowSerializer.NullBehaviour.REPLACE_WITH_NULL);
			s.setNullString("null");
			serializers.put(enumClass, s);
		}
		return s;
	}
	
	public static <T extends OwgEnum<?>> ArrayList<T> readDir(File dir, String relativePath, String ext, Class<T> enumClass,
																boolean register) 
	{
		ArrayList<T> res = new ArrayList<T>();
		File[] sorted = dir.listFiles();
		
		// Ensure all files are treated in same order
		Arrays.sort(sorted, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				boolean oneDir = o1.isDirectory();
				if (oneDir != o2.isDirectory())
					return oneDir ? 1 : -1;
				else
					return o1.getName().compareTo(o2.getName());
			}
		});
		
		for (File f : sorted) {
			if (f.isDirectory()) {
				// The relative path gains the directory name and a slash; relativePath "a/" and
				// directory b give "a/b/".
				readDir(f, relativePath+f.getName()+'/', ext, enumClass, register);
				continue;
			}
			
			// Only names ending in ext are read; a failed read returns null and is left out of the
			// result.
			if (!f.getName().endsWith(ext))
				continue;
			
			String path = relativePath+f.getName();
			
			T e = read(f, path, enumClass, register);
			if (e != null)
				res.add(e);
		}
		
		return res;
	}
	
	public static <T extends OwgEnum<?>> T read(File f, String relativePath, Class<T> enumClass, boolean register)
	{
		// Runs the static initializer first so the class's declared constants take the lower
		// ordinals before file-loaded ones.
		forceInit(enumClass);

		ShallowSerializer<T> s = getSerializerFor(enumClass);
		FileInputStream in = null;
		T inst = null;
		boolean isUnregistered = false;
		
		try {
			in = new FileInputStream(f);
		
			// The class needs a declared no-argument constructor; setAccessible also allows a
			// private one.
			Constructor<T> cons = enumClass.getDeclaredConstructor();
			cons.setAccessible(true);

			inst = cons.newInstance();
			
			// Removal happens before the fields are read, so an unregistered instance never shows
			// up in lookups.
			if (!register) {
				unregister(inst);
				isUnregistered = true;
			}
			
			s.read(in, inst);
			((OwgEnum<?>) inst).name = Calc.stripExtension(f.getName());
			inst.readFromFile(f, relativePath);
			System.out.println("Successfully read "+enumClass.getSimpleName()+" "+f.getName());

			return inst;
		}
		catch (Exception e) {
			// A partly built instance that is still registered is removed, so a failed file leaves
			// no entry in the constant list.
			if (inst != null && !isUnregistered)
				unregister(inst);
			
			System.err.println("Warning: Couldn't read "+enumClass.getSimpleName()+" because: ");
			e.printStackTrace();
			return null;
		}
		finally {
			try { if (in != null) in.close(); } catch (IOException ex) { }
		}
	}
	
	protected void readFromFile(File f, String relativePath) { }
	
	private static <T extends OwgEnum<?>> void unregister(T inst) {
		OwgEnumInfo<?> info = inst.getInfo();
		
		info.enumConstants.remove(inst);
		
		try {
			// ordinal is final, so only reflection can set it to -1 here.
			Field ordinal = OwgEnum.class.getDeclaredField("ordinal");
			ordinal.setAccessible(true);
			ordinal.set(inst, -1);
			ordinal.setAccessible(false);
		}
		catch (Exception e)  {
			System.err.println("Warning: Could not restore ordinal to -1 for object "+inst);
			e.printStackTrace();
		}
	}

	/**
	 * Forces a class to load its static fields. Normally this would occur automatically
	 * on the first access to some field of the class.
	 */		
	private static void forceInit(Class<? extends OwgEnum<?>> c) {
		try {
			// Passing true as the second argument makes Class.forName run the static initializer
			// if it has not run yet.
			Class.forName(c.getName(), true, c.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	protected final OwgEnumInfo<OwgEnum<E>> getInfo() {
		Class<OwgEnum<E>> myType = (Class<OwgEnum<E>>) getClass();
		return getInfo(myType);
	}
	
	public static boolean isOwgEnum(Class<?> type) {
		return OwgEnum.class.isAssignableFrom(type);
	}
	
	/**
	 * @param type
	 * @return for the given OwgEnum class, returns the OwgEnumInfo
	 */
	public static final <T extends OwgEnum<?>> OwgEnumInfo<T> getInfo(Class<T> type) {
		@SuppressWarnings("unchecked") OwgEnumInfo<T> info = (OwgEnumInfo<T>) enumInfo.get(type);
		
		// No entry yet: running the static initializer may construct constants, whose registration
		// creates the entry.
		if (info == null) {
			// Force initialization after all
			forceInit(type);
			
			// Even when forcing initialization, the info may still be missing
			@SuppressWarnings("unchecked") OwgEnumInfo<T> cached = (OwgEnumInfo<T>) enumInfo.get(type);
			info = cached;
		}

		// A class with no registered instances still gets an empty entry, so later lookups find it
		// without forcing initialization again.
		if (info == null) {
			info = new OwgEnumInfo<T>(type);
			enumInfo.put(type, info);
		}
		
		return info;
	}
	
	public String getName() {
		// Derive name the first time getName()
		// is called
		if (name == null) {
			// getFields lists only public fields, inherited ones included; the first static one
			// whose value is this instance names it. With no match, name stays null and the search
			// repeats on every call.
			final Field[] fields = getClass().getFields();
			for (int i=0;i<fields.length;i++)
				if (Modifier.isStatic( fields[i].getModifiers() )) {
					try {
						if (fields[i].get(null) == this) {
							name = fields[i].getName();
							break;
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
		}
		
		return name;
	}

	@Override
	public String toString() {
		String n = getName();
		if (n == null)
			return "Unnamed "+getClass().getSimpleName()+"("+ordinal+")";
		else
			return n;
	}
	
	public static <T extends OwgEnum<?>> T[] values(Class<T> enumType) {
		OwgEnumInfo<T> info = getInfo(enumType);
		T[] r = (T[]) Array.newInstance(enumType, info.enumConstants.size());
		return info.enumConstants.toArray(r);
	}
	
	public static <T extends OwgEnum<?>> T valueOf(Class<T> enumType, String name) 
		throws IllegalArgumentException 
	{
		OwgEnumInfo<T> info = getInfo(enumType);
		
		// A cache hit skips the linear scan; on a miss the list is scanned by getName and the
		// found index is cached.
		Integer index = info.nameCache.get(name);
		
		if (index == null) {
			for (int i=0;i<info.enumConstants.size();i++)
				if (name != null && name.equals(info.enumConstants.get(i).getName())) {
					index = i; break;
				}
			
			if (index != null)
				info.nameCache.put(name, index);
		}
		
		// A null name or one matching no constant ends here.
		if (index == null)
			throw new IllegalArgumentException("Warning: There exists no "+enumType.getName()+" with name "+name);

		return info.enumConstants.get(index);
	}
	
	public static <T extends OwgEnum<?>> boolean exists(Class<T> enumType, String name) {
		OwgEnumInfo<T> info = getInfo(enumType);
		
		// Same lookup as valueOf, but reports absence as false instead of throwing.
		if (info.nameCache.containsKey(name))
			return true;
		else {
			for (int i=0;i<info.enumConstants.size();i++) {
				if (name != null && name.equals(info.enumConstants.get(i).getName())) {
					info.nameCache.put(name, i);
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static <T extends OwgEnum<?>> T getValue(Class<T> enumType, int ordinal) 
		throws IndexOutOfBoundsException 
	{
		OwgEnumInfo<T> info = getInfo(enumType);
		
		// Throws IndexOutOfBoundsException for an ordinal outside 0 to size-1, including -1.
		return info.enumConstants.get(ordinal);
	}
	
	public static int getNumValues(Class<? extends OwgEnum<?>> enumType)
	{
		OwgEnumInfo<?> info = getInfo(enumType);
		return info.enumConstants.size();
	}
	
}// OwgEnum
