package com.ibm.osg.service.deviceagent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;

public class DeviceAgent extends Agent {

  private static final String copyrightString = Copyright.COPYRIGHT;

  /* ------------------------------------------------------ 
     Private Data
     ------------------------------------------------------ */

  // File holding the job completion flag

  final static File comp_file = new File("/complete.job");

  // File which saves the recovery server address if recovery mode
  // is started by the agent

  final static File recovery_file = new File("/smf/recovery.mode");

  // Thread running the agent
   
   public DeviceAgentThread th = null;

  boolean completeJobDone = false;

  /* ------------------------------------------------------ 
     Constructors
     ------------------------------------------------------ */

  DeviceAgent(BundleContext bcontext, BundleService bs) throws PvCException {
    // The device ID is read from configuration before the agent is built and is used as the log
    // identity.
    this(bcontext, new DeviceAgentLog(DefaultData.getDeviceID(), "pvcagent.log", bs), bs);
  }

  DeviceAgent(BundleContext bcontext, DeviceAgentLog l, BundleService bs) throws PvCException {
    
    super(bcontext, bs, DefaultData.getDeviceID(), false, l);
    
    // get server address
    setServerAddress();
    }  

  void executeAgent() {
   
      completeJobDone = false;
      
      if(rebootProcessing()) { 

    	// start the agent thread

        th = new DeviceAgentThread(this, DefaultData.getPollingInterval(), completeJobDone);
      }
   }
   
  void stop() {
   
      if(th != null) th.stopit();
      th = null;

    }

  /**
   * sets serverAddress
   * 
   * @param none
   *
   * @return void
   * @exception PvCException, if the address is not set or invalid
   */
    
   void setServerAddress()
      throws PvCException {
      
      String serverAddr = DefaultData.getServerAddress();
      
      // handle https by setting the ssl flag and switching to http
      // for the connection

      if(serverAddr.regionMatches(true, 0, "https:", 0, 6)) {
 	       sslFlag = true;
        serverAddr = "http:"+serverAddr.substring(6);
	      }
        else sslFlag = false;
                
      try {
    	   setServer(new URL(serverAddr));
          setDMDServer(new URL(serverAddr));
    	 } 
    	catch (MalformedURLException e) {
      	 throw new PvCException(e.getMessage() );
    	   }
    	catch (NullPointerException e) {
      	 throw new PvCException("Invalid server address specified: "+e.getMessage());
         }
  }
   
  /**
   * Processes job completion communication from previous run
   * 
   * @param none
   *
   * @return boolean y=continue, n=don't continue
   */

  synchronized boolean rebootProcessing() {

    // the complete flag is read only if a command was executing,
    // otherwise it stays zero

    boolean isCommandRunning = false;
    try {
        Dictionary cprops = DefaultData.getDictionary(DefaultData.PID);
        if(cprops.get(DefaultData.PVCAGENT_KEY+"/SendCompletion/executeCommand") !=null) {
          isCommandRunning = ((Boolean)cprops.get(DefaultData.PVCAGENT_KEY+"/SendCompletion/executeCommand")).booleanValue();
          // The flag is cleared and saved before the completion file is read, so a crash later in
          // this method does not make the next start read it again.
          cprops.remove(DefaultData.PVCAGENT_KEY+"/SendCompletion/executeCommand");
          DefaultData.setDictionary(DefaultData.PID, cprops);
          }
        }
      catch(Exception e) {}  
    
     int rebootNowError = 0;
     if(isCommandRunning)
          rebootNowError = getCompleteFlag();

      // a complete flag of 6 stops further processing

      if(rebootNowError == 6) return false;

      // else check for leftover complete event, process and continue

      try {
        String jobID;
        Dictionary cprops = DefaultData.getDictionary(DefaultData.PID);

        jobID = (String)cprops.get(DefaultData.PVCAGENT_KEY+"/SendCompletion/jobID");

        // A missing completion record makes one of these unboxing casts throw, so the whole send
        // is skipped and execution goes on to delete the file.
        sslFlag = ((Boolean)cprops.get(DefaultData.PVCAGENT_KEY+"/SendCompletion/sslFlag")).booleanValue();

        server_addr = (String)cprops.get(DefaultData.PVCAGENT_KEY+"/SendCompletion/server_addr");
        server_port = ((Integer)cprops.get(DefaultData.PVCAGENT_KEY+"/SendCompletion/server_port")).intValue();
        servlet_name = (String)cprops.get(DefaultData.PVCAGENT_KEY+"/SendCompletion/servlet_name");
        statusCode = ((Integer)cprops.get(DefaultData.PVCAGENT_KEY+"/SendCompletion/statusCode")).intValue();
        statusLevel = ((Integer)cprops.get(DefaultData.PVCAGENT_KEY+"/SendCompletion/statusLevel")).intValue();

        // wait before accessing the network
        Thread.sleep(5000);

        // if job reboot error was unexpected, map the error code to the expected value
        if(rebootNowError > statusLevel) {
            // Rows of {reboot code, statusCode, statusLevel}; e.g. code 3 becomes status 422 at
            // level 2. Codes 0 and 6 have no row and leave the status unchanged.
            int rebootTable[] = {
                   1, 420, 0,
                   2, 421, 1,
                   3, 422, 2,
                   4, 423, 2,
                   5, 424, 1};
            for(int i = 0; i < rebootTable.length; i += 3) 
                if(rebootTable[i] == rebootNowError) {
                   statusCode  = rebootTable[i+1];
                   statusLevel = rebootTable[i+2];
                   break;
                  }
          }           
        // reconnect and send final notification to server about previous run
        Hashtable parms = new Hashtable();
        getCompleteJobParams(parms, jobID);
       
        // Opening and closing the connection manager brackets the one server exchange; if
        // connectServer throws, the manager is not closed here.
        bs.connectionManager(true);
        connectServer(parms);
        bs.connectionManager(false);
     
        // delete completion status data from properties
          Dictionary cpropx = DefaultData.getDictionary(DefaultData.PID); 
          cpropx.remove(DefaultData.PVCAGENT_KEY+"/SendCompletion/jobID");
          cpropx.remove(DefaultData.PVCAGENT_KEY+"/SendCompletion/sslFlag");
          cpropx.remove(DefaultData.PVCAGENT_KEY+"/SendCompletion/server_addr");
          cpropx.remove(DefaultData.PVCAGENT_KEY+"/SendCompletion/server_port");
          cpropx.remove(DefaultData.PVCAGENT_KEY+"/SendCompletion/servlet_name");
          cpropx.remove(DefaultData.PVCAGENT_KEY+"/SendCompletion/statusCode");
          cpropx.remove(DefaultData.PVCAGENT_KEY+"/SendCompletion/statusLevel");
          // The completion keys are removed only after a successful send, so a failed send is
          // retried on the next start.
          DefaultData.setDictionary(DefaultData.PID, cpropx);
          completeJobDone = true;
          }
        
        // errors are trapped completely to make sure agent starts
        
        catch(Exception e) {
          }
        // Always runs, so a flag file is never read twice.
        comp_file.delete();
        return true;
	}

  /**
   * 
   * get complete status from /complete.job file
   * 
   * @param none
   * 
   * @return int flag
   */

  int getCompleteFlag() {
    
    BufferedReader in = null;
    // 3 is returned when the file is missing, empty, unreadable or out of the range 0 to 6.
    int ret = 3;  // if reboot flag file cannot be read set to code 3

    // get complete flag from file and validate

    try {
      in = new BufferedReader(new FileReader(comp_file));
      ret = Integer.parseInt(in.readLine().trim());
      in.close();
    }
    
    catch(Exception e2) {
      try {
      // The reader may be null when the file failed to open; the resulting exception is swallowed.
      in.close();
      }
      catch(Exception e1){}
     }

    if(ret < 0 || ret > 6) ret = 3;
    return ret;
    }

  /**
   * 
   * get recovery address from /smf/recovery.mode file
   * 
   * @param none
   * 
   * @return String recovery server address, or null
   */
  String getRecoveryServer() {
    
    BufferedReader in = null;
    String ret = null;  // if no flag file exists for recovery error, return null

    // get recovery server address from file
    try {
      in = new BufferedReader(new FileReader(recovery_file));
      // An empty file gives null from readLine, which is swallowed and returns null, so that mode
      // is not entered.
      ret = in.readLine().trim();
      in.close();
    }
    
    catch(Exception e2) {
      try {
      in.close();
      }
      catch(Exception e1){}
     }

    return ret;
    }

  /**
   * Enrolls this device unless already enrolled or an enroller exists.<br>
   * If there is an enroller then this call does nothing and returns;
   * it must be called again by startAgent() method later.<p>
   * 
   * @param none 
   * 
   * @return boolean - true if successful and false to indicate that 
   *         an enroller is present. 
   * 
   * @exception PvCException if data exchange fails.
   */
    
  boolean enroll() throws PvCException {
   
     String serverAddr;
     
     // get this from properties
     if(DefaultData.getEnroll()) return true;
     if(DefaultData.getEnroller()) {
        log.print(4, "Waiting for startAgent to be called (external enroller will enroll)");
        return false;
        }
        
     else {
        DeviceEnroll enroller = null;
        try {
          bs.connectionManager(true);
          serverAddr = getRecoveryServer();
  
          // if recovery mode set the server to restore agent state
          if(serverAddr != null) {
            log.print(4, "Connecting to the recovery server: " + serverAddr); 
            // The trailing flag marks the recovery case, which restores agent state from the
            // server written in recovery.mode.
            enroller = new DeviceEnroll(serverAddr, deviceID, bs, true);
            }
          else {  
            serverAddr = DefaultData.getServerAddress();
            enroller = new DeviceEnroll(serverAddr, deviceID, bs, false);
            }
  
          enroller.startEnroll();
          bs.connectionManager(false);
          DefaultData.setEnroll(true);
          // The recovery file is deleted only after a successful enroll, so a failed recovery is
          // tried again next time.
          recovery_file.delete();
          return true;
        }

      catch(PvCException pe) {
         bs.connectionManager(false);
         // The connection manager is released before the error is rethrown; other runtime
         // exceptions skip this release.
         throw pe;
         }
     }

  } 
}
