/*
 * Ranks indices by how recently jump was called on them and returns the most recent one that a
 * caller-supplied AvailabilityEvaluator accepts. Priorities are kept as one signed byte per index:
 * a jump sets its index to the maximum and ages every other index by one. The array can be loaded
 * from and written to a file of the given name under res/generated; when loading does not succeed
 * it starts as initialSize zeros.
 */
package util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Used for deciding an index based on how recently each index was jumped to. The most recently jumped-to
 * available index is preferred. Priorities can be read from and dumped to a file under res/generated.
 */
public class IndexPrioritizer {

	String fname;
	byte[] priorities;
	
	public interface AvailabilityEvaluator {
		public boolean isAvailable(int index);
		
		class True implements AvailabilityEvaluator {
			@Override public boolean isAvailable(int index) {return true;}
		}
	}
	
	public IndexPrioritizer(int initialSize, String fname) {
		this.fname = fname;
		FileReader br = null;
		// A null name is thrown inside the try only so the catch can skip printing; it and any
		// read failure fall through to a zeroed array of initialSize. The early return still runs
		// the finally, which passes the reader to Calc.forceClose even when it was never opened.
		try {
		    if(fname == null) {
		       throw new IllegalArgumentException("Null is not a file.");
		    }
	        File f = new File("res/generated/"+fname);
	        System.out.print("Reading: " + f + "... ");
	        
	        if (!f.exists()) throw new FileNotFoundException("Could not locate index preference file: " + f);
	        
            br = new FileReader(f);
            
            Queue<Byte> readBytes = new LinkedList<>();
            int num = 0;
            int in;
            // Each character read is cast to a byte, keeping its low eight bits, so the array gets
            // one slot per character.
            while ((in = br.read()) != -1) {
                readBytes.offer((byte)in);
                num++;
            }
            
            priorities = new byte[num];
            for (int i=0; i<num; ++i) priorities[i] = readBytes.poll();
            
            System.out.println("Success.");
			return;
		} catch (Exception e) {
		    if (!(e instanceof IllegalArgumentException)) {
    		    if (e instanceof FileNotFoundException) {
    		        System.out.println("File not found, using index 0");
    		    } else {
    		        System.err.println(e.getMessage() + ", using index 0");
    		        e.printStackTrace();
    		    }
		    }
		} finally {
            Calc.forceClose(br);
		}

		priorities = new byte[initialSize];
	}
	
	public int getPreferredIndex(AvailabilityEvaluator availability) {
		byte maxPref = Byte.MIN_VALUE;
		int preferredTab = 0;
		// The test is strictly greater, so ties go to the lowest index and an index still at
		// Byte.MIN_VALUE is never picked; if none qualifies the result is 0, whether or not 0 is
		// available. Example: priorities {0, 127, 126} with index 1 unavailable give 2.
		for (int i=0; i<priorities.length; ++i) {
			if (priorities[i] > maxPref && availability.isAvailable(i)) {
				maxPref = priorities[i];
				preferredTab = i;
			}
		}
		
		return preferredTab;
	}
	
	public void jump(int index) {
		// An index past the end grows the array to index+1 with zeros. Aging stops at
		// Byte.MIN_VALUE so it cannot wrap to positive. Example: jumping to 2 and then 5 leaves
		// index 2 at 126 and index 5 at 127.
		if (index >= priorities.length) priorities = Arrays.copyOf(priorities, index+1);
		
		// Every other index ages by one, so the most recent jump ranks highest.
		for (int i=0; i<priorities.length; ++i) if (priorities[i] > Byte.MIN_VALUE) priorities[i]--;
		
		priorities[index] = Byte.MAX_VALUE;
	}
	
	public void dumpToFile() {
	    if (fname == null) {
	        System.err.println("Warning: Attempting to dump " + this + "to file, but it was not assigned a file name.");
	        return;
	    }
	    
	    File dir = new File("res/generated");
	    if (!dir.exists()) dir.mkdirs();
	    
	    File f = new File("res/generated/" + fname);
	    
	    FileWriter pw = null;
	    try {
	        pw = new FileWriter(f);
	        
	        for (int i=0; i<priorities.length; ++i) {
                // FileWriter.write(int) writes one character for each priority.
                pw.write(priorities[i]);
            }
	    } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Calc.forceClose(pw);
        }
	}
}
