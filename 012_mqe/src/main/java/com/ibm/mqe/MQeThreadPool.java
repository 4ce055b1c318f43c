package com.ibm.mqe;

import java.util.Vector;

public final class MQeThreadPool implements MQeRunnable {

	public static short[] version = {2, 0, 0, 6};
	/** The Minimum Amount of time (50ms) to wait for a thread join */
	public static final long MINIMUM_JOIN_WAIT = 50;

	public interface Target {

		public final static int errorLevel = 1; // There is a serious internal error in the Thread Pool.
		public final static int warningLevel = 2; // There was a temporary problem encountered in the Thread Pool, but it should continue functioning .
		public final static int informationLevel = 3; // An informational message is being reported.
		public final static int debugLevel = 4; // A debugging message is being reported.

		public final static int runStarted = 100;
		public final static int taskRun = 101;
		public final static int taskEnded = 102;
		public final static int runEnded = 103;

		/**
		 * A Task within the Pool
		 *	@param taskNumber the Task Number
		 *	@return <b>false</b> to stop the run
		 */
		public boolean threadPoolRun(int taskNumber) throws InterruptedException;

		// Informational Report Messages
		/**
		 * Reports a message from the Pool
		 *	@param rptType The level or type of message
		 * @param message The text to be reported.
		 */
		public void threadPoolReport(int rptType, String message);
	}

	private final Vector pool = new Vector();
	private int currentThreadIndex = 0;
	private volatile boolean performingRun = false;
	private volatile int _maximumThreads = 0;
	private volatile boolean stoppingRun = false;

	private Target target;
	/**
	 * The default name is built from the hash code; a name passed to the constructor replaces it.
	 */
	private String poolName = "ThreadPool("+MQe.byteToHex(MQe.longToByte(hashCode()))+")";

	/**
	 * Thread Pool
	 *	@param target target object
	 *
	 */
	public MQeThreadPool(Target target){
		this(target,null);
	}
	/**
	 * Thread Pool
	 *	@param target target object
	 *	@param poolName name of the pool
	 *
	 */
	public MQeThreadPool(Target target,String poolName){
		super();
		if (null==target)
			throw new IllegalArgumentException("Null targets not allowed");
		this.target=target;
		if (null!=poolName)
			this.poolName=poolName;
		_debug("Created");
	}
	private final void _debug(String message){
		target.threadPoolReport(Target.debugLevel,poolName+": "+message);
	}
	private final void _error(String message){
		target.threadPoolReport(Target.errorLevel,poolName+": "+message);
	}
	private final void _information(String message){
		target.threadPoolReport(Target.informationLevel,poolName+": "+message);
	}
	private final void _newThread(){
		synchronized(pool){
			// Indexes keep increasing as replacement threads are made, so a task number is unique
			// within one run.
			int index=currentThreadIndex++;
			Thread newThread=
				new PooledThread(index);
			// Pooled threads run one below normal priority.
			newThread.setPriority(4);
			pool.addElement(newThread);
			newThread.start();
		}
	}
	private final boolean _run(int index){
		boolean stillRunning = true;
		Thread currentThread = Thread.currentThread();
		try{
			try{
				target.threadPoolReport(Target.taskRun,"["+index+"] "+currentThread.toString());
				// A task returning false stops the whole run; the threads still running finish
				// their current task and are not replaced.
				if (false==(stillRunning=target.threadPoolRun(index))){
					stoppingRun=true;
					_debug("Stop run indicated by task ["+index+"] "+currentThread);
				}
			}
			catch(InterruptedException ie){
				_debug("Task interrupted ["+index+"] "+currentThread);
			}
			catch(Throwable th){
				_warning("Task exception ["+index+"] "+currentThread+"  "+th);
			}
		} finally {
			synchronized(pool){
				target.threadPoolReport(Target.taskEnded,"["+index+"] "+currentThread.toString());
				// Only threads still in the pool are handled
				if (pool.contains(currentThread)){
					pool.removeElement(currentThread);
					if (stoppingRun){
						// Am I the last one?
						if (0==pool.size()){
							_runEnded("Last task ended ["+index+"]");
							performingRun=false;
						}
					} else {
						// The caller's thread, used when the maximum is 0, is never replaced here;
						// runnableStart's loop runs it again instead.
						if (currentThread instanceof PooledThread) {
							// Once a task has ended, it's thread terminates.
							// Create another.
							_newThread();
						}
					}
				}
			}
		}
		return stillRunning;
	}
	private final void _runEnded(String message){
		target.threadPoolReport(Target.runEnded,message);
	}
	private final void _runStarted(String message){
		target.threadPoolReport(Target.runStarted,message);
	}
	private final void _warning(String message){
		target.threadPoolReport(Target.warningLevel,poolName+": "+message);
	}


	/**
	 * Get the maximum number of threads allowed in this pool.
	 *
	 * @return The maximum numbver of threads permitted.
	 */
	public final int getMaximumThreads(){
		return _maximumThreads;
	}

	/**
	 * Demands that all pooled threads stop, joining each for at most the given time.
	 *
	 * @return <b>true</b> if the pool was already stopped
	 */
	public final boolean runnableDemandStop(long stopJoinTimeout){
		long minimumWait = MINIMUM_JOIN_WAIT;
		MQeThread mqeThread;
		boolean finished = false;
		// Joins happen while holding the pool lock, so finishing threads block in _run's finally
		// until this returns.
		synchronized (pool){
			if (performingRun){
				stoppingRun=true;

				// A timeout below 50 ms is raised to 50 ms.
				if (minimumWait>stopJoinTimeout){
					_warning("Substituting specified join time ("+stopJoinTimeout+") with minimum value("+minimumWait+")");
					stopJoinTimeout=minimumWait;
				}
				for (int i=0 ; i < pool.size() ; i++){
					// The caller's thread, added only when the maximum is 0, may not be an
					// MQeThread and is skipped.
					if (!(pool.elementAt(i) instanceof MQeThread)) continue;
					mqeThread = (MQeThread)pool.elementAt(i);
					if (mqeThread.isAlive()){
						_debug("interupting thread "+mqeThread);
						MQeThread.setDemandStop(mqeThread);
						try {
							_debug("joining thread "+mqeThread);
							mqeThread.mqeJoin(stopJoinTimeout);
							_debug("joined thread "+mqeThread);
						} catch (InterruptedException ie){
							_warning("Thread join interupted "+mqeThread);
						}
					}
				}
			} else {
				_debug("Already stopped");
				finished=true;
			}
		}
		return finished;
	}
	public final boolean runnableIsRunning(){
		return performingRun;
	}

	/**
	 * API to request the class to stop.
	 */
	public final void runnableRequestStop(){
		synchronized(pool){
			if (!performingRun){
				_debug("already stopped");
			} else {
				// This only sets a flag; running tasks finish and are not replaced.
				stoppingRun=true;
				_debug("stopping");
			}
		}
	}

	/**
	 * API to initiate the execution of the class on a thread, or directly with the
	 * calling thread.
	 */
	public final void runnableStart(){
		synchronized(pool){
			if (performingRun){
				_debug("already running");
				return;
			}
			// Indicate we are running
			performingRun=true;
			// Reset Pool Thread Index
			currentThreadIndex=0;
			// We have not been instructed to stop
			stoppingRun=false;
		}

		// create thread instances to fill the pool
		int maximumThreads=_maximumThreads;
		// A maximum of 0 or less runs tasks one after another on the caller's thread, and this
		// call returns only when the run stops.
		if (0<maximumThreads){
			int i=0;
			_runStarted("Starting "+maximumThreads+" threads");
			for (;
				 ((!stoppingRun)&&(i<maximumThreads));
				 i++){
				_newThread();
			}
			_debug("Started "+i+" threads");
		} else {
			_runStarted("Running on caller's thread");
			int taskIndex = 0;
			try{
				// OK - we have not been instructed to stop
				while (!stoppingRun){
					synchronized(pool){
						// The caller's thread is put in the pool before each task so _run treats
						// it like a pooled thread and can detect the last one ending.
						pool.addElement(Thread.currentThread());
					}
					_run(taskIndex++);
				}
			}	finally{
				// Make sure that we are marked as stopped.
				synchronized(pool){
					performingRun=false;
				}
			}
		}
	}

	/**
	 * Set the maximum number of threads allowed in this pool.
	 *
	 * @param maximumThreads The maximum numbver of threads permitted.
	 * @return <b>true</b> if the action succeeded
	 *			<b>false</b> if the pool is running.
	 */
	public final synchronized boolean setMaximumThreads(int maximumThreads){
		// The maximum can only be changed while no run is active; it is read once when the run
		// starts.
		boolean result = false;
		if (!runnableIsRunning()){
			_maximumThreads=maximumThreads;
			result = true;
		}
		return result;
	}
	private final class PooledThread extends MQeThread
 {

	/**
	 * The index for this thread.
	 * <p>
	 * It has no meaning for the thread itself.
	 */
	 private int threadIndex=-1;
	 private final MQeThreadPool owner;

	/**
	 * Pooled Thread
	 */
	 private PooledThread(int index)
    {
		super();
		owner=MQeThreadPool.this;
		threadIndex=index;
		StringBuffer name = new StringBuffer(owner.poolName);
		name.append('(');
		name.append(Integer.toString(index));
		name.append(')');
		this.setMQeName(name.toString());
	}

	/**
	 * Executes the internal tasks of this thread.
	 */
	 public void run()
    {
		// All work happens in the owning pool's _run, which also replaces this thread when the
		// task ends.
		owner._run(threadIndex);
	} // run 
 } // MQeThreadPool::PooledThread
} // class MQeThreadPool
