package com.ibm.mqe.adapters;

import java.io.File;
import java.util.Vector;

/**
* MQeCaseInsensitiveDiskAdapter is an on Disk Fields Adapter class.
* Class behaves in a similar fashion to the general Disk Fields Adapter class, but also allows 
* users to match files with filter strings and file names regardless of case.
*/
public class MQeCaseInsensitiveDiskAdapter extends MQeDiskFieldsAdapter 
{

	public static short[] version = {2, 0, 0, 6};

	/**
	 * Lists the adapter directory, keeping only names that end with the filter, compared in lower
	 * case. A null listing becomes an empty array. Unlike the parent, files of zero length are
	 * neither skipped nor erased here.
	 */
	public String[] listMatchingFiles() 
	{
		File adapterDirectory          = new File(filePath);
		String[] directoryListing = adapterDirectory.list();

		if (directoryListing == null)
			directoryListing = new String[0];
		else if (filter != null && filter.length()!=0)
		{
			// Build list of filenames
			Vector v = new Vector();
			for (int i=0; i<directoryListing.length; i++)
			{
				// See if the filename ends with the filter
				// we have been given, ignoring case
				String fileName = directoryListing[i];
				
				// Both sides are lowered, so "MSG.ABC" matches the filter ".abc".
				String fileNameToUpperCase = fileName.toLowerCase();
				String filterToUpperCase = filter.toLowerCase();
				if (fileNameToUpperCase.endsWith(filterToUpperCase))
						v.addElement(fileName);
			}
			// Create an array of that length
			directoryListing = new String[v.size()];

			// Add all the elements to the array
			v.copyInto(directoryListing);
		}

		return directoryListing;

	}

}
