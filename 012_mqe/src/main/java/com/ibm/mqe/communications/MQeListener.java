/*
 * Accepts connections on one listening communications adapter and turns the byte requests they
 * carry into channel work. runnableRun waits in waitForContact and gives each new connection its
 * own managed MQeListenerSlave. Each slave hands the bytes it reads to processIncomingData, which
 * either creates and registers a new channel or forwards the request to an existing channel by id,
 * and returns reply bytes for the slave to write. Open channels are held in a table keyed by id
 * and counted against an optional maximum, and checkChannelTimeout closes idle ones.
 * startListening or runnableStart must run before runnableRun, because they create and open the
 * adapter that runnableRun uses and closes when it ends.
 */
package com.ibm.mqe.communications;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeProperties;
import com.ibm.mqe.MQeRunnableInstance;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.adapters.MQeCommunicationsAdapter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* A listener waits for contact on its listening adapter and starts a managed slave for each new connection.
* Data received by the slaves is passed back to the listener, which creates new server channels or routes the data to an existing channel.
*/
public final class MQeListener extends MQeRunnableInstance
  {
    public static short[] version={2,0,0,6};
    /**
     * These keys are shared by the fields-based constructors, dumpToFields and enquire, so a
     * listener can be rebuilt from what dumpToFields writes.
     */
    private final static String LISTENER_NAME = "name";
    private final static String LISTENER_PROTOCOL = "listen";
    private final static String LISTENER_DESCRIPTION = "description";
    private final static String LISTENER_MAXIMUM_CHANNELS = "maxChannels";
    private final static String LISTENER_CHANNEL_TIMEOUT = "channelTimeout";
    private final static String LISTENER_CURRENT_CHANNELS = "currentChannels";
    private final static String LISTENER_RUNNING = "running";
    private String name;
    private String description = "";
    private MQeProperties listeningAdapterProperties;
    private MQeCommunicationsAdapter listeningAdapter = null;
    /**
     * Incremented before each use, so slave names get the suffixes 1, 2, 3 and so on.
     */
    private int childCount = 0;
    /**
     * Zero means no limit on channels; see the check in _processIncomingData.
     */
    private int maximumIncomingChannels = 0;
    /**
     * Number of entries in _channelsTable; it rises when a new channel is registered and falls
     * only when removeChannel really removes an entry.
     */
    private int totalIncomingChannels = 0;
    /**
     * Keyed by the string from each channel's id(); later requests find their channel by the
     * decimal string of the id they carry.
     */
    private final Hashtable _channelsTable = new Hashtable();
    private long channelTimeout = 300000L;
    /**
     * Reads the adapter settings, limit, timeout and optional description in that order; the first
     * failing read stops the rest, which keep their defaults, and the failure is only traced, so
     * the listener is still built.
     */
    MQeListener(String name, MQeFields fields) throws Exception
       {
         MQeTrace.trace(this, (short) -5736, 4L, fields);
         this.name = name;
         try
            {
              listeningAdapterProperties = new MQeProperties(fields.getFields(LISTENER_PROTOCOL));
              maximumIncomingChannels = fields.getInt(LISTENER_MAXIMUM_CHANNELS);
              channelTimeout = fields.getLong(LISTENER_CHANNEL_TIMEOUT);
              if(fields.contains(LISTENER_DESCRIPTION))
                description = fields.getUnicode(LISTENER_DESCRIPTION);
            }
         catch(Exception e)
            {
              MQeTrace.trace(null, (short) -5700, 32769L, e);
            }
         MQeTrace.trace(this, (short) -5737, 8L, fields);
       }
    /**
     * Sets only the limit and the timeout; name and adapter properties stay null, and s is used
     * only for tracing.
     */
    MQeListener(String s, long channelTimeout, int maximumIncomingChannels) throws Exception
       {
         MQeTrace.trace(this, (short) -5739, 4L, s, new Long(channelTimeout), new Integer(maximumIncomingChannels));
         this.maximumIncomingChannels = maximumIncomingChannels;
         this.channelTimeout = channelTimeout;
         MQeTrace.trace(this, (short) -5740, 8L);
       }
    /**
     * Works like the name-and-fields constructor but takes the name from the fields, which is the
     * form dumpToFields writes.
     */
    MQeListener(MQeFields listenerFields) throws Exception
       {
         MQeTrace.trace(this, (short) -5706, 4L, listenerFields);
         try
            {
              name = listenerFields.getAscii(LISTENER_NAME);
              MQeFields adapterFields = listenerFields.getFields(LISTENER_PROTOCOL);
              listeningAdapterProperties = new MQeProperties(adapterFields);
              maximumIncomingChannels = listenerFields.getInt(LISTENER_MAXIMUM_CHANNELS);
              channelTimeout = listenerFields.getLong(LISTENER_CHANNEL_TIMEOUT);
              if(listenerFields.contains(LISTENER_DESCRIPTION))
                description = listenerFields.getUnicode(LISTENER_DESCRIPTION);
            }
         catch(Exception e)
            {
              MQeTrace.trace(null, (short) -5700, 32769L, e);
            }
         MQeTrace.trace(this, (short) -5707, 8L, listenerFields);
       }
    /**
     * Keeps the given properties object itself, so the listen default later set by startListening
     * lands in the caller's object; the limit stays 0 and the timeout stays 300000.
     */
    MQeListener(String name, MQeProperties props) throws Exception
       {
         MQeTrace.trace(this, (short) -5708, 4L);
         listeningAdapterProperties = props;
         this.name = name;
         MQeTrace.trace(this, (short) -5709, 8L);
       }
    /**
     * Decodes the request into MQeFields and dispatches on the channel id it carries; failures are
     * gathered in eThrown rather than thrown, so one reply step serves both outcomes; it returns
     * the channel's dumped reply, a dumped error reply, or null if building the error reply itself
     * fails.
     */
    private final byte[] _processIncomingData(MQeListenerSlave slave, byte[] requestData)
       {
         MQeTrace.trace(this, (short) -5710, 4L);
         MQeChannel channel = null;
         long channelID = 0;
         Throwable eThrown = null;
         byte[] processedData = null;
         try
            {
              MQeFields receivedFields = new MQeFields(requestData);
              channelID = receivedFields.getLong("\u0080");
              // an identifier of -1 requests a new channel
              if(channelID == -1)
                {
                  String className = receivedFields.getAscii("\u0081");
                  // With a limit of 3 and 3 channels open, the request is refused with code 23 and
                  // no class is loaded; a limit of 0 skips this check.
                  if(maximumIncomingChannels != 0 && totalIncomingChannels >= maximumIncomingChannels)
                    eThrown = new MQeException(23,"Channels limit");
                  else
                    channel = (MQeChannel)MQe.loadObject(className);
                  // channel is null here either because the limit was hit, which keeps the code 23
                  // error, or because loadObject returned null, which gives code 4.
                  if(channel == null)
                    {
                      if(eThrown == null)
                        eThrown = new MQeException(4, "Channel Type");
                    }
                  else
                    {
                      // The channel is activated before anything else; only after that succeeds is
                      // it tied to the connection's slave, counted, stored and managed by this
                      // listener.
                      MQeFields replyFields = channel.activateSlave(null, receivedFields);
                      // slave is null when the connection's adapter is not persistent, as
                      // MQeListenerSlave passes null in that case.
                      channel.setListenerSlave(slave);
                      totalIncomingChannels++;
                      _channelsTable.put(channel.id(),channel);
                      runnableManage(channel);
                      processedData = replyFields.dump();
                    }
                }
              else
                {
                  channel = (MQeChannel)_channelsTable.get(Long.toString(channelID));
                  if(channel == null)
                    eThrown = new MQeException(24, "Channel ID");
                  else
                    processedData = channel.processData(receivedFields).dump();
                }
            }
         catch(MQeException mqe)
            {
              MQeTrace.trace(this, (short) -5703, 32769L, mqe);
              eThrown = mqe;
            }
         catch(Exception e)
            {
              MQeTrace.trace(this, (short) -5732, 32769L, e);
              eThrown = e;
              // Only general exceptions close the channel here; an MQeException leaves it open.
              if(null != channel)
                channel.close();
            }
         catch(Error sbe)
            {
              // A linkage error becomes an error reply; any other Error is traced and propagates
              // to the caller.
              if(!MQe.checkForLinkageError(sbe))
                {
                  MQeTrace.trace(this, (short) -5734, 32769L, sbe);
                  throw sbe;
                }
              MQeTrace.trace(this, (short) -5733, 32769L, sbe);
              eThrown = sbe;
            }
         // A channel that is no longer enabled after handling the request is dropped from the
         // table and from management, using the id the request carried.
         if(null != channel && !channel.isEnabled())
            removeChannel(channel,Long.toString(channelID));
          if(null != eThrown)        
             {
           MQeFields replyFields = new MQeFields();
           MQeException mqe=null;
           // Other throwables are wrapped through their toString, so every error reply carries the
           // same four fields.
           if (eThrown instanceof MQeException)
             mqe=(MQeException)eThrown;
           else
             mqe = new MQeException(eThrown.toString());
           MQeTrace.trace(this, (short) -5705, 2130432L, mqe);
           try
             {
               replyFields.putAscii("\u0085",mqe.getMessage());
               replyFields.putAscii("\u0090",mqe.getOriginatingQM());
               replyFields.putInt("\u0089",mqe.code());
               replyFields.putInt("\u0091",mqe.getSerialNumber());
               processedData = replyFields.dump();
             }
           catch(Exception e)
             {
               MQeTrace.trace(this, (short) -5735, 32769L, e);
            }
         }
         MQeTrace.trace(this, (short) -5711, 8L);
         return processedData;
       }
    /**
     * Closes every channel that is idle for delta or nearly timed out, and returns the time until
     * the next check, starting from channelTimeout and lowered to the smallest time left among the
     * channels that remain.
     */
    final long checkChannelTimeout(long delta)
       {
         MQeTrace.trace(this, (short) -5712, 4L, String.valueOf(delta));
         Vector channelsToTimeout = new Vector();
         long nextTimeout = channelTimeout;
         Enumeration p = _channelsTable.elements();
         while(p.hasMoreElements())
            {
              MQeChannel channel = (MQeChannel)p.nextElement();
              // A delta of 0 selects every channel, so all channels are closed.
              if(0 == delta || channel.idle(delta))
                channelsToTimeout.addElement(channel);
              else
                {   
                  long timeoutToGo = channel.timeoutToGo(channelTimeout);
                  // A channel with under 1000 left is closed now; for example, with 800 left it is
                  // closed, while with 45000 left it stays open and the return value drops to
                  // 45000 if that is lower than the current value.
                  if(timeoutToGo < 1000L)
                    channelsToTimeout.addElement(channel);
                  else
                    if(timeoutToGo < nextTimeout)
                      nextTimeout = timeoutToGo;
                }
            }
         // Removal and closing happen in a second pass, so the table is not changed while its
         // enumeration is running.
         Enumeration e = channelsToTimeout.elements();
         while(e.hasMoreElements())
            {
              MQeChannel channel = (MQeChannel)e.nextElement();
              removeChannel(channel,channel.id());
              channel.close();
            }
         MQeTrace.trace(this, (short) -5713, 8L, String.valueOf(nextTimeout));
         return nextTimeout;
       }
    /**
     * Uses the configured timeout as the idle window.
     */
    final long checkChannelTimeout()
       {
         MQeTrace.trace(this, (short) -5714, 2097152L);
         return checkChannelTimeout(channelTimeout);
       }
    /**
     * Writes the stored settings under the same keys the fields constructors read; a failing put
     * is traced and the partly filled fields are still returned.
     */
    final MQeFields dumpToFields()
       {
         MQeTrace.trace(this, (short) -5715, 4L);
         MQeFields listenerFields = new MQeFields();
         try
           {
             listenerFields.putAscii(LISTENER_NAME, name);
             listenerFields.putFields(LISTENER_PROTOCOL, listeningAdapterProperties.toMQeFields());
             listenerFields.putInt(LISTENER_MAXIMUM_CHANNELS, maximumIncomingChannels);
             listenerFields.putLong(LISTENER_CHANNEL_TIMEOUT, channelTimeout);
             listenerFields.putUnicode(LISTENER_DESCRIPTION, description);
           }
         catch(Exception e)
           {
             MQeTrace.trace(this, (short) -5701, 32769L, e);
           }
         MQeTrace.trace(this, (short) -5716, 8L);
         return listenerFields;
       }
    /**
     * Returns a new table that also holds the running state and current channel count, which
     * dumpToFields does not save; the adapter properties object goes in as it is.
     */
    final Hashtable enquire()
       {
         MQeTrace.trace(this, (short) -5717, 4L);
         Hashtable attributes = new Hashtable(10);
         attributes.put(LISTENER_NAME, name);
         attributes.put(LISTENER_PROTOCOL, listeningAdapterProperties);
         attributes.put(LISTENER_MAXIMUM_CHANNELS, new Integer(maximumIncomingChannels));
         attributes.put(LISTENER_CHANNEL_TIMEOUT, new Long(channelTimeout));
         attributes.put(LISTENER_DESCRIPTION, description);
         attributes.put(LISTENER_RUNNING, new Boolean(runnableIsRunning()));
         attributes.put(LISTENER_CURRENT_CHANNELS, new Integer(totalIncomingChannels));
         MQeTrace.trace(this, (short) -5718, 8L);
         return attributes;
       }
    final String getListenerName()
       {
         return name;
       }
    /**
     * Once a stop is requested, requests are not processed and the reply is null.
     */
    final byte[] processIncomingData(MQeListenerSlave slave, byte[] data)
       {
         MQeTrace.trace(this, (short) -5719, 4L);
         byte[] reply = null;
         if(!runnableStopRequested())
           reply = _processIncomingData(slave,data);
         MQeTrace.trace(this, (short) -5720, 8L);
         return reply;
       }
    /**
     * Synchronized like removeChannel, so slave threads and the timeout sweep do not interleave
     * their management changes.
     */
    final synchronized void removeSlave(MQeListenerSlave slave)
       {
         MQeTrace.trace(this, (short) -5721, 2097152L);
         runnableUnmanage(slave);
       }
    /**
     * The count drops only when an entry was really removed, so a repeated removal or an id that
     * does not match leaves the count as it is; the channel is unmanaged in either case.
     */
    private final synchronized void removeChannel(MQeChannel channel,String id)
       {
         if(_channelsTable.remove(id) != null)
           totalIncomingChannels--;
         runnableUnmanage(channel);
       }
    /**
     * Resets the run state, sets the adapter's listen property to true unless it is already set,
     * then creates and opens the adapter before the superclass start; a communications failure is
     * rethrown as is, and any other failure is wrapped in MQeCommunicationsException.
     */
    final void startListening() throws MQeCommunicationsException
       {
         MQeTrace.trace(this, (short) -5722, 4L);
         try
           {
             runnableReset();
             if(listeningAdapterProperties.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.listen")==null)
                listeningAdapterProperties.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.listen","true");
             listeningAdapter = MQeCommunicationsAdapter.createNewAdapter(listeningAdapterProperties);
             listeningAdapter.open();
             super.runnableStart();
           }
         catch(MQeCommunicationsException e)
           {
             MQeTrace.trace(this, (short) -5724, 32769L, e);
             throw e;
           }
         catch(Exception e)
           {
             MQeCommunicationsException wrapper = new MQeCommunicationsException(e);
             MQeTrace.trace(this, (short) -5725, 32769L, wrapper);
             throw wrapper;
           }
         MQeTrace.trace(this, (short) -5723, 8L);
       }
    /**
     * Takes the same steps as startListening, but failures are not reported to the caller.
     */
    public void runnableStart()
    {
      MQeTrace.trace(this, (short) -5726, 4L);
      try
        {
          runnableReset();
          if(listeningAdapterProperties.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.listen")==null)
                listeningAdapterProperties.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.listen","true");
          listeningAdapter = MQeCommunicationsAdapter.createNewAdapter(listeningAdapterProperties);
          listeningAdapter.open();
          super.runnableStart();
        }
      catch(Exception e) {}
      MQeTrace.trace(this, (short) -5727, 8L);
    }    
    /**
     * Loops until a stop is requested; a failure in one wait is traced and the loop goes on to the
     * next wait.
     */
    public final void runnableRun()
       {
         MQeTrace.trace(this, (short) -5728, 4L);
         try
            {
              while(!runnableStopRequested())
                {
                  try
                     {
                       MQeCommunicationsAdapter nextListeningAdapter = listeningAdapter.waitForContact(listeningAdapterProperties);
                       // Checked again after the wait, so a connection that arrives once a stop is
                       // requested gets no slave.
                       if(!runnableStopRequested())
                         {
                           // For a listener named L, this gives slaves named L_1, L_2 and so on.
                           String childName = new StringBuffer().append(name).append("_").append(++childCount).toString();
                           MQeRunnableInstance newProcess = new MQeListenerSlave(childName, this, nextListeningAdapter);
                           runnableManage(newProcess);
                           newProcess.runnableStart();
                         }
                     }
                  catch(Exception notConnected)
                     {
                       // Errors seen after a stop was requested are not traced.
                       if(!runnableStopRequested())
                         MQeTrace.trace(this, (short) -5702, 32769L, notConnected);
                     }
                }
            }
         catch(Exception e)
            {
              MQeTrace.trace(this, (short) -5703, 32769L, e);
            }
          finally {
            // The adapter is closed and cleared however the loop ends, so a new start has to
            // create a fresh one.
            try {
              listeningAdapter.close();
              listeningAdapter = null;
            } catch (Exception ex) {
              // failures to close the adapter are ignored
            }
          }
         MQeTrace.trace(this, (short) -5704, 8L);
       }
    final void setDescription(String description)
    {
        MQeTrace.trace(this, (short) -5729, 2097152L, description);
        this.description=description;
    }
    final void setChannelTimeout(long channelTimeout)
    {
        MQeTrace.trace(this, (short) -5730, 2097152L, String.valueOf(channelTimeout));
        this.channelTimeout=channelTimeout;
    }
    final void setMaximumChannels(int maximumIncomingChannels)
    {
        MQeTrace.trace(this, (short) -5731, 2097152L, String.valueOf(maximumIncomingChannels));
        // Negative values are ignored; 0 removes the limit.
        if(-1<maximumIncomingChannels)
          this.maximumIncomingChannels=maximumIncomingChannels;
    }
    
    /**
     * Returns a string representation of this object; useful for debugging.  
     * 
     * @return A string representation of the object.
     */
    public final String toString() {
       String result="(Listener)" + name;
       return result;
    }   
 }
