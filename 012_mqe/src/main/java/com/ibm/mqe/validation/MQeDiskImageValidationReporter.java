package com.ibm.mqe.validation;

/**
 * The Validation Reporter interface is implemented by classes that are
 * responsible to handle messages reported by the validation objects.
 */

public interface MQeDiskImageValidationReporter
{
  /**
  * Running version, format is [n.n.n.n].
  */
  public static final short version[] = {2, 0, 0, 6};


  /**
   * Logs the warning message text.
   * @param s String to be logged.
   */
  void validationWarning(String s);
  /**
   * Logs the error message text.
   * @param s String to be logged.
   */
  void validationError(String s);
  /**
   * Logs the information message text.
   * @param s String to be logged.
   */
  void validationInformation(String s);

}
