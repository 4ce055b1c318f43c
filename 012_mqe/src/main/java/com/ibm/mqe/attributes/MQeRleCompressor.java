/*
 * Run-length codes byte arrays. A run is stored either as literal bytes or as the triple -22,
 * count, byte, which decompress expands to count+1 copies. compress tracks the current byte and
 * its extra repeats, and writeRun flushes each run in place in the output buffer.
 */
package com.ibm.mqe.attributes;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeCompressor;
import com.ibm.mqe.communications.MQeChannel;

/**
 * Performs run length compression on the message.
 */
public class MQeRleCompressor extends MQeCompressor{
/** Version number */ 
public static short [] version = {2,0,0,6};
    public MQeRleCompressor() {
    }
    
	public boolean equals(Object o) {
	return(super.equals(o) && (o instanceof MQeRleCompressor));
    }

	// Writes a run of i+1 copies of the byte at outPntr; runs are encoded as -22, count, byte
	private int writeRun(byte in[], int outPntr, int i){
        byte ch;
		
        ch = in[outPntr];
        
        // A triple is written when more than 3 copies remain, or for any copy of -22, so the
        // marker never appears as a literal. Each triple covers up to 256 copies. For 300 copies
        // (i=299) the counts are 255 and 43, which leaves i=-1 and no literals.
        while(true ) {
          	if (i <= 2 && (i <= -1 || ch != -22)); else{
				int run = i;
				if (i > 255)
					run = 255;
	    		in[outPntr + 2] = (byte)ch;
	    		in[outPntr + 1] = (byte)run;
	    		in[outPntr] = -22;	    
	    		outPntr += 3;
	    		i -= run + 1;
	    		continue;
			}
			for (int j = 0; j <= i; j++)
			    in[outPntr + j] = (byte)ch;

        return outPntr + i + 1;
		}
	}
    
    public byte [] compress(MQeChannel channelID, MQeAttribute attr, byte []  in) throws Exception {
	byte out[];
	int outPntr; 
	int r; 
	int i;

	if(in.length<1)
			return in;

	// Three times the input length covers the worst case, where every byte is a lone -22 that
	// becomes a triple.
	out = new byte[in.length*3];
       
	r = 0;  // Set number of repeated characters
	out[0] = in[0];
	outPntr = 0;
	
       for(i=1; i<in.length; i++) {
	    if(out[outPntr]==in[i]) r++;
	    else {
		outPntr = writeRun(out, outPntr, r);
		// Move up new byte
		out[outPntr] = in[i];
		r = 0;  
	    }
       }

       outPntr = writeRun(out, outPntr, r);
	return MQe.sliceByteArray(out,0,outPntr);
    }

    public byte [] decompress(MQeChannel channelID, MQeAttribute attr, byte [] in) throws Exception {

	StringBuffer sb = new StringBuffer(8192);
	int	 i,j;

	for (i=0; i<in.length; i++){
		if(in[i]==-22){
			for(j=0; j<=((int)in[i+1]&255); j++) 
				sb.append( (char) in[i+2]);
			i+=2;
		}
		else 
			sb.append( (char) in[i]);
	}
	return (MQe.asciiToByte(sb.toString()));
    }
}
