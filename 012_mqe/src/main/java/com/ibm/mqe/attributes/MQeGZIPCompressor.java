package com.ibm.mqe.attributes;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeCompressor;
import com.ibm.mqe.communications.MQeChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 *Wrapper class for GZIP Compression
 *<p>
 *Induce GZIP compression
 *<p>
 *
*/

public class MQeGZIPCompressor extends MQeCompressor {

/**
 *Version stamp
 *
*/
public static short[] version  = {2,0,0,6};

/**
 * Chunk size for reads in decompress. It affects only how often read is called, not the result.
 */
private static int bufferSize = 8192;

/**
 *Test equivalence
 *<p>
 *
 *@param obj reference object to compare to
 *@return true if equal to the superclass and obj is a GZIP compressor
 *
*/
public boolean equals(Object obj) {
// Both the superclass test and the exact type must hold.
return((super.equals(obj)) && (obj instanceof MQeGZIPCompressor));
}

/**
 * Compress byte[] using GZIP compression
 * 
 *@param mqch <code>MQeChannel</code> reference to establish flow
 *@param obj <code>MQeAttribute</code> reference
 *@param value byte[] to compress
 *@return byte[] compressed stream
 *@exception Exception
 * 
 */
public byte[] compress(MQeChannel mqch, MQeAttribute obj, byte[] value) throws Exception {
  
    // Empty input is returned as is, with no GZIP header. decompress mirrors this by passing empty
    // input through.
    if (value.length < 1) return(value);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    GZIPOutputStream gzout = new GZIPOutputStream(baos); 

    gzout.write(value);
    // finish() writes the GZIP trailer. Without it the returned bytes would be an incomplete
    // stream.
    gzout.finish();

    return(baos.toByteArray());
  }

/**
 * Decompress byte[]
 * 
 *@param mqch <code>MQeChannel</code> reference to establish flow
 *@param obj <code>MQeAttribute</code> reference
 *@param value byte[] to decompress
 *@return byte[] decompressed data
 *@exception Exception
 * 
 */
public byte[] decompress(MQeChannel mqch, MQeAttribute obj, byte[] value) throws Exception {

    if (value.length < 1) return(value);

    ByteArrayInputStream bais = new ByteArrayInputStream(value);

    GZIPInputStream gzin = new GZIPInputStream(bais);
 
    byte[] buffer = new byte[bufferSize];

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    int count = -1;
    // read returns -1 only at end of stream. Counts of 0 or more are copied as they come.
    while ((count = gzin.read(buffer,0,bufferSize)) != -1)
      baos.write(buffer,0,count);

    return(baos.toByteArray());
  }

}
