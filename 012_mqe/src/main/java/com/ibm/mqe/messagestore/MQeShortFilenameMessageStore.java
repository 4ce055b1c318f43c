package com.ibm.mqe.messagestore;

/** 
  <p>MQeShortFilenameMessageStore provides an extension of the MQeMessageStore which 
  generates shorter unique filenames for the message files which it saves to the file system. 
  This message store can be used on systems with limited filename lengths.</p>
 */
public class MQeShortFilenameMessageStore extends MQeMessageStore
{
    public static short version[] = {2, 0, 0, 6};

    /**
     * Generate a unique name from the lower 32 bits of the given number.
     */
    protected String uniqueNameGenerate(long oneLongNumber)
    {
      // strip time to 2^32 = approx 1193 hours
      return super.uniqueNameGenerate(oneLongNumber & 0xffffffffL);
    }
}
