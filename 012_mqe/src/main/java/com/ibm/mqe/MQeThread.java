/*
 * Extends Thread with two cooperative stop flags and a separate name used in toString and in
 * exception messages. The static methods act on the current thread or on a given thread; only
 * MQeThread instances carry the flags, so any other Thread reads as never asked to stop and is
 * ignored by the setters. The join, sleep and wait helpers check requestStop first and throw
 * InterruptedException instead of blocking once a stop was requested.
 */
package com.ibm.mqe;

public class MQeThread extends Thread {
	String mqeName;
	volatile boolean requestStop = false;
	volatile boolean demandStop = false;
	/**
	 * Absolute deadline in milliseconds, set anew by each timed mqeJoin call.
	 */
	long stopTime = 0;
	/**
	 * Poll step in milliseconds for the timed mqeJoin, so a stop request or thread end is seen
	 * within about this delay.
	 */
	long WAIT_INCREMENT = 50L;
	public static short[] version = {2, 0, 0, 6};

	// CONSTRUCTORS //

	public MQeThread(){
			super();
	}
	public MQeThread(Runnable target){
			super(target);
	}
	/**
	 * Unlike the Runnable forms, this leaves the Thread's own run in place, so a subclass must
	 * supply the work.
	 */
	public MQeThread(String name){
			mqeName = name;
	}
	public MQeThread(Runnable target, String name){
			super(target);
			mqeName = name;
	}

	// METHODS //
	public void setMQeName(String name){
			mqeName = name;
	}
	public String getMQeName(){return mqeName;}
	public void mqeJoin(long millis) throws InterruptedException{
			if (requestStop)
				throw new InterruptedException("Thread, "+mqeName+" interrupted in mqeJoin");
			stopTime = System.currentTimeMillis() + millis;
			// This waits on this thread's monitor in 50 ms steps until the thread ends or a stop
			// is requested; reaching the deadline while the thread runs ends in
			// InterruptedException.
			while (isAlive() && !getRequestStop() && System.currentTimeMillis() < stopTime) {
				synchronized(this) {
					wait(WAIT_INCREMENT);
					if (isAlive() && System.currentTimeMillis() >= stopTime)
						throw new InterruptedException("Thread, "+mqeName+" mqeJoin Timed Out");
				}
			}
	}
	public void mqeJoin() throws InterruptedException{
			if (requestStop)
				throw new InterruptedException("Thread, "+mqeName+" interrupted in mqeJoin");
			join();
	}
	public static void mqeSleep(long millis) throws InterruptedException{
			if (getRequestStop()) {
				// The cast holds here because the flag can only be true for an MQeThread.
				throw new InterruptedException("Thread, "+((MQeThread)Thread.currentThread()).getMQeName()+" interrupted in mqeSleep");
			}
			sleep(millis);
	}
	public void mqeWait(long millis) throws InterruptedException{
			if (requestStop)
				throw new InterruptedException("Thread, "+((MQeThread)Thread.currentThread()).getMQeName()+" interrupted in mqeWait");
			synchronized(this) {
				wait(millis);
			}
	}
	public static void setRequestStop(){
			setRequestStop(Thread.currentThread());
	}
	public static void setRequestStop(Thread thread){
			if(thread instanceof MQeThread)
				((MQeThread)thread).requestStop = true;
	}
	/**
	 * Setting requestStop as well means every getRequestStop check also sees a demand.
	 */
	public static void setDemandStop(Thread thread){
			if(thread instanceof MQeThread) {
				((MQeThread)thread).demandStop = true;
			 	((MQeThread)thread).requestStop = true;
			}
	}
	public static boolean getRequestStop(){
			return MQeThread.getRequestStop(Thread.currentThread());
	}
	public static boolean getRequestStop(Thread thread){
			if(thread instanceof MQeThread)
				return ((MQeThread)thread).requestStop;
			else
				return false;
	}
	public static boolean getDemandStop(){
			Thread thread = Thread.currentThread();
			if(thread instanceof MQeThread)
				return ((MQeThread)thread).demandStop;
			else
				return false;
	}
	public String toString(){
			return "Thread ["+mqeName+"]";
	}
}
