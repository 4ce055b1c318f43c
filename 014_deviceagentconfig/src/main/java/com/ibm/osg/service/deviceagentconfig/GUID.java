package com.ibm.osg.service.deviceagentconfig;

import java.util.UUID;

/**
 * A new globally unique id, used as the default device id. Its text holds only hexadecimal
 * digits, so it is safe as a folder name.
 */
class GUID {
	/**
	 * Random UUID text with its four hyphens removed, which leaves 32 hexadecimal digits.
	 */
	private final String id = UUID.randomUUID().toString().replace("-", "");

	public String toString() {
		return id;
	}
}
