package com.ibm.mqe.communications;

/**
 * Activate a channel command.
 */
public interface MQeChannelCommandInterface
{
  public static short[] version = {2,0,0,6,};

  /** Activate the channel command*/
  void activate(MQeChannel owner, byte[] parms) throws Exception;

  /** Process a command, optional return data*/
  byte[] processCommand(byte[] indata) throws Exception;
}
