package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

/**A class for compressing float arrays. Uses java.util.zip.*/
public class Compression{
	/**Compresses the given float array and returns the result as a byte array.*/
	public static byte[] compress(float[] data){
		// Output is 4 bytes per float, big-endian (the ByteBuffer default): 1000 floats deflate
		// from 4000 bytes.
		ByteArrayOutputStream byteOut=new ByteArrayOutputStream();
		DeflaterOutputStream compressorStream=new DeflaterOutputStream(byteOut);
		try{
			ByteBuffer buf=ByteBuffer.allocate(data.length*4);
			buf.asFloatBuffer().put(data);
			compressorStream.write(buf.array());
			// Closing finishes the deflate stream; without it the trailing data would be missing
			// from byteOut.
			compressorStream.close();
		}catch(IOException e){
			throw new RuntimeException("Compression Failed!");
		}
		return byteOut.toByteArray();
	}
	
	/**Decompresses the given byte array and returns the original float array.*/
	public static float[] decompress(byte[] data){
		ByteArrayOutputStream byteOut=new ByteArrayOutputStream();
		InflaterOutputStream decompressorStream=new InflaterOutputStream(byteOut);
		try{
			decompressorStream.write(data);
			decompressorStream.close();
		}catch(IOException e){
			throw new RuntimeException("Decompression Failed!");
		}
		// The float count is the byte count divided by 4, so up to 3 trailing bytes are dropped.
		// Empty input yields an empty array.
		FloatBuffer floats=ByteBuffer.wrap(byteOut.toByteArray()).asFloatBuffer();
		float[] result=new float[floats.capacity()];
		floats.get(result);
		return result;
	}
}
