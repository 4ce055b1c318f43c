/*
 * Runs the agent's polling loop on its own thread: it serves queued jobs when there are any, and
 * otherwise sleeps in steps and calls checkJob once enough steps have passed inside the daily
 * polling window. count holds the steps slept since the last poll, waitingCount the steps needed
 * and sleepTime the step length in ms. stopit ends the loop by clearing thisThread, and
 * setPollingNow forces an early check by interrupting a sleep.
 */
package com.ibm.osg.service.deviceagent;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.osgi.service.log.LogService;

public class DeviceAgentThread extends Thread {
  final private static String copyrightString = "(C) Copyright Acme Systems Inc., an Example Company 2000";

  Agent iap;
  int waitingCount = 0;
  int waitingCountOriginal = 0;
  long sleepTime = 1000;
  int count;
  boolean pollingEnable = true;
  boolean pollingNow = false;

  int start = DefaultData.getPollingStartTime();
  int end = DefaultData.getPollingEndTime();
  boolean sleeping = false;

  Thread thisThread = null;

  /**
   * With run_it_now, count starts at 0 so the first pass recomputes the schedule from DefaultData;
   * otherwise it equals waitingCount, so the first sleep lasts 1000 ms and the poll test can pass
   * right after it.
   */
  DeviceAgentThread(Agent iap, int count, boolean run_it_now) {

    this.iap = iap;
    this.waitingCount = count;
    waitingCountOriginal= count;

    if (run_it_now)
      this.count = 0;
    else
      this.count = waitingCount; // wait as long as you would otherwise regularly

    start();

  }

  public void stopit() {
    this.iap.log.print(LogService.LOG_DEBUG, "Stop polling thread.");
    thisThread = null;
    // a self-update stops the agent from this very thread, which must not break its own update
    if (Thread.currentThread() != this)
      interrupt();
  }

  public void run() {
    iap.log.print(LogService.LOG_DEBUG, "Starting polling thread.");
    thisThread = Thread.currentThread();

    while (thisThread == this) {

      // After a job or check threw, this pass discards all queued jobs, releases the connection
      // and reports the end of the job before going on.
      if (iap.terminated) {
        iap.jobs.removeAllElements();
        iap.terminated = false;
        iap.log.print(LogService.LOG_WARNING, "All jobs terminated because of unexpected error.");

        iap.bs.connectionManager(false);
        iap.bs.jobNotify(true, "endJob");

        // progress 3 marks the end of the job
        if  (iap.appList != null) {
          iap.appList.setProgress(3);
          iap.bs.progressDisplay(iap.appList);
        } else {
          iap.bs.progressDisplay(3);
        }
      }

      if ((count == 0) || (count > waitingCount)) {

        if (iap.hasJobs()) { // don't wait at all, get next job
          waitingCount = waitingCountOriginal;
          sleepTime = 1000;           // check frequently
        } else { // compute the waiting count

          waitingCountOriginal= DefaultData.getPollingInterval();

          start = DefaultData.getPollingStartTime();
          end = DefaultData.getPollingEndTime();

          // Window length in minutes of the day; a window over midnight such as start 1320 and end
          // 360 gives 1440 - 1320 + 360 = 480, and start == end gives 1440.
          int diff = end - start;

          if (start >= end)
            diff = 1440 - start + end;

          int dSleepTime = diff / 2;

          if (dSleepTime > 30)
            dSleepTime = 30;

          // for intervals less than an hour, or a polling window too
          // short to split, sleep in steps of 1 minute

          if ((waitingCountOriginal < 3600) || (dSleepTime == 0))
            dSleepTime = 1;

          // Example: interval 7200 s with window 480 to 1020 gives diff 540, a 30-minute step,
          // sleepTime 1800000 ms and waitingCount 7200 / 1800 - 1 = 3; interval 1800 s gives
          // 1-minute steps and waitingCount 29.
          sleepTime = dSleepTime * 60 * 1000;

          waitingCount = waitingCountOriginal / (dSleepTime * 60) - 1;

          // for less than 5 minutes, just keep checking every second

          if (waitingCountOriginal < 5*60) {
            sleepTime = 1000;
            waitingCount = waitingCountOriginal;
          }
        }
      }

      iap.log.print(LogService.LOG_DEBUG, "Interval = " +waitingCountOriginal
                    +" Start = "+start
                    +" Stop = "+end);

      try {
        sleeping = true;
        iap.log.print(LogService.LOG_DEBUG, "going to sleep now...");
        Thread.sleep(sleepTime);
        sleeping = false;

      } catch (InterruptedException e) {
        iap.log.print(LogService.LOG_DEBUG, "something woke me up...");
        sleeping = false;
      }

      // Once stopit has cleared thisThread, no job or check is started and the while test ends the
      // loop.
      if (sleeping || (thisThread == null)) {
      } else {
        if (iap.hasJobs()) {
          Job job = null;
          int i = 0;

          // queue 0 is served before queue 1; -1 means no job
          if ((i= iap.hasJobs(0)) != -1) {
            job = iap.getJob(i);
          } else {
            if ((i= iap.hasJobs(1)) != -1)
              job = iap.getJob();
          }

          if (job != null) {
            // A job whose date has not yet passed goes back into the queue.
            if (!new Date().after(job.getDate())) {
              iap.putJob(job);
            } else {
              try {
                iap.requestingJob(job.getJobID(), job.getCategory(), job.getCommand(), job.getHash());
              }
              catch (Exception e) {
                iap.log.print(e);
                iap.terminated = true;
              }
              catch (Error e) {
                iap.log.print("Unexpected error: "+e);
                iap.terminated = true;
              }
              // Resetting count makes the next pass recompute the schedule, and the connection
              // stays open while more jobs wait.
              count = 0;
              if (!iap.hasJobs()) {        // maybe you have more jobs to send, don't
                iap.bs.connectionManager(false);    // clear connection
              }
            }
          }

        } else {  // this is called if not JOBs waiting, so go out and check
    
          GregorianCalendar gc = new GregorianCalendar();
          int now = gc.get(Calendar.HOUR_OF_DAY) * 60 + gc.get(Calendar.MINUTE);

          boolean polling = DefaultData.getPollingEnable();

          // A check runs when enough steps have passed, both enable flags are on, the interval is
          // non-zero and now (minutes since midnight) lies in the window, or when pollingNow is
          // set; queues 3 and 4 must be empty either way. With start > end the window crosses
          // midnight, and with start == end any time counts.
          if (((count >= waitingCount) &&  pollingEnable && polling
               && (waitingCountOriginal != 0)
               && (((start < end) && (start <= now) && (now <= end))
                   || ((start > end) && ((start <= now) || (now <= end)))
                   || start == end)
               || pollingNow)
              && (iap.hasJobs(4) == -1)
              && (iap.hasJobs(3) == -1)) {

            pollingNow = false;
            try {
              iap.bs.connectionManager(true); // make sure the connection is gotten
              iap.checkJob();
              if (!iap.hasJobs())
                iap.bs.connectionManager(false);
            }
            catch (Exception e) {
              iap.log.print(e);
              iap.terminated = true;
            }
            catch (Error e) {
              iap.log.print(LogService.LOG_ERROR, "Unexpected error: "+e);
              iap.terminated = true;
            }
            count = 0;
          } else {
            count++;
          }
        }
      }
    }

    iap.log.print(LogService.LOG_DEBUG, "Exit polling thread.");
  }

  void setPollingEnable(boolean flag) {
    iap.log.print(LogService.LOG_DEBUG, "setPollingEnable() = "+flag);
    pollingEnable = flag;
  }

  /**
   * Returns false while jobs are queued or the thread is not inside its sleep; otherwise it sets
   * pollingNow, which bypasses count and the window on the next pass, and interrupts the sleep.
   */
  boolean setPollingNow() {
    iap.log.print(LogService.LOG_DEBUG, "setPollingNow()");
    if (iap.hasJobs()) {
      iap.log.print(LogService.LOG_DEBUG, "Busy now, have a job!");
      return false;
    }
    if (!sleeping) {
      iap.log.print(LogService.LOG_DEBUG, "NOT sleeping.....");
      return false;
    }

    pollingNow = true;
    interrupt();

    return true;
  }
}
