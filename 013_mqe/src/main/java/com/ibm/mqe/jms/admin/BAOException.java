package com.ibm.mqe.jms.admin;

/**
 * Thrown when the properties of an administered object cannot be applied.
 */
public class BAOException extends Exception
{
  /**
   * The version of this program.
   */
  public static short [] version = { 2 , 0 , 0 , 6 };

  /**
   * The reason becomes the exception's message.
   */
  public BAOException(String reason)
  {
    super(reason);
  }
}
