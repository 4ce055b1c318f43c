/*
 * Sends agent diagnostics to the LogService held by the BundleService and, when trace bits from
 * DefaultData are set, also echoes them to standard output and a timestamped trace file. The trace
 * level is read once in the constructor, which opens a fresh file only when some bit is set. Every
 * print variant forwards to the log service if there is one, then calls printnow only when its own
 * trace bits are set.
 */
package com.ibm.osg.service.deviceagent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;

import org.osgi.service.log.LogService;

public class DeviceAgentLog {
  final private static String copyrightString = "(C) Copyright Acme Systems Inc., an Example Company 2000";

  /**
   * Bit flags tested against traceLevel: TRACE_SIM gates the general print methods, printhttpb and
   * printhttph each test their own HTTP bit, and printhttp echoes when either HTTP bit is set.
   */
  final static int TRACE_SIM = 0x1;
  final static int TRACE_HTTPB = 0x2;     // HTTP Body
  final static int TRACE_HTTPH = 0x4;     // HTTP Header

  PrintWriter log;
  BundleService bs;

  /**
   * Zero means no trace file is opened, so log stays null and no path reaches printnow.
   */
  private int traceLevel = 0;  // no tracing by default

  DeviceAgentLog(String logdir, String fname, BundleService bs) throws PvCException {

    this.bs = bs;
    File dir = new File(logdir);

    // An existing path that is not a directory makes construction fail, while a missing directory
    // is created.
    if (dir.exists()) {
      if (!dir.isDirectory())
        throw new PvCException("Can not make directory \""+logdir+"\"");
    } else {
      dir.mkdir();
    }

    traceLevel = DefaultData.getTraceLevel();

    if (traceLevel != 0) {

      try {

        File f = new File(logdir+File.separatorChar+fname);

        // Any earlier trace file is deleted so each run starts with an empty log.
        f.delete();

        log = new PrintWriter(new FileOutputStream(logdir+File.separatorChar+fname));

      } catch (IOException e) {
        System.out.println(e);
        throw new PvCException(e.getMessage());
      }
    }

  }

  /**
   * Needs log to be open; this holds because callers reach printnow only when a trace bit is set,
   * and any set bit means the constructor opened the file.
   */
  private void printnow(String msg) {

    System.out.println(msg);

    log.println(getTimeStamp() + " " + msg);

    log.flush();

  }

  private void printnow(Hashtable msg) {

    System.out.println(msg);

    log.println(getTimeStamp() + " " + msg);

    log.flush();

  }

  private void printnow(Exception e) {

    Exception ex = e;

    System.out.println(ex);

    log.println(getTimeStamp() + " " + ex);

    log.flush();

  }

  void print(String msg) {

    print(LogService.LOG_INFO, msg);

  }

  void print(int level, String msg) {

    if (bs.logSvc != null)
      bs.logSvc.log(level, msg);

    if ((traceLevel & TRACE_SIM) != 0)
      printnow(msg);

  }

  void print(Hashtable msg) {

    if (bs.logSvc != null)
      bs.logSvc.log(LogService.LOG_INFO, msg.toString());

    if ((traceLevel & TRACE_SIM) != 0)
      printnow(msg);

  }

  void print(Exception e) {

    print(LogService.LOG_WARNING, e);

  }

  void print(int level, Exception e) {

    if (bs.logSvc != null)
      bs.logSvc.log(level, e.toString(), e);

    if ((traceLevel & TRACE_SIM) != 0)
      printnow(e);

  }

  void printhttp(String msg) {
    if (bs.logSvc != null)
      bs.logSvc.log(LogService.LOG_INFO, msg);

    if (((traceLevel & TRACE_HTTPB) != 0) ||
        ((traceLevel & TRACE_HTTPH) != 0))
      printnow(msg);
  }

  void printhttpb(String msg) {
    if (bs.logSvc != null)
      bs.logSvc.log(LogService.LOG_INFO, msg);

    if ((traceLevel & TRACE_HTTPB) != 0)
      printnow(msg);
  }

  void printhttph(String msg) {
    if (bs.logSvc != null)
      bs.logSvc.log(LogService.LOG_INFO, msg);

    if ((traceLevel & TRACE_HTTPH) != 0)
      printnow(msg);
  }

  private String getTimeStamp() {

    Date d = new Date();

    return d.toString();

  }

}
