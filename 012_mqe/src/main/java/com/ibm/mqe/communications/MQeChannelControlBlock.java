package com.ibm.mqe.communications;

import com.ibm.mqe.MQeResourceControlBlock;
import com.ibm.mqe.MQeTrace;

/**
 *  The control block of MQeChannel identifies and controls channels to be closed; internal class
 */
public final class MQeChannelControlBlock extends MQeResourceControlBlock
{
  public static short[] version = {2,0,0,6,};


  /**
   * Built from the channel's field initializer, so the channel is not yet activated at this point.
   */
  MQeChannelControlBlock(MQeChannel channel)
  {
    super(channel);
    MQeTrace.trace(this, (short)-5300, 2097152L);
  }

  /** Cleanup a resource by closing the channel.
      @param res resource to cleanup */
  protected void cleanupResource(Object res)
  {
    MQeTrace.trace(this, (short)-5301, 2097152L);
    ((MQeChannel)res).close();
  }

  /** Returns the MQeChannel currently protected
  @return channel null if not in a valid channel state */
  public final MQeChannel getChannel()
  {
    MQeTrace.trace(this, (short)-5302, 2097152L);
    // Returns null unless the block is valid and the channel is connected.
    if (!isValid())
    {
      return null;
    }
    return (MQeChannel)getResource();
  }

  /** Checks if control block is valid and its channel is connected
  @return result of the check */
  public final boolean isValid()
  {
    // Beyond base validity, a present channel must report connected(). If that check throws, the
    // block is treated as invalid.
    boolean result = super.isValid();
    MQeTrace.trace(this, (short)-5303, 2097152L);
    if (result)
    {
      MQeChannel chan = (MQeChannel)_resource();
      if (null != chan)
      {
        try
        {
          result = chan.connected();
        }
        catch (Exception exc)
        {
          result = false;
        }
      }
    }
    return result;
  }

  /** Frees the channel in the control block */
  public final void releaseChannel()
  {
    MQeTrace.trace(this, (short)-5304, 2097152L);
    releaseResource();
  }
}
