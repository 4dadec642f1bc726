/*
 * Holds runtime-visible marker and value annotations for fields and method parameters, plus SP, a
 * wrapper around one parameter's annotation array. The constructor takes the parameter name from a
 * PN annotation. Each getter scans the array for the first annotation of its type and returns that
 * annotation's member. When no such annotation is present, or the array is null, the getter
 * returns a default instead.
 */
package mechanics;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** field/method parameter annotations */
public class SP {
	
	/**
	 * RUNTIME retention is what lets reflection return these annotations in the array SP wraps;
	 * with the default CLASS retention, contains and the getters would never find them.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface HPRF {
		
	}
	
	/** Indicates an image file */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Texture {
		
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	public @interface NonPlaceable {
		
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Normalized {
		
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	public @interface NonNull {
		
	}
	
	/** Indicates a color */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Color {
		
	}
	
	/** Indicates an angle */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Angle {
		
	}
	
	/** Indicates a python programming file */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Python {
		
	}
	
	/** Indicates a wavefront obj 3D model */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface OBJ {
		
	}
	
	/**
	 * Its value is returned by getLockedValue.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Locked {
		/** @return the locked value */
		public String value();
		
	}
	
	/**
	 * Its value is returned by getFilter, which gives null when the annotation is absent.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Filter {
		/** @return the filter for text input */
		public String value();
	}
	
	/**
	 * Read through getFileListFolder and getFileListModeMask.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface FileList {
		/** @return the dir to pull files from */
		public String folder();
		
		/**
		 * No default is declared, so every use must set it; getFileListModeMask returns 0 when
		 * FileList is absent.
		 */
		public int modeMask();
		
	}
	
	/**
	 * None of the three members has a default, so all must be given; SP falls back to null
	 * delimiters, and to retaining empty strings, when this annotation is absent.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Delimiters {
		/** @return the string to split with */
		public String split();
		
		/** @return the string to display fields with */
		public String display();
		
		/** @return true if empty strings should be retained */
		public boolean retainEmptyStrings();
	}
	
	/** Indicates a Bounding Volume Hierarchy */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface BVH {};
	
	/**
	 * Shared instance with no annotations: contains returns false and every getter returns its
	 * default.
	 */
	public static final SP EMPTY = new SP(new Annotation[0]);
	
	/** @param annotationSet the annotations of the parameter; a {@link PN} among them sets the parameter name */
	public SP(Annotation[] annotationSet) {
		this.annotationSet = annotationSet;
		if(annotationSet != null){
			for(int i = 0;i < annotationSet.length;i++){
				Annotation a = annotationSet[i];
				// Stops at the first PN, so later ones are ignored; parameterName stays null when
				// none is present.
				if(a instanceof PN){
					parameterName = ((PN)a).value();
					return;
				}
			}
		}
	}
	
	private Annotation[] annotationSet;
	
	/**
	 * Matches by isInstance, so passing an annotation interface such as Texture.class finds it; a
	 * null array yields false.
	 */
	public boolean contains(Class<?> spType){
		if(annotationSet != null){
			for(int i = 0;i < annotationSet.length;i++){
				if(spType.isInstance(annotationSet[i])){
					return true;
				}
			}
			return false;
		}else{
			return false;
		}
	}
	
	public String getParameterName(){
		return parameterName;
	}
	
	/**
	 * Returns the folder of the first FileList, or null.
	 */
	public String getFileListFolder(){
		if(annotationSet != null){
			for(int i = 0;i < annotationSet.length;i++){
				Annotation a = annotationSet[i];
				if(a instanceof FileList){
					return ((FileList)a).folder();
				}
			}
			return null;
		}else{
			return null;
		}
	}
	
	/**
	 * A FileList whose modeMask is 0 also gives 0, so the result cannot tell an absent annotation
	 * from an empty mask.
	 */
	public int getFileListModeMask(){
		if(annotationSet != null){
			for(int i = 0;i < annotationSet.length;i++){
				Annotation a = annotationSet[i];
				if(a instanceof FileList){
					return ((FileList)a).modeMask();
				}
			}
			return 0;
		}else{
			return 0;
		}
	}
	
	private String	parameterName;
	
	public String getFilter(){
		if(annotationSet != null){
			for(int i = 0;i < annotationSet.length;i++){
				Annotation a = annotationSet[i];
				if(a instanceof Filter){
					return ((Filter)a).value();
				}
			}
			return null;
		}else{
			return null;
		}
	}
	
	public String getLockedValue(){
		if(annotationSet != null){
			for(int i = 0;i < annotationSet.length;i++){
				Annotation a = annotationSet[i];
				if(a instanceof Locked){
					return ((Locked)a).value();
				}
			}
			return null;
		}else{
			return null;
		}
	}
	
	/**
	 * The split and display delimiters come from the first Delimiters annotation; each getter
	 * returns null when none is present.
	 */
	public String getSplitDelimiter(){
		if(annotationSet != null){
			for(int i = 0;i < annotationSet.length;i++){
				Annotation a = annotationSet[i];
				if(a instanceof Delimiters){
					return ((Delimiters)a).split();
				}
			}
			return null;
		}else{
			return null;
		}
	}
	
	public String getDisplayDelimiter(){
		if(annotationSet != null){
			for(int i = 0;i < annotationSet.length;i++){
				Annotation a = annotationSet[i];
				if(a instanceof Delimiters){
					return ((Delimiters)a).display();
				}
			}
			return null;
		}else{
			return null;
		}
	}
	
	/**
	 * Defaults to true when no Delimiters annotation is present, unlike the other getters, which
	 * default to null or 0.
	 */
	public boolean shouldRetainEmptyStrings(){
		if(annotationSet != null){
			for(int i = 0;i < annotationSet.length;i++){
				Annotation a = annotationSet[i];
				if(a instanceof Delimiters){
					return ((Delimiters)a).retainEmptyStrings();
				}
			}
			return true;
		}else{
			return true;
		}
	}
}
