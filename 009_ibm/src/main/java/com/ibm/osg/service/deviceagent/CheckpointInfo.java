package com.ibm.osg.service.deviceagent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * The checkpoint of the job in progress, kept on disk beside the agent's other working files so
 * that an interrupted job resumes after a restart: the job id, the remaining job queue, the job
 * step and the download offset reached, and the application list. Only jobs whose
 * protocol supports recovery (upgrade) are kept; in minimum mode (synchronize) each change is
 * forced to the disk.
 */
public class CheckpointInfo {

  private static final String ID = "jobID", JOBS = "jobs", STEP = "step", OFFSET = "offset", APPS = "apps";

  private final boolean upgrade;
  private final boolean synchronize;
  private final File file;
  private Hashtable record;

  CheckpointInfo(boolean upgrade, boolean synchronize) {
    this.upgrade = upgrade;
    this.synchronize = synchronize;
    file = new File(synchronize ? DefaultData.getMinimumTempPath() : DefaultData.getTempPath(), "checkpoint.dat");
    record = upgrade ? load() : null;
  }

  private Hashtable load() {
    try {
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
      try {
        return (Hashtable)in.readObject();
      } finally {
        in.close();
      }
    } catch (Exception e) {
      return null;
    }
  }

  private void save() {
    if (record == null)
      return;
    try {
      file.getParentFile().mkdirs();
      FileOutputStream fos = new FileOutputStream(file);
      ObjectOutputStream out = new ObjectOutputStream(fos);
      out.writeObject(record);
      out.flush();
      if (synchronize)
        fos.getFD().sync();
      out.close();
    } catch (Exception e) {
      // the job goes on; only its recovery is lost
    }
  }

  private void put(String key, Object value) {
    if (record != null) {
      if (value == null)
        record.remove(key);
      else
        record.put(key, value);
    }
  }

  synchronized void initializeInfo(String id) {
    if (!upgrade)
      return;
    record = new Hashtable();
    record.put(ID, id);
    save();
  }

  /** After a command is queued, with its step, or after a step ran, with a null step. */
  synchronized void updateInfo(Object ahat, String id) {
    put(JOBS, ahat);
    if (id != null) {
      put(STEP, Integer.valueOf(id));
      put(OFFSET, Integer.valueOf(-1));
    }
    save();
  }

  /** After each part of a download, with the offset reached. */
  synchronized void updateInfo(Object ahat, String id, int step) {
    put(JOBS, ahat);
    if (id != null)
      put(STEP, Integer.valueOf(id));
    put(OFFSET, Integer.valueOf(step));
    save();
  }

  synchronized Object getJobs() {
    return record == null ? null : record.get(JOBS);
  }

  synchronized void saveApps(Object apphashtable) {
    put(APPS, apphashtable);
    save();
  }

  synchronized Object loadApps() {
    return record == null ? null : record.get(APPS);
  }

  synchronized void saveInfo(Hashtable table) {}

  synchronized Hashtable loadInfo() {
    return null;
  }

  synchronized int getJobStep() {
    Object step = record == null ? null : record.get(STEP);
    return step == null ? 0 : ((Integer)step).intValue();
  }

  synchronized int getFileOffset() {
    Object offset = record == null ? null : record.get(OFFSET);
    return offset == null ? 0 : ((Integer)offset).intValue();
  }

  synchronized boolean checkJobID(String id) {
    return record != null && id != null && id.equals(record.get(ID));
  }

  synchronized void deleteInfo() {
    record = null;
    file.delete();
  }

  private final static String copyrightString =
    "(C) Copyright Tivoli Systems Inc., an IBM Company 2000";

}
