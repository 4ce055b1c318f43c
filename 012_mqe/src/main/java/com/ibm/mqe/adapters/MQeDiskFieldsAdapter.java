package com.ibm.mqe.adapters;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdapter;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Adapter capable of reading and writing records by using an underlying
 * filesystem object. Equivalent to a collection of files and it's subdirectories
 */
public class MQeDiskFieldsAdapter extends MQeAdapter
{
	public static short[] version = {2, 0, 0, 6};

	protected String filter                     = "";
    protected String fileName                   = "";
    protected String filePath                   = "";
	protected boolean reading                   = false;
    protected boolean writing                   = false;

	//The FILE Format to WRITE: version 2

	//FILE HEADER V2 of FIXED SIZE 10 bytes
	//HEADER record encode :
	//--------
	//byte 0,1,2 and 3 contains the header fixed on the binary value
	//[0][-49][-34][0xFFFFFFAF];			//To validate we do have a V2 record
	//
	//byte4 is BYTE version
	//      set to 2 to mean new version
	//
	//byte5 is BYTE global filesystem state
	//	   set to 0 for Normal Record
	//
	//byte 6,7,8 and 9 contains the INT bytelenght of the next coming record of fields

	//RECORD FIELDS ENCODE
	//---------------------
	//byte 0 to n contain the attribute encoded MQeFields.

	private byte writeFileFormat = 2; //By default start to WRITE a FILE V2 format
	
	/**
	 * System property that chooses the write format; only 1 or 2 is accepted.
	 */
	private static final String SYSTEM_PROPERTY_NAME_FORMAT = "com.ibm.mqe.adapters.MQeDiskFieldsAdapter.WriteFormatVersion";
	/**
	 * Fixed v2 header: four marker bytes, a version byte, a state byte and a four-byte record
	 * length.
	 */
	private static final int V2_HEADER_LENGTH = 10;

	/*
	 * Lock serialising directory creation across adapters.
	 */
	private static Object mkdirsLock = new Object();

	/**
	* activate the adapter, creating its directory if needed
	* @param tag		String file identifier
	* @param param1		Object parameter
	* @param param2		Object options
	* @param operations	int operations
	* @param mode		int mode
	* @exception		Exception general exception for this method
	*/
	public void activate(String tag, Object param1, Object param2, int operations, int mode) throws Exception
	{
		super.activate(tag, param1, param2, operations, mode);
		// The path is everything after the first colon of the file id, for example "x:data/q"
		// gives "data/q".
		filePath         = fileId.substring(fileId.indexOf(':') + 1);
		String test = filePath;
		if (filePath.endsWith(File.separator))
		{
			// The separator is stripped for the directory test and added to filePath, so filePath
			// always ends with a separator.
			test = filePath.substring(0, filePath.length() - File.separator.length());
		}
		else
		{
			filePath += File.separator;
		}
		File dir = new File(test);
		// If the directory does not exist and we are unable to create it
		// (if some file `test` already exists say which is not a directory.)
		// we should throw an exception
		// Throw an informative MQeException if a directory cannot be created.
		synchronized( mkdirsLock )
		{
			// Directory creation is serialised across all instances, so two adapters cannot race
			// on mkdirs. If creating the path without the separator fails, the path with the
			// separator is tried before giving up.
			if ( !dir.isDirectory() && !dir.mkdirs() )
			{
				// Try creating the directory again using filePath
				dir = new File(filePath);
				if ( !dir.isDirectory() && !dir.mkdirs() )
				{
					throw new MQeException(12, "mkdirs '" + filePath + "' failed");
				}
			}
		}

        // The path is stored as absolute so later file names resolve independently of the working
        // directory.
        filePath = dir.getAbsolutePath() + File.separator;
		qos.putInt("Size", (int)dir.length());
		
		// Find out the version of the file format to write
		String temp = System.getProperty(SYSTEM_PROPERTY_NAME_FORMAT,Byte.toString((byte)2));
		try {
			writeFileFormat = Byte.parseByte(temp);

			// Hard code the MAX Version available for now.
			if ( writeFileFormat > 2 || writeFileFormat<1 ) 
			{
				MQeTrace.trace(this,(short)-207, 2L, SYSTEM_PROPERTY_NAME_FORMAT, temp);
				writeFileFormat = (byte)2; //reset to latest
			}
		} catch (Exception notfoundinteger) {
				MQeTrace.trace(this,(short)-206, 1L, SYSTEM_PROPERTY_NAME_FORMAT, temp);
			
		}
		
		// open the initial adapter
		open(null);
	}

	/**
	* close the adapter setting up for no read and no write
	* @param option		Object option information for the adapter
	*/
    public void close(Object option) throws Exception
    {
		reading            = false;
        writing            = false;
	}

	/**
	* control method allows the user at an MQeFields obect level to issue requests
	* where input and out put can be generic objects
	* @param option		MQeFields MQe_OPTION key
	* @param value		Object value
	* @return			Object in the return
	* @exception		Exception general exception for this method
	*/
   public Object control(Object option, Object value) throws Exception
	{
		Object ret;

		if (checkOption(option, "<LIST>"))
			ret = listMatchingFiles();
		else
		if (checkOption(option, "<FILTER>"))
		{
			filter            = (String)value;
			ret               = null;
		}
		else
		if (checkOption(option, "<EXISTS>"))
		{
			File newFile = new File((String)value);
			ret = new Boolean(newFile.exists());
		}
		else
		if (checkOption(option, "<RENAME>"))
		{
			File oldFile = new File((String)value);
			// The rename target is the current filter value, so callers must set FILTER before
			// RENAME. The result of renameTo is ignored.
			File newFile = new File(filter);

			oldFile.renameTo(newFile);

			ret               = null;
		}
		else
			ret = super.control(option, value);

		return ret;
	}

	/**
	* erase an object and it's associated files
	* @param name		Object object to erase
	*/
    public void erase(Object name) throws Exception
    {
		if (name instanceof String)
		{
			String objectName = (String)name;

			// Names containing a separator are refused, so erase cannot reach outside the adapter
			// directory.
			if (objectName.indexOf(File.separator) > -1)
				throw new MQeException(3, "Not allowed");
			else
			{
				MQeTrace.trace(this,(short)-200, 2097152L, filePath, objectName);

				File file = new File(filePath + objectName);

				boolean ok = file.delete();

				if (false == ok)
				{
					throw new MQeException(12, "Erase failed");
				}

		    }
		}
		else
			throw new MQeException(2, "Not supported");
	}

	/**
	* Filter directory listing 
	*/
	public String[] listMatchingFiles()
	{
        File adapterDirectory          = new File(filePath);
        String[] directoryListing = adapterDirectory.list();

		if (directoryListing != null)
		{
			// Build list of filenames
			Vector v = new Vector();
			for (int i=0; i<directoryListing.length; i++)
			{
				// If we want all files or the filename ends with the filter then include it on the list
				String fileName = directoryListing[i];

				boolean include = false;

				if (filter == null || filter.length()==0)
					include = true;
				else
				if (fileName.endsWith(filter))
					include = true;

				// check the file length > 0
				File read = new File(filePath+fileName);
				// Zero-length files are erased silently and always left out of the list, even when
				// they match the filter.
				if(read.length() == 0){
					//delete length 0 files, not counted
					try
					{ this.erase(fileName); }
					catch(Exception e)
					{}
					include = false;
				}

				if (include)
					v.addElement(fileName);
			}
			// Create an array of that length
			directoryListing = new String[v.size()];

			// Add all the elements to the array
			if (v.size() > 0)
				v.copyInto(directoryListing);

			MQeTrace.trace(this,(short)-212, 2097152L, new Integer(directoryListing.length),filePath, filter, new Integer(directoryListing.length) );
		}
		else
		{
			MQeTrace.trace(this,(short)-210, 2097152L, filePath);
			directoryListing = new String[0];
		}

		return directoryListing;

	}

	/**
	* open the adapter setting up for reading and writing
	* @param name		Object name for the name of the file to read
	*/
    public void open(Object name) throws Exception
    {
		// Reopening always resets the flags first; they are then recomputed from the options.
		close(null);

        fileName =null;

		if (name instanceof String)
		{
			fileName          = (String)name;

			MQeTrace.trace(this,(short)-201, 2097152L, filePath, fileName);

            File file = new File(filePath + fileName);

			qos.putInt("Size", (int)file.length());
		}

		// UPDATE grants both read and write.
		reading            = checkOption("<READ>")  || checkOption("<UPDATE>");
        writing            = checkOption("<WRITE>") || checkOption("<UPDATE>");
	}

	/**
	* read an object at the current fileName based on matching record
	* @param record		Object MQeFields to match, or null to read the current file
	* @return			Object containing MQeFields object read from adapter
	*/
    public synchronized Object readObject(Object record) throws Exception
    {
		Object ret;

        if (reading)
        {
			// Match mode reads each listed file in turn and returns the first whose fields include
			// the match. Any file that fails to open or decode is traced and skipped. This call
			// also leaves fileName on the last file tried.
			if (record instanceof MQeFields)
			{
				MQeFields matchFields      = (MQeFields)record;

				ret   = null;

				// Get the list of files to go through
				String[] files = listMatchingFiles();

				for (int loop = 0; loop < files.length; loop++)
				{
					try
					{
						fileName = files[loop];
						open(fileName);

						MQeFields workFields  = (MQeFields)readObject(null);


						if (workFields.includes(matchFields))
						{
							MQeTrace.trace(this,(short)-202, 2097152L, fileName);
							ret            = workFields;
							break;
						}
					}
					catch (Exception e)
					{
						MQeTrace.trace(this,(short)-205, 32769L, e);
					}
				}

				if (ret == null)
					throw new MQeException(6, "No match");
			}
			else
			{
				File file = new File(filePath+fileName);
				int len      = (int)file.length();

				byte []tempData = new byte[len];
                FileInputStream inStream   = new FileInputStream(file);

				// A single read call is used for the whole file length.
				inStream.read(tempData);
				inStream.close();

				qosIncrement("BytesRead", (int)tempData.length);

				MQeFields workFields;

				// Data with no valid v2 header is decoded whole as format 1.
				int recordVersion = getDataFormat(tempData);

				if ( 1 == recordVersion ) 
				{
					//get out the whole data array decoded from the file format 
					workFields = MQeFields.reMake(attributeDecode(tempData), null);
				} else {
					//get out the the good record part of the file without the fileheader 
					//get the number of bytes associated with the data record
					int len_of_data = MQe.byteToInt(tempData, 6);
					byte []tempRecord = new byte[len_of_data];

					//get the real record data.
					System.arraycopy(tempData, V2_HEADER_LENGTH, tempRecord, 0,len_of_data);

					try
					{workFields = MQeFields.reMake(attributeDecode(tempRecord), null);}
					catch(Exception e)
					{	//data reading leads to exceptions; in that case use the entire Data
						// If decoding the record fails, the whole buffer including the header is
						// decoded instead.
						workFields = MQeFields.reMake(attributeDecode(tempData), null);
					}
				}

				MQeTrace.trace(this,(short)-203, 2097152L);
				return workFields;
			}
		}
		else
			throw new MQeException(2, "Not supported");

		return ret;
	}

	/**
	* status retrieve current status information
	* @param option		Object name for what status information to retrieve
	* @return			Object containing status information
	*/
	public String status(Object option) throws Exception
	{
		Object ret;

		if (checkOption(option, "<FILTER>"))
			ret = filter;
		else
		if (checkOption(option, "<FILENAME>"))
			ret = fileName;
		else
			ret = super.status(option);

		return (String)ret;
	}

	/**
	* write an object to the adapter
	* @param name		Object name for the name of the file to write
	* @param record		Object containing MQeFields object to write
	*/
    public synchronized void writeObject(Object name, Object record) throws Exception
    {
		MQeTrace.trace(this,(short)-208, 4L);

		if(writing && record instanceof MQeFields)
		{
			// The file written is filePath plus the current fileName; the name argument is not
			// used.
			byte []bData = attributeEncode(((MQeFields)record).dump());

			qos.putInt("Size",bData.length);

			File file = new File(filePath + fileName);

			if (writeFileFormat == (byte)1)
			{
				//format 1 has no header
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(bData);
				fos.getFD().sync();
				fos.close();
			}	
			else 
			{
				//FILE HEADER ENCODE FOR NEW V2
				int ldata = bData.length;
				byte []baLen = MQe.intToByte(ldata);
				byte []baData = new byte[ldata+V2_HEADER_LENGTH];
			
				// These marker bytes must match the check in getDataFormat, or files are read back
				// as format 1.
				baData[0] = (byte)0x00;
				baData[1] = (byte)0xCF;
				baData[2] = (byte)0xDE;
				baData[3] = (byte)0xAF;
							
				baData[4] = writeFileFormat; //the format version i.e. version 2
				baData[5] = (byte)0x00;	 //normal file just created and/or written

				//LEN FIELDS ENCODE
				baData[6] = baLen[0];
				baData[7] = baLen[1];
				baData[8] = baLen[2];
				baData[9] = baLen[3];

				System.arraycopy(bData, 0, baData, V2_HEADER_LENGTH, ldata);

                // The file is not truncated, so any older, longer content past the new data stays.
                // Reading trusts the length stored in the header rather than the file size.
                RandomAccessFile rfile = new RandomAccessFile(file, "rw");
					
				rfile.seek(0);
				rfile.write(baData);
                // Subclasses can skip the fsync; format 1 always syncs.
                if (isSyncToDiskEnabled()) rfile.getFD().sync();
				rfile.close();

			}

			qosIncrement("BytesWritten", (int)bData.length);

			MQeTrace.trace(this,(short)-204, 8L);
		}
		else
			throw new MQeException(2, "Not supported");
	}

    /**
     * Method returns true if syncToDisk should be called
     */
    protected boolean isSyncToDiskEnabled() {
        return true;
    }

    /*
     * Calculate whether the data passed as parm is in FORMAT V1 or V2 based on the Header bytes 
     * For a non valid header bytes array member ( < 10 bytes ) consider data as in V1
     * 		Returns byte
     */
    private static byte getDataFormat( byte[] table){
		byte ret = (byte)1; //Default data conform to the V1

    	//1.if data to be evaluated as a V2 record with file header then they must be at least:
    	if( (table.length >= 10)
    			//File header bytes of a V2 record
    			&& ( (byte)0x00 == table[0]) && ( (byte)0xCF == table[1]) && ( (byte)0xDE == table[2]) && ( (byte)0xAF == table[3]) 
    			&& ( (0x02) == table[4] ) && ( (0x00) == table[5] )
    	)
    	{
    		//2.get the length of the data record
    		int lgth = MQe.byteToInt(table, 6);
			// impossible if lgth > to data in buffer - lgth of file header
    		// lgth also must be at least 2
    		if( (lgth <= (table.length - V2_HEADER_LENGTH)) && (lgth>=2) )
    		{
    			ret = table[4];
    		}
    		/*else NOT so do the same as for NOT MATCHING the HEADER bytes*/
    	}
    	/*else NOT so do the same as for NOT MATCHING the HEADER bytes*/

    	return ret;
    }

	/**
	* getAttribute is used to return the attribute object (used by derived classes)
	*/
	protected MQeAttribute getAttribute()
	{
		return (MQeAttribute)parameter;
	}
}
