package com.ibm.mqe.adapters;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdapter;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**

MQeMappingAdapter provides support for MQe messaging entities which
want to use logical (long) names but must conform to limitations on
the length of names used in file systems.
<P>

<H4>Translation Rules</H4><BR>

Each logical name is mapped to a generated physical name built from
a prefix, a fixed number of name characters and an extension. The
data itself is stored through a delegate adapter under the physical
name; the translation table is stored through a private adapter.
<BR>

<H4>Configuration</H4><BR>

The settings are read from a properties file and, where a key is not
found there, from the system properties. The keys are the public
<I>_KEY</I> constants of this class.

<H4>Name Interface</H4><BR>

The adapter holds two lookup tables, one keyed by <I>physical</I> name
and one keyed by <I>logical</I> name. The contents of both tables can be
listed through <I>control</I> and shown through <I>status</I>.

@see com.ibm.mqe.MQe
@see com.ibm.mqe.MQeAdapter
@see com.ibm.mqe.MQeFields

**/
public class MQeMappingAdapter extends MQeAdapter {

    /**
     * This adapter version Id.
     */
    public static short[] version = { 0x02, 0x00, 0x00, 0x06 };

    /**
     * Suffix that listed names must end with.
     */
    private String nameFilter = "";
    /**
     * Path prefixed to the logical names handled by this instance.
     */
    private String namePath = "";

    /**
     * Class name of the delegate adapter.
     */
    private static String delegateName;
    /**
     * Description (path) passed to the delegate adapter on activation.
     */
    private static String delegateNameDesc;

    /**
     * Prefix of the property keys of this adapter.
     */
    private static final String MQE_MAPPING_ADAPTER = "com.ibm.mqe.adapters.MQeMappingAdapter";

    /**
     * This constant is a property/identifier literal.
     */
    private static final String DEBUG = "Debug";
    /**
     * This constant is a property/identifier literal.
     */
    private static final String VERBOSE = "Verbose";

    /**
     * This constant is a property key.
     */
    private static final String PROPERTIES_KEY = MQE_MAPPING_ADAPTER + "."
            + "Properties";
    /**
     * This constant is a property default value.
     */
    private static final String PROPERTIES_DEFAULT_VALUE = "C:"
            + File.separator + "MAPADAP.INI";

    /**
     * This constant is a trace key.
     */
    public static final String VERBOSE_KEY = MQE_MAPPING_ADAPTER + "."
            + VERBOSE;
    /**
     * This constant is a trace default value.
     */
    public static final String VERBOSE_DEFAULT_VALUE = "no";

    /**
     * This constant is a trace key.
     */
    public static final String DEBUG_KEY = MQE_MAPPING_ADAPTER + "." + DEBUG;
    /**
     * This constant is a trace default value.
     */
    public static final String DEBUG_DEFAULT_VALUE = "off";

    /**
     * This constant is a control argument for physical name.
     */
    public static final String MQe_MappingAdapter_PHYSICAL = "<PHYSICAL>";
    /**
     * This constant is a control argument for logical name.
     */
    public static final String MQe_MappingAdapter_LOGICAL = "<LOGICAL>";

    /**
     * This constant is a property key.
     */
    public static final String DELEGATE_NAME_KEY = MQE_MAPPING_ADAPTER + "."
            + "DelegateAdapter.Name";
    /**
     * This constant is a property default value.
     */
    public static final String DELEGATE_NAME_DEFAULT_VALUE = "com.ibm.mqe.adapters.MQeDiskFieldsAdapter";

    /**
     * This constant is a property key.
     */
    public static final String DELEGATE_NAME_DESC_KEY = MQE_MAPPING_ADAPTER
            + "." + "DelegateAdapter.NameDesc";
    /**
     * This constant is a property default value.
     */
    public static final String DELEGATE_NAME_DESC_DEFAULT_VALUE = "C:"
            + File.separator + "DELEGATE.MQE";

    /**
     * This constant is a property key.
     */
    public static final String DELEGATE_NAME_PRE_KEY = MQE_MAPPING_ADAPTER
            + "." + "DelegateAdapter.NamePrefix";
    /**
     * This constant is a property default value.
     */
    public static final String DELEGATE_NAME_PRE_DEFAULT_VALUE = "";

    /**
     * This constant is a property key.
     */
    public static final String DELEGATE_NAME_LEN_KEY = MQE_MAPPING_ADAPTER
            + "." + "DelegateAdapter.NameLength";
    /**
     * This constant is a property default value.
     */
    public static final String DELEGATE_NAME_LEN_DEFAULT_VALUE = "8";

    /**
     * This constant is a property key.
     */
    public static final String DELEGATE_NAME_EXT_KEY = MQE_MAPPING_ADAPTER
            + "." + "DelegateAdapter.NameExtension";
    /**
     * This constant is a property default value.
     */
    public static final String DELEGATE_NAME_EXT_DEFAULT_VALUE = ".MAP";

    /**
     * This constant is a property key.
     */
    public static final String DELEGATE_NAME_CASE_KEY = MQE_MAPPING_ADAPTER
            + "." + "DelegateAdapter.NameCaseSensitive";
    /**
     * This constant is a property default value.
     */
    public static final String DELEGATE_NAME_CASE_DEFAULT_VALUE = "no";

    /**
     * This constant is a property key.
     */
    public static final String PRIVATE_NAME_KEY = MQE_MAPPING_ADAPTER + "."
            + "PrivateAdapter.Name";
    /**
     * This constant is a property default value.
     */
    public static final String PRIVATE_NAME_DEFAULT_VALUE = "com.ibm.mqe.adapters.MQeDiskFieldsAdapter";

    /**
     * This constant is a property key.
     */
    public static final String PRIVATE_NAME_DESC_KEY = MQE_MAPPING_ADAPTER
            + "." + "PrivateAdapter.NameDesc";
    /**
     * This constant is a property default value.
     */
    public static final String PRIVATE_NAME_DESC_DEFAULT_VALUE = "C:"
            + File.separator + "PRIVATE.MQE";

    /**
     * This constant is a property key.
     */
    public static final String PRIVATE_NAME_TABLE_KEY = MQE_MAPPING_ADAPTER
            + "." + "PrivateAdapter.NameTable";
    /**
     * This constant is a property default value.
     */
    public static final String PRIVATE_NAME_TABLE_DEFAULT_VALUE = "TRANS.TBL";

    /**
     * This constant is a marker to indicate a field that is not in the
     * translation table.
     */
    private static final String RESERVED_CHAR = "%";

    /**
     * This is the private adapter that is used to store the persistent
     * physical lookup table.
     */
    private static MQeAdapter privateAdapter;

    /**
     * This is the delegate adapter that is used for the data.
     */
    private MQeAdapter delegateAdapter;

    /**
     * Lock for the one-time static initialisation.
     */
    private static String lock = "";

    /**
     * Settings loaded from the properties file.
     */
    private static Properties properties;

    private final static boolean MQE_TRACE_ENABLED = true;

    /**
     * Null name reserved for failure.
     */
    private final static String NONAME = "%" + "NONAME";

    /**
     * Characters used to build physical names.
     */
    private final static String nameChars = "_" + "abcdefghijklmnopqrstuvwxyz";

    /**
     * Name character table for forward and reverse mappings.
     */
    private static Hashtable nameCharTable;

    /**
     * Key of the UID counter in the physical lookup table.
     */
    private static final String UID = "%" + "UID";

    /**
     * Key prefix of the branch entries in the physical lookup table.
     */
    private static final String DUMMY = "%" + "DUMMY";
    /**
     * Value stored for branch entries.
     */
    private static final String DUMMY_TOKEN = "<" + "DUMMY" + ">";

    /**
     * Marker of registry files within a logical name.
     */
    private static final String DUMMY_PARSE_TOKEN = ".MQe" + "Reg";

    /**
     * UID slot table for tracking physical name allocation.
     */
    private static Hashtable uidSlotTable;

    /**
     * Physical name lookup table, keyed by physical name.
     */
    private static Object physicalLookupTable;

    /**
     * Logical name lookup table, keyed by logical name.
     */
    private static Object logicalLookupTable;

    /**
     * Prefix of generated physical names.
     */
    private static String namePrefix;
    /**
     * Extension of generated physical names.
     */
    private static String nameExtension;

    /**
     * Default highest UID.
     */
    public final static int MAX_FILES_SUPPORTED = 64000;

    /**
     * Next UID to allocate.
     */
    private static int number = 1;
    /**
     * UID the allocation restarts from after the maximum.
     */
    private static int startNumber = 1;
    /**
     * Highest UID, -1 for no limit.
     */
    private static int maxNumber = MAX_FILES_SUPPORTED;
    /**
     * Character indexes of the physical name being generated.
     */
    private static int[] nameIndexes;

    /**
     * Number of name characters in a physical name.
     */
    private static int numberNameChars;
    /**
     * Initial character index.
     */
    private static int offsetNameChar;

    private static boolean nameMapperIsInitialised = false;
    private static boolean convertingToUpperCase = false;
    private static boolean physicalLookupTableIsLoaded = false;

    /**
     * Constructor.
     * 
     * @exception Exception
     *                if a severe error occurs while loading.
     */
    public MQeMappingAdapter() throws Exception {
        synchronized (lock) {
            // The tables, adapters and settings are static and shared by every instance. Only the
            // first constructor builds them; later instances reuse them.
            if (privateAdapter != null)
                // can only do once
                return;

            // The properties must exist before any getProperty call, because getProperty reads
            // them first.
            properties = new Properties();
            // The properties file location itself can only come from the system properties or the
            // default, since the file is not loaded yet.
            getProperty(PROPERTIES_KEY, PROPERTIES_DEFAULT_VALUE);
            getProperty(VERBOSE_KEY, VERBOSE_DEFAULT_VALUE);
            getProperty(DEBUG_KEY, DEBUG_DEFAULT_VALUE);
            // load the properties from the configuration file
            try {
                File propertiesFile = new File(getProperty(PROPERTIES_KEY,
                        PROPERTIES_DEFAULT_VALUE));
                FileInputStream propertiesStream = new FileInputStream(
                        propertiesFile);
                BufferedInputStream entry = new BufferedInputStream(
                        propertiesStream);
                properties.load(entry);
                if (isEnabled(DEBUG) && !isEnabled(VERBOSE))
                    properties.list(System.out);
            } catch (FileNotFoundException e) {
                doWarning(null, e.toString());
            } catch (IOException ie) {
                doError(ie, null);
            }

            if (MQE_TRACE_ENABLED && isEnabled(DEBUG)
                    && isEnabled(VERBOSE)) {
                System.getProperties().list(System.out);
                properties.list(System.out);
            }

            // initialise the name mappings
            String delegateNamePrefix = getProperty(DELEGATE_NAME_PRE_KEY,
                    DELEGATE_NAME_PRE_DEFAULT_VALUE);
            doDebug("-- delegateNamePrefix=" + delegateNamePrefix);
            String temp = getProperty(DELEGATE_NAME_LEN_KEY,
                    DELEGATE_NAME_LEN_DEFAULT_VALUE);
            doDebug("-- delegateNameLength=" + temp);
            int delegateNameLength = Integer.parseInt(temp);
            String delegateNameExtension = getProperty(DELEGATE_NAME_EXT_KEY,
                    DELEGATE_NAME_EXT_DEFAULT_VALUE);
            doDebug("-- delegateNameExtension=" + delegateNameExtension);
            // Names are converted to uppercase unless the case-sensitive key is set to true, yes
            // or on. The flag must be set before initNameMapper, because the character table keys
            // are converted.
            setConversionToUpperCase(!isEnabled(DELEGATE_NAME_CASE_KEY, false));
            // The mapper must be initialised before the stored table is loaded. Initialisation
            // creates the empty tables and the UID slot table that loading fills.
            initNameMapper(delegateNamePrefix, delegateNameLength, 0,
                    delegateNameExtension);

            // load the private adapter that holds the persistent
            // translation table
            String tempA = getProperty(PRIVATE_NAME_KEY,
                    PRIVATE_NAME_DEFAULT_VALUE);
            doDebug("-- " + PRIVATE_NAME_KEY + "=" + tempA);
            String tempB = getProperty(PRIVATE_NAME_DESC_KEY,
                    PRIVATE_NAME_DESC_DEFAULT_VALUE);
            doDebug("-- " + PRIVATE_NAME_DESC_KEY + "=" + tempB);
            try {
                privateAdapter = (MQeAdapter) MQe.loadClass(tempA, false)
                        .newInstance();

                tempB = checkNamePath(tempB);
                // The private adapter is opened for reading and writing because the translation
                // table is rewritten after every open and erase.
                privateAdapter.activate(tempA + ":" + tempB, null,
                        "<READ>|<WRITE>|<UPDATE>", 0, 0);
                privateAdapter.open(null);
                String tempC = convertCase(getProperty(PRIVATE_NAME_TABLE_KEY,
                        PRIVATE_NAME_TABLE_DEFAULT_VALUE));
                privateAdapter.open(tempC);
                Object data = null;
                // With no stored table yet, the empty table from initNameMapper stays in use. A
                // stored table that cannot be read or holds a name that does not map to a UID
                // fails the constructor, so it is never rewritten empty.
                try {
                    doDebug("-> privateAdapter.readObject(null)");
                    data = privateAdapter.readObject(null);
                    doDebug("<- privateAdapter.readObject(null)");
                    // read the stored table into the physical lookup table
                    loadPhysicalLookupTable(data);
                } catch (FileNotFoundException e) {
                    // no stored table yet: start with the empty one
                }
            } catch (Exception exception) {
                // the next constructor loads the stored table again instead of reusing empty ones
                privateAdapter = null;
                throw exception;
            }

            // load the delegate adapter
            delegateName = getProperty(DELEGATE_NAME_KEY,
                    DELEGATE_NAME_DEFAULT_VALUE);
            doDebug("-- " + DELEGATE_NAME_KEY + "=" + delegateName);
            delegateNameDesc = getProperty(DELEGATE_NAME_DESC_KEY,
                    DELEGATE_NAME_DESC_DEFAULT_VALUE);
            doDebug("-- " + DELEGATE_NAME_DESC_KEY + "=" + delegateNameDesc);
            // A separate read-only delegate is used here only to list what the storage really
            // holds. It is closed before the constructor ends.
            MQeAdapter tempdelegate = (MQeAdapter) MQe.loadClass(delegateName,
                    false).newInstance();

            delegateNameDesc = checkNamePath(delegateNameDesc);
            tempdelegate.activate(delegateName + ":" + delegateNameDesc,
                    null, "<READ>", 0, 0);
            tempdelegate.open(null);
            try {
                // the names known to the delegate storage
                String[] logicalName = (String[]) tempdelegate.control("<" + "LIST" + ">",
                        null);
                if (isEnabled(DEBUG) && isEnabled(VERBOSE))
                    for (int i = 0; i < logicalName.length; i++)
                        MQeTrace.trace(this, (short) -25201, 2097152L, logicalName[i]);

                // Delegate names are converted in the same way as table keys, so the comparisons
                // below match.
                for (int i = 0; i < logicalName.length; i++) {
                    logicalName[i] = convertCase(logicalName[i]);
                    try {
                        doPhysicalLookup(logicalName[i]);
                    } catch (Exception e) {
                        // the name is not in the table...
                        doWarning(null, logicalName[i]
                                + " is known to the delegate but is not in the translation table" );
                        // A stored name that fits the physical name pattern has its UID slot
                        // reserved, so getNextUID never hands out a name that would overwrite it.
                        int n = mapPhysicalNameToUID(logicalName[i]);
                        if (n != -1) {
                            // ...but its UID slot is reserved
                            doVerbose("delegate names suitable for the translation table are marked as reserved");
                            mapUID(n, logicalName[i]);
                        }
                    }
                }

                String[] physicalName = getAllPhysicalMappings();
                for (int i = 0; i < physicalName.length; i++) {
                    if(isEnabled(DEBUG) && isEnabled(VERBOSE))
                        MQeTrace.trace(this, (short) -25202, 2097152L, new Integer(i), physicalName[i]);
                    // Keys starting with '%' (the UID counter and the branch entries) are not
                    // physical names and are never checked against the storage.
                    if (!physicalName[i].startsWith(RESERVED_CHAR)) {
                        boolean foundName = false;
                        for (int j = 0; !foundName
                                && j < logicalName.length; j++)
                            foundName = physicalName[i].equals(logicalName[j]);
                        // if it is not on the file store then we have to remove it
                        if (!foundName) {
                            String uncertain = physicalName[i];
                            String tempe = doPhysicalLookup(uncertain);
                            doWarning(null, uncertain
                                    + " is found in the translation table but is not listed by delegate adapter");
                            doWarning(null, uncertain + " translated to '"
                                    + tempe + "'");
                            doVerbose("unresolved translations are removed to keep consistency with the delegate");
                            doVerbose("at this stage, the data has already gone missing");
                            // Dropping the entry frees its UID slot and keeps the table in line
                            // with what the delegate holds.
                            deletePhysicalLookup(uncertain); 
                        }
                    }
                }
            } catch (Exception exception) {
                throw exception;
            }
            tempdelegate.close(null);

            // rebuild the logical lookup table from the physical table
            Object data = null;
            try {
                // The logical table is built last, from the reconciled physical table, so both
                // tables agree.
                rebuildLogicalLookupTable();
            } catch (Exception exception) {
                throw exception;
            }

        } // end of synchronized block
    } // end of constructor

    /**
     * This method makes sure that a path ends with the file separator.
     * @param namePath The path to check.
     * @return The path ending with the file separator.
     */
    private String checkNamePath(String namePath) {
        // This must return a path ending in the separator, since callers join it directly with
        // names.
        String localNamePath = namePath;
        if (namePath.endsWith(File.separator))
            localNamePath.substring(0, localNamePath.length()
                    - File.separator.length());
        else
            namePath += File.separator;
        return namePath;
    }

    /**
     * Activate the adapter. The constructor must be called before activate.
     * 
     * @param mode A string containing the information required by the adapter to bootstrap
     *      at startup. Typically, this contains the file name parameter
     *      the MQeAdapter is using.
     * @param localConfig Used by the adapter for configuration.
     * @param config Configuration information for the adapter.
     * @param recordMaxSize Passed to the delegate adapter.
     * @param entryCacheSize Passed to the delegate adapter.
     * @exception Exception Thrown on an MQe failure.
     */
    public void activate(String mode, Object localConfig, Object config,
            int recordMaxSize, int entryCacheSize) throws Exception {

        doDebug("-- nameDesc=" + mode);
        super.activate(mode, localConfig, config, recordMaxSize, entryCacheSize);
        // the part after the colon is the path of the logical names
        namePath = checkNamePath(fileId
                .substring(fileId.indexOf(':') + 1));
        doDebug("-- namePath=" + namePath);
        // load the delegate
        delegateAdapter = (MQeAdapter) MQe.loadClass(delegateName, false)
                .newInstance();
        delegateAdapter.activate(delegateName + ":" + delegateNameDesc,
                localConfig, config, recordMaxSize, entryCacheSize);
        delegateAdapter.open(null);
        // Opening with null passes straight to the delegate after closing it.
        open(null);
    } // end of activate

    /**
     * This method closes the delegate adapter.
     * @param subName Passed to the delegate adapter.
     * @exception Exception Thrown on an MQe failure.
     */
    public void close(Object subName) throws Exception {
        doDebug("-> " + "public void close(" + subName + ")");
        doVerbose("delegate close (pass-through)");
        delegateAdapter.close(subName);
        doDebug("<- " + "public void close(" + subName + ")");
    }

    /**
     * This method writes the physical lookup table through the private adapter.
     * @exception Exception Thrown on an MQe failure or an underlying file system error.
     */
    private void invalidatePrivateAdapter() throws Exception {
        doDebug("-> " + "public void invalidatePrivateAdapter()");
        doVerbose("writing translation table");
        privateAdapter.writeObject(null, (MQeFields) getPhysicalLookupTable());
        doDebug("<- " + "public void invalidatePrivateAdapter()");
    } // end of invalidatePrivateAdapter

    /**
     * Handle special control requests for the adapter.
     * 
     * @param option The name of the operation.
     * <DL>
     * <DT>
     * <I>"<LIST>"</I>
     * <DD>
     * Returns the list of physical names if <I>action</I> is <I>"<PHYSICAL>"</I>,
     * otherwise the list of logical names below the name path of this adapter.
     * <DT>
     * <I>"<FILTER>"</I>
     * <DD>
     * Sets the suffix that listed names must end with.
     * <DT>
     * <I>"<EXISTS>"</I>
     * <DD>
     * Returns a Boolean telling whether the logical entity named by <I>action</I>
     * exists.
     * </DL>
     * Any other option is passed to the delegate adapter.
     * @param action The argument of the operation.
     * @return The result of the operation, <I>null</I> for <I>"<FILTER>"</I>.
     * @exception Exception Thrown on an MQe failure.
     */
    public Object control(Object option, Object action) throws Exception {
        doDebug("-> " + "public Object control(" + option + ", " + action + ")");
        Object controlResult = null;
        if (checkOption(option, "<" + "LIST" + ">")) {
            if (action != null && action.equals(MQe_MappingAdapter_PHYSICAL)) {
                if (isEnabled(DEBUG) && isEnabled(VERBOSE))
                    MQeTrace.trace(this, (short) -25204, 2097152L,
                            status(MQe_MappingAdapter_PHYSICAL));
                controlResult = listMatchingPhysicalNames();
            } else {
                // logical names are listed by default
                if (isEnabled(DEBUG) && isEnabled(VERBOSE))
                    MQeTrace.trace(this, (short) -25203, 2097152L,
                            status(MQe_MappingAdapter_LOGICAL));
                controlResult = listMatchingLogicalNames();
            }
        } else if (checkOption(option, "<FILTER>")) {
            // The trace shows the filter before it is replaced.
            doVerbose("setting adapter filter='" + nameFilter + "'");
            nameFilter = (String) action;
        } else if (checkOption(option, "<EXISTS>")) {
            controlResult = new Boolean(doesLogicalEntityExist((String)action));
            if(isEnabled(DEBUG) && isEnabled(VERBOSE))
                MQeTrace.trace(this, (short) -25205, 2097152L,
                        status(MQe_MappingAdapter_PHYSICAL),
                        status(MQe_MappingAdapter_LOGICAL));
        } else {
            doVerbose("delegate control (pass-through)");
            controlResult = delegateAdapter.control(option, action);
        }
        doDebug("<- " + "public Object control(" + option + ", " + action + ")");
        return controlResult;
    } // end of control

    /**
     * This method deletes an entity and, for a logical name, its mapping.
     * @param entity The logical name of the entity, or an argument passed to the delegate.
     * @exception Exception Thrown on an MQe failure.
     */
    public void erase(Object entity) throws Exception {
        doDebug("-> " + "public void erase(" + entity + ")");
        if (entity instanceof String) {
            // Mapping changes lock on the shared private adapter, since all instances share the
            // tables and the stored copy.
            synchronized (privateAdapter) {
                String name = ((String)entity);
                // This throws if the name has no mapping, so nothing is erased or rewritten in
                // that case.
                String tempA = getPhysicalNameForLogicalName(
                        namePath + name);
                doVerbose("delegate erase for physical='" + tempA + "'");
                delegateAdapter.erase(tempA);
                // remove the entry from the persistent mapping
                deleteMapping(tempA, namePath + name);
                // The table is written after both entries are removed, so the stored copy no
                // longer holds the erased name.
                invalidatePrivateAdapter();
            }
        } else {
            doVerbose("delegate erase (pass-through)");
            delegateAdapter.erase(entity);
        }
        doDebug("<- " + "public void erase(" + entity + ")");
    } // end of erase

    /**
     * This function lists the logical names that match the name filter and
     * lie below the name path of this adapter.
     * @return The matching logical names, or all of them if no filter is set,
     * without the name path.
     * @exception Exception Thrown on an MQe failure. 
     */
    private String[] listMatchingLogicalNames() throws Exception {
        doDebug("-> " + "private String[] listMatchingLogicalNames()");
        String[] physicalNames = getAllLogicalMappings();

        // With no filter, every name below the name path is listed.
        String filter = nameFilter;
        if (filter == null || filter.length() == 0) {
            doVerbose("list logical names (no filter)");
            filter = ""; // every name matches
        } else {
            doVerbose("list logical names with filter='" + nameFilter + "'");
        }
        Vector logicalNameList = new Vector();
        // go through the logical names and match to filter
        for (int i = 0; i < physicalNames.length; i++) {
            String matchedName = physicalNames[i];
            // Only names below this adapter's path are listed, with the path removed. For
            // example, with the path "Q/" the name "Q/a.x" is listed as "a.x". Branch entries
            // are not names and are skipped.
            if (matchedName.endsWith(filter) &&  
                    matchedName.startsWith(namePath) &&
                    !DUMMY_TOKEN.equals(doLogicalLookup(matchedName))) {
                String delta = matchedName.substring(namePath.length());
                doVerbose("logical name matched: '" + delta + "'");
                logicalNameList.addElement(delta);
            }
        }
        String[] logicalNames = new String[logicalNameList.size()];
        logicalNameList.copyInto(logicalNames);
        doDebug("<- " + "private String[] listMatchingLogicalNames()");
        return logicalNames;
    } // end of listMatchingLogicalNames

    /**
     * This function lists the physical names whose logical names match the
     * name filter.
     * @return The matching physical names.
     * @exception Exception Thrown on an MQe failure. 
     */
    private String[] listMatchingPhysicalNames() throws Exception {
        doDebug("-> " + "private String[] listMatchingPhysicalNames()");
        String[] physicalNames = null;
        String[] allPhysicalNames = getAllPhysicalMappings();
        
        // An empty table gives an empty array whatever the filter is.
        if (allPhysicalNames == null)
        {
            doVerbose("list physical names (table empty)");
            physicalNames = new String[0];
        }

        if (physicalNames == null) {
            if (nameFilter == null 
                    || nameFilter.length() == 0) {
                doVerbose("list physical names (no filter)");
                physicalNames = allPhysicalNames;
            } else {
                doVerbose("list physical names with filter='" + nameFilter
                        + "'");
            }
        }
        
        if (physicalNames == null) {
            String[] checkedNames = getAllLogicalMappings();
            Vector physicalNameList = new Vector();
            // go through the logical names and match to filter
            for (int i = 0; i < checkedNames.length; i++) {
                // With a filter set, matching is done on the logical names, which are then
                // translated. The result holds physical names.
                String matchedName = (String)checkedNames[i];
                if (matchedName.endsWith(nameFilter) 
                        && !matchedName.startsWith(RESERVED_CHAR)) {
                    doVerbose("physical name matched: '" + matchedName + "'");
                    physicalNameList.addElement(matchedName);
                }
            }
            checkedNames = new String[physicalNameList.size()];
            physicalNameList.copyInto(checkedNames);
            physicalNames = new String[checkedNames.length];
            // translate the matched logical names to physical names
            for (int i = 0; i < physicalNames.length; i++) {
                // The branch entries match the filter too; their value is DUMMY_TOKEN, not a
                // physical name.
                physicalNames[i] = getPhysicalNameForLogicalName(checkedNames[i]);
            }
        } // end of build physical name list
        
        doDebug("<- " + "private String[] listMatchingPhysicalNames()");
        return physicalNames;
    } // end of listMatchingPhysicalNames

    /**
     * This method opens an entity by its logical name, creating a mapping to a
     * new physical name if none exists yet.
     * @param subName The logical name of the entity, or an argument passed to the delegate.
     * @exception Exception Thrown on an MQe failure.
     */
    public void open(Object subName) throws Exception {
        doDebug("-> " + "public void open(" + subName + ")");
        // The delegate is closed first so that each open switches it to exactly one physical
        // entity.
        delegateAdapter.close(null);

        if (subName instanceof String) {
            synchronized (privateAdapter) {
                String name = ((String)subName);
                String tempA = null;
                try {
                    // An existing mapping is reused; only a name that is not yet mapped gets a new
                    // UID and physical name.
                    tempA = getPhysicalNameForLogicalName(
                            namePath + name);
                } catch (Exception e) {
                    // no mapping established yet
                    tempA = mapNextPhysicalName(namePath + name);
                }
                doVerbose("create mapping for physical='" 
                                + tempA + "', logical='" + name + "'");
                
                // The table is written on every open, including reuse, so a new mapping is stored
                // before any data is written under it.
                invalidatePrivateAdapter();

                doVerbose("delegate open for physical='" + tempA + "'");
                delegateAdapter.open(tempA);
            }
        } else {
            doVerbose("delegate open (pass-through)");
            delegateAdapter.open(subName);
        }
        doDebug("<- " + "public void open(" + subName + ")");
    } // end of open

    /**
     * Read a record from the adapter.
     * 
     * If <I>objectId</I> is an MQeFields, the entities listed by physical name
     * are read in turn and the first record that includes those fields is
     * returned. Otherwise the request is passed to the delegate adapter.
     * @param objectId The fields to match, or an argument passed to the delegate.
     * @return The object read from the adapter.
     * @exception Exception Thrown on an MQe failure, or if no record matches.
     */
    public Object readObject(Object objectId) throws Exception {
        doDebug("-> " + "public Object readObject(" + objectId + ")");
        Object object = null;
        boolean reading = false;
        if (objectId instanceof MQeFields) {
            doVerbose("delegate read object with fields");
            // Only entities whose names pass the current filter are searched. Failures on single
            // entities are skipped and traced unless they are MQeExceptions.
            String[] names = listMatchingPhysicalNames();
            Object localObject = null;
            for (int i = 0; i < names.length; i++) {
                try {
                    String goodname = null;
                    goodname = names[i];
                    delegateAdapter.open(goodname);
                    doVerbose("delegate read for physical='" + goodname + "'");
                    // match the object retrieved against the fields supplied
                    Object candidateObject = delegateAdapter.readObject(null);
                    MQeFields candidateFields = (MQeFields)candidateObject;
                    MQeFields matchItems = (MQeFields)objectId;
                    // The first record whose fields include all the given fields is returned. The
                    // order is that of the table enumeration.
                    if(candidateFields.includes(matchItems)) {
                        localObject = candidateObject;
                        reading = true;
                        break;
                    }
                } catch (Exception e) {
                    // go on with the next name
                    if(!(e instanceof MQeException)) {
                        MQeTrace.trace(this, (short) -25200, 32770L, e);
                    }
                }
            }
            // When MQeFields are given but nothing matches, an exception is thrown instead of
            // falling through to the delegate.
            if(!reading)
                throw new MQeException(6, "No names");
            else
                object = localObject;
        }
        if(!reading) {
            doVerbose("delegate read object (pass-through)");
            object = delegateAdapter.readObject(objectId);
        }
        doDebug("<- " + "public Object readObject(" + objectId + ")");
        return object;
    } // end of readObject

    /**
     * Handle status requests on this adapter.
     * 
     * @param option The name of the information to be queried.
     * <DL>
     * <DT>
     * <I>"<PHYSICAL>"</I>
     * <DD>
     * Returns the contents of the physical lookup table.
     * <DT>
     * <I>"<LOGICAL>"</I>
     * <DD>
     * Returns the contents of the logical lookup table.
     * </DL>
     * Any other option is passed to the delegate adapter.
     * @return The status text.
     * @exception Exception Thrown on an MQe failure.
     */  
    public String status(Object option) throws Exception {
        doDebug("-> " + "public String status(" + option + ")");
        String attributes = "";
        boolean unknown = true;
        if (checkOption(option, MQe_MappingAdapter_PHYSICAL)) {
            doVerbose("status request for physical names");
            attributes = status(MQe_MappingAdapter_PHYSICAL);
            unknown = false;
        }
        if (checkOption(option, MQe_MappingAdapter_LOGICAL)) {
            doVerbose("status request for logical names");
            attributes = status(MQe_MappingAdapter_LOGICAL);
            unknown = false;
        }
        if(unknown) {
            doVerbose("delegate status (pass-through)");
            attributes = delegateAdapter.status(option);
        }
        doDebug("<- " + "public String status(" + option + ")");
        return attributes;
    } // end of status

    /**
     * Write an object through the delegate adapter.
     * @param objectId Passed to the delegate adapter.
     * @param filter Passed to the delegate adapter.
     * @exception Exception Thrown on an MQe failure.
     */
    public void writeObject(Object objectId, Object filter) throws Exception {
        doDebug("-> " + "public void writeObject(" + objectId + ", " + filter + ")");
        doVerbose("delegate write object (pass-through)");
        delegateAdapter.writeObject(objectId, filter);
        doDebug("<- " + "public void writeObject(" + objectId + ", " + filter + ")");
    } // end of writeObject

    // ====================================================================
    // Debugging Services

    /**
     * <I>getProperty</I> looks up a setting in the loaded properties and,
     * if it is not found there, in the system properties.
     * @param propertyKey
     * @param propertyDefault
     * @return The property value, string.
     */
    private String getProperty(String propertyKey, String propertyDefault) {
        String returnProperty;
        // Values from the properties file win over the system properties, and those win over the
        // default.
        Object property = properties.get(propertyKey);
        if (property == null) {
            if (System.getProperty(propertyKey) != null)
                returnProperty = System.getProperty(propertyKey);
            else
                returnProperty = propertyDefault;
        } else
            returnProperty = (String)property;
        return returnProperty;
    }

    /**
     * This method looks up a key in the properties.
     * @param key
     * @return A string property value for the specified key.
     */
    private String getObject(String key) {
        return getObject(key, true);
    }
    
    /**
     * This method looks up a key in the properties.
     * @param key
     * @param decorate True to prefix the key with the adapter class name.
     * @return A string property value for the specified key.
     */
    private String getObject(String key, boolean decorate) {
        String retval = null;
        if (decorate)
            retval = getProperty(MQE_MAPPING_ADAPTER + "." + key, null);
        else
            retval = getProperty(key, null);
        return retval;
    }

    /**
     * This method generates a warning to the trace log.
     * @param exception An exception, if any, that drives the warning.
     * @param message The warning message.
     */
    private void doWarning(Exception exception, String message) {
        if (isEnabled(VERBOSE)) {
            MQeTrace.trace(this, (short) -25206, 32770L, message, exception);
        }
    }

    /**
     * This method prints an error to the standard error stream.
     * @param exception The exception that drives the error.
     */
    private void doError(Exception exception) {
        exception.printStackTrace(System.err);
    }

    /**
     * This method generates an error to the trace log.
     * @param exception An exception, if any, that drives the error.
     * @param message The error message.
     */
    private void doError(Exception exception, String message) {
        MQeTrace.trace(this, (short) -25207, 32769L, message, exception);
    }

    /**
     * Log a debug message to the trace log.
     * @param message
     */
    private void doDebug(String message) {
        if (isEnabled(DEBUG)) {
            MQeTrace.trace(this, (short) -25208, 2097152L, message);
        }
    }

    /**
     * Log a verbose message to the trace log.
     * @param message
     */
    private void doVerbose(String message) {
        if (isEnabled(VERBOSE)) {
            MQeTrace.trace(this, (short) -25209, 2097152L, message);
        }
    }

    /**
     * Is a property setting enabled? This method returns true if a property is set to on, yes or true.
     * @param propertyName The name of the property to test.
     * @return True or false, depending upon the state of the property.
     */
    private boolean isEnabled(String propertyName) {
        return isEnabled(propertyName, true);
    }

    /**
     * Is a property setting enabled? This method returns true if a property is set to on, yes or true.
     * @param propertyName The name of the property to test.
     * @param decorate True to prefix the name with the adapter class name.
     * @return True or false, depending upon the state of the property.
     */
    private boolean isEnabled(String propertyName, boolean decorate) {
        String temp = getObject(propertyName, decorate);
        if (temp == null)
            return false;
        else
            return (temp.equals("true") || temp.equals("yes") || temp.equals("on"));
    }

    // ====================================================================
    // NameMapper Services

    /**
     * This method initialises the lookup tables for name translation.
     * @param namePrefix The prefix, if any, of generated physical names.
     * @param numberNameChars The number of name characters in a physical name.
     * @param offsetNameChar The initial value of the character indexes.
     * @param nameExtension The extension of generated physical names.
     */
    private void initNameMapper(String namePrefix, 
                int numberNameChars, int offsetNameChar, String nameExtension) {

        nameMapperIsInitialised = true;
        // Keys are converted here, so lookups with uppercase names work when conversion is on.
        nameCharTable = new Hashtable(nameChars.length());
        for (int i = 0; i < nameChars.length(); i++) {
            nameCharTable.put(convertCase(nameChars.substring(i, i + 1)),
                    new Integer(i));
        }
        uidSlotTable = new Hashtable();
        // table keyed by physical name
        physicalLookupTable = new MQeFields();
        // store current UID in the table
        ((MQeFields)physicalLookupTable).putInt(UID, number);
        // table keyed by logical name
        logicalLookupTable = new MQeFields();
        // These are static, so the settings of the first constructor apply to every instance.
        MQeMappingAdapter.namePrefix = namePrefix;
        MQeMappingAdapter.numberNameChars = numberNameChars;
        MQeMappingAdapter.offsetNameChar = offsetNameChar;
        MQeMappingAdapter.nameExtension = nameExtension;
        // There is one more index than there are name characters. The extra top digit is used only
        // for carrying and is never written out.
        nameIndexes = new int[MQeMappingAdapter.numberNameChars + 1];
        for (int i = 0; i < nameIndexes.length; i++)
            nameIndexes[i] = offsetNameChar;

    } // end of initNameMapper

    /**
     * This method indicates whether the name mapper has been initialised.
     */
    protected final boolean isNameMapperInitialised() {
        return nameMapperIsInitialised;
    }

    /**
     * This method indicates whether the physical lookup table has been loaded.
     */
    protected final boolean isPhysicalLookupTableLoaded() {
        return physicalLookupTableIsLoaded;
    }

    /**
     * This method sets the maximum UID to support.
     */
    protected final void setMaxUID(int value) {
        maxNumber = value;
    }

    /**
     * Return the physical lookup table.
     * @return The physical lookup table.
     */
    protected final Object getPhysicalLookupTable() {
        return physicalLookupTable;
    }

    /**
     * Return the value stored under the given key in the physical lookup table.
     * @param logicalName The key to look up.
     * @return The unicode string stored under the key.
     * @exception Exception Thrown if the key is not in the table.
     */
    protected String doPhysicalLookup(String logicalName) throws Exception {
        return ((MQeFields)physicalLookupTable).getUnicode(logicalName);
    }

    /**
     * Return the logical lookup table.
     * @return The logical lookup table.
     */
    protected final Object getLogicalLookupTable() {
        return logicalLookupTable;
    }

    /**
     * Return the value stored under the given key in the logical lookup table.
     * @param physicalName The key to look up.
     * @return The unicode string stored under the key.
     * @exception Exception Thrown if the key is not in the table.
     */
    protected String doLogicalLookup(String physicalName) throws Exception {
        return ((MQeFields)logicalLookupTable).getUnicode(physicalName);
    }

    /**This function checks that the supplied directory entry name matches
     * that of a registered file or directory.
     * @param directoryEntry The supplied directory name
     * @return <b>true</b> if the supplied directory name matches a registered
     * file or directory or is the start of the directory part of one;
     * <b>false</b> otherwise.
     */
    protected boolean doesLogicalEntityExist(String directoryEntry) {
        // This reads the shared static table; the local name only hides the field.
        MQeFields logicalLookupTable = (MQeFields)MQeMappingAdapter.logicalLookupTable;
        boolean doesExist = false;
        if (null != directoryEntry) {
            if (logicalLookupTable.contains(directoryEntry)) {
                doesExist = true;
                doVerbose("Logical item " + directoryEntry + " does exist in the logical-to-physical map directly.");
            } else {
                // one of the logical names may begin with that string,
                // meaning that the string supplied is a valid dir name
                boolean matchFound = false;
                Enumeration logicalEntities = logicalLookupTable.fields();
                for (; !matchFound && logicalEntities.hasMoreElements(); ) {
                    String logicalEntry = (String)logicalEntities.nextElement();
                    String dirPart = getDirectoryNamePart(logicalEntry);
                    // A prefix of any stored directory part counts as existing. For example, "Q/A"
                    // exists if "Q/AB/x" is mapped.
                    if (dirPart != null && dirPart.startsWith(directoryEntry)) {
                        matchFound = true;
                        doVerbose("logical entity " + directoryEntry 
                                + " exists because it is part of the path of logical entity " 
                                + logicalEntry);
                    }
                }
                if (matchFound) {
                    doesExist = true;
                }
            }
        }
        return doesExist;
    }

    /**This function extracts and returns the directory name portion of the supplied
     * name.
     * @param name The name from which to extract the directory part.
     * @return The directory portion of the supplied string, or null if none is found
     */
    private String getDirectoryNamePart(String name) {
        doVerbose("entered getDirectoryNamePart. name=" + name);
        String dirPortion = null;
        if (null != name) {
            // MQe.fileSeparator() is used here, whereas the branch code uses File.separator.
            int lastDelim = name.lastIndexOf(MQe.fileSeparator());
            if (lastDelim >= 0) {
                // The separator is kept. For example, "a/b/c" gives "a/b/".
                dirPortion = name.substring(0, lastDelim + 1);
            }
        }
        doVerbose("exiting getDirectoryNamePart. name=" + name 
						+ " directory part=" + dirPortion);
        return dirPortion;
    }

    /**
     * This function returns the physical name mapped to a logical name.
     * @param logicalName
     * @return The physical name corresponding to the logical name.
     * @exception Exception Thrown if the logical name is not mapped.
     */
    private String getPhysicalNameForLogicalName(String logicalName)
            throws Exception {
        String physicalName = doLogicalLookup(logicalName);
        doVerbose("lookup: " + "physical='" + physicalName + "', " + "logical='"
                + logicalName + "'");
        return physicalName;
    } // end of getPhysicalNameForLogicalName

    /**
     * This function returns the next free UID and stores the following one
     * in the physical lookup table.
     * @return The next available UID, or -1 if none is free.
     */
    private int getNextUID() {
        // scan from the current value until it comes round again
        int scannedNumber = number;
        while (true) {
            // After maxNumber the counter restarts from startNumber. A maxNumber of -1 means it
            // never restarts.
            if (maxNumber != -1 && number == maxNumber + 1)
                number = startNumber;
            // return current and increment for next
            int localNumber = number++;
            // A UID is free only if no physical name holds its slot. Slots come from stored names
            // and from names found in the delegate storage.
            if (uidSlotTable.get(new Integer(localNumber)) == null) {
                ((MQeFields)physicalLookupTable).putInt(UID, number); 
                return localNumber;
            }
            // The scan stops after one full round, back to the value just below its start. This
            // gives -1 when every slot is taken.
            if (localNumber == (scannedNumber - 1))
                // all slots have been scanned
                break;
        }
        return -1;
    } // end of getNextUID

    /**
     * Build and return the next available physical name and reserve its UID.
     * @return The next available physical name, a string.
     */
    private String getNextPhysicalName() {
        String nextPhysicalName = null;
        int uid = getNextUID();
        if (uid == -1) { // failed to generate new UID
            doWarning(null, "uid: failed to generate new uid");
            // NONAME starts with the reserved '%', so it is skipped by the listing and loading
            // code that ignores reserved keys.
            return NONAME;
        }

        nextPhysicalName = mapUIDToPhysicalName(uid);
        // The UID is reserved at once so the next call cannot hand out the same name.
        mapUID(uid, nextPhysicalName);
        return nextPhysicalName;
    } // end of getNextPhysicalName

    /**
     * Mark the number in the UID number space as used by the physical name supplied.
     * @param uid The UID reserved
     * @param name The physical name mapped to the UID.
     */
    private void mapUID(int uid, String name) {
        name = convertCase(name);
        doVerbose("slot: number " + uid + " for " + "physical='" + name + "'");
        uidSlotTable.put(new Integer(uid), name);
    }

    /**
     * Determine the next physical name in the sequence and enter it into two
     * tables, a physical name table to store the logical name and a logical
     * name table to store the physical name.
     * @param logicalName
     * @return The next physical name to be mapped.
     * @exception Exception Thrown on an MQe failure.
     */
    private String mapNextPhysicalName(String logicalName) throws Exception {
        String nextPhysicalName = getNextPhysicalName();
        doVerbose("adding: physical to logical translation: " + "physical='"
                + nextPhysicalName + "'");
        ((MQeFields)physicalLookupTable).putUnicode(nextPhysicalName, logicalName);
        doVerbose("adding: logical to physical translation: " + "logical='"
                + logicalName + "'");
        ((MQeFields)logicalLookupTable).putUnicode(logicalName, nextPhysicalName);
        // add the branches of the logical name to the logical lookup table
        doDummyLogicalName(logicalName, false);
        return nextPhysicalName;
    } // end of mapNextPhysicalName

    /**
     * Record the branches of a logical name as dummy entries. If
     * <I>isPhysical</I> is true the name is a dummy key read from the
     * physical lookup table.
     * @param logicalOrPhysicalName
     * @param isPhysical True or false depending upon the physical nature of the parameter.
     * @exception Exception Thrown on an MQe failure.
     */
    private final void doDummyLogicalName(String logicalOrPhysicalName,
            boolean isPhysical) throws Exception {
        
        doDebug("-> doDummyLogicalName(\"" + logicalOrPhysicalName 
                + "\", " + isPhysical + ")");
        String logicalName = logicalOrPhysicalName;
        if (isPhysical) {
            // Dummy keys are DUMMY followed by the branch, so removing the prefix gives the branch
            // path back.
            logicalName = logicalName.substring(DUMMY.length());
        }
        try {
            // A name with no separator gives an empty branch. The branch is the path up to and
            // including the last separator.
            String branch = logicalName.substring(0, 1 + logicalName
                    .lastIndexOf(File.separator));
            // Each branch is recorded once in the physical table. For a logical name, a branch
            // already present means its logical entries were already added, so the walk is skipped.
            if (!isPhysical && ((MQeFields)physicalLookupTable).contains(DUMMY + branch)) {
                // branch already recorded
                String debugBranch = branch;
                if (debugBranch.length() > 40) {
                    debugBranch = branch.substring(0, 20) + "..."
                            + branch.substring(branch.length() - 20);
                }
                doVerbose("lookup: dummy branch='" + debugBranch + "' exists");
                return;
            } else if (!isPhysical)
                ((MQeFields)physicalLookupTable).putUnicode(DUMMY + branch, 
                        DUMMY_TOKEN);
        } catch (StringIndexOutOfBoundsException exception) {
            return;
        }

        StringTokenizer parser = new StringTokenizer(logicalName,
                File.separator);
        StringBuffer buffer = new StringBuffer(logicalName.length());
        // A leading separator is kept so the recorded paths keep the same root as the logical
        // name.
        if (logicalName.startsWith(File.separator)) {
            buffer.append(File.separator);
        }
        while (parser.hasMoreTokens()) {
            String fileOrFolder = parser.nextToken();
            int dotRegFileToken = fileOrFolder.indexOf(DUMMY_PARSE_TOKEN);
            // Each folder on the path gets its own logical entry ending with a separator. For
            // example, "a/b/x" adds "a/" and "a/b/", and then also "a/b/x/".
            if (dotRegFileToken < 0) {
                // record the path down to this folder
                String branchName = buffer.toString();
                doVerbose("adding: branch='" + branchName + "'");
                buffer.append(fileOrFolder);
                buffer.append(File.separator);
                ((MQeFields)logicalLookupTable).putUnicode(buffer.toString(), 
                        DUMMY_TOKEN);
            } else {
                // registry file: record its name without the marker
                String branchName = buffer.toString()
                        + (fileOrFolder.substring(0, dotRegFileToken));
                doVerbose("adding: branch='" + branchName + "'");
                ((MQeFields)logicalLookupTable).putUnicode(branchName, 
                        DUMMY_TOKEN);
            }
        }
        doDebug("<- doDummyLogicalName(\"" + logicalName 
                + "\", " + isPhysical + ")");
    }                                                         

    /**
     * This method uses the physical name to get its UID.
     * @param name The physical name to map.
     * @return The UID number for the physical name supplied, or -1 if the
     * name cannot be mapped.
     */
    private int getUIDForPhysicalName(String name) {
        return mapPhysicalNameToUID(name);
    }

    /**
     * This function generates the physical name for the UID supplied.
     * @param uid A number to translate to a physical name.
     * @return The physical name.
     */
    public  String mapUIDToPhysicalName(int uid ) {
        String nextPhysicalName = "";
        if (namePrefix != null)
            nextPhysicalName += namePrefix;
        // start each name from the initial indexes
        for (int i = 0; i < nameIndexes.length; i++)
            nameIndexes[i] = offsetNameChar;
        int mark = 0;
        int mark_uid;
        // split the UID into digits of the character base
        for(int i = 0; i< nameIndexes.length; i++) {
            mark_uid = uid - mark;
            int power = i+1;
            // The base is nameChars.length()-1, which is 26, because the '_' at index 0 is never
            // used as a digit. Each pass takes the part of the UID that falls in digit i. For
            // example, uid 27 gives index 1 at i=0 and index 1 at i=1.
            int residual = ((int)(mark_uid % Math.pow(nameChars.length()-1,power)));
            nameIndexes[i] = (int) (residual / Math.pow(nameChars.length()-1,i));
            mark += residual;
            if((uid - mark)==0) break; 
        }
        // replace zero digits by borrowing from the next higher digit
        for(int i = 0; i< nameIndexes.length-1; i++) {
            for(int j=nameIndexes.length-1; j>i; j--) {
                if(nameIndexes[j-1]==0 && nameIndexes[j] > 0) {
                    nameIndexes[j-1] = nameChars.length()-1;
                    nameIndexes[j] -= 1;
                }
            }
        }
        StringBuffer physicalNameBuffer = new StringBuffer(nameIndexes.length);
        // The last slot of nameIndexes takes part in the digit split but is never written out.
        // With the default length of 8, uid 1 becomes "A_______.MAP" once the case conversion is
        // on.
        for (int i = 0; i < nameIndexes.length - 1; i++) {
            int index = nameIndexes[i];
            physicalNameBuffer.append(nameChars.substring(index,1+index));
        }
        nextPhysicalName = nextPhysicalName + physicalNameBuffer.toString();
        if (nameExtension != null)
            nextPhysicalName += nameExtension;
        nextPhysicalName = convertCase(nextPhysicalName);
        return nextPhysicalName;
    } // end of mapUIDToPhysicalName

    /**
     * This function computes the UID from the name characters of a physical name.
     * @param name The physical name as from the file store.
     * @return The UID generated from the physical name, or -1 for a name with
     * characters outside the name character set.
     */
    private int mapPhysicalNameToUID(String name) {
        name = convertCase(name);
        int start = (namePrefix == null) ? 0 : namePrefix.length();
        if (name.length() < start + nameIndexes.length - 1)
            return -1; // illegal name
        int mark = 0;
        // This must weigh the characters exactly as mapUIDToPhysicalName builds them, digit j
        // times 26^j. For example, "AA" gives 1+26=27 and "Z" gives 26. The numberNameChars
        // characters that follow the prefix are read.
        for (int j = 0; j < nameIndexes.length -1; j++) {
            Integer index = (Integer)nameCharTable
                    .get(name.substring(start + j, start + j + 1));
            // '_' maps to 0, so padding adds nothing to the UID.
            if (index != null) {
                int value = index.intValue();
                mark += value * Math.pow(nameChars.length()-1,j);
            }
            else
                return -1; // illegal name
        }
        return mark;
    }

    /**
     * Utility to get all logical/physical mappings in a table.
     * @param keys The key names.
     * @return List of all the keys.
     */
    private final String[] getAllMappings(Enumeration keys) {
        Vector list = new Vector();
        while (keys.hasMoreElements()) {
            list.addElement((String)keys.nextElement());
        }
        String[] names = new String[list.size()];
        list.copyInto(names);
        return names;
    }

    /**  
     * Return the list of fields of a field container.
     * @param table
     * @return An enumeration of fields in the table container.
     */  
    protected Enumeration enumerateMappings(Object table) {
        return ((MQeFields)table).fields();
    }

    /**
     * List of all keys of the physical lookup table.
     * @return List of all the physical names.
     */
    protected final String[] getAllPhysicalMappings() {
        return getAllMappings(enumerateMappings(getPhysicalLookupTable()));
    }

    /**
     * List of all keys of the logical lookup table.
     * @return List of all the logical names.
     */
    protected final String[] getAllLogicalMappings() {
        return getAllMappings(enumerateMappings(getLogicalLookupTable()));
    }

    /**
     * Remove a mapping.
     * @param physicalName
     * @param logicalName
     */
    protected final void deleteMapping(String physicalName, String logicalName)
            throws Exception {
        deletePhysicalLookup(physicalName);
        deleteLogicalLookup(logicalName);
    }

    /**
     * Remove an entry from the physical table.
     * @param physicalName
     */
    protected void deletePhysicalLookup(String physicalName) {
        doVerbose("delete: " + "physical to logical translation: " + "physical='"
                + physicalName + "'");
        int targetUID = getUIDForPhysicalName(physicalName);
        String tmpName = convertCase(physicalName);
        // A name that cannot be mapped to a UID is left in the table untouched.
        if (targetUID == -1) {
            doWarning(null, "uid: failed to resolve uid for physical='"
                    + tmpName + "'");
            return;
        }
        // free the UID slot of the physical name
        doVerbose("uid: unmarking uid " + targetUID + " with physical='" + tmpName
                + "'");
        // The slot is freed before the entry is removed, so its UID can be handed out again.
        uidSlotTable.remove(new Integer(targetUID));
        // delete the physical name from the physical lookup table
        ((MQeFields)physicalLookupTable).delete(tmpName);
    }

    /**
     * Remove an entry from the logical table.
     * @param logicalName
     */
    protected void deleteLogicalLookup(String logicalName) {
        doVerbose("delete: " + "logical to phyical translation: "
                + "logical='" + logicalName + "'");
        ((MQeFields)logicalLookupTable).delete(logicalName);
    }

    /**
     * Describe the contents of the physical or logical lookup table.
     * @param state <I>"<PHYSICAL>"</I> or <I>"<LOGICAL>"</I>.
     * @return A string version of the table.
     * @exception Exception Thrown on an MQe failure.
     */
    private String status(String state) throws Exception {
        StringBuffer buffer = new StringBuffer(" " + "Lookup=(\n");
        if (state.equals(MQe_MappingAdapter_PHYSICAL)) {
            buffer.insert(0, "Physical");
            appendMappings(buffer, getPhysicalLookupTable());
        }
        if (state.equals(MQe_MappingAdapter_LOGICAL)) {
            buffer.insert(0, "Logical");
            appendMappings(buffer, getLogicalLookupTable());
        }
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * This is used to set the case conversion of the mapping adapter.
     * @param convert True or false for conversion to uppercase.
     */
    protected final void setConversionToUpperCase(boolean convert) {
        convertingToUpperCase = convert;
    }

    /**
     * Convert a name to uppercase if case conversion is on.
     * @param input The text to convert.
     * @return The text, converted to uppercase if case conversion is on.
     */
    protected static String convertCase(String input) {
        String output = input;
        if (convertingToUpperCase)
            output = output.toUpperCase();
        return output;
    }

    /**
     * Append the active mappings in the table to the buffer for display.
     * @param into
     * @param table
     * @exception Exception Thrown on an MQe failure.
     */
    protected void appendMappings(StringBuffer into, Object table)
            throws Exception {
        Enumeration components = enumerateMappings(table);
        while (components.hasMoreElements()) {
            String name = (String)components.nextElement();
            // skip the UID counter
            if (name.startsWith(UID))
                continue;
            String content = ((MQeFields)table).getUnicode(name);
            into.append("  ");
            into.append(name).append(" --> ").append(content);
            into.append("\n");
        }
    }

    /**
     * This function installs a stored physical lookup table, restoring the UID
     * counter and the UID slots of its physical names.
     * @param data The stored physical lookup table.
     * @exception Exception Thrown if a physical name cannot be mapped to a UID.
     */
    protected void loadPhysicalLookupTable(Object data) throws Exception {
        doDebug("-> loadPhysicalLookupTable(Object)");
        Enumeration physicalNames = enumerateMappings(data);
        while (physicalNames.hasMoreElements()) {
            String name = (String)physicalNames.nextElement();
            doVerbose("load: physical='" + name + "'");
            // The stored counter replaces the current one, so numbering carries on where it
            // stopped.
            if(name.equals(UID)) {
                // restore the UID counter
                number = ((MQeFields)data).getInt(UID);
                continue;
            }
            // Other '%' keys, such as branch entries, are kept but take no UID slot.
            if(name.startsWith(RESERVED_CHAR))
                // leave special purpose fields in the table
                continue; 
            int uid = getUIDForPhysicalName(name);
            if (uid == -1)
                throw new Exception();
            uidSlotTable.put(new Integer(uid), name);
        } // end of while
        // The stored object replaces the fresh table, including its UID value.
        MQeMappingAdapter.physicalLookupTable = data;

        physicalLookupTableIsLoaded = true;
        doDebug("<- loadPhysicalLookupTable(Object)");
    } // end of loadPhysicalLookupTable

    /**
     * This function rebuilds the logical lookup table from the physical one.
     * @exception Exception Thrown when there is an MQe internal failure.
     */
    protected void rebuildLogicalLookupTable() throws Exception {
        doDebug("-> rebuildLogicalLookupTable()");
        Enumeration physicalNames = enumerateMappings(physicalLookupTable);
        while (physicalNames.hasMoreElements()) {
            String physicalName = (String)physicalNames.nextElement();
            // The UID counter has no logical counterpart.
            if (physicalName.equals(UID))
                continue;
            // dummy keys record branches of the logical names
            else if (physicalName.startsWith(DUMMY)) {
                // Dummy keys give back the branch entries of the logical table, not a name
                // mapping.
                doDummyLogicalName(physicalName, true);
                continue;
            }
            physicalName = convertCase(physicalName);
            String goodLogicalName = doPhysicalLookup(physicalName);
            doVerbose("reload: physical='" + physicalName + "', logical='"
                    + goodLogicalName + "'");
            ((MQeFields)logicalLookupTable).putUnicode(goodLogicalName, 
                    physicalName);
        }
        doDebug("<- rebuildLogicalLookupTable()");
    } // end of rebuildLogicalLookupTable
    // ====================================================================
    // End of NameMapper Services

}
