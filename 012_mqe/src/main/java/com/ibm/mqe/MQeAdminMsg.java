package com.ibm.mqe;

import com.ibm.mqe.communications.MQeCommunicationsManager;
import com.ibm.mqe.registry.MQeRegistry;

import java.util.Enumeration;

public abstract class MQeAdminMsg extends MQeMsgObject {
    public static final String Admin_Action = "admact";
    public static final int Action_AddAlias = 52;
    public static final int Action_Create = 1;
    public static final int Action_Delete = 2;
    public static final int Action_Inquire = 4;

    public static final int Action_InquireAll = 5;
    public static final int Action_RemoveAlias = 53;
    public static final int Action_Start = 9;
    public static final int Action_Stop = 8;
    public static final int Action_Unknown = -1;
    public static final int Action_Update = 6;
    public static final String Admin_Class = "admtype";
    public static final String Admin_Errors = "admerrs";
    public static final String Admin_MaxAttempts = "admmaxtry";
    public static final String Admin_Name = "admname";
    public static final String Admin_Parms = "admparms";
    public static final String Admin_Reason = "admreason";

    public static final String Admin_RC = "admrc";

    public static final String Admin_TargetQMgr = "admqmgr";
    public static final int RC_Fail = 1;
    public static final int RC_Mixed = 2;
    public static final int RC_Success = 0;
    public static short version[] = { 2, 0, 0, 6 };
    protected MQeAdminQueue adminQ = null;

    protected int attempt = 0;

    private MQeQueueManager administeredQueueManager = null;
    protected static final String ExceptStr_QMgr_NotActive = "Queue Manager not active";
    // Managed resources
    protected MQe manageResource = null;
    // The request parameters
    protected MQeFields parms = null;
    // The resource type being managed
    protected String manageResourceType = null;

    /**
     * Parameter and error fields are created up front so that the accessors find them, and the
     * result starts as success until an error overwrites it.
     */
    public MQeAdminMsg() throws Exception {
        super();
        putFields(Admin_Parms, new MQeFields());
        putFields(Admin_Errors, new MQeFields());

        // assume all will go ok
        setResult(0, "Good");
    }

    /**
     * Default characteristics SPECIFICATION.  The default characteristic model is
     * that all values are String.  This may be overriden in sub-classes to provide
     * a more meaningful/useful set of data
     */
    public MQeFields characteristics() throws Exception {
        MQeFields fd = new MQeFields();
        // keep in mind three things
        // 1) this should include fields that will be required as input for "create" actions (?)
        // 2) this should be an accurate depiction of the attributes typically returned by
        //    inquire actions
        // 3) this should never include attributes that cannot or should not be modified by clients
        //    (e.g. start/stop timestamps, operating defaults...)
        fd.putAscii(Admin_Name, null);
        fd.putAscii(Admin_Class, null);
        return fd;
    }

    /**
     * Validate the supplied name for adherence to naming standards
     * i.e. must be UC/LC/numeric/_%
     */
    public boolean checkName(String name) throws MQeException {
        boolean ok = true;

        // Null, empty or all-whitespace names are rejected, as are names starting or ending with
        // '.'; otherwise each character must be a letter, digit, '_', '%' or '.'.
        if (name == null || name.trim().length() == 0) {
            ok = false;
        } else if (name.charAt(0) == '.' || name.charAt(name.length() - 1) == '.') {
            ok = false;
        } else {
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);

                if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '_' && c != '%' && c != '.') {
                    ok = false;
                }
            }
        }
        return ok;
    }

    /**
     * Set the action to create.  Copy the supplied fields into the input fields
     */
    public void create(MQeFields parms) throws Exception {
        if (parms == null) {
            parms = new MQeFields();
        }
        setAction(Action_Create);

        // cater for the situation that there is no name specified in the input parms...use
        // the one embedded in the outer fields
        getInputFields().copy(parms, true);
        // The managed resource type is added only when the caller did not supply Admin_Class, so a
        // class given in parms is kept.
        if (!getInputFields().contains(Admin_Class)) {
            getInputFields().putAscii(Admin_Class, manageResourceType);  // pass the class of resource being managed
        }
    }

    /**
     * Build the reply msg object.  Defaults to this type.
     * @return MQeMsgObject build Reply msg containing output parms
     */
    protected MQeAdminMsg createReplyMsg() throws Exception {
        MQeAdminMsg reply = null;

        if (isReplyRequired() == true) {
            String type = determineReplyMsgType();
            MQeTrace.trace(this, (short) -16700, 2097152L, type);
            reply = _duplicate(type);
            // The reply is a copy of this request, so it inherits the reply-request flag; setting
            // the flag to 2 means isReplyRequired() on the reply is false and it never asks for a
            // reply of its own.
            reply.putInt("\u00b7", 2);    // reply should not itself require a reply
            // The attempt count is carried over explicitly rather than relying on the field copy
            // in _duplicate.
            reply.attempt = this.attempt;    // copy the attempt count
        }
        return reply;
    }

    /**
     * Build the admin message to delete a resource
     */
    public void delete(MQeFields parms) throws Exception {
        if (parms == null) {
            parms = new MQeFields();
        }
        setAction(Action_Delete);
        getInputFields().copy(parms, true);
    }

    /**
     * Determine the class of the reply message from the managed resource,
     * falling back to this message's own type
     */
    protected String determineReplyMsgType() throws Exception {
        String candidateType = null;
        // this is a typical case.  This solution will be inefficient as this is
        // typically called before the performAction.  So we will effectively be
        // loading the target resource twice! Need to get tricky and have
        // the type of resource cached perhaps in the classname field AND at the same time
        // on inquire, this cached class name should be compared to the object loaded from files
        if (getAction() != Action_Create) {
            // Any failure while resolving the managed resource is swallowed here; candidateType
            // stays null and the fallback below applies.
            try {
                // The queue manager is set here because resolution can run before performAction
                // has set it.
                administeredQueueManager = MQeQueueManager.getDefaultQueueManager();
                String resType = getResourceType();
                resType = adminQ.resolveManagedResource(MQe.abbreviate(resType, 0));
                candidateType = resType;
            } catch (Exception e) {
            }
        }
        if (candidateType == null) {
            // avoid passing a null value in the trace
            candidateType = type();
        }
        return candidateType;
    }

    /**
     * DUPLICATE SPECIFICATION
     */
    public MQeAdminMsg duplicate() throws Exception {
        return _duplicate(type());
    }

    /**
     * DUPLICATE SPECIFICATION
     */
    protected MQeAdminMsg _duplicate(String type) throws Exception {
        if (type == null) {
            type = type();
        }
        MQeAdminMsg msg = (MQeAdminMsg) MQe.loadObject(type);

        // The copy carries every field of this message, including action, parameters and errors;
        // only the message UID fields are then reset, so the duplicate is a distinct message.
        msg.copy(this, true);
        msg.resetMsgUIDFields();
        return msg;
    }

    public int getAction() {
        int action = Action_Unknown;

        if (contains(Admin_Action)) {
            try {
                action = getInt(Admin_Action);
            } catch (Exception e) {
            }
        }
        return action;
    }

    public MQeFields getErrorFields() {
        MQeFields flds;

        try {
            flds = getFields(Admin_Errors);
        } catch (Exception e) {
            flds = new MQeFields();
        }
        return flds;
    }

    public String[] getFieldInError(String field) {
        String inError[] = null;

        try {
            // Whether the error entry is an ASCII array decides the shape of the result; a single
            // value is wrapped in a one-element array, and a missing field or read failure gives
            // null.
            if (getErrorFields().dataType(field) == '\u00ca') {
                inError = getErrorFields().getAsciiArray(field);
            } else {
                inError = new String[1];
                inError[0] = getErrorFields().getAscii(field);
            }
        } catch (Exception e) {
            inError = null;
        }

        return inError;
    }

    public MQeFields getInputFields() {
        MQeFields flds;

        try {
            // When the parameters field is missing or unreadable, an empty one is created and
            // stored so that later calls share the same fields object.
            flds = getFields(Admin_Parms);
        } catch (Exception e) {
            flds = new MQeFields();
            try {
                putFields(Admin_Parms, flds);
            } catch (Exception ignore) {
            }
        }
        return flds;
    }

    public int getMaxAttempts() {
        // Without the field, or if it cannot be read as an int, only one attempt is made.
        int maxAttempts = 1;    // default to a SINGLE attempt - no retry

        if (contains(Admin_MaxAttempts)) {
            try {
                maxAttempts = getInt(Admin_MaxAttempts);
            } catch (Exception e) {
            }
        }
        return maxAttempts;
    }

    /**
     * GET NAME FROM INPUT FIELDS SPECIFICATION
     */
    public String getName() {
        String objName = null;

        if (getInputFields().contains(Admin_Name)) {
            try {
                objName = getInputFields().getAscii(Admin_Name);
            } catch (Exception e) {
            }
        }
        return objName;
    }

    /**
     * GET OUTPUT FIELDS SPECIFICATION
     */
    public MQeFields getOutputFields() {
        // Output is written into the same fields as the input, so a reply carries the requested
        // attributes replaced by their results.
        return getInputFields();
    }

    /**
     * GET RC SPECIFICATION
     */
    public int getRC() throws Exception {
        // Only the low four bits of the stored byte are returned, matching setRC's masking, so
        // RC_Success, RC_Fail and RC_Mixed (0..2) read back unchanged.
        return ((int) getByte(Admin_RC)) & 0xF;
    }

    /**
     * GET REASON SPECIFICATION
     */
    public String getReason() {
        String message = "";

        if (contains(Admin_Reason)) {
            try {
                message = getUnicode(Admin_Reason);
            } catch (Exception e) {
            }
        }
        return message;
    }

    /**
     * Get registry key of object being managed
     * Default is the name of the object
     */
    protected String getRegistryKey() {
        // assumes outer resource name is same as contents of fields!!
        return getName();
    }

    /**
     * Get registry type of object being managed
     */
    protected abstract String getRegistryType();

    /**
     * Get the resource(s) being managed
     * @return target resource(s)
     */
    protected abstract MQe getResource() throws Exception;

    /**
     * Releases a resource previously obtained by getResource().
     *
     * @see #getResource
     */
    protected abstract void releaseResource() throws Exception;

    public String getTargetQMgr() throws Exception {
        return getAscii(Admin_TargetQMgr);
    }

    /**
     * Set the action to inquire.  Copy the supplied fields into the input fields
     */
    public void inquire(MQeFields parms) throws Exception {
        if (parms == null) {
            parms = new MQeFields();
        }
        setAction(Action_Inquire);
        getInputFields().copy(parms, true);
    }

    /**
     * Set the action to inquire ALL.  Copy the supplied fields into the input fields
     * Request parameters are optional
     */
    public void inquireAll(MQeFields parms) throws Exception {
        if (parms == null) {
            parms = new MQeFields();
        }
        setAction(Action_InquireAll);
        getInputFields().copy(parms, true);
    }

    /**
     * Whether the sender asked for a reply
     */
    protected boolean isReplyRequired() {
        boolean reply = false;

        try {
            // Only the value 1 means a reply is wanted; a missing field, a non-int value or any
            // other number gives false.
            if (getInt("\u00b7") == 1) {
                reply = true;
            }
        } catch (Exception ignore) {
        }
        return reply;
    }

    /**
     * Indicates whether the supplied Error is eligable for retry
     * @return false by default
     */
    protected boolean isRetry(Throwable aThrowable) {
        boolean retry = false;

        // retriable error?
        return retry;
    }

    /**
     * Delegate the requested action to the appropriate performAction<action>
     */
    protected void performAction() throws Exception {
        parms = getOutputFields();
        administeredQueueManager = MQeQueueManager.getDefaultQueueManager();
        // Create has no existing resource to load; for create, performCreate is expected to set
        // manageResource before performRegistrySave uses it.
        if (getAction() != Action_Create) {
            manageResource = getResource();
        }
        performActionSelect();
        // Only actions that change the resource or its aliases post an event; inquire, start and
        // stop do not.
        if (getAction() == Action_Create || getAction() == Action_Delete || getAction() == Action_AddAlias || getAction() == Action_RemoveAlias || getAction() == Action_Update) {
            postEvent();
        }
    }

    protected abstract void postEvent() throws Exception;

    /**
     * Perform the requested action by calling the appropriate
     * action method
     */
    protected void performActionSelect() throws Exception {
        switch (getAction()) {
            case Action_Create :
                {
                    performCreate();
                    // Save must follow performCreate because it dumps and stores manageResource.
                    performRegistrySave();
                    break;
                }
            case Action_Delete :
                {
                    checkForAlias();
                    // The registry entry is removed only after performDelete succeeds; if it
                    // throws, the registry is left alone.
                    performDelete();
                    performRegistryDelete();
                    break;
                }
            case Action_Inquire :
                {
                    performGetCharacteristics();
                    break;
                }
            case Action_InquireAll :
                {
                    MQeFields parms;

                    parms = getInputFields();
                    // Every characteristic name is added to the input fields without overwriting
                    // values already supplied, so the inquiry returns all attributes; a failed
                    // copy of a single name is ignored.
                    MQeFields flds = characteristics();
                    Enumeration enumeration = flds.fields();

                    while (enumeration.hasMoreElements()) {
                        try {
                            parms.copy(flds, false, (String) enumeration.nextElement());
                        } catch (Exception ignore) {
                        }
                    }
                    performGetCharacteristics();
                    break;
                }
            case Action_Update :
                {
                    checkForAlias();
                    try {
                        // set the characteristics
                        performSetCharacteristics();
                        // refresh the runtime with the new characteristics
                        performRefreshRuntime();
                        // then save the persistent registry info
                        performRegistrySave();
                    } catch (Exception e) {
                        manageResource = performRegistryLoad();
                        performRefreshRuntime();
                        throw (e);
                    } catch (Error ee) {
                        // For an Error, the rollback is only attempted when it is a linkage error;
                        // the Error is always rethrown.
                        if (MQe.checkForLinkageError(ee)) {
                            manageResource = performRegistryLoad();
                            performRefreshRuntime();
                        }
                        throw (ee);
                    }
                    break;
                }
            case Action_Start :
                {
                    performStart();
                    break;
                }
            case Action_Stop :
                {
                    performStop();
                    break;
                }
            case Action_AddAlias :
                {
                    checkForAlias();
                    performAlias(true);
                    performRegistrySave();
                    break;
                }
            case Action_RemoveAlias :
                {
                    checkForAlias();
                    performAlias(false);
                    performRegistrySave();
                    break;
                }
            default :
                {
                    // An unknown action, including Action_Unknown when no action is set, is
                    // reported in the result instead of being thrown.
                    setResult(RC_Fail, "Action not defined");
                    break;
                }
        }
    }

    /**
     * Default is no check at all - just return
     * When objects can have aliases this method will be overriden
     */
    protected void checkForAlias() throws MQeException {
        return;
    }

    /**
     * This method will be called if ever this object is not an alias, but wants to
     * influence an alias, for example deleting an object which may have an alias
     * associated with it - the parent of the alias must delete the alias
     */
    protected void performAlias(boolean add) throws Exception {
        throw new MQeException(401, "aliases not supported");
    }

    /**
     * create was called, but the object does not know how to do it...typically
     * as the object is abstract
     */
    protected void performCreate() throws Exception {
        throw new MQeException(401, "create not supported");
    }

    /**
     * delete was called, but the object does not know how to do it...typically
     * as the object is abstract
     */
    protected void performDelete() throws Exception {
        throw new MQeException(401, "delete not supported");
    }

    /**
     * start was called, but the object does not know how to do it...typically
     * as the object is abstract.  Only applicable to 'startable' objects
     */
    protected void performStart() throws Exception {
        throw new MQeException(401, "start not supported");
    }

    /**
     * stop was called, but the object does not know how to do it...typically
     * as the object is abstract.  Only applicable to 'stoppable' objects
     */
    protected void performStop() throws Exception {
        throw new MQeException(401, "stop not supported");
    }

    /**
     * Perform the inquire characteristics and populate the parameter fields
     */
    protected void performGetCharacteristic(String attr) throws Exception {
        try {
            // Names containing ':' are array element entries, which are copied along with their
            // array, so they are skipped here rather than checked.
            if (attr.indexOf(':') < 0) {
                if (attr.equals(Admin_Class)) {
                    parms.putAscii(attr, manageResource.type());
                } else {
                    if (!characteristics().contains(attr)) {
                        throw new MQeException(402, "invalid field: " + attr);
                    }
                    // The resource is cast to MQeFields; a resource that is not an MQeFields
                    // raises an exception, and the catch below records it as a field error.
                    if (!((MQeFields) manageResource).contains(attr)) {
                        throw new MQeException(402, "invalid field: " + attr);
                    }
                    // For an array field the array itself and then each element "attr:0" ..
                    // "attr:n-1" are copied, using the length just copied from the resource.
                    if (((MQeFields) manageResource).dataType(attr) == '\u00ca') {
                        parms.copy((MQeFields) manageResource, true, attr);
                        int elements = parms.getArrayLength(attr);

                        for (int i = 0; i < elements; i++) {
                            parms.copy((MQeFields) manageResource, true, attr + ":" + i);
                        }
                    } else {
                        parms.copy((MQeFields) manageResource, true, attr);
                    }
                }
            }
        } catch (Exception e) {
            // A failure on one attribute is recorded against that field and the result is set to
            // RC_Mixed; the other attributes are still processed.
            setFieldInError(attr, e);
        }
    }

    /**
     * Perform the inquire for all the request fields and populate the parameter fields
     */
    protected void performGetCharacteristics() throws Exception {
        // The loop walks a deep copy of the names because performGetCharacteristic adds fields
        // (for example array elements "attr:i") to parms while the loop is running.
        Enumeration enumeration = (parms.deepCopy()).fields();
        MQeFields deleteParms = null;

        while (enumeration.hasMoreElements()) {
            String attr = (String) enumeration.nextElement();

            performGetCharacteristic(attr);
        }
    }

    /**
     * Performs nothing.  This method may be overriden to perform refresh of
     * any runtime based upon revised persistent configuration.
     */
    protected void performRefreshRuntime() throws Exception {

    }

    /**
     * Delete the persistent configuration of the resource
     */
    protected void performRegistryDelete() throws Exception {
        getAdministeredQueueManager().getRegistry().deleteEntry(getRegistryType(), getRegistryKey());
    }

    /**
     * Load the persistent configuration of the resource to overwrite
     * any transient characteristics of the current resource
     */
    protected MQe performRegistryLoad() throws Exception {
        MQeFields cfg = getAdministeredQueueManager().getRegistry().readFields(getRegistryType(), getRegistryKey());

        return MQe.fromMQeFieldsRepresentation(cfg);
    }

    /**
     * Store the configuration of the resource in Registry
     */
    protected void performRegistrySave() throws Exception {
        // dump the characteristics, then store the characteristics
        manageResource.dump();
        // The resource is dumped first so that its current characteristics are included in the
        // representation stored in the registry.
        getAdministeredQueueManager().getRegistry().update(getRegistryType(), getRegistryKey(), manageResource.toMQeFieldsRepresentation(), true);
    }

    /**
     * Default update of a single field: every field other than the resource
     * class is rejected as invalid
     */
    protected void performSetCharacteristic(String attr) throws Exception {
        try {
            if (attr.equals(Admin_Class)) {
                // class of attribute cannot be updated
            } else {
                // Every attribute except the resource class is rejected by default; the class is
                // accepted and left unchanged.
                throw new MQeException(402, "invalid field: " + attr);
            }
        } catch (Exception e) {
            setFieldInError(attr, e);
        }
    }

    /**
     * Update the characteristics of the resource
     */
    protected void performSetCharacteristics() throws Exception {
        Enumeration enumeration = parms.fields();
        MQeFields deleteParms = null;

        while (enumeration.hasMoreElements()) {
            String attr = (String) enumeration.nextElement();

            performSetCharacteristic(attr);
        }
    }

    /**
     * SET ACTION SPECIFICATION
     */
    public void setAction(int action) {
        putInt(Admin_Action, action);
    }

    /**
     * Set the specified field to be in error
     */
    protected void setFieldInError(String field, int arrayIndex, Object value) throws Exception {
        String data[] = null;

        if (getErrorFields().contains(field)) {
            data = getErrorFields().getAsciiArray(field);
        } else {
            // With no existing error entry, the array is sized from the output field's array
            // length; arrayIndex must be below that length or an ArrayIndexOutOfBoundsException is
            // thrown.
            data = new String[getOutputFields().getArrayLength(field)];
        }
        String errtext = null;

        if (value instanceof MQeException) {
            errtext = "Code=" + ((MQeException) value).code() + ";" + value.toString();
        } else {
            errtext = value.toString();
        }
        // The text is stored first as a single ASCII value and then replaced by the array holding
        // it at arrayIndex, so the field ends up as an array.
        getErrorFields().putAscii(field, errtext);
        data[arrayIndex] = errtext;
        getErrorFields().putAsciiArray(field, data);
        setResult(RC_Mixed, "Error(s) occured");
    }

    /**
     * Set the specified field to be in error
     */
    protected void setFieldInError(String field, Object value) throws Exception {
        String errtext = null;

        if (value instanceof MQeException) {
            errtext = "Code=" + ((MQeException) value).code() + ";" + value.toString();
        } else {
            errtext = value.toString();
        }
        getErrorFields().putAscii(field, errtext);
        setResult(RC_Mixed, "Error(s) occured");
    }

    public void setMaxAttempts(int max) {
        putInt(Admin_MaxAttempts, max);
    }

    /**
     * SET NAME IN INPUT FIELDS SPECIFICATION
     */
    public void setName(String name) throws Exception {
        // The boolean result is not used here, so a name that fails the check is still stored.
        checkName(name);
        getInputFields().putAscii(Admin_Name, name);
    }

    /**
     * SET RC SPECIFICATION
     */
    protected void setRC(int res) {
        // The code is masked to its low four bits before storing; a value such as 17 would be
        // stored and read back as 1 (RC_Fail).
        putByte(Admin_RC, (byte) (res & 0x0F));
    }

    /**
     * SET REASON SPECIFICATION
     */
    protected void setReason(Object value) throws Exception {
        String errtext = null;

        if (value instanceof MQeException) {
            errtext = "Code=" + ((MQeException) value).code() + ";" + value.toString();
        } else {
            errtext = value.toString();
        }
        putUnicode(Admin_Reason, errtext);
    }

    /**
     * SET RESULT SPECIFICATION
     */
    public void setResult(int res, Object value) throws Exception {
        setRC(res);
        setReason(value);
    }

    public void setTargetQMgr(String name) throws Exception {
        putAscii(Admin_TargetQMgr, name);
    }

    /**
     * Set the action to update.  Copy the supplied fields into the input fields
     */
    public void update(MQeFields parms) throws Exception {
        // Unlike the other action setters, null parms are not replaced with empty fields here.
        setAction(Action_Update);
        getInputFields().copy(parms, true);
    }

    /**
     * Gets the administered Queue Manager.
     *
     * @return  The administered Queue Manager.
     */
    protected final MQeQueueManager getAdministeredQueueManager() {
        return this.administeredQueueManager;
    }

    /**
     * Gets the administered Queue Manager's CommunicationsManager.
     *
     * @return    CommunicationsManager    The administered Queue Manager's CommunicationsManager.
     */
    protected final MQeCommunicationsManager getCommunicationsManager() {
        return getAdministeredQueueManager().getCommunicationsManager();
    }

    /**
     * Gets the administered Queue Manager's Cryptographic Key.
     *
     * @return  Key    The administered Queue Manager's key
     */
    protected final MQeKey getKey() {
        return getAdministeredQueueManager().getKey();
    }

    /**
     * Gets the administered Queue Manager's Registry.
     *
     * @return    MQeRegistry    The administered Queue Manager's MQeRegistry.
     */
    protected final MQeRegistry getRegistry() {
        return getAdministeredQueueManager().getRegistry();
    }

    /**
     * Retrieve the type of resource being managed
     */
    protected String getResourceType() throws Exception {
        String type;

        try {
            // The resource is always released, even when getResource or type() throws.
            type = getResource().type();
        } finally {
            releaseResource();
        }
        return type;
    }

    /**
     * Gets the separator character of the administered Queue Manager.
     *
     * @return    Separator value
     */
    public final String getSeparator() {
        return (getAdministeredQueueManager().getSeparator());
    }
}
