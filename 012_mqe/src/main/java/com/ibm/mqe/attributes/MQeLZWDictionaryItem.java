package com.ibm.mqe.attributes;

/**
 * One entry of the LZW compressor's dictionary: a symbol appended to the string of its
 * prefix entry. The entries that extend one string are chained as siblings.
 */
class MQeLZWDictionaryItem {
	int a;                  // the symbol
	int b;                  // the code
	MQeLZWDictionaryItem c; // first child when encoding, prefix when decoding
	MQeLZWDictionaryItem d; // next sibling

	MQeLZWDictionaryItem() {
	}

	/**
	 * The code comes first, then the symbol, while the fields run a then b.
	 */
	MQeLZWDictionaryItem(int code, int symbol) {
		b = code;
		a = symbol;
	}
}
