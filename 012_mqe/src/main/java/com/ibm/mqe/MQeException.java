package com.ibm.mqe;

/**
  * Class for all standardised exceptions.
  * Used for MQe specific conditions.
  */
public class MQeException extends Exception implements MQeExceptionCodes
{
	public static short[] version = {2, 0, 0, 6};

    /**
     * Joins the two descriptions in the three-argument constructor. A change affects only
     * exceptions built afterwards.
     */
    public static char separator                     = ';';
    public static final String message              = "Msg";
    protected static final String msgKwd            = message + '=';
	protected int code = 0;

	/**
	 * Shared by all exceptions. Gives serial numbers 1, 2, 3 and so on in creation order.
	 */
	private static volatile int exceptionCounter    = 0;
	private int serialNumber;
	private String originatingQueueManager;


//------------------------------------------------------------------------
/**
  * Construct a MQeException without a specific code.
  */
	public MQeException() {
	  super();
      setIdentity();
  }


//------------------------------------------------------------------------
/**
  * Construct a MQeException of a specific code.
  * @param theCode is the specific code for the exception.
  */
	public MQeException(int theCode) {
		this();
		code = theCode;
        setIdentity();
	}


//------------------------------------------------------------------------
/**
 * An MQe exception constructor that also takes an error message
 * @param theCode is the specific code for the exception.
 * @param theDescription is the specific text that goes with the exception.
 */
  public MQeException(int theCode, String theDescription) {
  	super (theDescription);
    code = theCode;
    setIdentity();
  }

  public MQeException(int theCode, String theDescription1, String theDescription2) {
  	// For example, (23, "a", "b") gives the message "a;b".
  	super (theDescription1 + separator + theDescription2);
    code = theCode;
    setIdentity();
  }

//------------------------------------------------------------------------
/*
 * This will only be used if a string is thrown up without a code.
 */
  public MQeException(String theDescription) {
  	super (theDescription);
    setIdentity();
  }

/**
 * Set identity information for subsequent tracing purposes.
 * @param serno The serial number associated with this exception.
 *              For MQe, this is a unique number.
 * @param fromWhere The name of the queue manager that encountered
 *                  the exception.
 */
   public final void setIdentity(int serno, String fromWhere) {
 	  // Once a non-null name is set here, later setIdentity() calls leave both fields unchanged.
 	  this.originatingQueueManager = fromWhere;
 	  this.serialNumber = serno;
   }

/**
 * Set an MQe exception's identifying data: a unique serial number
 * and the name of the default queue manager, if available.
 */
   public final void setIdentity() {
      // Only acts while no queue manager name is held. If the lookup fails, the name stays null
      // and a later call repeats both steps.
      if (null == originatingQueueManager) {
         serialNumber = ++exceptionCounter;

         try {// Getting the QM name may or may not work, depending
              // on how things are set up and configured.
              //
            originatingQueueManager = MQeQueueManager.getDefaultQueueManager().getName();
         } catch (Exception e) {
            // Ignore the exceptions to provide backwards compatibility.
            // Just leave the field set to null.
         }
      }
   }

/**
 * @return The serial number associated with this exception.
 */
   public final int getSerialNumber() {return serialNumber;}

/**
 * @return The name of the queue manager that issued this exception.
 */
   public final String getOriginatingQM() {return originatingQueueManager;}

/**
 * @return The original exception's name/class plus the name of the queue
 * manager (if it was available), the serial number and the code.
 */
   public String toString() {
      // For example: "com.ibm.mqe.MQeException: Channels limit[QMA 7] (code=23)". The name and its
      // space are omitted when unknown.
      StringBuffer buffer = new StringBuffer(super.toString());
      buffer.append('[');
      if ( null != originatingQueueManager ) {
         buffer.append(originatingQueueManager);
         buffer.append(' ');
      }
      buffer.append(serialNumber);
      buffer.append("] (code=");
      buffer.append(code());
      buffer.append(')');

      return buffer.toString();
   }


//------------------------------------------------------------------------
/**
 * Return the code for the exception.
 * @return the code for the exception.
 */
	public int code() {
	    // Severe codes are stored negative. This strips the sign, so -23 returns 23.
	    return code < 0 ? -code : code;
	}

/**
 * Return the code for the exception.
 * @param signed The boolean indication regarding flipping the sign of the
 *               return code. If it's true, we now interpret the MQe exception
 *               code as a severe error. Severe errors are distinguished from
 *               non-severe (vanilla) codes by flipping the sign.
 * @return the code for the exception.
 */
	public int code(boolean signed) {
       int temp = this.code;
       // Passing true returns the stored value with its sign, so a severe code stays negative.
       return (signed ? temp : this.code());
	}
}
