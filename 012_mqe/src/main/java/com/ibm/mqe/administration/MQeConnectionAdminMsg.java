package com.ibm.mqe.administration;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeAdministrator;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeConnectionDefinition;
import com.ibm.mqe.event.MQeAdminEvent;
import com.ibm.mqe.event.MQeAdminEventDispatch;

import java.util.Enumeration;
import java.util.Vector;

// Provides the remote administration interface for a MQe connection
public class MQeConnectionAdminMsg extends MQeAdminMsg {
  public static short version [] = {2,0,0,6}; 

  public static final String Con_Description = 
    "cd"; // the description for the connection definition

  public static final String Con_Channel = 
    "ccc"; // the name of the channel class to use with the connection definition

  public static final String Con_Adapters = 
    "cads"; // the array of MQeFields representing the communications adapters defined with this connection definition

  public static final String Con_Adapter = 
    "cad"; // the name of the communications adapter for this adapter

  public static final String Con_AdapterAsciiParm = 
    "cadap"; // the adapter parameter for this adapter

  public static final String Con_AdapterOptions = 
    "caopt"; // the adapter options for this adapter

  public static final String Con_Aliases = 
    "cals"; // array of all the aliases to this connection

  // Default constructor -- simply sets the resource type to "com.ibm.mqe.communications.MQeConnectionDefinition"
  // Parameters: 
  // none
  public MQeConnectionAdminMsg() throws Exception {
    super(); // throws Exception
    manageResourceType = "com.ibm.mqe.communications.MQeConnectionDefinition";
  } 

  // Constructor -- invokes the super method of <cnx>, where <cnx> is the name of the MQeConnectionDefinition object.
  // Parameters: 
  // <cnx> - the name for the connection definition
  public MQeConnectionAdminMsg(String cnx) throws Exception {
    this();
    setName(cnx);
  }

  // Adds an alias to the connection definition.
  // Parameters: 
  // <alias> - the alias for the connection definition
  // Returns: 
  // void -- nothing
  public void addAlias(String alias) throws Exception {
    // Appends the alias to the parameters first, then marks the message as an add-alias action.
    changeAlias(alias);
    setAction(52); // add alias
  }

  // Adds a connection to the administration Queue Manager.
  // Parameters: 
  // <cd> - the MQeConnectionDefinition that describes the Connection to be defined 
  // Returns: 
  // void -- nothing
  public void addConnection(MQeConnectionDefinition cd) throws Exception {
    // Adding needs an active queue manager; otherwise error 100 is thrown before anything is
    // checked.
    if (!getAdministeredQueueManager().isQueueManagerActive()) {
      throw new MQeException(100, "Queue Manager not active");
    }
    String cnxName = cd.getName();
    // first check it doesn't already exist
    checkNotExists(cnxName);
    getCommunicationsManager().addConnectionDefinition(cd);
    MQeTrace.trace(this, (short) -1600, 0x200000L, cd.getName());
  }

  // Refuses a name already held by a connection or a queue manager alias.
  // Parameters: 
  // <name> - the connection name
  // Returns: 
  // void -- nothing
  private void checkNotExists(String name) throws MQeException {
    if (null != getConnection(name)
        || null != getAdministeredQueueManager().queueManagerAliasGet(name)) {
      throw new MQeException(103, "Already exists");
    }
  }

  // Common code for changing aliases.
  // Parameters: 
  // <newAlias> - the new alias for the connection definition
  // Returns: 
  // void -- nothing
  public void changeAlias(String newAlias) throws Exception {
    // Builds on existing parameters when present, so repeated calls accumulate aliases in one
    // array.
    if (contains("admparms")) {
      parms = getFields("admparms");  // throws exception if not valid
    } else {
      parms = new MQeFields();
    }
    int count = 0;
    if (parms.contains(Con_Aliases)) {
      count = parms.getArrayLength(Con_Aliases); // throws exception if not valid
    }
    // Array elements are stored as "cals:<index>" with the length kept separately; for example
    // with two aliases already present the new one goes in "cals:2" and the length becomes 3.
    parms.putAscii(Con_Aliases+":"+count, newAlias);
    parms.putArrayLength(Con_Aliases, count + 1);
  }

  // Returns a representation of the connection definition object.
  // Parameters: 
  // none
  // Returns: 
  // MQeFields -- a field based representation of the Connection definition object
  // The returned MQeFields contain the following characteristics for the connection definition object:
  //  Description- The description for the MQeConnectionDefinition object
  //  Channel    - The name of the channel class associated with the MQeConnectionDefinition object
  //  Adapters  - The array of MQeFields representing the communications adapters defined with this configuration. Each MQeField thereby has following characteristics: 
  //    Adapter          - The name of the MQeCommunicationsAdapter object that provides the adapter.
  //    Adapter parm     - The parameter required by specific the MQeCommunicationsAdapter object that provides the adapter.
  //    Adapter options  - The options required by specific the MQeCommunicationsAdapter object that provides the adapter.
  //  Aliases    - The aliases of the connection
  public MQeFields characteristics() throws Exception {
    // retrieve the behaviour of the super class for the resource type
    MQeFields fields = super.characteristics(); // throws Exception
    fields.putUnicode(Con_Description, null); // the connection definitions description
    fields.putAscii(Con_Channel, "DefaultChannel"); // the connection definition's channel to use
    // Template only: one adapter entry with null values shows the shape of each adapter element.
    MQeFields[] simpleAdapter = new MQeFields[1];
    simpleAdapter[0] = new MQeFields();
    simpleAdapter[0].putAscii(Con_Adapter, null); // name of the adapter class
    simpleAdapter[0].putAscii(Con_AdapterAsciiParm, null); // the adapter parameter
    simpleAdapter[0].putAscii(Con_AdapterOptions, null); // the adapter options
    fields.putFieldsArray(Con_Adapters, simpleAdapter);
    // The alias array holds one null element as a placeholder.
    fields.putAsciiArray(Con_Aliases, new String[] {null});
    return fields;
  }

  // Checks that <name> is a valid connection name
  // Parameters: 
  // <name> - the name of the connection definition to check
  // Returns: 
  // boolean: true -- if the name is valid
  // MQeException -- if the name is not valid
  public boolean checkName(String name) throws MQeException {
    // Unlike the superclass, an invalid name is reported by throwing error 233 rather than
    // returning false.
    if (!super.checkName(name)) {
      throw new MQeException(233, name + ": invalid name");
    }
    return true;
  }

  // Creates a connection defined with the administration Queue Manager
  // Parameters: 
  // <adapter> - the adapter class name of the MQeCommunicationsAdapter object used
  // <adapterParm> - the required parameter for the MQeCommunicationsAdapter object used
  // <adapterOptions> - the options required for the MQeCommunicationsAdapter object used
  // <channel> - the channel to use
  // <description> - the connection description
  // Returns: 
  // void -- nothing
  public void create(String adapter, String adapterParm, String adapterOptions, String channel, String description) throws Exception {
    MQeFields fields = setupSimpleConnection(adapter, adapterParm, adapterOptions, channel, description); // throws Exception
    create(fields);
  }

  // Returns the MQeConnectionDefinition that represents <name>, where <name> is the name of the MQeConnectionDefinition object.
  // Parameters: 
  // <name> - the name of the MQeConnectionDefinition object
  // Returns: 
  // MQeConnectionDefinition -- the MQeConnectionDefinition object for <name>
  protected MQeConnectionDefinition getConnection(String name) {
    return getCommunicationsManager().getConnection(name);
  }

  // Gets the registry type for the MQeConnectionDefinition object.
  // Parameters: 
  // none
  // Returns: 
  // String -- the registry type for the MQeConnectionDefinition object
  protected String getRegistryType() {
    return "RemoteQMgr";
  }

  // Gets the MQeConnectionDefinition named in the output fields.
  // Parameters: 
  // none
  // Returns: 
  // MQe -- the MQeConnectionDefinition object 
  protected MQe getResource() throws Exception {
    // The resource is looked up by the name in the output fields; an unknown name gives error 6.
    String nodename = getOutputFields().getAscii("admname");
    MQeConnectionDefinition n = getConnection(nodename);

    if (n == null) {
      throw new MQeException(6,"Connection " + nodename + " does not exist"); 
    } else return n;
  }

  // Nothing to release for a connection definition.
  // Parameters: 
  // none
  // Returns: 
  // void -- nothing
  protected void releaseResource() {
  }

  // Performs the selection of an action associated with the connection MQeMsg.
  // Parameters: 
  // The only parameters to performActionSelect are inherited from the MQeAdminMsg
  // Returns: 
  // void -- nothing
  protected void performActionSelect() throws Exception {
    switch (getAction()) {      
    case 52: // add alias
      // Alias changes must address the connection by its real name; checkForAlias refuses an
      // alias.
      checkForAlias();
      performAlias(true);
      break;
    case 53: // remove alias
      checkForAlias();
      performAlias(false);
      break;
    default:
      super.performActionSelect();  // throws Exception
      break;
    }
  }

  protected void checkForAlias() throws MQeException {
    MQeConnectionDefinition cd = (MQeConnectionDefinition)manageResource;
    // manageResource is resolved by name, and a differing name there means this message was
    // addressed through an alias.
    if (!cd.getName().equals(getName())) {
      // alias used for amending the MQeConnectionDefinition
      throw new MQeException(12,"Alias names cannot be used for amending the resource");
    }
  }

  // Creates (when <add> is true) or deletes the aliases listed in <parms> for this MQeConnectionDefinition.
  // Parameters: 
  // <add> - true to create the aliases, false to delete them
  // Returns: 
  // void -- nothing
  protected void performAlias(boolean add) throws Exception {
    MQeConnectionDefinition conDef = (MQeConnectionDefinition)manageResource;
    String[] aliases = parms.getAsciiArray(Con_Aliases);
    String admin = conDef.getName();
    MQeAdministrator admin2 = new MQeAdministrator(null);

    // Each alias is tried on its own; a failure is recorded against that array index and the loop
    // carries on with the rest.
    for (int i=0; i<aliases.length; i++) {
      try {
        if (add) {
          admin2.queueManagerAliasCreate(aliases[i],admin);
        } else {
          admin2.queueManagerAliasDelete(aliases[i]);
        }
      } catch (Exception e) {
        setFieldInError(Con_Aliases, i, e);
      }
    }
  }

  // Performs the actual creation of  the MQeConnectionDefinition object and adds it to the administration Queue Manager
  // Parameters: 
  // none
  // Returns: 
  // void -- nothing
  protected void performCreate() throws Exception {
    checkName(getName());  // throws Exception
    try {
      // Prefers the type named in the output fields; if it is absent or cannot be loaded, the
      // default resource type is used.
      manageResource = (MQe) MQe.loadObject(getOutputFields().getAscii("admtype"));
    } catch (Exception e) {
      manageResource = (MQe) MQe.loadObject(manageResourceType);
    }
    ((MQeConnectionDefinition)manageResource).setName(getName());
    checkNotExists(getName());
    // Characteristics are applied before the definition is added, so the connection is complete
    // once it becomes visible.
    performSetCharacteristics();
    addConnection((MQeConnectionDefinition)manageResource); // throws Exception
  }

  // Deletes this MQeConnectionDefinition object from the administration Queue Manager
  // Parameters: 
  // none
  // Returns: 
  // void -- nothing
  protected void performDelete() throws Exception {
    MQeConnectionDefinition conDef = (MQeConnectionDefinition)manageResource;
    if (!getAdministeredQueueManager().isQueueManagerActive()) {
      throw new MQeException(100,"Queue Manager not active");
    }

    MQeFields[] adapters = conDef.getAdapters(); // get the adapters used by the connection 
    MQeFields adapter = null;
    // Only the first adapter is inspected, and only for tracing; an empty array or a null first
    // entry skips it.
    if ((adapters.length > 0) && (adapters[0] != null)) {
      adapter = adapters[0];  // just look at the first MQeFields
    }
    if (adapter != null) {
      String name = adapter.getAscii(Con_Adapter);  // get the name of the adapter
      if ((name != null) && (name.indexOf("::") > -1)) {
        MQeTrace.trace(this, (short) -1602, 2L, name);
      }
    }    
    getCommunicationsManager().removeConnectionDefinition(conDef);
    MQeTrace.trace(this, (short) -1603, 2L, conDef.getName());
  }

  // Sets the value of field in the output field based upon a specified field of the MQeConnectionDefinition object.
  // Parameters: 
  // <field> - the field within the MQeConnectionDefinition object
  // Returns: 
  // void -- nothing
  protected void performGetCharacteristic(String field) throws Exception {
    MQeConnectionDefinition conDef = (MQeConnectionDefinition)manageResource;

    try {
      // ignore array fields
      if (field.indexOf(':') < 0) {
        if (field.equals(Con_Adapters)) {
          parms.putFieldsArray(field, conDef.getAdapters());
        } else if (field.equals(Con_Channel)) {
          parms.putAscii(field, conDef.getChannelClassName());
        } else if (field.equals(Con_Description)) {
          parms.putUnicode(field, conDef.getDescription());
        } else if (field.equals("admname")) {
          parms.putAscii(field, conDef.getName());
        } else if (field.equals(Con_Aliases)) {
          String[] aliases = performGetAliasesForCon();
          parms.putAsciiArray(field, aliases);
        } else {
          super.performGetCharacteristic(field);  // throws Exception
        }
      }
    } catch (Exception e) {
      setFieldInError(field, e);
    }
  }

  protected String[] performGetAliasesForCon() {
    Vector aliasLookups = new Vector();
    MQeAdministrator admin2 = new MQeAdministrator(null);
    Enumeration e = admin2.queueManagerAliasList();
    String aliasName;
    while (e.hasMoreElements()) { // loop through all the aliases in the Queue manager to find those for this connection
      aliasName = (String)e.nextElement();
      String queueName = admin2.queueManagerAliasGet(aliasName);
      // An alias is kept only when it maps to this connection's name; the result is empty when
      // none match.
      if (queueName.equals(getName())) { // it's an alias for this connection definition
        aliasLookups.addElement(aliasName);
      }
    }
    String[] aliases = new String[aliasLookups.size()];
    for (int i=0; i<aliases.length; i++) {
      aliases[i] = (String)aliasLookups.elementAt(i);
    }
    return aliases;
  }

  // Sets the value of a specified field in this MQeConnectionDefinition object.
  // Parameters: 
  // <field> - the MQeConnectionDefinition object
  // Returns: 
  // void -- nothing
  protected void performSetCharacteristic(String field) throws Exception {
    MQeConnectionDefinition conDef = (MQeConnectionDefinition)manageResource;

    try {
      if (field.equals(Con_Adapters)) {
        // the MQeFields array is set all at once
        conDef.setAdapters(parms.getFieldsArray(field));
      } else if (field.startsWith(Con_Adapters)) {
        ; // see above comment
      } else if (field.equals(Con_Channel)) {
        conDef.setChannel(parms.getAscii(field));
      } else if (field.equals(Con_Description)) {
        conDef.setDescription(parms.getUnicode(field));
      } else if (field.equals("admname")) {
        ; // ignore
      } else if (field.startsWith(Con_Aliases+":")) {
        ; // ignore alias array elements
      } else if (field.equals(Con_Aliases)) {
        // Setting the alias array replaces aliases: all current aliases of this connection are
        // deleted before the new list is created.
        removeAllAliases();
        performAlias(true);
      } else {
        super.performSetCharacteristic(field);  // throws Exception
      }
    } catch (Exception e) {
      setFieldInError(field, e);
    } catch (java.lang.Error e) {
      if (MQe.checkForLinkageError(e)) {
        setFieldInError(field, e);
      } else {
        throw e;
      }
    } 
  }

  // Sets up this message to remove <alias> from the MQeConnectionDefinition object.
  // Parameters: 
  // <alias> - the alias to delete from the MQeConnectionDefinition object
  // Returns: 
  // void -- nothing
  public void removeAlias(String alias) throws Exception {
    changeAlias(alias);
    setAction(53); // remove alias
  }

  // Removes all of the aliases for the MQeConnectionDefinition object.
  // Parameters: 
  // none
  // Returns: 
  // void -- nothing
  protected void removeAllAliases() throws Exception {
    MQeAdministrator admin = new MQeAdministrator(null);
    String[] aliases = performGetAliasesForCon();
    for (int i=0; i<aliases.length; i++) {
      admin.queueManagerAliasDelete(aliases[i]);
    }
  }

  // Use to set up the connection defined with an adapter.
  // Parameters: 
  // <adapter> - the adapter class name of the MQeCommunicationsAdapter object used
  // <adapterParm> - the required parameter for the MQeCommunicationsAdapter object used
  // <adapterOptions> - the options required for the MQeCommunicationsAdapter object used
  // <channel> - the channel to use
  // <description> - the connection description
  // Returns: 
  // MQeFields -- the fields containing the details of the communications connection
  protected MQeFields setupSimpleConnection(String adapter, String adapterParm, String adapterOptions, String channel, String description) throws Exception {
    MQeFields infoFields = new MQeFields();  
    infoFields.putUnicode(Con_Description, description);
    infoFields.putAscii(Con_Channel, channel);
    // A null adapter gives an empty adapter array, not an absent field.
    if (adapter != null) {
      MQeFields[] adapterFields = new MQeFields[1];
      adapterFields[0] = new MQeFields();
      adapterFields[0].putAscii(Con_Adapter, adapter);
      adapterFields[0].putAscii(Con_AdapterAsciiParm, adapterParm);
      adapterFields[0].putAscii(Con_AdapterOptions, adapterOptions);
      infoFields.putFieldsArray(Con_Adapters, adapterFields);      
    } else {
      infoFields.putFieldsArray(Con_Adapters, new MQeFields[0]);
    }    
    // A non-empty channel requires a non-empty adapter; otherwise error 232 is thrown after the
    // fields are built.
    if ( (channel != null) && (channel.length() != 0) ) {
      if ( (adapter == null) || (adapter.length() == 0) ) {
        throw new MQeException(232,"Adapter required");
      }
    }
    return infoFields;
  }

  // Performs the update of the <adapter> of the MQeConnectionDefintion object.
  // Parameters: 
  // <adapter> - the name of the MQeCommunicationsAdapter object used by the definition
  // <adapterParm> - the parameter required for the MQeCommunicationsAdapter object specified as <adapter>
  // <adapterOptions> - the options required for MQeCommunicationsAdapter object specified as <adapter>
  // <channel> - the system property specifying the channel object
  // <description> - the description of the connection definition
  // Returns: 
  // void -- nothing
  public void update(String adapter, String adapterParm, String adapterOptions, String channel, String description) throws Exception {
    MQeFields infoFields = setupSimpleConnection(adapter, adapterParm, adapterOptions, channel, description);
    update(infoFields);
  }

  // Posts the event associated with the source MQeMsg object.
  // Parameters: 
  // none
  // Returns: 
  // void -- nothing
  public void postEvent() throws Exception {
    boolean debug = true;
    try {
      MQeFields IDFields = new MQeFields();

      // Copy the ID fields from the output into the event MQeFields. 
      IDFields.putAscii("admname", (getOutputFields()).getAscii("admname"));
      // Delete events carry only the name; the other events also carry the aliases, or null when
      // the output has none.
      if (getAction() == 2) { // delete
        MQeAdminEventDispatch.FireEvent(this, MQeAdminEvent.MQE_CONNECTION_REMOVED, IDFields);
      } else {
        try  {
          IDFields.putAsciiArray(Con_Aliases,(getOutputFields()).getAsciiArray(Con_Aliases));
        } catch (MQeException e2) { // no Con_Aliases field
          IDFields.putAsciiArray(Con_Aliases,null);        
        }

        if (getAction() == 1) { // create
          try {
            IDFields.putFieldsArray(Con_Adapters,(getOutputFields()).getFieldsArray(Con_Adapters));       
          } catch (MQeException e2) { // no Con_Adapters field
            IDFields.putFieldsArray(Con_Adapters, null);
          } 
          IDFields.putAscii("admtype", getResourceType());
          MQeAdminEventDispatch.FireEvent(this, MQeAdminEvent.MQE_CONNECTION_ADDED, IDFields);
        } 
        else
          if (getAction() == 52) { // add alias
            MQeAdminEventDispatch.FireEvent(this, MQeAdminEvent.MQE_CONNECTION_ALIAS_ADDED, IDFields);
          }
          else
            if (getAction() == 53) { // remove alias
              MQeAdminEventDispatch.FireEvent(this, MQeAdminEvent.MQE_CONNECTION_ALIAS_REMOVED, IDFields);
            }
            else if ((getAction() == 6) && debug) { // update
              MQeAdminEventDispatch.FireEvent(this, MQeAdminEvent.MQE_CONNECTION_UPDATED, IDFields);
            }
      }
    } catch (Exception e) {
      throw e;
    }
  }

} // MQeConnectionAdminMsg
