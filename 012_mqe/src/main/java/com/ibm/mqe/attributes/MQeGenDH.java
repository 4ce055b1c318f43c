/*
 * Generates Diffie-Hellman parameters with CL.dhParams and writes them out as Java source for a
 * class named MQeDHk, reporting each step on the console. genParams builds the whole source as one
 * string: a dated header, a version array, prime and base byte arrays, and their two accessors. It
 * then hands the string to writeFile as ./MQeDHk.java. main chooses the key length from the first
 * argument, or 512 bits if there is none.
 */
package com.ibm.mqe.attributes;

import com.ibm.mqe.MQe;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.Date;

public class MQeGenDH extends MQe {


   /**
   * Version stamp
   * 
   */
   public static short[] version  = {2,0,0,6};


   /**
    *Create java to implement DH params
   *
   */
  public void genParams(int keyLenInBits) {

    System.out.println(" >>>> generating new DH params, be patient");
    //
    //  generate key params using mqe code
    //

    BigInteger[] bi = CL.dhParams(keyLenInBits / 8);

    System.out.println(" >>>> new DH parameters generated OK");

    //
    // create new java to define the new key params
    //

    Date d = new Date();
    System.out.println(" >>>>  new DH params date = "+d.toString());

    String cha = new String();

    String cp = cha + "/* DH pair created:" + d.toString() +"*/\n";

    cp = cp + "package com.ibm.mqe.attributes;\n";

    cp = cp + "public class MQeDHk \n";

    cp = cp + "  {\n";

    cp = cp + "  \n";

    cp = cp + "  public static short[] ";
    cp = cp + "version = { "+MQeGenDH.version[0]+", "+MQeGenDH.version[1]+", "+MQeGenDH.version[2]+" };\n";

    cp = cp + "  \n";

    cp = cp + "  private byte[] dh_prime = {\n";

    int pos = 0;
    int cnt = 0;
    int i = 0;
    // toByteArray gives the minimal two's-complement form, so a value whose top bit is set gains a
    // leading 0x00 byte.
    byte[] bh = bi[0].toByteArray();
    String ss1 = byteToHex(bh,0,bh.length);
    // Each pair of hex characters becomes one "(byte)0x.., " entry, with a line break after every
    // fourth entry. The trailing comma after the last entry is legal in a Java array initializer.
    while (i < ss1.length()/2) {
      cp = cp + "(byte)0x";
      cp = cp + ss1.substring(pos,pos+2);
      cp = cp + ", ";
      pos+=2;
      if (++cnt == 4) {
        cp = cp + "\n";
        cnt = 0;
      }
      i++;
    }
    cp = cp + "  };\n";

    cp = cp + "  private byte[] dh_base = {\n";

    pos = 0;
    cnt = 0;
    i = 0;
    byte[] bh1 = bi[1].toByteArray();
    String ss2 = byteToHex(bh1,0,bh1.length);
    while (i < ss2.length()/2) {
        cp = cp + "(byte)0x";
        cp = cp + ss2.substring(pos,pos+2);
        cp = cp + ", ";
        pos+=2;
        if (++cnt == 4) {
            cp = cp + "\n";
            cnt = 0;
        }
        i++;
       }
      cp = cp + "  };\n";

    cp = cp + "  public byte[] getdhp() \n";
    cp = cp + "    {\n";
    cp = cp + "    return(dh_prime);\n";
    cp = cp + "    }\n";

    cp = cp + "  public byte[] getdhgen() \n";
    cp = cp + "    {\n";
    cp = cp + "    return(dh_base);\n";
    cp = cp + "    }\n";
    cp = cp + "  }";

    System.out.println(" >>>> ready to create new MQeDHk.java");

    //
    // write new MQeDHk.java to disk
    //

    try {
      // The path is relative to the working directory. A failure is only printed, so genParams
      // still returns normally.
      writeFile("./MQeDHk.java",asciiToByte(cp));
      System.out.println(" >>>> new MQeDHk.java created OK");
      Object o = null;
    }
    catch (Exception e) {
        System.out.println(" >>>> exception creating MQeDHk.java = "+e.toString());
    }
    return;
 }

  protected void writeFile(String filename, byte[] data)
    throws Exception {
    FileOutputStream s = new FileOutputStream(new File(filename));

    s.write(data);
    s.close();
    return;
  }

  public static void main (String[] args) {
    try {
        Object obj = null;
        int len = 512;
        // Only an ArrayIndexOutOfBoundsException thrown during the run leads to the retry with 512
        // bits below.
        if (args.length > 0) len = Integer.parseInt(args[0]);
        MQeGenDH mqgth = new MQeGenDH();
        mqgth.genParams(len);
    } catch (ArrayIndexOutOfBoundsException e) {
        System.out.println(" >>>> invalid parameters, using len = 512, trace = notrace");
        MQeGenDH dH = new MQeGenDH();
        dH.genParams(512);
    }
  }

}
