package com.ibm.mqe.communications;

import com.ibm.mqe.MQeException;

/** The MQeCommunicationsException is used to propagate exceptions from the underlying system upward through the messaging system. */

public class MQeCommunicationsException extends MQeException
{
  public static short[] version = {2,0,0,6,};


  private static final String MESSAGE = "An exception occured in the communications layer";
  private Exception originalException;


  /** 
  * Construct an exception.
  * @param code The exception code.
  * @param msg The exception message
  */
  public  MQeCommunicationsException(int code, String msg)
  {
    super(code, msg);
  }


  /**
  * To create an exception using another exception.
  * @param exc The exception that was caught.
  */
  public  MQeCommunicationsException(Exception exc)
  {
    // Neither code nor message is passed to the super constructor; getMessage reports the wrapped
    // exception's message instead.
    originalException = exc;
  }


  /**
  * Returns a message describing the exception and the original message.
  */
  public String getMessage()
  {
    // include the super message when there is no original exception
    if ( null == originalException)
    {
      // Without a wrapped exception, the text is the fixed message followed by the super message
      // in parentheses.
      return MESSAGE + "(" + super.getMessage() + ")";
    }
    else
    {
      return MESSAGE + " (" + originalException.getMessage() + ")";
    }
  }

  /**
  * Returns any original exceptions, null if none.
  */
  public Exception getOriginalException()
  {
    return originalException;
  }
}
