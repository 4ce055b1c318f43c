/*
 * Checks the device agent's wire helpers against fixed inputs: form encoding and decoding with
 * WWWFormURLEncoded, form attributes read by HtmlParser, and Base64 of a user:password pair.
 */
package com.ibm.osg.service.deviceagent;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

/** The agent's side of the wire: its forms and its Basic credentials. */
public class WireFormTest {

	@Test
	public void formsEscapeAllButLettersAndDigitsAndDecodeBack() throws Exception {
		Hashtable<String, String> fields = new Hashtable<String, String>();
		fields.put("DEVICE_NAME", "dev 1.a/b");
		String encoded = new String(WWWFormURLEncoded.encode(fields), "US-ASCII");
		// Only letters and digits pass through unchanged: underscore, dot and slash become %XX
		// escapes and the space becomes +. Decoding then restores the original text.
		assertEquals("DEVICE%5FNAME=dev+1%2Ea%2Fb", encoded);
		Hashtable decoded = WWWFormURLEncoded.decode(encoded.getBytes("US-ASCII"));
		assertEquals("dev 1.a/b", decoded.get("DEVICE_NAME"));
	}

	@Test
	public void aPercentSignWithoutTwoDigitsAfterItIsKept() throws Exception {
		// In "100%" nothing follows the percent sign, and in "5%2" only one character does, so
		// both values are kept as written.
		Hashtable decoded = WWWFormURLEncoded.decode("load=100%&rate=5%2".getBytes("US-ASCII"));
		assertEquals("100%", decoded.get("load"));
		assertEquals("5%2", decoded.get("rate"));
	}

	@Test
	public void formAttributesWithoutAValueAreSkipped() throws Exception {
		// novalidate has no value; the parser must skip it and still read the action attribute
		// that follows it.
		HtmlParser page = new HtmlParser("<html><form method=\"post\" novalidate action=\"/enrol\"></form></html>".getBytes("US-ASCII"));
		assertEquals("post", page.getFormMethod());
		assertEquals("/enrol", page.getFormAction());
	}

	@Test
	public void basicCredentialsAreBase64() {
		assertEquals("YWvdlbD2y9TagxN5", Base64Encoding.encode("agent:secret"));
	}
}
