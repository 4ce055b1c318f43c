package com.ibm.mqe;

/**
 *  Descriptor of a message store exception
 */
public class MQeMessageStoreException
       extends MQeException
{
  /**
   * Four-part version number of this class.
   */
  public static short[] version = {2,0,0,6};


  /**
   * Message for this exception
   */
  public String getMessage() // MQeMessageStoreException
  { //getMessage
    StringBuffer sBuf = new StringBuffer();
    if ( isRecoverable() )
    {
      // For example, "A recoverable exception occured in the message store (…)" versus "An
      // unrecoverable …".
      sBuf.append("A ");
    }
    else
    {
      sBuf.append("An un");
    }
    sBuf.append("recoverable exception occured in the message store");
    // The wrapped exception's text is appended only when one was given.
    if ( null != m_orig )
    {
      sBuf.append(" (");
      sBuf.append(m_orig.toString());
      sBuf.append(')');
    }
    return sBuf.toString();
  } //getMessage

  /**
   * Return the original exception object
   * @return Exception
   */
  public Exception getOriginalException() // MQeMessageStoreException
  { //getOriginalException
    return m_orig;
  } //getOriginalException

  /**
   * True if the message store failure was recoverable and the caller can
   * re-attempt the operation which just failed
   * @return boolean
   */
  public final boolean isRecoverable() // MQeMessageStoreException
  { //recoverable
    boolean bRecover = false;
    // Only an MQeException with code 125 or 126 counts as recoverable. Anything else, including
    // null, does not.
    if ( m_orig instanceof MQeException )
    {
      switch ( ((MQeException)m_orig).code() )
      {
        case 125:
        case 126:
        {
          bRecover = true;
          break;
        }
        default:
        {
          // do nothing
        }
      } // ... inner switch
    }
    return bRecover;
  } //recoverable

  /**
   * Creates the exception, taking the error code from the original
   * exception when it is an MQeException.
   * @param throwable Exception - the real reason for this exception
   */
  public MQeMessageStoreException(Exception throwable) // MQeMessageStoreException
  { //MQeMessageStoreException
    super(MESSAGE);
    m_orig = throwable;
    // The wrapped code is copied so callers checking code() see the store's own error. Otherwise
    // the code is left as the superclass set it.
    if ( m_orig instanceof MQeException )
    {
      code = ((MQeException)m_orig).code();
    }
  } //MQeMessageStoreException

  /*Fields*/
  private Exception m_orig;
  private static final String MESSAGE = "recoverable exception occured in the message store";
}
