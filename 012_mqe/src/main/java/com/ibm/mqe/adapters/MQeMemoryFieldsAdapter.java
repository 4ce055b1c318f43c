package com.ibm.mqe.adapters;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdapter;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Adapter capable of reading and writing records by using an underlying
 * table structure. The data contained in this table.
 * This data is shared across all instances of MQeMemoryFieldsAdapter.
 */
public class MQeMemoryFieldsAdapter extends MQeAdapter
{
	public static short[] version = {2, 0, 0, 6};

    protected String fileName                   = "";
    protected String filePath                   = "";

    protected String filter                     = "";
    protected Hashtable path                     = null;

	protected boolean reading                   = false;
    protected boolean writing                   = false;

    /**
     * A map from path to a table of name and fields, shared across every instance in the process.
     */
    private static Hashtable directory                  = new Hashtable();

    private static String lock = new String();

	/**
	* activate the adapter, registering its directory table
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
        filePath         = fileId.substring(fileId.indexOf(':') + 1);

		qos.putInt("Size", - 1);

		// The directory table is created by the first adapter activated on a path,
		// whether it reads or writes.
		path = (Hashtable) directory.get(filePath);

		open(null);

        if (path == null)
        {
            // First time in this directory
            synchronized(lock)
			{
                path = new Hashtable();
                directory.put(filePath, path);
            }
        }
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

		if (checkOption(option, "<LIST>"))
		{
			// Build list of filenames
			Vector v = new Vector();
			Enumeration keys = path.keys();
			while (keys.hasMoreElements())
			{
				String keyName      = (String)keys.nextElement();

				// Ensure it is a key
				if (keyName != null && keyName.length() != 0)
				{
					if ((filter == null) || (filter.length()==0))
						v.addElement(keyName);
					else
					{
						// See if the filename ends with the filter
						// we have been given
						if (keyName.endsWith(filter))
							v.addElement(keyName);
					}
				}
			}

			// Create an array of that length
			String[] list  = new String[v.size()];

			// Add all the elements to the array
			v.copyInto(list);

			return list;
		}
		else
		if (checkOption(option, "<FILTER>"))
		{
			filter            = (String)value;

			return null;
		}
		else
		if (checkOption(option, "<EXISTS>"))
		{
			// For the memory adapter this really just
			// looks into the shared directory and sees if this name
			// exists in the hashtable.

			// A name ending in a file separator is kept up to and including its last separator
			String toCheck = (String)value;
			// A value ending in a separator is cut after its last separator and then looked up as
			// a directory path, not as an entry name.
			if ( toCheck.endsWith( MQe.fileSeparator() ) )
			{
                int end = toCheck.lastIndexOf( MQe.fileSeparator().charAt(0) ) + 1;
                toCheck = ((String)value).substring( 0, end );
			}
			// This checks the shared directory of paths, not entries within the current path.
			boolean ret = directory.containsKey( toCheck );

			return new Boolean(ret);
		}
		else
		if (checkOption(option, "<RENAME>"))
		{
			// For the memory adapter this renames the internal key
			// to the current filter.
			Object old = path.get(value);

			path.put(filter,old );

			path.remove(value);
			return null;
		}
		else
			return super.control(option, value);
	}

	/**
	* erase an object and it's associated files
	* @param name		Object object to erase
	*/
    public void erase(Object name) throws Exception
    {
		if (name instanceof String)
		{
			// Check the name of the object looks valid,
			// in the same way as the disk adapter does.
			String objectName = (String)name;

			// Names containing a separator are refused, matching the disk adapter.
			if (objectName.indexOf(MQe.fileSeparator()) > -1)
				throw new MQeException(3, "Not allowed - "+name );
			else
			{
				MQeTrace.trace(this,(short)-300, 2097152L, filePath, name);
				path.remove((String)name);
		    }
		}
		else
			throw new MQeException(2, "Not supported");
	}

	/**
	* open the adapter setting up for reading and writing
	* @param name		Object name for the name of the file to read
	*/
    public void open(Object name) throws Exception
    {
        // Indicate we have <> file name
        fileName =null;

		if (name instanceof String)
		{
			// Store the fileName - this is used as the key
			fileName          = (String)name;

			MQeTrace.trace(this,(short)-301, 2097152L, filePath,fileName);

			qos.putInt("Size", - 1);
		}

		reading            = checkOption("<READ>")  || checkOption("<UPDATE>");
        writing            = checkOption("<WRITE>") || checkOption("<UPDATE>");
	}

	/**
	* read an object at the current fileName based on matching record
	* @param record		Object MQeFields to match, or null to read the current key
	* @return			Object containing MQeFields object read from adapter
	*/
    public Object readObject(Object record) throws Exception
    {
		Object ret;

        if (reading)
        {
			if (record instanceof MQeFields)
			{
				// If we have an MQeFields Object we should check everything to see if it fits the requirements
				Enumeration keys = path.keys();
				ret   = null;

				while (keys.hasMoreElements())
				{
					String key = (String)keys.nextElement();
					MQeFields matchFields      = (MQeFields)record;
					MQeFields workFields       = (MQeFields)path.get(key);

					if (workFields.includes(matchFields))
					{
						MQeTrace.trace(this,(short)-302, 2097152L, fileName);
                        // Deep copies keep callers from changing the stored records.
                        ret = workFields.deepCopy();
						return ret;
					}
				}

				throw new MQeException(6, "No match");
			}
			else
			{
				MQeFields workFields  = (MQeFields)path.get(fileName);

				MQeTrace.trace(this,(short)-303, 2097152L, workFields);

				// Make a copy of the MQeFields object
				return workFields.deepCopy();
			}
		}
		else
			throw new MQeException(2, "Not supported");
	}

	/**
	* status retrieve current status information
	* @param option		Object name for what status information to retrieve
	* @return			Object containing status information
	*/
	public String status(Object option) throws Exception
	{
		Object ret;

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
    public void writeObject(Object name, Object record) throws Exception
    {
		if(writing && record instanceof MQeFields)
		{
			// Store a copy of the MQeFields object
			// to avoid any interference with the caller's object.
            MQeFields cloneData = ((MQeFields)record).deepCopy();
            // The record is stored under the current fileName; the name argument is not used.
            path.put(fileName, cloneData);

			MQeTrace.trace(this,(short)-304, 2097152L, record);
		}
		else
			throw new MQeException(2, "Not supported");
	}

}
