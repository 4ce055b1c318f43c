/*
 * Runs the device side of a job protocol with a management server: it posts form-encoded
 * client-state messages over HTTP, reads one command back per response, and queues the resulting
 * work as Job objects. connectServer drives the exchange: post writes the request,
 * readStatusLines, readHeaderLines and readBody parse the reply, and dispatch turns each command
 * into a queued job plus the parameters of the next request. requestingJob receives a job's ID,
 * category, command and attributes and runs the matching exe_ method, which records its outcome in
 * the shared statusCode and statusLevel fields and updates the checkpoint. scheduleJob has to come
 * first because it creates the checkpoint every later handler writes to, and startJob sets the job
 * ID the handlers queue under.
 */
package com.ibm.osg.service.deviceagent;

import com.ibm.pvc.dms.inventory.OSGiInventory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Keeps the parsing state of the last HTTP response in fields (length, range, type, file name, job
 * step), so handlers such as putFile rely on running right after the response whose headers they
 * read.
 */
public class Agent
{  private static final String copyrightString = "(C) Copyright Example Corp. 2000";

    static final String REQ_POST = "POST";
    static final String VERSION = "HTTP/1.1";
    static final String CRLF = "\r\n";

    static final String C_CLIENT_INFO = "informCltState";
    static final String C_PUTFILE = "putFile";
    static final String C_ENDJOB = "endJob";

    static final String P_CMD = "cmd";
    static final String P_DEVICE_NAME = "DEVICE_NAME";
    static final String P_DEVICEID = "UniqueIDWithinDCM";
    static final String P_DMSURL = "DMSURL";
    static final String P_AGENT_NAME = "DeviceClassShortName";
    static final String P_CONNSTATE = "connState";
    /**
     * Connection states sent as connState; only CONNSTATE_CONNECTED is passed by the request
     * builders in this class.
     */
    static final int CONNSTATE_CONNECTED = 0;
    static final int CONNSTATE_ONLINE = 1;
    static final int CONNSTATE_DISCONNECTED = 2;
    static final String P_CONNINFO = "connInfo";
    static final String CONNINFO_PPP = "PPP/";
    static final String CONNINFO_TCPIP = "/TCPIP/";
    /**
     * Concatenation gives the single value "PPP//TCPIP/", sent unchanged with every client-state
     * message.
     */
    static final String connInfo = CONNINFO_PPP + CONNINFO_TCPIP;
    static final String P_CLTSTATE = "cltState";
    static final int CLTSTATE_IDLE = 0;
    static final int CLTSTATE_REQUESTINGJOB = 1;
    static final int CLTSTATE_COMPLETEJOB = 2;
    static final int CLTSTATE_CHECKJOB = 3;
    /**
     * Prefix for the three numbered state-info keys cltStateInfo_1 to cltStateInfo_3 built in
     * getInformCltStateParams.
     */
    static final String P_STATEINFO = "cltStateInfo_";
    static final int REQUESTINGJOB_REQUEST = 0;
    static final int REQUESTINGJOB_RECOVERY = 1;
    static final int REQUESTINGJOB_RECOVERY_NEXT = 2;
    static final String P_STATUSCODE = "statusCode";
    static final String P_STATUSLEVEL = "statusLevel";
    static final String P_JOBID = "jobID";

    static final String P_TIME = "time";
    static final String P_REBOOTFLAG = "rebootFlag";
    static final String P_SIZE = "size";
    static final String P_PACKAGENAME = "packageName";
    static final String P_COMPFLAG = "compFlag";
    static final String P_PROPNAME = "propName";
    static final String P_PROPVALUE = "propValue";
    static final String P_PROPDIR = "propDir";
    static final String P_TOTAL = "total";
    /**
     * Numbered from 1: propNameVals_1, propNameVals_2 and so on, up to the count given under
     * P_TOTAL, each holding one "name=value" pair.
     */
    static final String P_PROPNAMEVALS = "propNameVals_";
    static final String P_TARGETPATH = "targetPath";
    static final String P_RAWDATA = "rawData";
    static final String P_SRVURL = "srvURL";
    static final String P_COMMAND = "command";
    static final String P_BYTE = "byte";
    static final String P_ARGSTRINGS = "argumentStrings_";
    static final String P_EXECAREBOOT = "executeAfterReboot";
    static final String P_SCRIPT = "script";
    static final String P_PTLVER = "protocolVersion";
    /**
     * Numbered keys protocolVersions_1 and protocolVersions_2, sent with the idle state together
     * with their count under P_TOTALPTLVERS.
     */
    static final String P_PTLVERS = "protocolVersions_";
    static final String P_TOTALPTLVERS = "totalProtocolVersions";
    static final String SUPPORTEDVERSION1 = "RDMI1.1";
    static final String SUPPORTEDVERSION2 = "RDMI1.2";
    static final String P_JOBTYPE = "jobType";
    static final String P_MINIMUM = "maintenanceMode";
    static final String P_IMMEDIATE = "immediate";
    static final String P_INVENTORYRESULTS = "inventoryResults";

   
    static final String P_SERVICESANDPACKAGESRESULT = "servicesAndPackagesResult";
    static final String P_META_SELECTION = "meta_selection";
    static final String P_META_PKGNAME = "meta_pkgName";
    static final String P_META_PKGVER = "meta_pkgVer";
    static final String P_META_PKGDESC = "meta_pkgDesc";
    /**
     * Prefix of per-application keys formed as meta_app_ plus an index from 1 plus a suffix, for
     * example meta_app_1_name or meta_app_1_needSpace.
     */
    static final String P_META_APP = "meta_app_";
    static final String P_USERSELECTION = "userSelection_";

    static final String DMS__INV_SCAN_TYPE_PARM = "DMS__INV_SCAN_TYPE_PARM";
    static final String INVTYPE_HARDWARE = "hardware";
    static final String INVTYPE_SOFTWARE = "software";

    static final String HARDWARE_SCANNER = "hwscan";
    static final String SOFTWARE_SCANNER = "swscan";
    static final String SCANNER_DIR = ".";

    static final String INVRESULTS_TOP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    static final String INVRESULTS_OPEN = "<INVENTORY_RESULTS>\n";
    static final String INVRESULTS_CLOSE = "\n</INVENTORY_RESULTS>\n";

    static final String H_HOST = "Host:";
    static final String H_CONTENT_TYPE = "Content-Type:";
    static final String H_CONTENT_LENGTH = "Content-Length:";
    static final String H_CONTENT_RANGE = "Content-Range:";
    static final String H_ACCEPT_CHARSET = "Accept-Charset:";
    static final String H_ACCEPT_LANGUAGE = "Accept-Language:";
    static final String H_USER_AGENT = "User-Agent:";
    static final String H_CONNECTION = "Connection:";
    static final String H_AUTHORIZATION = "Authorization:";
    static final String H_PUTFILE_ATTR = "X-DMS-putFileAttribute:";
    static final String H_JOBSTEP = "X-DMS-JobStep:";

    static final String MIME_FORM_CONTENT = "application/x-www-form-urlencoded";
    static final String OCTET_STREAM = "application/octet-stream";
    static final String TEXT_PLAIN = "text/plain";

    static final String RESTPAGE_DIR = "f0/restpage";
    static final String RESTPAGE_DIR_SYM = "$sys.restpagedir$";

    static final int SELECTION_MODE_GUI_SELECTION = 0x01;
    static final int SELECTION_MODE_SELECT_ALL    = 0x02;
    static final int SELECTION_MODE_REJECT_ALL    = 0x03;

    static final int CATEGORY_scheduleJob = 0;
    static final int CATEGORY_endJob = 1;
    static final int CATEGORY_REBOOTSYSTEM = 3;
    static final int CATEGORY_updateAgent = 4;
    /**
     * CATEGORY_Job shares the value 11 with CATEGORY_executeCommand; hasJobs(-1) uses it as a
     * threshold, so categories 11 to 18 count as work jobs while 0, 1, 3 and 4 are control jobs
     * that it ignores.
     */
    static final int CATEGORY_Job = 11;
    static final int CATEGORY_executeCommand = 11;
    static final int CATEGORY_setProperty = 12;
    static final int CATEGORY_setProperties = 13;
    static final int CATEGORY_removeFile = 14;
    static final int CATEGORY_putFile = 16;
    static final int CATEGORY_doScript = 17;
    static final int CATEGORY_getInventory = 18;

    String deviceID;
    /**
     * Pending jobs kept in date order by putJob and read through synchronized methods; startJob
     * may replace the whole vector with the one restored from the checkpoint, so no other
     * reference to it should be cached.
     */
    Vector jobs = new Vector(0, 1);
    DeviceAgentProperties props;
    Dictionary cprops; 
    /**
     * Target of post and connect; setServer changes it, and a 606 response redirects it to a new
     * host and servlet while keeping the port.
     */
    String server_addr;
    int server_port;
    String servlet_name;

    /**
     * Address taken from the configured server URL in checkJob; connectServer switches back to it
     * once a job has completed and the queue is empty.
     */
    String dmd_server_addr;
    int dmd_server_port;
    String dmd_servlet_name;


    DeviceAgentSocket pvcsock = null;
    DataInputStream dis;
    DataOutputStream dos;

    DeviceAgentLog log;

    /**
     * Set by readHeaderLines for each response and consumed by readBody and putFile; contentLength
     * and contentRangeTotal are reset to 0 per response, the other fields keep their previous
     * value when a header is absent.
     */
    int contentLength;
    int contentRangeTotal;
    int contentRangeStart;
    int contentRangeEnd;
    String contentType;
    String fileName;
    String putFileAttr = null;
    String jobStep = null;

    boolean sslFlag;
    boolean jobCompleted = false;
    /**
     * Once set by a failed connect, post or partial download, connectServer stops looping; no
     * method in this class sets it back to false.
     */
    boolean terminated = false;
    boolean authRequired = false;
    boolean realmRequired = false;

    String authorization;
    Password pw = null;
    String resCode;
    /**
     * Key made of host, port, servlet and SSL flag that identifies the server the current
     * authorization state belongs to; a different key resets authRequired and realmRequired.
     */
    String WESserver = "";
    String supportVer;
    /**
     * Inventory XML built by exe_getInventory and attached once to the next completion message,
     * after which getCompleteJobParams clears it.
     */
    String invResults;

    /**
     * Completion flag from the endJob command; when it is 1 the completion is reported to the
     * server, and exe_executeCommand and rebootSystem persist the server location and status
     * first.
     */
    int compFlag = 0;
    BundleContext bc;
    /**
     * Job ID from the last startJob; every handler that queues work (setProperty, putFile,
     * executeCommand and others) tags its Job with it.
     */
    String jobIDofStartJob;

    BundleService bs;
    boolean rebootDoneFlag = false;
    CheckpointInfo checkpoint;
    ApplicationList appList = null;
    /**
     * Set once a reboot has been requested, so later rebootSystem calls on this instance do not
     * request it again.
     */
    boolean rebootConfirmationFlag = false;
    /**
     * Outcome of the last executed job step, written by the exe_ methods and sent by
     * getCompleteJobParams; immediate handlers copy it into their response and reset both to 0.
     */
    int statusCode = 0;
    int statusLevel = 0;

    /**
     * Platform encoding and language sent as Accept-Charset and Accept-Language; the constructor
     * fills defaults when either property is missing and maps some names.
     */
    String charset = System.getProperty("file.encoding");
    String language = System.getProperty("user.language");

    String agent = null;
    
    static final String PVCAGENT_KEY = "PvCAgent";
    /**
     * update.dat is deleted when the agent starts; requestingJob renames update.dat_temp, which
     * executeCommand appends to, into it before a reboot or agent update.
     */
    static final String executeFile = "update.dat";
    static final String executeFileTemp = "update.dat_temp";

    MinimumMode mm = null;

    Agent(BundleContext bc, BundleService bs, String deviceID, boolean sslFlag, DeviceAgentLog log)
        throws PvCException
    {
        this.bc = bc;
        this.bs = bs;
        this.deviceID = deviceID;
        this.sslFlag = sslFlag;
        this.log = log;
        mm = new MinimumMode(bs);
        props = new DeviceAgentProperties(bc, bs, this.log);
        // The Password object starts with the configured user ID; setAuthorization refreshes user,
        // password and realm on every challenge.
        pw = new Password(DefaultData.getUserID());

        (new File(executeFile)).delete();

        if (charset == null)
            charset = "CP850";
        if (language == null)
            language = "en";
        // Pairs of Java encoding name and standard charset name; the loop steps by two and
        // replaces a case-insensitive match with its partner, so the default "CP850" matches
        // "Cp850" and becomes the entry right after it, while an unlisted name is kept as is.
        String[] charset_conv = { "UTF8", "UTF-8",
                                  "ASCII", "US-ASCII",
                                  "Cp850", "IBM850",
                                  "ISO8859_1", "ISO-8859-1",
                                  "SJIS", "Shift_JIS",
                                  "EUC_JP", "EUC-JP" };
        for (int i = 0; i < charset_conv.length; i += 2)
            if (charset_conv[i].equalsIgnoreCase(charset)) {
                charset = charset_conv[i + 1];
                break;
            }

        // the postfix comes as "" for none, or with its leading dash
        if ("".equals(DefaultData.getUserAgentPostfix()))
            agent = "DMS-Agent-Iad/1.1";
        else
             agent = "DMS-Agent" + DefaultData.getUserAgentPostfix() + "/1.1";
    }

    /**
     * Opens a fresh connection, writes one POST with form-encoded params, reads the full reply and
     * closes again, so each exchange uses its own socket; any failure sets terminated and the
     * caller gets an empty or partial table.
     */
    Hashtable post(Hashtable params)
    {
        log.print(4, "post() params = " + params);

        connect();

        try {
            if (DefaultData.getProxyEnable() && !sslFlag) {
                dos.writeBytes(REQ_POST + " http://" + server_addr + ":" + server_port + this.servlet_name + " " + VERSION + CRLF);
                log.printhttp("HTTP [Request]:  " + REQ_POST + " http://" + server_addr + ":" + server_port + this.servlet_name + " " + VERSION);
            } else {
                dos.writeBytes(REQ_POST + " " + this.servlet_name + " " + VERSION + CRLF);
                log.printhttp("HTTP [Request]:  " + REQ_POST + " " + this.servlet_name + " " + VERSION);
            }
            dos.writeBytes(H_HOST + " " + server_addr + ":" + server_port + CRLF);
            log.printhttph("HTTP [Req] Head: " + H_HOST + " " + server_addr + ":" + server_port);
            dos.writeBytes(H_CONTENT_TYPE + " " + MIME_FORM_CONTENT + CRLF);
            log.printhttph("HTTP [Req] Head: " + H_CONTENT_TYPE + " " + MIME_FORM_CONTENT);
            // The body is encoded before the headers are written so that Content-Length matches
            // the exact byte count of the data that follows.
            byte[] encoded_data = WWWFormURLEncoded.encode(params);
            dos.writeBytes(H_CONTENT_LENGTH + " " + encoded_data.length + CRLF);
            log.printhttph("HTTP [Req] Head: " + H_CONTENT_LENGTH + " " + encoded_data.length);
            dos.writeBytes(H_ACCEPT_CHARSET + " " + this.charset + CRLF);
            log.printhttph("HTTP [Req] Head: " + H_ACCEPT_CHARSET + " " + this.charset);
            dos.writeBytes(H_ACCEPT_LANGUAGE + " " + this.language + CRLF);
            log.printhttph("HTTP [Req] Head: " + H_ACCEPT_LANGUAGE + " " + this.language);
            dos.writeBytes(H_USER_AGENT + " " + this.agent + CRLF);
            log.printhttph("HTTP [Req] Head: " + H_USER_AGENT + " " + this.agent);
            if (authRequired) {
                dos.writeBytes(H_AUTHORIZATION + " " + authorization + CRLF);
                // credentials are masked in the log
                log.printhttph("HTTP [Req] Head: " + H_AUTHORIZATION + " ********");
            }
            // The empty line ends the header block; the encoded body follows directly.
            dos.writeBytes(CRLF);
            dos.write(encoded_data);
            log.printhttpb("HTTP [Req] Body: " + (new String(encoded_data)));
            dos.flush();
        }
        catch (Exception e) {
            log.print(1, e);
            terminated = true;
        }

        // Stays empty if reading fails, which connectServer then treats like a reply without a
        // command.
        Hashtable resData = new Hashtable();
        try {
            // resCode holds the status code token, for example "401", which connectServer checks
            // for authentication and error handling.
            resCode = readStatusLines(dis);
            readHeaderLines(dis);
            resData = readBody(dis);
        }
        catch (Exception e) {
            log.print(1, e);
            terminated = true;
        }

        disconnect();

        return resData;
    }

    /**
     * Fills result with the fields of an informCltState message; cltStateInfo needs at least three
     * entries, sent as cltStateInfo_1 to cltStateInfo_3, and jobID may be an empty string but is
     * stored as given.
     */
    void getInformCltStateParams(Hashtable result, int connState, int cltState, String jobID, int[] cltStateInfo)
    {
        log.print(4, "getInformCltStateParams() params=" + result + " connState=" + connState + " cltState=" + cltState + " jobID=" + jobID);
        log.print(4, "cltStateInfo_1=" + cltStateInfo[0]);
        log.print(4, "cltStateInfo_2=" + cltStateInfo[1]);
        log.print(4, "cltStateInfo_3=" + cltStateInfo[2]);

        result.put(P_CMD, C_CLIENT_INFO);
        result.put(P_CONNSTATE, String.valueOf(connState));
        result.put(P_CONNINFO, connInfo);
        
        result.put(P_CLTSTATE, String.valueOf(cltState));
        result.put(P_JOBID, jobID);

        for (int i = 0; i < 3; i++)
            result.put(P_STATEINFO + (i + 1), String.valueOf(cltStateInfo[i]));

        // Only the idle message advertises the two supported protocol versions; scheduleJob later
        // rejects any job whose protocolVersion is neither of them.
        if (cltState == CLTSTATE_IDLE) {
            result.put(P_PTLVERS + "1", SUPPORTEDVERSION1);
            result.put(P_PTLVERS + "2", SUPPORTEDVERSION2);
            result.put(P_TOTALPTLVERS, "2");
        }
    }

    /**
     * Reads the first response line and returns its second token, so "HTTP/1.1 200 OK" yields
     * "200"; a closed stream raises IOException, which post turns into terminated.
     */
    String readStatusLines(DataInputStream dis)
        throws IOException
    {
        String line; 

        if ((line = readLine(dis)) == null) 
            throw new IOException();
        log.printhttp("HTTP [Response]: " + line);

        StringTokenizer st = new StringTokenizer(line);
        st.nextToken();
        return st.nextToken();
    }

    /**
     * Reads header lines up to the empty line and stores the ones this agent uses in fields;
     * header names are matched including the colon and case-insensitively, and the method returns
     * false once the headers end.
     */
    boolean readHeaderLines(DataInputStream dis)
        throws IOException
    {
        String line, buf;

        // Reset per response so an earlier download length or total cannot leak into a reply
        // without these headers.
        contentLength = 0;
        contentRangeTotal = 0;

        while (true) {           
            if ((line = readLine(dis)) == null) 
                throw new IOException();

            if (line.equals(""))
                return false;

            log.printhttph("HTTP [Res] Head: " + line);
            StringTokenizer st = new StringTokenizer(line);

            buf = st.nextToken();
            if (buf.equalsIgnoreCase(H_CONTENT_LENGTH)) {
                buf = st.nextToken();
                try{
                    if (buf != null)
                          contentLength = Integer.parseInt(buf);
                }
                catch (NumberFormatException e){
                    log.print(1, e);
                }
            }
            else if (buf.equalsIgnoreCase(H_CONTENT_RANGE)) {
                buf = st.nextToken();
                if (buf.equals("bytes")) {
                    // The range value is split on '-' and '/', so "bytes 2048-3071/8192" gives
                    // start 2048, end 3071 and total 8192.
                    StringTokenizer st2 = new StringTokenizer(st.nextToken(), "-/");
                    contentRangeStart = Integer.parseInt(st2.nextToken());
                    contentRangeEnd = Integer.parseInt(st2.nextToken());
                    contentRangeTotal = Integer.parseInt(st2.nextToken());
                }
            }
            else if (buf.equalsIgnoreCase(H_CONTENT_TYPE)) {
                // Takes everything after the colon; a parameter after ';' is treated as the file
                // name: quotes around it are stripped and the result passed through
                // WWWFormURLEncoded.decode, while contentType keeps only the part before ';'.
                int sp = line.indexOf(':');
                if (sp < 0)
                    throw new IOException();
                this.contentType = line.substring(sp + 1).trim();
                if ((sp = contentType.indexOf(';')) >= 0) {
                    String param = this.contentType.substring(sp + 1).trim();
                    this.contentType = this.contentType.substring(0, sp).trim();
                    this.fileName = param.substring(param.indexOf('=') + 1);
                    if (this.fileName.charAt(0) == '\"' && this.fileName.charAt(this.fileName.length() - 1) == '\"') {
                        this.fileName = this.fileName.substring(1, this.fileName.length() - 1);
                    }
                    byte[] b = this.fileName.getBytes();
                    this.fileName = WWWFormURLEncoded.decode(b, 0, b.length);
                }
            }
            else if (buf.equalsIgnoreCase(H_PUTFILE_ATTR)) {
                this.putFileAttr = st.nextToken();
            }
            else if (buf.equalsIgnoreCase(H_JOBSTEP)) {
                this.jobStep = st.nextToken();
            }
        }
    }

    /**
     * Chooses the body handling by content type: octet-stream becomes a putFile table holding raw
     * bytes, text/plain is split on '&' and '=', form content goes to WWWFormURLEncoded.decode,
     * and any other type is logged and returns an empty table.
     */
    Hashtable readBody(DataInputStream dis)
        throws IOException
    {
        byte[] data;
        Hashtable dataTable = new Hashtable();

        if (this.contentLength != 0) {
            if ((this.contentType).equals(OCTET_STREAM)) {
                data = new byte[this.contentLength];
                int len = 0;
                int BUFLEN = 10240;
                
                // Reads in blocks of at most 10240 bytes; a 25000-byte body takes blocks of 10240,
                // 10240 and 4520, and the loop also stops as soon as a read failure has been
                // marked.
                while (len < this.contentLength && dataTable.get(C_PUTFILE) == null) {
                      byte[] read = null;

                    if (this.contentLength - len >= BUFLEN) {
                        read = new byte[BUFLEN];
                    }
                    else {
                        read = new byte[this.contentLength - len];
                    }

                    try {
                        dis.readFully(read);
                        System.arraycopy(read, 0, data, len, read.length);
                        len += read.length;
                    }
                    catch (IOException e) {
                        log.print(1, e);
                        // The "partial" marker under the putFile key stays in the table after
                        // dispatch removes cmd, so putFile later sees it and sets terminated after
                        // saving what arrived.
                        dataTable.put(C_PUTFILE, "partial");
                    }
                }

                // Copies only the bytes actually received, so after a failed read the data ends at
                // the last complete block.
                byte[] data2 = new byte[len];

                System.arraycopy(data, 0, data2, 0, len);
                dataTable.put(P_CMD, C_PUTFILE);
                dataTable.put(P_BYTE, data2);
                return dataTable;
            }
            else {
                data = new byte[this.contentLength];
                dis.readFully(data);
                if ((this.contentType).equals(TEXT_PLAIN)) {
                    log.printhttpb("HTTP [Res] Body: " + (new String(data)));
                    // Pairs are split at the first '=' with no URL decoding, so "a=1&b=x=y" gives
                    // a to 1 and b to x=y.
                    StringTokenizer st = new StringTokenizer(new String(data), "&");
                    while (st.hasMoreTokens()) {
                        String buf = st.nextToken();
                        int sp = buf.indexOf('=');
                        dataTable.put(buf.substring(0, sp), buf.substring(sp + 1));
                    }
                    return dataTable;
                }
                else if ((this.contentType).equals(MIME_FORM_CONTENT)) {
                    log.printhttpb("HTTP [Res] Body: " + (new String(data)));
                    return WWWFormURLEncoded.decode(data);
                }
                else {
                    log.printhttpb("HTTP [Res] Body (others): [" + (new String(data)) + "]");
                    return dataTable;
                }
            }
        }
        else if ((this.contentType).equals(OCTET_STREAM)) {
            log.print(4, "Agent putFile length 0 error");
            throw new IOException("putFile length 0 error");
        }
        else
            return dataTable;
    }

    void setServer(String addr, int port, String servlet)
    {
        log.print(4, "setServer() addr=" + addr + " port=" + port + " servlet name=" + servlet);

        server_addr = addr;
        server_port = port;
        servlet_name = servlet;
    }

    /**
     * A URL without a port gets 443 when sslFlag is set and 80 otherwise, so sslFlag must be
     * decided before this call, as checkJob does.
     */
    void setServer(URL url)
    {
        log.print(4, "setServer(" + url + ")");

        this.server_addr = url.getHost();
        this.server_port = (url.getPort() == -1) ? (sslFlag ? 443 : 80) : url.getPort();
        this.servlet_name = url.getFile();
    }

    void setDMDServer(String addr, int port, String servlet)
    {
      log.print(4, "setDMDServer(" + addr + "," + port + "," + servlet+ ")");

      dmd_server_addr = addr;
      dmd_server_port = port;
      dmd_servlet_name = servlet;
     
    }

    void setDMDServer(URL url)
    {    
      log.print(4, "setDMDServer(" + url+ ")");

        
        dmd_server_addr = url.getHost();
        dmd_server_port = (url.getPort() == -1) ? (sslFlag ? 443 : 80) : url.getPort();
        dmd_servlet_name = url.getFile();
    }


    /**
     * Builds the socket through the configured proxy or directly, with sslFlag choosing the secure
     * variant; on failure it sets terminated and closes whatever was opened.
     */
    void connect()
    {
        log.print(4, "connect()");

        try {
            if (DefaultData.getProxyEnable()) {
                pvcsock = new DeviceAgentSocket(this.server_addr, this.server_port,
                                                DefaultData.getProxyAddress(),
                                                DefaultData.getProxyPort(), sslFlag);
            } else {
                pvcsock = new DeviceAgentSocket(this.server_addr, this.server_port, sslFlag);
            }
            dis = new DataInputStream(pvcsock.getInputStream());
            dos = new DataOutputStream(pvcsock.getOutputStream());
        }
        catch (Exception e) {
            log.print(1, e);
            terminated = true;
            disconnect();
        }
    }

    /**
     * Safe to call twice: the socket is set to null after closing and a null socket is skipped.
     */
    void disconnect() 
    {
        log.print(4, "disconnect()");

        try {
            if (pvcsock != null) {
                pvcsock.close();
                pvcsock = null;
            }
        }
        catch (Exception e) {
            log.print(1, e);
        }
    }

    /**
     * Builds a check-job message with all three state-info values 0 and an empty job ID.
     */
    void getCheckJobParams(Hashtable result)
    {
        log.print("getCheckJobParams() params=" + result);

        int[] cltStateInfo = new int[3];
        for (int i = 0; i < 3; i++)
            cltStateInfo[i] = 0;

        getInformCltStateParams(result, CONNSTATE_CONNECTED, CLTSTATE_CHECKJOB, "", cltStateInfo);
    }

    void getSendIdleStateParams(Hashtable result)
    {
        log.print(4, "getSendIdleStateParams() params=" + result);

        int[] cltStateInfo = new int[3];
        for (int i = 0; i < 3; i++)
            cltStateInfo[i] = 0;

        getInformCltStateParams(result, CONNSTATE_CONNECTED, CLTSTATE_IDLE, "", cltStateInfo);
    }

    void getRequestingJobParams(Hashtable result, String jobID)
    {
        log.print(4, "getRequestJobParams() params=" + result + " jobID=" + jobID);

        int[] cltStateInfo = new int[3];
        // Recovery is reported only when the checkpoint belongs to this job and still holds a
        // saved job list; the step and file offset from the checkpoint tell the server where to
        // resume.
        cltStateInfo[0] = (checkpoint.checkJobID(jobID) && checkpoint.getJobs() != null) ? REQUESTINGJOB_RECOVERY : REQUESTINGJOB_REQUEST;
        cltStateInfo[1] = checkpoint.getJobStep();
        cltStateInfo[2] = checkpoint.getFileOffset();
        // An offset of -1 during recovery becomes RECOVERY_NEXT with offset 0, so a checkpoint
        // with step 2 and offset -1 is sent as state info 2, 2, 0 instead of 1, 2, -1.
        if (cltStateInfo[2] == -1 && cltStateInfo[0] == REQUESTINGJOB_RECOVERY) {
            cltStateInfo[0] = REQUESTINGJOB_RECOVERY_NEXT;
            cltStateInfo[2] = 0;
        }

        getInformCltStateParams(result, CONNSTATE_CONNECTED, CLTSTATE_REQUESTINGJOB, jobID, cltStateInfo);
    }

    /**
     * Reports job completion with the accumulated statusCode and statusLevel as the first two
     * state-info values.
     */
    void getCompleteJobParams(Hashtable result, String jobID)
    {
        log.print(4, "getCompleteJobParams() params=" + result + " jobID=" + jobID);
        log.print("statusCode: " + statusCode);
        log.print("statusLevel: " + statusLevel);

        int[] cltStateInfo = new int[3];
        cltStateInfo[0] = statusCode;
        cltStateInfo[1] = statusLevel;
        cltStateInfo[2] = 0;

        getInformCltStateParams(result, CONNSTATE_CONNECTED, CLTSTATE_COMPLETEJOB, jobID, cltStateInfo);

        // Inventory results are sent with one completion only and cleared, so a later job does not
        // repeat them.
        if (invResults != null) {
            result.put(P_INVENTORYRESULTS, invResults);
            invResults = null;
        }
    }

    /**
     * Reads the configured server address, derives sslFlag from its scheme, points both the
     * working and the DMD server at it and starts a check-job exchange through connectServer.
     */
    void checkJob() throws PvCException
    {
        log.print(4, "checkJob()");

        String DMS_url = DefaultData.getServerAddress();
        if (DMS_url.regionMatches(true, 0, "https:", 0, 6)) {
            this.sslFlag = true;
            DMS_url = "http:" + DMS_url.substring(6);
        }
        else {
            this.sslFlag = false;
        }
       
        try {
            this.setServer(new URL(DMS_url));
            this.setDMDServer(new URL(DMS_url));
        }
        catch (MalformedURLException e) {
            log.print(1, e);
        }

        Hashtable result = new Hashtable();
        getCheckJobParams(result);

        connectServer(result);
    }

    /**
     * Runs one queued job by category: control jobs (endJob, reboot, agent update) decide whether
     * the job can finish now or must be requeued, work jobs call their exe_ method, and any other
     * category sends a requesting-job message to the server.
     */
    void requestingJob(String jobID, int category, String cmd, Hashtable attr) throws PvCException
    {
        log.print(4, "requestingJob() category=" + category + " cmd=" + cmd + " hash=" + attr);

        Hashtable result = new Hashtable();
        // This local hides the field of the same name: the field tells connectServer a job has
        // ended, while the local only controls the progress display and checkpoint removal at the
        // end of this method.
        boolean jobCompleted = false;

        switch (category) {
            case CATEGORY_endJob : 
                // endJob completes only when no work job, reboot or agent update is still queued;
                // otherwise it is requeued behind them and tried again later.
                if ((hasJobs(-1) == -1) && (hasJobs(CATEGORY_REBOOTSYSTEM) == -1) && (hasJobs(CATEGORY_updateAgent) == -1)) {
                    this.jobCompleted = true;
                    bs.jobNotify(true, C_ENDJOB);
                    if(mm.checkMinimum()) {
			bs.jobNotify(false, "minimumMode");
		    }
		    mm.clear();
                    jobCompleted = true;
                }
                else {
                    putJob(new Job(jobID, category, "NOW", cmd));
                    return;
                }

                // Without a completion flag of 1 the job ends locally, with the progress display
                // and checkpoint removal, and no completion message is sent.
                if (compFlag != 1) {
                    if (appList != null) {
                        appList.setProgress(3);
                        bs.progressDisplay(appList);
                    }
                    else {
                	bs.progressDisplay(3);
                    }
                    if(checkpoint != null)
                        checkpoint.deleteInfo();
                    return;
                }

                getCompleteJobParams(result, jobID);
                
                break;

            case CATEGORY_REBOOTSYSTEM :
            case CATEGORY_updateAgent :
                // Reboot and update wait until endJob is queued and no work job remains; otherwise
                // they are requeued.
                if (hasJobs(CATEGORY_endJob) == -1 || ((hasJobs(-1) == -1) == false)) {
                    putJob(new Job(jobID, category, "NOW", cmd));
                    return;
                }

                bs.jobNotify(true, C_ENDJOB);
                (new File(executeFileTemp)).renameTo(new File(executeFile));
                // The command list collected in update.dat_temp is moved to update.dat just before
                // rebootSystem, which may exit the process.
                try {
                    this.rebootDoneFlag = false;
                    rebootSystem(jobID, category, cmd);

                    // rebootDoneFlag means the reboot or update went ahead, so the remaining queue
                    // is dropped; otherwise the job is requeued.
                    if (this.rebootDoneFlag == true) {
                        jobs.removeAllElements();
                    }
                    else {
                        putJob(new Job(jobID, category, "NOW", cmd));
                    }
                    return;
                }
                catch (BundleException e) {
                    // A failed agent update becomes status 409 at level 2, the queue is cleared
                    // and only an endJob remains, so the failure is reported on completion.
                    log.print(1, e);
                    statusCode = 409;
                    statusLevel = 2;
                    jobs.removeAllElements();
                    putJob(new Job(jobID, CATEGORY_endJob, "NOW", null));
                    return;
                }

            // A result level of 2 cancels all remaining jobs and queues an endJob so the error is
            // reported right away; the same rule is applied to putFile and doScript below.
            case CATEGORY_executeCommand : 
                if(exe_executeCommand(jobID, cmd) == 2) {
                    jobs.removeAllElements();
                    putJob(new Job(jobID, CATEGORY_endJob, "NOW", null));
                }
                return;

            case CATEGORY_setProperty : 
                exe_setProperty(attr);
                return;

            case CATEGORY_setProperties : 
                exe_setProperties(attr);
                return;

            case CATEGORY_removeFile : 
                exe_removeFile(cmd);
                return;

            case CATEGORY_putFile : 
                if(exe_putFile(cmd, attr) ==2) {
                    jobs.removeAllElements();
                    putJob(new Job(jobID, CATEGORY_endJob, "NOW", null));
                }
                return;

            case CATEGORY_doScript : 
                if(exe_doScript(cmd) ==2) {
                    jobs.removeAllElements();
                    putJob(new Job(jobID, CATEGORY_endJob, "NOW", null));
                }
                return;
            case CATEGORY_getInventory : 
               
                exe_getInventory(attr);
                return;
       
            default : 
                getRequestingJobParams(result, jobID);
                break;
        }

        connectServer(result);

        // Set only by the endJob path, after the completion message has been sent through
        // connectServer.
        if (jobCompleted == true) {
            if (appList != null) {
                appList.setProgress(3);
                bs.progressDisplay(appList);
            }
            else {
                bs.progressDisplay(3);
            }
            checkpoint.deleteInfo();
        }
    }

    /**
     * Inserts before the first job whose date is later, so jobs with equal dates keep arrival
     * order; with queued dates T1 and T3, a new T2 lands at index 1.
     */
    synchronized void putJob(Job job)
    {
        log.print(4, "putJob() job=" + job);

        int i;
        for (i = 0; i < jobs.size(); i++) {
            Job presentJob = (Job)jobs.elementAt(i);
            if (job.getDate().before(presentJob.getDate()))
                break;
        }
        jobs.insertElementAt(job, i);
    }

    synchronized Job getJob()
    {
        log.print(4, "getJob()");
        return getJob(0);
    }

    /**
     * Removes and returns the job at index i; an index outside the queue raises
     * ArrayIndexOutOfBoundsException.
     */
    synchronized Job getJob(int i)
    {
        log.print(4, "getJob jobindex=" + i);

        Job job = (Job)jobs.elementAt(i);
        jobs.removeElementAt(i);
        return job;
    }

    synchronized boolean hasJobs()
    {
        return !(jobs.size() == 0);
    }

    /**
     * Returns the index of the first queued job of the given category, or -1; with -1 as argument
     * it instead finds the first work job, one with category 11 or higher.
     */
    synchronized int hasJobs(int category)
    {
        log.print(4, "hasJobs category=" + category);

        if (category == -1) {
            for (int i = 0; i < jobs.size(); i++) {
                Job job = (Job)jobs.elementAt(i);
                int cat = job.getCategory();
                if (cat >= CATEGORY_Job)
                    return i;
            }
        }
        else {
            for (int i = 0; i < jobs.size(); i++) {
                Job job = (Job)jobs.elementAt(i);
                if (job.getCategory() == category)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Repeats request and response until the server sends no command: each pass posts result,
     * handles 401 and 404, optionally follows a 606 redirect, and otherwise uses dispatch to build
     * the next request from the received command.
     */
    void connectServer(Hashtable result)
        throws PvCException
    {
        log.print(4, "connectServer() params=" + result);

        boolean challenged;

        while (true) {
            if (terminated)
                break;

            result.put(P_DEVICE_NAME, this.deviceID);

            challenged = false;
            boolean continued = true;
    
            Hashtable resData = null;
            // A change of host, port, servlet or SSL mode drops the authorization state, so
            // credentials for one server are not sent to another.
            if (!WESserver.equals(this.server_addr + this.server_port + 
                                  this.servlet_name + (sslFlag ? "true" : "false"))) {
                authRequired = false;
                realmRequired = false;
                WESserver = this.server_addr + this.server_port + this.servlet_name + (sslFlag ? "true" : "false");
            }

            // Retries the same request while the server answers 401 and setAuthorization still
            // produces a credential to try; 404 aborts the whole exchange with PvCException.
            do {
                resData = post(result);
                if (terminated)
                    break;
                if (resCode.equals("401")) {
                    continued = setAuthorization();
                    challenged = true;
                }
                else if (resCode.equals("404"))
                    throw new PvCException("Invalid state rc = " + resCode);
            } while (resCode.equals("401") && continued == true);

            if (terminated)
                return;

            if (continued == false) {
                log.print(1, "New password is required, but no new one, challenge is canceled");
                return;
            }

            // After a challenge the exchange continues only inside the polling window, computed as
            // minutes since midnight; with start 1320 and end 360 the window wraps past midnight,
            // so 1400 and 300 are inside while 600 is outside and ends the exchange; equal start
            // and end means always.
            if (challenged) {
                int startTime = DefaultData.getPollingStartTime();
                int endTime = DefaultData.getPollingEndTime();
                Calendar calendar = new GregorianCalendar();
                int time = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
                if (!((startTime < endTime) && (startTime <= time) && (time <= endTime)) &&
                    !((startTime > endTime) && ((startTime <= time) || (time <= endTime))) &&
                    !(startTime == endTime)) {
                    log.print(2, "Out of polling window, no polling now");
                    return;
                }
            }

            // These local strings hide the int fields of the same names; only the values from the
            // response are read here.
            String statusCode = (String)resData.get(P_STATUSCODE);
            String statusLevel = (String)resData.get(P_STATUSLEVEL);

            if (statusCode != null)
                log.print(4, "statusCode: " + statusCode);

            if (statusLevel != null)
                log.print(4, "statusLevel: " + statusLevel);

            // With status code 606 the agent takes host and servlet from srvURL, rewriting https
            // to http like checkJob, and answers with an idle message that carries the services
            // and packages inventory.
            if (statusCode != null && Integer.parseInt(statusCode) == 606) {
                String dmd_url = (String)resData.get(P_SRVURL);

                if (dmd_url.regionMatches(true, 0, "https:", 0, 6))
                    dmd_url = "http:" + dmd_url.substring(6);

		int dmd_port = server_port;

		try {
		  this.setServer(new URL(dmd_url));
		}
		catch (MalformedURLException e) {
		  log.print(1, e);
		}

		// keep the port in use; only host and servlet come from the new URL
		server_port = dmd_port;


                result = new Hashtable();
                result.put(P_SERVICESANDPACKAGESRESULT, OSGiInventory.getServicesAndPackages(bc));
                getSendIdleStateParams(result);
            }
            else if (resData.get(P_CMD) == null) {
                if (!hasJobs() && jobCompleted) {
		  // switch back to the server address taken from the DMD
		  setServer(dmd_server_addr,dmd_server_port, dmd_servlet_name);
                    jobCompleted = false;
                }
                return;
            }
            else {
                // dispatch consumes the command and returns the parameters of the next request,
                // which the next pass posts.
                result = dispatch(resData);
            }
        } 
    }

    /**
     * Builds a Basic Authorization header and returns false when the challenge cannot continue:
     * the first challenge on a server uses the plain user ID, the second adds "@" and the realm,
     * and a third, or a missing password, sets status 1 so connectServer gives up.
     */
    boolean setAuthorization()
    {
        log.print(4, "setAuthorization() [challenge]");

        pw.setUserid(DefaultData.getUserID());
        pw.setPassword(DefaultData.getPassword());
        pw.setRealmName(DefaultData.getRealmName());

        pw.setStatus(0);
        if (pw.getPassword() == null || realmRequired == true) {
            pw.setStatus(1);
            realmRequired = false;
        }
        else if (authRequired) {
            realmRequired = true;
        }
        String userid = "";
        if (realmRequired) {
            userid = pw.getUserid() + "@" + DefaultData.getRealmName();
        }
        else {
            userid = pw.getUserid();
        }
        authorization = "Basic " + Base64Encoding.encode(userid + ":" + pw.getPassword());
        authRequired =true;

        return (pw.getStatus() == 0) ? true : false;
    }

    /**
     * Removes cmd from params and calls the handler, which fills res with its status; res starts
     * with code and level "0", a missing cmd yields a check-job request, an empty cmd yields null,
     * and an unknown cmd is answered with 502 at level 2.
     */
    Hashtable dispatch(Hashtable params)
    {
        log.print(4, "dispatch() params=" + params);

        String cmd = (String)params.remove(P_CMD);

        if (cmd == null) {
            Hashtable result = new Hashtable();
            getCheckJobParams(result);
            return result;
        }
        if (cmd.length() == 0) {
            return null;
        }

        Hashtable res = new Hashtable();
        res.put(P_STATUSCODE, "0");
        res.put(P_STATUSLEVEL, "0");

        if (cmd.equals("setProperty")) {
            setProperty(params, res);
        }
        else if (cmd.equals("setProperties")) {
            setProperties(params, res);
        }
        else if (cmd.equals("removeFile")) {
	    
            removeFile(params, res);
        }
        else if (cmd.equals("scheduleJob")) {
            scheduleJob(params, res);
        }
        else if (cmd.equals("startJob")) {
            startJob(params, res);
        }
        else if (cmd.equals("endJob")) {
            endJob(params, res);
        }
        else if (cmd.equals("putFile")) {
            putFile(params, res);
        }
       
        else if (cmd.equals("executeCommand")) {
            executeCommand(params, res);
        }
	
        else if (cmd.equals("doScript")) {
            doScript(params, res);
        }
        else if (cmd.equals("terminateJob")) {
            terminateJob(params, res);
        }
        else if (cmd.equals("getInventory")) {
            getInventory(params, res);
        }
        else {
            log.print(2, "Specified command ["+ cmd + "] is not supported.");
            res.put(P_STATUSCODE, "502");
            res.put(P_STATUSLEVEL, "2");
        }
        return res;
    }

    /**
     * Only queues the work under the current job ID and records the queue and job step in the
     * checkpoint; exe_setProperty performs it when the job is run.
     */
    synchronized void setProperty(Hashtable params, Hashtable res)
    {
        log.print(4, "setProperty() params=" + params + " res=" + res);

        putJob(new Job(this.jobIDofStartJob, CATEGORY_setProperty, "NOW", "", params));
        this.checkpoint.updateInfo(jobs, jobStep);
    }

    synchronized void exe_setProperty(Hashtable params)
    {
        log.print(4, "exe_setProperty() params=" + params);

        String propertyName = (String)params.get(P_PROPNAME);
        String propertyValue = (String)params.get(P_PROPVALUE);

        // The native configuration is tried first; only when it does not take the property is it
        // passed to DeviceAgentProperties.
        if(!bs.setNativeConfiguration(propertyName, propertyValue)) {
            Hashtable smfprops = new Hashtable();
            smfprops.put(propertyName, propertyValue);
            props.processMSProperties(smfprops);
        }

        log.print("propName: " + propertyName + " propValue: " + propertyValue);
        checkpoint.updateInfo(jobs, null);
    }

    synchronized void setProperties(Hashtable params, Hashtable res)
    {
        log.print(4, "setProperties() params=" + params + " res=" + res);

        putJob(new Job(this.jobIDofStartJob, CATEGORY_setProperties, "NOW", "", params));
        this.checkpoint.updateInfo(jobs, jobStep);
    }

    synchronized void exe_setProperties(Hashtable params)
    {
        log.print(4, "[exe_setProperties] params=" + params);

        bs.jobNotify(true, "setProperties");

        String totalStr = (String)params.get(P_TOTAL);
        int total = 0;
        if (totalStr != null)
            total = Integer.parseInt(totalStr);
        
        log.print(4, "total: " + total);

        Hashtable smfprops = null;

        // Each entry is split at its first '=', so "a=b=c" sets a to "b=c"; without a total no
        // entry is processed.
        for (int i = 0; i < total; i++) {
            String propRaw = (String)params.get(P_PROPNAMEVALS + String.valueOf(i + 1));
            int eqIndex = propRaw.indexOf('=');
            String propertyName  = propRaw.substring(0, eqIndex);
            String propertyValue = propRaw.substring(eqIndex + 1);
            if(!bs.setNativeConfiguration(propertyName, propertyValue)) {
                // only properties not handled by the native configuration
                // are handed over to DeviceAgentProperties
                if(smfprops == null) {
                    smfprops = new Hashtable();
                }
                log.print(4, "add to hash: propName = " + propertyName + " propValue = " + propertyValue);
                smfprops.put(propertyName, propertyValue);
            }
            
            log.print(4, "propNameVals[" + i + "]: " + propRaw);
        }

        log.print(4, "smfprops.size = " + (smfprops == null ? 0 : smfprops.size()));
        if(smfprops != null && smfprops.size() > 0) {
            props.processMSProperties(smfprops);
        }

        checkpoint.updateInfo(jobs, null);
    }

    synchronized void getInventory(Hashtable params, Hashtable res)
    {
        log.print("getInventory params=" + params + " res=" + res);

        putJob(new Job(this.jobIDofStartJob, CATEGORY_getInventory, "NOW", "", params));
        this.checkpoint.updateInfo(jobs, jobStep);
    }

    /**
     * Builds the inventory XML into invResults for the next completion message; the scan type
     * string chooses hardware and software, and a missing or unmatched value scans all types with
     * status 800 or 801 at level 0.
     */
    synchronized void exe_getInventory(Hashtable params)
    {
        log.print("exe_getInventory params=" + params);
       
        boolean doAll = true;
        boolean doHwScan = false;
        boolean doSwScan = false;
         String hwscanResult = "";
        String swscanResult = "";

        // obtain choice of scan type from params, if any
        String chooseScanType = (String)params.get(DMS__INV_SCAN_TYPE_PARM);
        // Matching is by substring after lowercasing, so "Hardware,Software" selects both and "SW"
        // selects neither.
        if (chooseScanType != null && !chooseScanType.equals("")) {
            log.print("scantype = " + chooseScanType);
            chooseScanType = chooseScanType.toLowerCase();
            doHwScan = (chooseScanType.indexOf(INVTYPE_HARDWARE) >= 0);
            doSwScan = (chooseScanType.indexOf(INVTYPE_SOFTWARE) >= 0);
        
            if (( !doHwScan ) && ( !doSwScan ) ) {
                log.print(2, "No valid scantypes given, so all types will be scanned");
                statusCode = 801;
                statusLevel = 0;
            }
            else {
                doAll = false;
            }
        }
        else {
            log.print("No scantype indicated, so all types will be scanned");
            statusCode = 800;
            statusLevel = 0;
        }
        // collect software inventory if doAll is set or doSwScan is set
         if (doAll || doSwScan) {
            swscanResult = OSGiInventory.doInventory(bc);
        }  

        // combine all scan results for the server
        invResults = INVRESULTS_TOP + INVRESULTS_OPEN +
                hwscanResult + swscanResult +
                INVRESULTS_CLOSE;
        // Stores the queue with no job step once the step is done, as the other exe_ methods do.
        checkpoint.updateInfo(jobs, null);
       
    }

    // calls swscan or hwscan, and returns accumulated scan output.
    String callInvScanner(String scannerName) {

        // Runs the scanner from the current directory and joins its output lines without
        // separators; empty output sets 802 at level 1 only if no status was set before, and any
        // exception sets 803 at level 2.
        StringBuffer scannerResult = new StringBuffer();  
        String scannerCmd = SCANNER_DIR + "/" + scannerName; 

        try {
            log.print("calling Scanner '" + scannerCmd + "'...");
            Process p = Runtime.getRuntime().exec(scannerCmd);
            BufferedReader outStream = new BufferedReader(new InputStreamReader(p.getInputStream(), "ISO8859_1"));
              String inputBuffer = null;

            while ((inputBuffer = outStream.readLine()) != null) {
                scannerResult.append(inputBuffer);
            }
            log.print("done scanning.");

            if (scannerResult.length() == 0) {
                log.print(2,"  Scanner '" + scannerCmd + "' returned empty result string");
                if (0 == statusCode) {
                    statusCode = 802;
                    statusLevel = 1; // warning
                }
            }
        } 
        catch (Exception e) {
            log.print("*** Caught exception while scanning.\nException: " + e.toString());
            statusCode = 803;
            statusLevel = 2; // error
        }
        return scannerResult.toString();
    }

  
    /**
     * Queues a removeFile job with the target path from the request; the deletion happens in
     * exe_removeFile.
     */
    synchronized void removeFile(Hashtable params, Hashtable res)
    {
        log.print(4, "removeFile()");

        String targetPath = (String)params.get(P_TARGETPATH);
        log.print(4, "targetPath: " + targetPath);

        putJob(new Job(this.jobIDofStartJob, CATEGORY_removeFile, "NOW", targetPath));
        checkpoint.updateInfo(jobs, jobStep);
    }

    synchronized void exe_removeFile(String targetPath)
    {
        log.print(4, "exe_removeFile()");

        bs.jobNotify(true, "removeFile");

        log.print("  targetPath: " + targetPath);
        boolean ret = false;

        try {
            if (targetPath.endsWith("/*")) {
                targetPath = targetPath.substring(0, targetPath.length() - 2);
                File directory = new File(targetPath);

                String[] fileList = directory.list();
                // A path that is not a directory gives null from list(), and the resulting
                // exception is caught below as status 400.
                for (int i = 0; i < fileList.length; i++)
                    ret = rm(new File(directory, fileList[i]));
            }
            else
                ret = rm(new File(targetPath));

            if (ret != true)
                statusCode = 406;
        }
        catch (Exception e) {
            log.print(1, e);
            statusCode = 400;
        }

        checkpoint.updateInfo(jobs, null);
    }

    /**
     * Checks and sets up a new job: it resets job state, checks the protocol version, handles
     * reboot and maintenance flags, creates the checkpoint, resolves the package selection or
     * size, checks free space and finally queues the scheduleJob entry; any failure writes its
     * code into res and returns early.
     */
    synchronized void scheduleJob(Hashtable params, Hashtable res)
    {
        log.print(4, "scheduleJob()");

        this.jobCompleted = false;
        compFlag = 0;
        statusCode = 0;
        statusLevel = 0;

        supportVer = (String)params.get(P_PTLVER);

        // Only the two versions advertised in the idle message are accepted; anything else answers
        // 607 at level 2 and marks the job as completed.
        if ((supportVer == null) || !((SUPPORTEDVERSION1.equals(supportVer)) || (SUPPORTEDVERSION2.equals(supportVer)))) {
            res.put(P_STATUSCODE, "607");
            res.put(P_STATUSLEVEL, "2");
            this.jobCompleted = true;
            log.print(2, "Invalid protocol version: " + supportVer);
            return;
        }

        String jobID = (String)params.get(P_JOBID);
        String time = (String)params.get(P_TIME);
        String mataSelect = (String)params.get(P_META_SELECTION);
	
	String jobType = (String)params.get(P_JOBTYPE);

        String rebootFlag = (String)params.get(P_REBOOTFLAG);
        String maintFlag = (String)params.get(P_MINIMUM);   //minimumMode

        // A reboot job is queued at once, so it is present before the job body arrives.
        if (rebootFlag != null && rebootFlag.equals("1")) {
            putJob(new Job(jobID, CATEGORY_REBOOTSYSTEM, "NOW", "scheduleJob"));
        }

        log.print(4, "jobID: " + jobID);
        log.print(4, "rebootFlag: " + rebootFlag);
        log.print(4, "time: " + time);
        log.print(4, "mata_selection: " + mataSelect);
        log.print(4, "protocolVersion: " + supportVer);
        log.print(4, "jobType: " + jobType);
        log.print(4, "maintenanceMode: " +  maintFlag);
	// Maintenance mode may reject the job; any level other than "0" in res ends scheduling here.
	res = mm.setMinimum(res, "1".equals(maintFlag));

       if (!"0".equals((String)res.get(P_STATUSLEVEL))) {     // error
            return;
        }

        // The checkpoint variant depends on the version: true only for the later protocol version
        // with a job type other than "3".
        if ((SUPPORTEDVERSION2.equals(supportVer)) && !"3".equals(jobType)) {
            checkpoint = new CheckpointInfo(true, mm.checkMinimum());
        }
        else {
            checkpoint = new CheckpointInfo(false, mm.checkMinimum());
        }
        if (checkpoint.checkJobID(jobID) == false) {
            checkpoint.deleteInfo();
        }

        // Notify that a new job is being scheduled.
        bs.jobNotify(true, "scheduleJob:" + jobType);

        int size = 0;
        if (mataSelect != null) {
            ApplicationObject app;
            ApplicationList appList_temp = null;

            // A saved application list is reused only when the checkpoint belongs to this job and
            // the saved selection result is 0; otherwise the list is rebuilt from the request and
            // the selection is run again.
            if (checkpoint.checkJobID(jobID) == false 
                || (appList_temp = (ApplicationList)checkpoint.loadApps()) == null
                || appList_temp.getPackageSelectionResult() != 0) {
                checkpoint.deleteInfo();

                int selectionMode = Integer.parseInt(mataSelect);

                int appListNum = 0;
                // Counts consecutive applications until a name key is missing, so names for 1 and
                // 2 without one for 3 give appListNum 2.
                while (((String)params.get(P_META_APP + String.valueOf(appListNum + 1) + "_name")) != null)
                    appListNum++;

                this.appList = new ApplicationList(selectionMode,
                                                   (String)params.get(P_META_PKGNAME),
                                                   (String)params.get(P_META_PKGVER),
                                                   (String)params.get(P_META_PKGDESC),
                                                   appListNum, log, bs);

                for (int i = 1; i <= appListNum; i++) {
                    app = new ApplicationObject(i,
                                                (String)params.get(P_META_APP + String.valueOf(i) + "_name"),
                                                (String)params.get(P_META_APP + String.valueOf(i) + "_version"),
                                                (String)params.get(P_META_APP + String.valueOf(i) + "_description"),
                                                (Integer.parseInt((String)params.get(P_META_APP + String.valueOf(i) + "_selectionDisable"))),
                                                (Integer.parseInt((String)params.get(P_META_APP + String.valueOf(i) + "_needSpace"))),
                                                log);

                    appList.append(app);
                }

                appList.traceContent();
                appList = appList.doPackageSelection();
                appList.traceContent();
            }
            else {
                appList = appList_temp;
            }

            // Result 0 lists each selected application index as userSelection_1, userSelection_2
            // and so on; 1 answers 506 at level 2, while 2 and 3 answer 505 at level 1, and each
            // of these marks the job completed.
            switch(appList.getPackageSelectionResult()) {
                case 0 :
                    int reqIndex = 1;
                    appList.numNextObj = 0;
                    while ((app = appList.getNextSelectedObject()) != null) {
                        res.put(P_USERSELECTION + String.valueOf(reqIndex++), String.valueOf(app.getApplicationIndex()));
                        // Needed space is rounded up to whole thousands before summing, so 1500
                        // and 200 add 2 and 1 for a total of 3.
                        size += (app.getNeedSpace() + 999) / 1000;
                    }
                    break;

                case 1 :
                    res.put(P_STATUSCODE, "506");
                    res.put(P_STATUSLEVEL, "2");
                    this.jobCompleted = true;
                    log.print(2, "Meta file rejected");
                    return;

                case 2 :
                    res.put(P_STATUSCODE, "505");
                    res.put(P_STATUSLEVEL, "1");
                    this.jobCompleted = true;
                    log.print(2, "Meta file delayed");
                    return;

                case 3 :
                    res.put(P_STATUSCODE, "505");
                    res.put(P_STATUSLEVEL, "1");
                    this.jobCompleted = true;
                    log.print(2, "Meta file timeout");
                    return;

                default :
                    log.print(2, "Invalid package selection result: " + appList.getPackageSelectionResult());
                    return;
            }
        }
        else {
            String sizeStr = (String)params.get(P_SIZE);
            if (sizeStr == null)
                sizeStr = "0";
            size = Integer.parseInt(sizeStr);
            String packageName = (String)params.get(P_PACKAGENAME);
            log.print(4, "size: " + size);
            log.print(4, "packageName: " + packageName);
            this.appList = null;

            // The single package size is rounded up the same way, so 2001 becomes 3 and 0 stays 0.
            size = (size + 999) / 1000;
        }

        // The rounded size is compared with bs.getFreeSpace(), which the log line treats as kB;
        // too little space answers 403 at level 2.
        if (size > bs.getFreeSpace()) {
            res.put(P_STATUSCODE, "403");
            res.put(P_STATUSLEVEL, "2");
            log.print(2, "Applications are too large to install (size:" + size + "kB > free:" + bs.getFreeSpace() + "kB)");
            return;
        }

       // A maintenance-mode confirmation that fails clears the queue, including any reboot job
       // added above.
       res = mm.confirmMinimum(res, "1".equals(maintFlag), bs);

        if (!"0".equals((String)res.get(P_STATUSLEVEL))) {     // error
            jobs.removeAllElements();
            return;
        }

        // Queued at the time given by the server; the time string is passed to Job unchanged.
        putJob(new Job(jobID, CATEGORY_scheduleJob, time, null));
        return;
    }

    /**
     * Begins execution of a scheduled job: it records its ID, shows progress step 2 and either
     * restores the queue from the checkpoint or starts a fresh checkpoint.
     */
    synchronized void startJob(Hashtable params, Hashtable res)
    {
        log.print(4, "startJob() params=" + params + " res=" + res);

        this.jobIDofStartJob = (String)params.get(P_JOBID);
        log.print(4, "jobID: " + this.jobIDofStartJob);

        if (appList != null) {
            appList.setProgress(2);
            bs.progressDisplay(appList);
        }
        else {
            bs.progressDisplay(2);
        }

        // The saved queue is restored only when the checkpoint belongs to this job, holds jobs and
        // the request's status level is "0".
        if (checkpoint.checkJobID(jobIDofStartJob) && checkpoint.getJobs() != null && "0".equals((String)params.get(P_STATUSLEVEL))) {
            jobs = (Vector)checkpoint.getJobs();
            try {
                // The saved endJob is removed because the server sends a new one; when none is
                // saved, hasJobs gives -1 and the resulting exception is ignored.
                jobs.removeElementAt(hasJobs(CATEGORY_endJob));
            }
            catch (ArrayIndexOutOfBoundsException e) {
            }
        } 
        else {
            checkpoint.initializeInfo(this.jobIDofStartJob);
            checkpoint.saveApps(appList);

        }
        
        if (mm.checkMinimum() == true) 
            (new CancelPanel(mm, bs)).start();
        
    }
    
    /**
     * Stores the completion flag used later by requestingJob and queues the endJob; in maintenance
     * mode it also sets mm.blocked.
     */
    synchronized void endJob(Hashtable params, Hashtable res)
    {
        log.print(4, "endJob() params=" + params + " res=" + res);
           
        String jobID = (String)params.get(P_JOBID);
        compFlag = Integer.parseInt((String)params.get(P_COMPFLAG));

        log.print(4, "jobID: " + jobID);
        log.print(4, "compFlag: " + compFlag);
	if (mm.checkMinimum() == true) {
	  mm.blocked = true;
	}
        putJob(new Job(jobID, CATEGORY_endJob, "NOW", null));
       
    }

    /**
     * Writes one received byte range into a temp file under the device ID directory, with
     * "absolute" or "relative" depending on the leading '/', and after the last range either
     * installs the file right away or queues a putFile job.
     */
    synchronized void putFile(Hashtable params, Hashtable res)
    {
        log.print(4, "putFile() params=" + params + " res=" + res);

        String fName = this.fileName;
        String targetPath = getTempPath(mm.checkMinimum()) + deviceID;
        String tempfile = targetPath;

        // For device ID "d1" outside maintenance mode, "/etc/a" is stored at "d1/absolute/etc/a"
        // and "b/c" at "d1/relative/b/c".
        if (fName.charAt(0) == '/')
            tempfile = tempfile + "/absolute" + fName;
        else
            tempfile = tempfile + "/relative/" + fName;

        (new File(tempfile.substring(0, tempfile.lastIndexOf("/")))).mkdirs();
        int rstart = this.contentRangeStart;
        int rtotal = this.contentRangeTotal;
        byte[] file = (byte[])params.get(P_BYTE);

        log.print(4, "targetPath: " + tempfile + "(" + rstart + "-" + (rstart + file.length - 1) + "/" + rtotal + ")");

        RandomAccessFile raf = null;
        BufferedOutputStream bos = null;
        try {
            raf = new RandomAccessFile(tempfile, "rw");
            // If the file length differs from the announced total, the file is rewritten as that
            // many spaces, so later ranges can be written at their offsets; any earlier ranges in
            // it are then lost.
            if (raf.length() != rtotal) {
                raf.close();
                bos = new BufferedOutputStream(new FileOutputStream(tempfile));
                for (int i = 0; i < rtotal; i++)
                    bos.write(' ');
                bos.close();
                raf = new RandomAccessFile(tempfile, "rw");
            }
            raf.seek(rstart);
            int size;
            int uuencodeMaxSize = 1024;
            // the first 1024 bytes of the file are stored bit-inverted
            if (rstart < uuencodeMaxSize) {
                // Bytes that fall below offset 1024 are inverted before writing: for a range
                // starting at 1000 with 500 bytes, only the first 24 are inverted; a range
                // starting at 1024 or later is written unchanged.
                if (rstart + file.length > uuencodeMaxSize) {
                    size = uuencodeMaxSize - rstart;
                }
                else {
                    size = file.length;
                }
                for(int i=0; i<size; i++) {
                    file[i] = (byte)~file[i];
                }
            }
            raf.write(file);
            raf.close();
            // The checkpoint keeps the end offset of this range, for example 1500 after bytes 1000
            // to 1499, which getRequestingJobParams reports when the job is resumed.
            checkpoint.updateInfo(jobs, jobStep, rstart + file.length);
        }
        catch (Exception e) {
            log.print(1, e);
            res.put(P_STATUSCODE, "402");
            res.put(P_STATUSLEVEL, "2");
            try {
                if (bos != null)
                    bos.close();
                if (raf != null)
                    raf.close();
            }
            catch (Exception e2) {
            }
            (new File(tempfile)).delete();
        }

        // Runs only when this range reaches the total and no error was recorded; the attributes
        // from the X-DMS-putFileAttribute header are decoded and cleared so they cannot apply to
        // the next file.
        if (rstart + file.length == rtotal && ((String)res.get(P_STATUSCODE)).equals("0")) {
            Hashtable putFileAttr = null;
            if (this.putFileAttr != null) {
                putFileAttr = WWWFormURLEncoded.decode(this.putFileAttr.getBytes());
                this.putFileAttr = null;
            }

            RandomAccessFile raf3 = null;
            try {
                raf3 = new RandomAccessFile(tempfile, "rw");
                if (raf3.length() > 0) {
                    int size;
                    int uuencodeMaxSize = 1024;
                    // Inverting the first min(1024, length) bytes once more restores them, since
                    // each was inverted once when its range was written.
                    byte[] buf = new byte[uuencodeMaxSize*2];
                    if (raf3.length() > uuencodeMaxSize)
                        size = uuencodeMaxSize;
                    else
                        size = (int)raf3.length();
                    raf3.seek(0);
                    readFullyRaf(buf, 0, size, raf3);
                    for(int i=0; i<size; i++) {
                        buf[i] = (byte)~buf[i];
                    }
                    raf3.seek(0);
                    raf3.write(buf, 0, size);
                    raf3.close();
                }
            }
            catch (Exception e) {
                log.print(1, "Error occurred in XORing downloaded file!");
                res.put(P_STATUSCODE, "402");
                res.put(P_STATUSLEVEL, "2");
                try {
                    if (raf3 != null)
                        raf3.close();
                }
                catch (Exception e2) {
                }
                (new File(tempfile)).delete();
            }

            // With immediate set to "1" the file is installed now and its result is answered
            // directly; the shared status is then reset so it does not reach the completion
            // message.
            if (putFileAttr != null && "1".equals((String)putFileAttr.get(P_IMMEDIATE))) {
                log.print(4, "immediate putFile");
                exe_putFile(tempfile, putFileAttr);
                res.put(P_STATUSCODE, Integer.toString(statusCode));
                res.put(P_STATUSLEVEL, Integer.toString(statusLevel));
                statusCode = 0;
                statusLevel = 0;
            }
            else {
                putJob(new Job(this.jobIDofStartJob, CATEGORY_putFile, "NOW", tempfile, putFileAttr));
            }
            checkpoint.updateInfo(jobs, jobStep);
        }

        // The "partial" marker from readBody means the connection broke during the download, so
        // the exchange stops after saving the received part.
        if (params.get(C_PUTFILE) != null) {
            terminated = true;
        }
    }

    /**
     * Moves a completed temp file to its real path and applies the optional permission and owner
     * attributes; it returns the status level, where 2 means failure and makes requestingJob
     * cancel the remaining jobs.
     */
    synchronized int exe_putFile(String tempFile, Hashtable attr)
    {
        log.print(4, "exe_putFile() temp=" + tempFile + " attr=" + attr);

        bs.jobNotify(true, C_PUTFILE);

        String targetPath;
        String tempPath = this.getTempPath(mm.checkMinimum());

        File src = new File(tempFile);

        // Both markers are 9 characters long, so "d1/absolute/etc/a" maps to "/etc/a" and
        // "d1/relative/b/c" to "./b/c".
        if (tempFile.startsWith(tempPath + deviceID + "/absolute")) {
            targetPath = tempFile.substring((tempPath + deviceID).length() + 9);
        }
        else if (tempFile.startsWith(tempPath + deviceID + "/relative")) {
            targetPath = "." + tempFile.substring((tempPath + deviceID).length() + 9);
        }
        else {
            statusCode = 402;
            statusLevel = 2;
            return statusLevel;
        }

        if (!src.exists()) {
            statusCode = 400;
            statusLevel = 2;
            log.print(2, "Temp file [" + tempFile + "] does not exist");
            return statusLevel;
        }
        File dest = new File(targetPath);
        log.print(4, "Copy from [" + tempFile + "] to [" + targetPath + "]");
        boolean ret = false, xret = false;

        // Any existing target is removed first and its parent directories are created, so the
        // rename below can succeed.
        dest.delete();

        (new File(targetPath.substring(0, targetPath.lastIndexOf("/")))).mkdirs();

        // A rename is tried first; if it fails, for example across file systems, the content is
        // copied with xcopy instead.
        if (src.renameTo(dest)) {
            ret = true;
        }
        else if ((xret = xcopy(src, dest)) == true) {
            ret = true;
        }

        if ((ret == false) && (xret == false)) {
            statusCode = 402;
            statusLevel = 2;
        }
        else if (attr != null && ((String)attr.get("aclType") == null || ((String)attr.get("aclType")).equals("UnixDefault"))) {
            Process p;
            String xattr;
            try {
                if ((xattr = (String)attr.get("aclValue")) != null) {
                    p = Runtime.getRuntime().exec(new String[] { "chmod", xattr, targetPath });
                    // The exit value of each tool becomes statusCode, so the last one run decides
                    // it, while statusLevel stays unchanged.
                    statusCode = p.waitFor();
                    log.print(4, "Done: chmod " + xattr + " " + targetPath);
                }
                if ((xattr = (String)attr.get("ownerID")) != null) {
                    p = Runtime.getRuntime().exec(new String[] { "chown", xattr, targetPath });
                    statusCode = p.waitFor();
                    log.print(4, "Done: chown " + xattr + " " + targetPath);
                }
                if ((xattr = (String)attr.get("ownerGroup")) != null) {
                    p = Runtime.getRuntime().exec(new String[] { "chgrp", xattr, targetPath });
                    statusCode = p.waitFor();
                    log.print(4, "Done: chgrp " + xattr + " " + targetPath);
                }
            }
            catch (Exception e) {
                // On Windows a failure to run these tools is only logged; elsewhere it sets 410 at
                // level 2.
                String os = System.getProperty("os.name");
                if (os.startsWith("Windows")) {
                    if ((xattr = (String)attr.get("aclValue")) != null) {
                        log.print(4, "Win: chmod " + xattr + " " + targetPath);
                    }
                    if ((xattr = (String)attr.get("ownerID")) != null) {
                        log.print(4, "Win: chown " + xattr + " " + targetPath);
                    }
                    if ((xattr = (String)attr.get("ownerGroup")) != null) {
                        log.print(4, "Win: chgrp " + xattr + " " + targetPath);
                    }
                }
                else {
                    log.print(e);
                    statusCode = 410;
                    statusLevel = 2;
                }
            }
        }

        if (statusLevel != 2)
            checkpoint.updateInfo(jobs, null);
        // The parent directories of the temp file are removed whether or not the install
        // succeeded.
        deleteTempPath(tempFile);

        return statusLevel;
    }

    /**
     * Builds the command line from command and the numbered argumentStrings_ entries, then runs it
     * now, schedules it for after a reboot, or queues it as an executeCommand job.
     */
    synchronized void executeCommand(Hashtable params, Hashtable res)
    {
        log.print(4, "executeCommand() params=" + params + " res=" + res);

        String cmd = (String)params.get(P_COMMAND);
        String totalStr = (String)params.get(P_TOTAL);
        int total = Integer.parseInt(totalStr);
        String execflag = (String)params.get(P_EXECAREBOOT);
        String immediate = (String)params.get(P_IMMEDIATE);

        log.print(4, "executeAfterReboot: " + execflag);
        log.print(4, "command: " + cmd);
        log.print(4, "param total: " + total);
        log.print(4, "immediate: " + immediate);

        StringBuffer fullCmd = new StringBuffer(cmd);
        for (int i = 0; i < total; i++) {
            String arg = (String)params.get(P_ARGSTRINGS + String.valueOf(i + 1));
            log.print(4, "args[" + i + "]: " + arg);
            fullCmd.append(" " + arg);
        }

        // Slashes become the platform separator, so "bin/run x" becomes "bin\run x" on Windows;
        // arguments are replaced too, since the whole joined line is converted.
        cmd = fullCmd.toString().replace('/', File.separatorChar);

        // immediate takes precedence over executeAfterReboot when both are "1".
        if ("1".equals(immediate)) {
            log.print(4, "immediate executeCommand");
            exe_executeCommand(this.jobIDofStartJob, cmd);
            res.put(P_STATUSCODE, Integer.toString(statusCode));
            res.put(P_STATUSLEVEL, Integer.toString(statusLevel));
            statusCode = 0;
            statusLevel = 0;
        }
        else if ("1".equals(execflag)) {
            putJob(new Job(this.jobIDofStartJob, CATEGORY_REBOOTSYSTEM, "NOW", "executeCommand"));

            OutputStreamWriter file = null;
            try{
                file = new FileWriter(executeFileTemp, true);
                // The length is the prefix "executeCommand=" of 15 characters plus the newline, so
                // "ls" writes 18 characters.
                file.write("executeCommand=" + cmd + "\n", 0, 16 + cmd.length());
                file.close();
                log.print(4, "[" + cmd + "] was written to " + executeFileTemp);
            } catch (IOException e) {
                try{
                    if (file != null)
                        file.close();
                } catch (IOException e2) {
                    log.print(1, e);
                }
            }
        }
        else {
            putJob(new Job(this.jobIDofStartJob, CATEGORY_executeCommand, "NOW", cmd));
        }

        checkpoint.updateInfo(jobs, jobStep);
    }

    /**
     * Runs one command, maps its exit code to status code and level and returns the level; with a
     * completion flag of 1 the server location and status are written to the "DeviceAgent"
     * dictionary while the command runs and removed afterwards.
     */
    synchronized int exe_executeCommand(String jobID, String cmd)
    {
        log.print(4, "exe_executeCommand() jobID: " + jobID + "cmd: " + cmd);

        bs.jobNotify(true, "executeCommand");

        if (compFlag == 1) {
            try {
                cprops = DefaultData.getDictionary("DeviceAgent");
                cprops.put(PVCAGENT_KEY+"/SendCompletion/executeCommand", new Boolean("true"));
                cprops.put(PVCAGENT_KEY+"/SendCompletion/jobID", jobID);
                cprops.put(PVCAGENT_KEY+"/SendCompletion/sslFlag", new Boolean(this.sslFlag));
                cprops.put(PVCAGENT_KEY+"/SendCompletion/server_addr", this.server_addr);
                cprops.put(PVCAGENT_KEY+"/SendCompletion/server_port", new Integer(this.server_port));
                cprops.put(PVCAGENT_KEY+"/SendCompletion/servlet_name", this.servlet_name);
                cprops.put(PVCAGENT_KEY+"/SendCompletion/statusCode", new Integer(statusCode));
                cprops.put(PVCAGENT_KEY+"/SendCompletion/statusLevel", new Integer(statusLevel));
                DefaultData.setDictionary("DeviceAgent", cprops);
            } catch (Exception e) {
                log.print(1, e);
            }
        }

        try {
            Runtime r = Runtime.getRuntime();        
            Process p = r.exec(cmd);
            // Both output streams are drained on their own threads so the child cannot block on
            // full pipes while waitFor waits for it.
            drain(p.getErrorStream());
            drain(p.getInputStream());
            int exitCode = p.waitFor();

            // Waits a further 10 seconds after the command has exited before its result is mapped.
            Thread.sleep(10000);
            // exit code -> status code, status level
            int cmdrc[] =
            {
                0, 0, 0,
                1, 420, 0,
                2, 421, 1,
                3, 422, 2,
                4, 423, 2,
                5, 424, 1
            };

            // The table holds triples of exit code, status code and level: exit 3 gives 422 at
            // level 2, exit 5 gives 424 at level 1, and an exit code not listed leaves the status
            // as it was.
            for(int i=0; i < cmdrc.length; i+=3) {
                if(cmdrc[i] == exitCode) {
                    statusCode = cmdrc[i + 1];
                    statusLevel = cmdrc[i + 2];
                    break;
                }
            }

            log.print(4, "executeCommand done: " + cmd);
        }
        catch (Exception e) {
            String os = System.getProperty("os.name");
            if (os.startsWith("Windows")) {
                log.print(1, "Win: executeCommand: " + cmd);
            }
            else {
                log.print(1, e);
                statusCode = 407;
                statusLevel = 2;
            }
        }

        if (compFlag == 1) {
            try {
                cprops = DefaultData.getDictionary("DeviceAgent");
                cprops.remove(PVCAGENT_KEY+"/SendCompletion/executeCommand");
                cprops.remove(PVCAGENT_KEY+"/SendCompletion/jobID");
                cprops.remove(PVCAGENT_KEY+"/SendCompletion/sslFlag");
                cprops.remove(PVCAGENT_KEY+"/SendCompletion/server_addr");
                cprops.remove(PVCAGENT_KEY+"/SendCompletion/server_port");
                cprops.remove(PVCAGENT_KEY+"/SendCompletion/servlet_name");
                cprops.remove(PVCAGENT_KEY+"/SendCompletion/statusCode");
                cprops.remove(PVCAGENT_KEY+"/SendCompletion/statusLevel");
                DefaultData.setDictionary("DeviceAgent", cprops);
            } catch (Exception e) {
                log.print(1, e);
            }
        }

        if (statusLevel != 2)
            checkpoint.updateInfo(jobs, null);
        return statusLevel;
    }

    /**
     * Reads the stream to its end in a background thread and closes it; read errors are ignored.
     */
    private void drain(final InputStream in)
    {
        new Thread() {
            public void run() {
                try {
                    byte[] buf = new byte[512];
                    while (in.read(buf) >= 0)
                        ;
                    in.close();
                }
                catch (IOException e) {
                }
            }
        }.start();
    }

    /**
     * Queues a non-empty script as a doScript job; an empty or missing script answers 409 at level
     * 2.
     */
    synchronized void doScript(Hashtable params, Hashtable res)
    {
        log.print(4, "doScript() params=" + params + " res=" + res);

        String script = (String)params.get(P_SCRIPT);
        log.print(4, "  script: " + script);

        if (script != null && !script.equals("")) {
            putJob(new Job(this.jobIDofStartJob, CATEGORY_doScript, "NOW", script));
            checkpoint.updateInfo(jobs, jobStep);
        }
        else { 
            res.put(P_STATUSCODE, "409");
            res.put(P_STATUSLEVEL, "2");
            log.print(2, "There is no doScript");
        }
        return;
    }

    synchronized int exe_doScript(String script)
    {
        log.print(4, "exe_doScript() script=" + script);

        bs.jobNotify(true, "doScript");

        // Each line, split at CR or LF, becomes its own AgentScript; the first exception stops the
        // rest and sets 409 at level 2.
        StringTokenizer st = new StringTokenizer(script, "\r\n");
        try {
            while (st.hasMoreTokens()) {
                AgentScript a = new AgentScript(this.bc, this.bs, st.nextToken());
                a.doScript(this);
            }
        }
        catch (Exception e) {
            log.print(1, e);
            statusCode = 409;
            statusLevel = 2;
        }

        if (statusLevel != 2)
            checkpoint.updateInfo(jobs, null);

        return statusLevel;
    }

    /**
     * Drops every queued job and queues only an endJob for the given ID; in maintenance mode it
     * leaves that mode, writes the rebootnow marker file and exits the JVM.
     */
    synchronized void terminateJob(Hashtable params, Hashtable res)
    {
        log.print(4, "terminateJob() params=" + params + " res=" + res);

        String jobID = (String)params.get(P_JOBID);
        log.print(4, "jobID: " + jobID);

        jobs.removeAllElements();
        putJob(new Job(jobID, CATEGORY_endJob, "NOW", null));
	//if maintenanceMode is set,reboot the system when the terminateJob cmd is received
	if (mm.checkMinimum() == true) {
	  mm.clear();
	  try{
	    (new FileWriter(DefaultData.getTempPath() + "/rebootnow")).close();
	  }
	  catch(Exception e) {
            log.print(1, e);
	  }
	  System.exit(0);
	}
    }

    /**
     * Reads one line byte by byte, so bytes are taken as single characters; LF or CRLF ends the
     * line, and end of stream returns null only when nothing was read.
     */
    String readLine(DataInputStream is)
        throws IOException 
    {
        if (is == null)
            return null;

        StringBuffer lineBuffer = new StringBuffer(80);
        boolean sawReturn = false;

        FilterInputStream fis = is;

        int inCh;
        while (true) {
            inCh = is.read();
            switch (inCh) {
                case '\r' :
                    if (sawReturn) {
                        ((PushbackInputStream)fis).unread(inCh);
                        return lineBuffer.toString();
                    }
                    else {
                        sawReturn = true;
                        if (fis.getClass() != PushbackInputStream.class) {
                            fis = new PushbackInputStream(fis);
                        }
                        continue;
                    }

                case '\n' :
                    return lineBuffer.toString();

                case -1 :
                    if (lineBuffer.length() == 0 && sawReturn == false)
                        return null;
                    else
                        return lineBuffer.toString();

                default :
                    if (sawReturn) {
                        ((PushbackInputStream)fis).unread(inCh);
                        return lineBuffer.toString();
                    }
                    else
                        lineBuffer.append((char)inCh);
            } 
        }
    }

    /**
     * Copies a file or a directory tree; for a directory the result is that of the last entry
     * copied.
     */
    boolean xcopy(File src, File dest)
    {
        log.print(4, "xcopy()");

        boolean ret = true;
        if (src.isDirectory()) {
            dest.mkdirs();
            String[] list = src.list();
            for (int i = 0; i < list.length; i++) {
                ret = xcopy(new File(src, list[i]), new File(dest, list[i]));
            }
            return ret;
        }
        else {
            BufferedInputStream in = null;
            BufferedOutputStream out = null;

            try {
                byte[] buffer = new byte[512];
                in = new BufferedInputStream(new FileInputStream(src));
                out = new BufferedOutputStream(new FileOutputStream(dest));
                int n;
                while ((n = in.read(buffer, 0, buffer.length)) >= 0)
                    out.write(buffer, 0, n);
                in.close();
                out.close();
            }
            catch (IOException e) {
                log.print(1, e);

                try {
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                }
                catch (IOException e2) { 
                    log.print(1, e2);
                }

                ret = false;
            }
            return ret;
        }
    }

    /**
     * Deletes children depth-first before the target itself and returns only whether the target
     * was deleted.
     */
    boolean rm(File target)
    {
        log.print(4, "rm()");

        if (target.isDirectory()) {
            String[] list = target.list();
            for (int i = 0; i < list.length; i++)
                rm(new File(target, list[i]));
        }

        return target.delete();
    }

    /**
     * Walks up the path one '/' at a time and deletes each directory, which removes only empty
     * ones; for "d1/absolute/etc/a" with ID "d1" it tries "d1/absolute/etc", "d1/absolute" and
     * "d1", then stops when the path is no longer than the ID.
     */
    void deleteTempPath(String path)
    {
        log.print(4, "deleteTempPath()");

        while (path.length() > deviceID.length()) {
            if (path.indexOf(deviceID) < 0)
                break;
            else if (path.lastIndexOf('/') > 0) {
                path = path.substring(0, path.lastIndexOf('/'));
                (new File(path)).delete();
            }
            
        }

        return;
    }

    /**
     * Returns "" outside maintenance mode, so temp files are relative to the working directory; in
     * maintenance mode it returns the configured temp path with a trailing '/'.
     */
    String getTempPath(boolean isMinimum)
    {
        log.print(4, "getTempPath()");

        String targetPath = "";
        if(isMinimum) {
            targetPath = DefaultData.getMinimumTempPath();
            if (!targetPath.endsWith("/"))
                targetPath = targetPath + "/";
        }
        return targetPath;
    }

    /**
     * Reads exactly len bytes into b at off, looping over short reads, and raises EOFException if
     * the file ends first.
     */
    public final void readFullyRaf(byte[] b, int off, int len, RandomAccessFile raf)
        throws IOException
    {
      int accum = 0;
        try {
            while(accum < len) {
                int ans = raf.read(b, off + accum, len - accum);
                if (ans < 0)
                    throw new EOFException();
                else
                    accum += ans;
            }   
        } catch (IOException ex) {
            throw(ex);
        }
    }
  
    /**
     * Carries out a pending reboot and agent update: the update artifact comes from the category
     * or a queued update job, the reboot needs the reboot window or maintenance mode, and the
     * process exits when the reboot is confirmed.
     */
    void rebootSystem(String jobID, int category, String artifact)
        throws BundleException
    {
        log.print(4, "rebootSystem()");

        boolean needReboot = false, needUpdate = false;
        int tmpIndex = -1;

        // agent update
        if (category == CATEGORY_updateAgent || ((tmpIndex = hasJobs(CATEGORY_updateAgent)) != -1)) {
            // When the update comes from the queue its job is removed and its command used as the
            // artifact.
            needUpdate = true;
            if (tmpIndex != -1) {
                artifact = (getJob(tmpIndex)).getCommand();
            }
        }

        // The reboot window uses the same minutes-since-midnight test as the polling window;
        // maintenance mode skips the window.
        if (category == CATEGORY_REBOOTSYSTEM || hasJobs(CATEGORY_REBOOTSYSTEM) != -1) {
            int startTime = DefaultData.getRebootStartTime();
            int endTime = DefaultData.getRebootEndTime();
            Calendar calendar = new GregorianCalendar();
            int time = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
            if (((startTime < endTime) && (startTime <= time) && (time <= endTime)) ||
                 ((startTime > endTime) && ((startTime <= time) || (time <= endTime))) ||
                 (startTime == endTime) || mm.checkMinimum()) {
                if (rebootConfirmationFlag != true) {
                    needReboot = true;
                }
            }
        }
    
        // With a completion flag of 1 the server location and status are written to the
        // "DeviceAgent" dictionary before the reboot or update.
        if ((needReboot == true || needUpdate == true) && compFlag == 1) { 
            try {
                cprops = DefaultData.getDictionary("DeviceAgent");
                cprops.put(PVCAGENT_KEY+"/SendCompletion/jobID", jobID);
                cprops.put(PVCAGENT_KEY+"/SendCompletion/sslFlag", new Boolean(this.sslFlag));
                cprops.put(PVCAGENT_KEY+"/SendCompletion/server_addr", this.server_addr);
                cprops.put(PVCAGENT_KEY+"/SendCompletion/server_port", new Integer(this.server_port));
                cprops.put(PVCAGENT_KEY+"/SendCompletion/servlet_name", this.servlet_name);
                cprops.put(PVCAGENT_KEY+"/SendCompletion/statusCode", new Integer(statusCode));
                cprops.put(PVCAGENT_KEY+"/SendCompletion/statusLevel", new Integer(statusLevel));
                DefaultData.setDictionary("DeviceAgent", cprops);
            } catch (Exception e) {
                log.print(1, e);
            }
        }

        // The rebootnow marker file is created in the temp path; on Windows a failure to create it
        // is not logged.
        if (needReboot == true) {
            rebootConfirmationFlag = true;
            OutputStreamWriter file = null;
            try {
                file = new FileWriter(DefaultData.getTempPath() + "/rebootnow");
                file.close();
            }
            catch(IOException e) {
                String os = System.getProperty("os.name");
                if (os.startsWith("Windows") == false) {
                    log.print(1, e); 
                }
                try{
                    if (file != null)
                        file.close();
                } 
                catch (IOException e2) {
                    log.print(1, e2);
                }
            }
 
            // The reboot counts as done in maintenance mode or when bs.rebootConfirmation()
            // returns true.
            if (mm.checkMinimum() || (bs.rebootConfirmation() == true)) {
                this.rebootDoneFlag = true;
            }
        }

        if (needUpdate == true) {
            Bundle handler = null;
            // The handler bundle is found by its Export-Service header; without it the update
            // fails with BundleException, which requestingJob reports as 409.
            Bundle[] l = bc.getBundles();
            String header = null;
            for (int i = 0; i < l.length; i++) {
                if ((header = (String)l[i].getHeaders().get("Export-Service")) != null
                    && header.equals("com.ibm.osg.service.deviceagenthandler.DeviceAgentHandler")) {
                    handler = l[i];
                    break;
                }
            }

            if (handler == null)
                throw new BundleException("Handler bundle not found");

            handler.start();
            bs.handlerSvc.updateAgent(artifact, this.bc);
        }

        // Exit happens only after any update has run, so one call can update the agent and then
        // end the process.
        if (this.rebootDoneFlag == true) {
            System.exit(0);
        }

        // A finished update also sets rebootDoneFlag, so requestingJob clears the queue instead of
        // requeueing the job.
        if (needUpdate == true) {
            this.rebootDoneFlag = true;
        }
    }
}
