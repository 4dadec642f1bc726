package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NativeLibraryUtil {

    /**
     * Read once when the class loads; throws if the os.name property is absent.
     */
    public static final String OS_NAME = System.getProperty("os.name").toLowerCase();
    /**
     * This property is specific to some JVMs and may be null, in which case is64Bit throws.
     */
    public static final String JVM_BITS = System.getProperty("sun.arch.data.model");

    public final String libraryExtension;
    public final String osPrefix;
    public final String osSuffix;

    /**
     * Selects the library name prefix, suffix and extension for the current operating system and JVM bitness.
     * @param unixPrefix library name prefix for unix operating systems
     * @param unix32Suffix bit suffix of library for unix 32bit operating system
     * @param unix64Suffix bit suffix of library for unix 64bit operating system
     * @param unixLibExt linux native library file extension
     * @param windowsPrefix library name prefix for windows operating systems
     * @param windows32Suffix bit suffix of library for windows 32bit operating system
     * @param windows64Suffix bit suffix of library for windows 64bit operating system
     * @param windowsLibExt windows native library file extension
     * @param maxOSPrefix library name prefix for mac operating systems
     * @param mac32Suffix bit suffix of library for mac 32bit operating system
     * @param mac64Suffix bit suffix of library for mac 64bit operating system
     * @param macLibExt mac native library file extension
     * @throws IllegalStateException if the operating system is not supported
     */
    public NativeLibraryUtil(String unixPrefix, String unix32Suffix, String unix64Suffix, String unixLibExt, 
            String windowsPrefix, String windows32Suffix, String windows64Suffix, String windowsLibExt, 
            String maxOSPrefix, String mac32Suffix, String mac64Suffix, String macLibExt) throws IllegalStateException {
        // Windows is tested before unix and mac, so an OS name matching several patterns takes the
        // first branch that matches.
        if(isWindows()) {
            this.libraryExtension = windowsLibExt;
            if(is64Bit()) {
                osPrefix = windowsPrefix;
                osSuffix = windows64Suffix;
            } else {
                osPrefix = windowsPrefix;
                osSuffix = windows32Suffix;
            }
        } else if(isUnix()) {
            this.libraryExtension = unixLibExt;
            if(is64Bit()) {
                osPrefix = unixPrefix;
                osSuffix = unix64Suffix;
            } else {
                osPrefix = unixPrefix;
                osSuffix = unix32Suffix;
            }
        } else if(isMac()) {
            this.libraryExtension = macLibExt;
            if(is64Bit()) {
                osPrefix = maxOSPrefix;
                osSuffix = mac64Suffix;
            } else {
                osPrefix = maxOSPrefix;
                osSuffix = mac32Suffix;
            }
        } else {
            throw new IllegalStateException("OS not supported... " + OS_NAME);
        }
    }

    public boolean extractLibrary(Class<?> cls, String libName, File saveDir, String tmpLibName) {
        try {
            if(osPrefix == null || osSuffix == null || libraryExtension == null) {
                return false;
            }
            // With no temporary name supplied, the file takes the same base name as the resource.
            if(tmpLibName == null) tmpLibName = osPrefix + libName + osSuffix;
            File outputFile = new File(saveDir, tmpLibName + libraryExtension);
            // When an earlier copy cannot be deleted, it is assumed to be loaded already and
            // success is reported without copying.
            if (outputFile.exists() && !outputFile.delete()) {
                System.err.println("Warning: " + outputFile + " is in use and cannot be deleted.");
                return true;
            }
            // The result of createNewFile is ignored; FileOutputStream creates or truncates the
            // file anyway.
            outputFile.createNewFile();
            outputFile.deleteOnExit();
            return extractLibrary(cls, libName, outputFile);
        } catch(IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    private boolean extractLibrary(Class<?> cls, String libName, File saveToFile){
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // The resource name joins the prefix, name, suffix and extension, so with a prefix
            // "lib", suffix "64" and extension ".so", a name "foo" gives "libfoo64.so".
            String absLibName = osPrefix + libName + osSuffix + libraryExtension;
            System.out.println("Copying " + libName + " lib from: " + absLibName + " to tmp file: " + saveToFile.getAbsolutePath());
            // A null class resolves the name against the system class loader; otherwise the name
            // is relative to the package of cls unless it starts with a slash.
            if (cls == null) {
                in = ClassLoader.getSystemClassLoader().getResourceAsStream(absLibName);
            } else {
                in = cls.getResourceAsStream(absLibName);
            }
            if (in == null) {
                throw new IOException(absLibName + " is missing from classpath!");
            }

            out = new FileOutputStream(saveToFile);
            int read;
            byte[] buffer = new byte[8192];
            int totalRead = 0;
            while ((read = in.read(buffer)) >= 0) {
                totalRead += read;
                out.write(buffer, 0, read);
            }
            // An empty resource counts as a failure, so a zero-byte file is never reported as
            // extracted.
            if (totalRead == 0) {
                throw new IOException("The library " + absLibName + " was empty!");
            }

            // Nulling each stream after closing keeps the finally block from closing it a second
            // time.
            in.close();
            in = null;
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(in!=null){
                try{ in.close(); }catch(Exception e){}
            }
            if(out!=null){
                try{ out.close(); }catch(Exception e){}
            }
        }
        return false;
    }

    public void loadLibraryFromJar(Class<?> cls, String libName){
        try {
            File outputFile = File.createTempFile(libName, libraryExtension);
            outputFile.deleteOnExit();

            // The boolean result is ignored, so a failed copy shows up as an UnsatisfiedLinkError
            // from System.load, which is caught and printed.
            extractLibrary(cls, libName, outputFile);

            System.load(outputFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        } catch(UnsatisfiedLinkError e){
            e.printStackTrace();
        }
    }

    public static boolean is64Bit() {
        if (JVM_BITS.indexOf("64") >= 0) return true;
        return false;
    }

    public static boolean isWindows() {
        if (OS_NAME.indexOf("win") >= 0) return true;
        return false;

    }
    public static boolean isMac() {
        if (OS_NAME.indexOf("mac") >= 0) return true;
        return false;
    }

    public static boolean isUnix() {
        if(OS_NAME.indexOf("nix") >= 0 || OS_NAME.indexOf("nux") >= 0 
                || OS_NAME.indexOf("aix") > 0) return true;
        return false;
    }
    
    public static boolean isSolaris() {
        if(OS_NAME.indexOf("sunos") >= 0) return true;
        return false;
    }
    
    /**
     * The order of checks matches the constructor, so a name that matches several patterns still
     * resolves the same way.
     */
    public static String getOSBaseName() {
        if(isWindows()) return "windows";
        if(isUnix()) return "linux";
        if(isMac()) return "mac";
        if(isSolaris()) return "solaris";
        return null;
    }
}
