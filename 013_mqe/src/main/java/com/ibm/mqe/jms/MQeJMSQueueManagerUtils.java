package com.ibm.mqe.jms;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdministrator;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * This class provides a set of utility functions that process MQe
 * configuration files to facilitate starting queue managers as well as process
 * additional MQeJMS related fields such as Aliases and Transaction settings.
 * The section titles used to access the data in MQe configuration files are
 * also defined.</p>
 *  
 */
public class MQeJMSQueueManagerUtils extends MQe {

  /**
   * Revision History field.
   */
  public static short[] version = { 2, 0, 0, 6
  };

  /**
   * The section title used to access MQe Administrator Aliases from *.MQE
   * configuration files.
   */
  public static final String SECTION_ALIAS = "Alias";
  /** The section title used to access QueueManager fields from *.MQE configuration files.*/
  public static final String SECTION_QUEUEMANAGER = "QueueManager";
  /**
   * The section title used to access Transaction related fields from *.MQE
   * configuration files.
   */
  public static final String SECTION_TRANSACTION = "Transaction";
  /**
   * Names of sections read by the last loadConfigFile call; the process methods remove their own
   * titles via sectionProcessed, so what remains is the set nobody handled. Each load replaces it,
   * so it reflects only the most recent file.
   */
  private static Vector sectionsNotProcessed = new Vector();

  /**
   * Reads the specified MQe configuration file, put the settings in a
   * <CODE>MQeFields</CODE> object.
   * <P>
   * The settings in a MQe configuration file are grouped by section titles.
   * For instance, the Queue Manager start up fields are kept in a section
   * entitled "QueueManager" while the Administrator Alias settings are kept in
   * a section entitled "Alias". The <CODE>MQeFields</CODE> object that is
   * returned by this method has entries for each one of these section titles.
   * The value is the <CODE>MQeFields</CODE> object that contains the
   * settings for that section.
   * <p>
   * For example, the settings kept in a section entitled "QueueManager" can be
   * obtained by accessing the getFields() method using "QueueManager".
   * </p>
   * 
   * @param configFile
   *          the name of the MQe configuration file where the settings are
   *          specified.
   * @return an <CODE>MQeFields</CODE> object that contains the settings from
   *         the *.MQE file.
   * @exception Exception
   */
  public static MQeFields loadConfigFile(String configFile) throws Exception {
    MQeTrace.trace(null,
      (short) - 25051, 1114116L);
    try {
      MQeFields configFileSettings = null;

      MQeTrace.trace(null,
        (short) - 25052, 2162688L, configFile);
      File file = new File(configFile);
      // The buffer is sized from the file length cast to int, so a file over Integer.MAX_VALUE
      // bytes does not fit. A single read call fills it, and no loop checks how many bytes were
      // actually returned.
      byte[] configFileBuffer = new byte[(int) file.length()];
      FileInputStream fis = new FileInputStream(file);
      fis.read(configFileBuffer);
      fis.close();

      // byteToAscii is inherited from MQe; the text is parsed after this conversion, not from the
      // raw bytes.
      StringBuffer configFileData =
        new StringBuffer(byteToAscii(configFileBuffer));

      // Make sure every line feed is preceded by a carriage return
      char token = 0;
      char tokenPrev;
      // Normalises bare LF line ends to CRLF because restoreFromString below splits on "\r\n"
      // only. After an insert, i is advanced past the new '\r' so the '\n' is not seen twice;
      // "a\nb" becomes "a\r\nb". Lines already ending CRLF are left as they are.
      for (int i = 0; i < configFileData.length(); i++) {
        tokenPrev = token;
        token = configFileData.charAt(i);
        if (token == '\n')
          if (tokenPrev != '\r') {
            configFileData.insert(i, '\r');
            i++;
          }

      }

      // A trailing CRLF terminates the last line, so a file without a final newline still has its
      // last entry parsed.
      configFileData.append("\r\n");
      String configFileDataString = configFileData.toString();

      // Parses "[Title]" lines as section headers and "(type)name=value" lines as fields, one per
      // CRLF-separated line, giving one nested MQeFields per section.
      configFileSettings =
        MQeFields.restoreFromString(
          "\r\n",
          "[#0]",
          "(#0)#1=#2",
          configFileDataString);

      Enumeration fields = configFileSettings.fields();
      // Every section title starts out unprocessed; later process calls remove the ones they
      // consume.
      sectionsNotProcessed = new Vector();
      while (fields.hasMoreElements())
        sectionsNotProcessed.addElement((String) fields.nextElement());

      return configFileSettings;
    } finally {
      MQeTrace.trace(null,
        (short) - 25053, 1114120L);
    }
  }

  /**
   * Processes an MQeFields object, defining all MQe Administrator aliases
   * found in it.
   * <P>
   * The settings of MQe Administrator aliases reside in a section entitled -
   * "Alias". The section currently does not have any fixed field names.
   * Examples of the Fields that can be found in the *.MQE file in the "Alias"
   * section are as follows
   * <UL>
   * <LI>Examples Queue Manager Alias
   * <pre>
   * LocalQM=localhost(6414)/LoaderQueueManager
   * </pre>
   * <LI>Examples Queue Daemon Alias
   * <pre>
   * LocalQD=localhost(6416)/AdminQueueManager
   * QD=AdminQueueManager
   * </pre>
   * </UL>
   * @param configFileSettings
   *          mQeFields object that contains all the settings for the *.MQE
   *          file.
   * @exception Exception
   *              if the "Alias" section was unable to be processed
   */

  public static void processAlias(MQeFields configFileSettings)
    throws Exception {
    MQeTrace.trace(null,
      (short) - 25054, 1114116L);
    try {
      // A missing Alias section is not an error; nothing is defined and the section stays
      // unrecorded.
      if (configFileSettings.contains(SECTION_ALIAS)) {
        MQeTrace.trace(null,
          (short) - 25055, 2162688L);
        MQeFields aliases = configFileSettings.getFields(SECTION_ALIAS);
        Enumeration aliasFields = aliases.fields();
        String aliasName;
        String value;

        while (aliasFields.hasMoreElements()) {
          aliasName = (String) aliasFields.nextElement();
          // Values are trimmed so spaces around '=' in the file do not end up in the alias target.
          // A field without an ASCII value would throw here.
          value = (String) aliases.getAscii(aliasName).trim(); // Trim off any blanks
          //from the value.
          MQe.alias(aliasName, value);
        }
        // Marked processed only after every alias is defined; an exception part way leaves the
        // section listed as unprocessed.
        sectionProcessed(SECTION_ALIAS);
      }
    } finally {
      MQeTrace.trace(null,
        (short) - 25056, 1114120L);
    }
  }

  /**
   * Processes an MQeFields object, returning a MQeFields object containing the
   * Transaction related fields.
   * <P>
   * Examples of the Fields that can be found in the *.MQE file in the
   * "Transaction" section are as follows:
   * <UL>
   * <LI>The "logger" value is returned as "LOGGER".
   * <LI>The "loggerurl" value is returned as "URL".
   * </UL>
   * <P>
   * <B>Example:</B>
   * 
   * <pre>
   * queuemanager
   * Name = MyQM
   * MessagesDirectory = messages
   * ObjectsDirectory = objects
   * AliasesFile = alias.mqe
   * LogName = MyQM.log
   * LogSize = N
   * LogSize = 128
   * LogBlocks = 64
   * transaction
   * Logger = true
   * LoggerURL = 203.0.113.10(6414)/ContosoLQM
   * </PRE>
   * 
   * In the above example, the "Transaction" section is accessed and the
   * "logger" and "loggerurl" settings are returned.
   * 
   * @param configFileSettings
   *          mQeFields object that contains all the settings for the *.MQE
   *          file.
   * @return the Transaction related fields such as Transaction Logging
   *         settings.
   * @exception Exception
   */
  public static MQeFields processTransaction(MQeFields configFileSettings)
    throws Exception {
    MQeTrace.trace(null,
      (short) - 25057, 1114116L);
    try {
      // Always returns a fields object, empty when there is no Transaction section, never null.
      MQeFields transactionSettings = new MQeFields();
      String field;

      if (configFileSettings.contains(SECTION_TRANSACTION)) {
        MQeTrace.trace(null,
          (short) - 25058, 2162688L);
        MQeFields transactionFields =
          configFileSettings.getFields(SECTION_TRANSACTION);
        Enumeration fields = transactionFields.fields();

        while (fields.hasMoreElements()) {
          field = (String) fields.nextElement();
          // Key matching ignores case, so "Logger" and "LOGGER" both map. Other keys in the
          // section are silently ignored. If both spellings of one key appear, the last one
          // enumerated wins.
          if (field.equalsIgnoreCase("logger")) {
            transactionSettings.putAscii(
              "LOGGER",
              transactionFields.getAscii(field));
            MQeTrace.trace(null,
              (short) - 25059, 2162688L, transactionFields.getAscii(field));
          } else if (field.equalsIgnoreCase("loggerurl")) {
            transactionSettings.putAscii(
              "URL",
              transactionFields.getAscii(field));
            MQeTrace.trace(null,
              (short) - 25060, 2162688L, field, transactionFields.getAscii(field));
          }
        }

        sectionProcessed(SECTION_TRANSACTION);
      }
      return transactionSettings;
    } finally {
      MQeTrace.trace(null,
        (short) - 25061, 1114120L);
    }
  }

  /**
   * Starts an MQe Queue Manager from the "QueueManager" section of the
   * configuration settings.
   * <P>
   * <B>Example:</B>
   * 
   * <pre>
   * queuemanager 
   * Name = LoaderQueueManager 
   * MessagesDirectory = messages 
   * ObjectsDirectory = objects 
   * LogName= Contoso.log 
   * LogSize = N 
   * LogSize = 128 
   * LogBlocks = 64 
   * aliasesFile = Contoso.mqe 
   * StartBackup = false
   * </pre>
   * 
   * <p>
   * The "QueueManager", "Registry", "AppRunList" and "CloseAppRunList"
   * sections are marked as processed once the queue manager is activated.
   * 
   * @param config
   *          mQeFields object that contains all the settings for the *.MQE
   *          file.
   * @return the started Queue Manager, or null if there is no "QueueManager"
   *         section
   * @exception Exception
   *              if the Queue Manager was unable to start
   */

  public static MQeQueueManager processQueueManager(MQeFields config)
    throws Exception {
    MQeTrace.trace(null,
      (short) - 25062, 1114116L);
    try {
      MQeQueueManager qm = null;

      if (config.contains(SECTION_QUEUEMANAGER)) {
        // The queue manager object is created by loadObject from the section title. Without a
        // QueueManager section, or if that returns null, null is returned and no sections are
        // marked.
        qm = (MQeQueueManager) loadObject(SECTION_QUEUEMANAGER);

        if (qm != null) {
          // activate receives the whole configuration, not just the QueueManager section, which is
          // why Registry, AppRunList and CloseAppRunList are marked processed alongside it.
          qm.activate(config);
          sectionProcessed(SECTION_QUEUEMANAGER);
          sectionProcessed("Registry");
          sectionProcessed("AppRunList");
          sectionProcessed("CloseAppRunList");

          // No transmission threads are started by the queue manager
          new MQeAdministrator(qm).queueManagerSetMaximumTransmissionThreads(0);
        }
      }
      return qm;
    } finally {
      MQeTrace.trace(null,
        (short) - 25063, 1114120L);
    }
  }

  /**
   * Starts an MQe Queue Manager from the "QueueManager" section of the
   * configuration settings. The <CODE>Hashtable</CODE> is currently not used.
   * 
   * @param config
   *          mQeFields object that contains all the settings for the *.MQE
   *          file.
   * @param parms
   *          <CODE>Hashtable</CODE> object, not used.
   * @return the started Queue Manager
   * @exception Exception
   *              <CODE>Exception</CODE>if the Queue Manager was unable to
   *              start.
   */
  public static MQeQueueManager processQueueManager(
    MQeFields config,
    Hashtable parms)
    throws Exception {
    MQeTrace.trace(null,
      (short) - 25064, 1114116L);
    try {
      // parms is ignored; this overload behaves exactly like processQueueManager(config).
      MQeQueueManager queueManager = processQueueManager(config);

      return queueManager;
    } finally {
      MQeTrace.trace(null,
        (short) - 25065, 1114120L);
    }
  }

  /**
   * Removes a section from the list of sections not yet processed.
   * 
   * @param sectionTitle
   *          Section title that has been processed
   * 
   */
  public static void sectionProcessed(String sectionTitle) {
    MQeTrace.trace(null,
      (short) - 25066, 1114116L);
    // Uses equals on strings and removes only the first match; titles not in the list are ignored.
    sectionsNotProcessed.removeElement(sectionTitle);
    MQeTrace.trace(null,
      (short) - 25067, 1114120L);

  }

}
