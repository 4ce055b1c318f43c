/*
 * Translates a restricted JMS message selector into an MQe filter: one or more equality tests of
 * the form identifier = literal or identifier IS NULL, joined only by AND. generateFilter screens
 * the characters with isValid and splits the text with processSelector. It then consumes the
 * tokens three at a time, classifies each literal and hands it to addField, which routes the
 * identifier to a header, JMSX, provider or user-property section. addEntry then stores the value
 * with a typed put. All of these write into the static theFilter, so generateFilter is
 * synchronized and must create a fresh filter before any addField call.
 */
package com.ibm.mqe.jms;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

public class MQeJMSSimpleSelector implements MQeJMSMsgFieldNames {
  /**
   * The MQe message filter built from the message selector.
   */
  private static MQeFields theFilter = null;


  /**
   * Revision History field.
   */
  public static short[] version = { 2, 0, 0, 6
  };

  /**
   * Parses a selector such as "JMSType = 'order' AND qty = 5". The tokens JMSType, = and 'order'
   * become an ascii MQeJMSType entry in the MQeJMSHeaderFields section, AND is dropped, then qty,
   * = and 5 become a long in MQeJMSPropertyFields. A null or empty selector yields null rather
   * than an empty filter. Any malformed part throws InvalidSelectorException, and storage failures
   * surface as JMSException.
   */
  public static synchronized MQeFields generateFilter(String selector)
    throws InvalidSelectorException, JMSException {
    MQeTrace.trace(null,
      (short) - 7301, 65540L);

    try {
      if (selector == null || selector.length() == 0) {
        MQeTrace.trace(null,
          (short) - 7302, 2162688L);
        return null;
      }
      
      // A new filter is needed for each call because addEntry writes into whatever theFilter
      // holds, so this must come before any addField call.
      theFilter = new MQeFields();

      String selectorStr = selector.trim();

      // Rejects any character other than identifier parts, whitespace and = ' . + - \ before
      // tokenizing, so operators such as < or > and parentheses never reach the parser.
      if (!isValid(selectorStr)) {
        InvalidSelectorException e =
          new InvalidSelectorException("invalid selector");
          MQeTrace.trace(null,
            (short) - 7317, 98304L,  e);
        throw e;
      }

      MQeTrace.trace(null,
        (short) - 7303, 2162688L);
      Vector tokens = processSelector(selectorStr);

      // Each pass consumes one identifier, operator and literal triple; fewer than three remaining
      // tokens, such as a selector that ends right after its operator, is malformed.
      while (tokens.size() > 0) {
        if (tokens.size() < 3) {
          InvalidSelectorException e =
            new InvalidSelectorException("invalid selector");
          MQeTrace.trace(null,
            (short) - 7304, 98304L,  e);
          throw e;
        }

        String first = (String) tokens.firstElement();
        tokens.removeElementAt(0);

        String second = (String) tokens.firstElement();
        tokens.removeElementAt(0);

        String third = (String) tokens.firstElement();
        tokens.removeElementAt(0);
        MQeTrace.trace(null,
          (short) - 7305, 2162688L, first, second, third);

        // check for a valid comparison operator
        if (!isValidComparisonOperator(second, third)
          || !isValidIdentifier(first)) {
          InvalidSelectorException e =
            new InvalidSelectorException("invalid selector");
          MQeTrace.trace(null,
            (short) - 7314, 98304L,  e);
          throw e;
        }

        MQeTrace.trace(null,
          (short) - 7306, 2162688L);
          
        // check for a string literal
        if (isStringLiteral(third)) {
          // strip the beginning and ending quotes from the string literal
          String text = third.substring(1, third.length() - 1);

          // "if there is an embedded (') from the user, then they would have
          // to escape it with ('). here we check if we have two ('), if so,
          // reduce them to one ('). if we have a (') and not a ('), then
          // a parsing error occured"
          int location = text.indexOf('\'');

          // For 'it''s' the text is it''s: the quote at index 2 is followed by another, so one is
          // removed, giving it's, and the search resumes at index 3 so the kept quote is not read
          // again.
          while (location != -1) {
            if (text.charAt(location + 1) != '\'') {
              InvalidSelectorException e =
                new InvalidSelectorException("selector contains an invalid String literal");
              MQeTrace.trace(null,
                (short) - 7307, 98304L,  e);
              throw e;
            } else
              text =
                text.substring(0, location + 1) + text.substring(location + 2);
            location = text.indexOf('\'', location + 1);
          }
          MQeTrace.trace(null,
            (short) - 7308, 2162688L);
          addField(STRING_LITERAL, first, text);
        } else if (isNullLiteral(third)) {
          MQeTrace.trace(null,
            (short) - 7309, 2162688L);
          addField(NULL_LITERAL, first, third);
        } else if (isBooleanLiteral(third)) {
          MQeTrace.trace(null,
            (short) - 7310, 2162688L);
          addField(BOOLEAN_LITERAL, first, third);
        } // check for exact numeric literal
        else if (isExactNumericLiteral(third)) {
          // Tried before the double test so that whole numbers like 5 are stored as longs; 5.0 or
          // 1e3 fall through to the double case.
          MQeTrace.trace(null,
            (short) - 7311, 2162688L);
          addField(LONG_LITERAL, first, third);
        }
        // check for approximate numeric literal
        else if (isApproximateNumericLiteral(third)) {
          MQeTrace.trace(null,
            (short) - 7312, 2162688L);
          addField(DOUBLE_LITERAL, first, third);
        } else {
          InvalidSelectorException e =
            new InvalidSelectorException("selector contains an invalid literal");
            MQeTrace.trace(null,
              (short) - 7313, 98304L,  e);
          throw e;
        }

        // if there are more tokens, get the next logical token
        if (tokens.size() > 0) {
          MQeTrace.trace(null,
            (short) - 7315, 2162688L);
          // Only AND may join triples; OR or any other token is rejected, and the connector is
          // discarded since every test is implicitly conjunctive.
          if (isValidLogicalOperator((String) tokens.firstElement())) {
            tokens.removeElementAt(0);
          } else {
            InvalidSelectorException e =
              new InvalidSelectorException("invalid selector");
            MQeTrace.trace(null,
              (short) - 7316, 98304L,  e);
            throw e;
          }
        }
      } // end while
      return theFilter;
    } finally {
      MQeTrace.trace(null,
        (short) - 7334, 2162688L, theFilter);
        MQeTrace.trace(null,
          (short) - 7318, 65544L);
    }
  }

  /**
   * Splits on space, tab, '=' and the line separator characters while returning them as tokens,
   * then drops the whitespace-only ones, so "a='x'" and "a = 'x'" both give a, =, 'x'.
   */
  private static Vector processSelector(String selector) {
    MQeTrace.trace(null,
      (short) - 7319, 65540L);

    Vector vTokens = new Vector();
    StringTokenizer whitespace =
      new StringTokenizer(selector, SELECTOR_TOKENS, true);

    while (whitespace.hasMoreTokens()) {
      String tmp = whitespace.nextToken();

      if (tmp.trim().length() != 0)
        vTokens.addElement(tmp);
    }
    
    MQeTrace.trace(null,
      (short) - 7320, 65544L);
    return vTokens;
  }

  /**
   * Chooses the section and stored key from the identifier. The prefix checks are case-sensitive,
   * so jmsType is treated as a user property, while the header names after the JMS prefix match in
   * any case. Only JMSMessageID, JMSCorrelationID and JMSType may be compared with null; for
   * example JMSPriority IS NULL is rejected here.
   */
  private static void addField(int type, String identifier, String value)
    throws InvalidSelectorException, JMSException {

    MQeTrace.trace(null,
      (short) - 7321, 65540L);
    
    try {
      // null is only supported for these header fields
      if (type == NULL_LITERAL
        && !identifier.equalsIgnoreCase("JMSMESSAGEID")
        && !identifier.equalsIgnoreCase("JMSCORRELATIONID")
        && !identifier.equalsIgnoreCase("JMSTYPE")) {
        InvalidSelectorException e =
          new InvalidSelectorException("unsupported null in selector");
          MQeTrace.trace(null,
            (short) - 7322, 98304L,  e);
        throw e;
      }

      // check if this is a JMS Header field
      if (identifier.startsWith("JMS")) {
        // check if this is a "JMSX" property
        if (identifier.startsWith("JMSX")) {
          MQeTrace.trace(null,
            (short) - 7323, 2162688L, identifier);
          addEntry("MQeJMSXPropertyFields", type, identifier, value);
        } // check if this is a "JMS_" provider property
        else if (identifier.startsWith("JMS_")) {
          MQeTrace.trace(null,
            (short) - 7324, 2162688L, identifier);
          addEntry("MQeJMSProviderPropertyFields", type, identifier, value);
        } else {
          MQeTrace.trace(null,
            (short) - 7325, 2162688L, identifier);
          // Accepts the mode name, its DeliveryMode-qualified name or its number, so 'PERSISTENT'
          // and 2 both normalize to "2". The value is passed with the long type so that addEntry's
          // delivery-mode branch stores it as an int; TRUE or any other value throws.
          if (identifier.equalsIgnoreCase("JMSDELIVERYMODE")) {
            // convert the field to a Java primitive data type
            String field;
            if (value.equalsIgnoreCase("NON_PERSISTENT")
              || value.equalsIgnoreCase("DeliveryMode.NON_PERSISTENT")
              || value.equalsIgnoreCase(Integer.toString(DeliveryMode.NON_PERSISTENT))) {
              field = Integer.toString(DeliveryMode.NON_PERSISTENT);
            } else if (
              value.equalsIgnoreCase("PERSISTENT")
                || value.equalsIgnoreCase("DeliveryMode.PERSISTENT")
                || value.equalsIgnoreCase(Integer.toString(DeliveryMode.PERSISTENT))) {
              field = Integer.toString(DeliveryMode.PERSISTENT);
            } else {
              InvalidSelectorException e =
                new InvalidSelectorException("invalid selector: unknown Delivery Mode");
                MQeTrace.trace(null,
                  (short) - 7333, 98304L,  e);
              throw e;
            }

            addEntry("MQeJMSHeaderFields", LONG_LITERAL, "MQeJMSDeliveryMode", field);
          } else if (identifier.equalsIgnoreCase("JMSPRIORITY"))
            addEntry(null, type, "\u00b3", value);
          else if (identifier.equalsIgnoreCase("JMSMESSAGEID"))
            addEntry("MQeJMSHeaderFields", type, "MQeJMSMessageID", value);
          else if (identifier.equalsIgnoreCase("JMSTIMESTAMP"))
            addEntry(null, type, "\u00b4", value);
          else if (identifier.equalsIgnoreCase("JMSCORRELATIONID"))
            addEntry(null, type, "\u00b0", value);
          else if (identifier.equalsIgnoreCase("JMSTYPE"))
            addEntry("MQeJMSHeaderFields", type, "MQeJMSType", value);
            // undefined or unsupported identifier not in the spec
          else {
            InvalidSelectorException e =
              new InvalidSelectorException("invalid identifier");
              MQeTrace.trace(null,
                (short) - 7326, 98304L,  e);
            throw e;
          }
        }
      }
      // else a user defined property
      else {
        MQeTrace.trace(null,
          (short) - 7327, 2162688L, identifier);
        addEntry("MQeJMSPropertyFields", type, identifier, value);
      }
    } finally {
      MQeTrace.trace(null,
        (short) - 7328, 65544L);
    }
  }


  /**
   * Stores one value with the put that matches the literal type and target key. The section's
   * fields are fetched or created, filled, then put back into theFilter so that a new section gets
   * attached. Any failure, including an unsupported encoding or a number that won't parse, is
   * rethrown as a JMSException that links the cause.
   */
  private static void addEntry(
    String section,
    int type,
    String identifier,
    String value)
    throws JMSException {
    MQeTrace.trace(null,
      (short) - 7329, 65540L);

    Object fieldValue = null;
    MQeFields fields = null;
    try {
      // a null section is the message's own fields, where the priority, timestamp and
      // correlation id stand
      if (section == null)
        fields = theFilter;
      else if (theFilter.contains(section))
        fields = (MQeFields) theFilter.getFields(section);
      else
        fields = new MQeFields();

      // the wrapped message holds the correlation id as bytes, its type and id as ascii
      if (type == STRING_LITERAL && identifier == "\u00b0")
        fields.putArrayOfByte(identifier, value.getBytes("UTF8"));
      else if (type == STRING_LITERAL && (identifier == "MQeJMSType" || identifier == "MQeJMSMessageID"))
        fields.putAscii(identifier, value);
      else if (type == STRING_LITERAL)
        fields.putUnicode(identifier, value);
      else if (type == BOOLEAN_LITERAL)
        fields.putBoolean(identifier, new Boolean(value));
      else if (type == LONG_LITERAL) {
        // Identity comparison works here because the header names passed in are string literals
        // from addField, so they are the same interned instances. User properties are stored as
        // long, never as int. A priority out of byte range stays a long, which no message's
        // byte priority matches.
        if (identifier == "\u00b3" && Long.parseLong(value) == (byte) Long.parseLong(value))
          fields.putByte(identifier, Byte.parseByte(value));
        else if (identifier == "MQeJMSDeliveryMode")
          fields.putInt(identifier, new Integer(value));
        else
          fields.putLong(identifier, new Long(value));
      } else if (type == DOUBLE_LITERAL)
        fields.putDoubleAsLong(
          identifier,
          Double.doubleToLongBits(new Double(value).doubleValue()));
      else if (type == NULL_LITERAL) {
        // A null correlation id is stored as a null byte array; the other nullable headers are
        // stored as a null ascii value.
        if (identifier == "\u00b0") {
          fields.putArrayOfByte(identifier, null);
        } else {
          fields.putAscii(identifier, null);
        }
      } else {
        // This is caught by the handler below, so callers see it wrapped in the generic failure
        // JMSException like any other error.
        JMSException e = new JMSException("invalid type");
        MQeTrace.trace(null,
      (short) - 7330, 98304L,  e);
        throw e;
      }
      // Null-section entries were written straight into theFilter, so only sectioned fields need
      // to be put back.
      if (section != null)
        theFilter.putFields(section, fields);
    } catch (Exception e) {
      JMSException ex = new JMSException("failed to create MQe message filter");
      MQeTrace.trace(null,
      (short) - 7331, 98304L, ex, e);
      ex.setLinkedException(e);
      throw ex;
    } finally {
      MQeTrace.trace(null,
        (short) - 7332, 65544L);
    }
  }

  /**
   * On platforms whose separator is \r\n, both characters become delimiters, since StringTokenizer
   * treats each character separately.
   */
  private static final String SELECTOR_TOKENS =
    " \t=" + System.getProperty("line.separator");
  /**
   * Type codes passed from generateFilter through addField to addEntry, where they pick the typed
   * put.
   */
  private static final int STRING_LITERAL = 1;
  private static final int BOOLEAN_LITERAL = 2;
  private static final int LONG_LITERAL = 3;
  private static final int DOUBLE_LITERAL = 4;
  private static final int NULL_LITERAL = 5;
  private static final char SINGLE_QUOTE = '\'';
  private static final char EQUALS = '=';
  private static final char DECIMAL_POINT = '.';
  private static final char PLUS_SIGN = '+';
  private static final char MINUS_SIGN = '-';
  private static final char BACKSLASH = '\\';

  /**
   * Quoted text is subject to the same check, so a literal such as 'a,b' is rejected even though
   * it sits inside quotes.
   */
  private static boolean isValid(String selector) {
    char[] testString = selector.toCharArray();

    for (int i = 0; i < testString.length; i++) {
      if ((!MQeJMSUtilityMethods.isJavaIdentifierPart(testString[i]))
        && (!Character.isWhitespace(testString[i]))
        && (testString[i] != EQUALS)
        && (testString[i] != SINGLE_QUOTE)
        && (testString[i] != DECIMAL_POINT)
        && (testString[i] != PLUS_SIGN)
        && (testString[i] != MINUS_SIGN)
        && (testString[i] != BACKSLASH)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Rejects SQL reserved words in any case, then requires an identifier start followed by
   * identifier parts, checked by MQeJMSUtilityMethods, so 2x fails. The token is never empty
   * because processSelector drops blank tokens.
   */
  private static boolean isValidIdentifier(String identifier) {
    // test for SQL92 reserved words
    if (identifier.equalsIgnoreCase("NULL"))
      return false;
    else if (identifier.equalsIgnoreCase("TRUE"))
      return false;
    else if (identifier.equalsIgnoreCase("FALSE"))
      return false;
    else if (identifier.equalsIgnoreCase("NOT"))
      return false;
    else if (identifier.equalsIgnoreCase("AND"))
      return false;
    else if (identifier.equalsIgnoreCase("OR"))
      return false;
    else if (identifier.equalsIgnoreCase("BETWEEN"))
      return false;
    else if (identifier.equalsIgnoreCase("LIKE"))
      return false;
    else if (identifier.equalsIgnoreCase("IN"))
      return false;
    else if (identifier.equalsIgnoreCase("IS"))
      return false;
    else if (identifier.equalsIgnoreCase("ESCAPE"))
      return false;
    else {
      char[] testIdentifier = identifier.toCharArray();

      // begin with an Unicode identifier
      if (!MQeJMSUtilityMethods.isJavaIdentifierStart(testIdentifier[0]))
        return false;

      for (int i = 1; i < testIdentifier.length; i++) {
        // following characters must also be Unicode character
        if (!MQeJMSUtilityMethods.isJavaIdentifierPart(testIdentifier[i])) {
          return false;
        }
      }

      return true;
    } // end else
  } // end isValidIdentifier()

  private static boolean isValidLogicalOperator(String operator) {
    if (operator.equalsIgnoreCase("AND"))
      return true;
    else
      return false;
  }

  private static boolean isValidComparisonOperator(
    String operator,
    String value) {

    // IS is accepted only when paired with NULL, so JMSType IS 'x' fails. The '=' must be the
    // whole token, which processSelector guarantees by splitting on it.
    if ((operator.equalsIgnoreCase("IS") && value.equalsIgnoreCase("NULL"))
      || (operator.length() == 1 && operator.charAt(0) == '='))
      return true;
    else
      return false;
  }

  private static boolean isBooleanLiteral(String value) {
    if (value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("FALSE"))
      return true;
    else
      return false;
  }

  /**
   * Only the first and last characters are checked; embedded quotes are validated later by the
   * loop in generateFilter.
   */
  private static boolean isStringLiteral(String value) {
    if ((value.charAt(0) == SINGLE_QUOTE)
      && (value.charAt(value.length() - 1) == SINGLE_QUOTE)) {
      return true;
    } else
      return false;
  }

  private static boolean isNullLiteral(String value) {
    if (value.equalsIgnoreCase("NULL"))
      return true;
    else
      return false;
  }

  /**
   * Uses a Long parse, so the range is that of long; larger integers fail here and are then
   * accepted by isApproximateNumericLiteral as doubles.
   */
  private static boolean isExactNumericLiteral(String value) {
    try {
      new Long(value);
    } catch (NumberFormatException e) {
      return false;
    }
    return true;
  }

  /**
   * Accepts anything Double parses, including exponents such as 1e3, suffixed forms such as 2.5d,
   * and NaN or Infinity.
   */
  private static boolean isApproximateNumericLiteral(String value) {
    try {
      new Double(value);
    } catch (NumberFormatException e) {
      return false;
    }
    return true;
  }

}
