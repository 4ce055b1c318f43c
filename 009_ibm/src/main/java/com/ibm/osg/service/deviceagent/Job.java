/*
 * Holds one agent job: an ID, a category number, a command string and an optional table of extra
 * values, stamped with its creation time. It is Serializable, so all of its instance fields go
 * into its serialized form.
 */
package com.ibm.osg.service.deviceagent;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

public class Job implements Serializable {

    private final static String copyrightString = 
        "(C) Copyright Example Corp. 2000";

    String      jobID;
    int         category;
    Date        date;
    String      cmd;
    Hashtable   hash;

    Job(String jobID, int category, String executable, String cmd) {
        // Delegates with a null table, so getHash returns null for jobs built this way.
        this(jobID, category, executable, cmd, null);
    }

    Job(String jobID, int category, String executable, String cmd, Hashtable hash) {
        this.jobID = jobID;
        this.category = category;
        this.cmd = cmd;
        this.hash = hash;

        // The timestamp records construction time, not any time supplied by the caller.
        date = new Date();
    }

    String getJobID() {
        return (jobID);
    }

    Date getDate() {
        return (date);
    }

    int getCategory() {
        return (category);
    }

    String getCommand() {
        return (cmd);
    }
    Hashtable getHash() {
		return (hash);
    }
    
    public String toString() {
		return ("Job() jobID=" + jobID + " date=" + date + " category=" + category +
			" cmd=" + cmd + " hash=" + hash);
    }
} // End of Job Class
