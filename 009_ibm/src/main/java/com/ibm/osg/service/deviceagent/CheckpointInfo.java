package com.ibm.osg.service.deviceagent;

import java.util.Hashtable;

/**
 * Every method is an empty body returning null, 0 or false, so no checkpoint state is ever kept.
 */
public class CheckpointInfo {

  CheckpointInfo(boolean upgrade, boolean synchronize) {}

  synchronized void initializeInfo(String id) {}

  synchronized void updateInfo(Object ahat, String id) {}

  synchronized void updateInfo(Object ahat, String id, int step) {}

  synchronized Object getJobs() {
    return null;
  }

  synchronized void saveApps(Object apphashtable) {}

  synchronized Object loadApps() {
    return null;
  }

  synchronized void saveInfo(Hashtable table) {}

  synchronized Hashtable loadInfo() {
    return null;
  }

  int getJobStep() {
    return 0;
  }

  int getFileOffset() {
    return 0;
  }

  boolean checkJobID(String id) {
    return false;
  }

  synchronized void deleteInfo() {}

  private final static String copyrightString =
    "(C) Copyright Tivoli Systems Inc., an IBM Company 2000";

}
