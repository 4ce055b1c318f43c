/*
 * On its own thread, requests a minimum-mode cancel, then either reports the job blocked or clears
 * minimum-mode state, writes an empty rebootnow file and exits the JVM.
 */
package com.ibm.osg.service.deviceagent;

import java.io.FileWriter;

public class CancelPanel extends Thread {

  BundleService bs;
  MinimumMode mm;

  CancelPanel(MinimumMode mm, BundleService b) {
    bs = b;
    this.mm = mm;
    mm.blocked = false;
  }

  public void run() {

    bs.minimumMode("cancel");

    if (mm.blocked) bs.jobNotify(true, "minimummode");
    else {
      mm.clear();
      try {
        FileWriter fr =
          new FileWriter(DefaultData.getTempPath() + "/rebootnow");
        fr.close();
      }
      catch (Exception e) {}
      System.exit(0);
    }
  }
}
