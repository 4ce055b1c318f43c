package com.ibm.mqe.adapters;

/**
 * Adapter capable of reading and writing records by using an underlying
 * filesystem object. Equivalent to a collection of files and it's subdirectories
 * format the same as a regular Disk Adapter but don't do a Sync to disk
 */
public class MQeReducedDiskFieldsAdapter extends MQeDiskFieldsAdapter {
	/**
	 * Same file format as the disk adapter, but it writes without forcing an fsync, so recent
	 * writes can be lost if the system crashes.
	 */
	public static short[] version = {2, 0, 0, 6};

	/**
	 * Sync to disk is disabled for this adapter
	 */
	protected boolean isSyncToDiskEnabled() {
		return false;
	}
}
