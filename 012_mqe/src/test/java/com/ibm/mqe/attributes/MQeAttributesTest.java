/*
 * Checks the rules the attributes code rests on. LZW compression must round-trip and shrink
 * repetitive data. A seed wrapped with the public half of an RSA key must unwrap, and wrapping
 * must be randomised. The CA registry must create its key files once and refuse a different
 * password. The MQeGenDH tool, run in its own JVM, must write a Java source of new parameters.
 */
package com.ibm.mqe.attributes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mqe.MQeException;
import com.ibm.mqe.registry.MQeMiniCertSvrRegistry;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the compressors, keys and CA registry rest on. */
public class MQeAttributesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void lzwRoundTripsThroughAFullDictionary() throws Exception {
		// The fixed seed gives the same input on each run. Block i/5000 (0 to 7) shifts the eight
		// letters, so the 40000 bytes use 15 distinct values from 97 to 111, with many repeats to
		// compress.
		Random random = new Random(7);
		byte[] data = new byte[40000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ("abcdefgh".charAt(random.nextInt(8)) + (i / 5000));
		}
		MQeLZWCompressor lzw = new MQeLZWCompressor();
		byte[] packed = lzw.compress(null, null, data);
		// The data must shrink below half its size, not merely round-trip.
		assertTrue(packed.length < data.length / 2);
		assertArrayEquals(data, lzw.decompress(null, null, packed));
	}

	@Test
	public void seedWrappedWithThePublicKeyUnwrapsWithThePrivateKey() throws Exception {
		BigInteger[] rsa = CL.rsaKey(128, true, true);
		byte[] seed = "sixteen byte key".getBytes("US-ASCII");
		// wrap is given elements 0 and 2 of the array, while unwrap takes the whole array; the
		// seed must not appear in clear at the end of the wrapped bytes.
		byte[] wrapped = MQeSharedKey.wrap(new BigInteger[] {rsa[0], rsa[2]}, seed);
		assertFalse(Arrays.equals(seed, Arrays.copyOfRange(wrapped, wrapped.length - seed.length, wrapped.length)));
		assertArrayEquals(seed, MQeSharedKey.unwrap(rsa, wrapped));
		// the random padding makes each wrapping different
		assertFalse(Arrays.equals(wrapped, MQeSharedKey.wrap(new BigInteger[] {rsa[0], rsa[2]}, seed)));
	}

	@Test
	public void rc4KeyIsTakenFromItsOffset() throws Exception {
		byte[] buffer = "head:sixteen byte key".getBytes("US-ASCII");
		// The same 16 key bytes, either copied out or read in place at offset 5 after the 5-byte
		// "head:" prefix, must give equal results.
		assertArrayEquals(CL.rc4key(Arrays.copyOfRange(buffer, 5, 21), 0, 16), CL.rc4key(buffer, 5, 16));
	}

	@Test
	public void caRegistryGeneratesItsKeyOnceAndChecksItsPassword() throws Exception {
		String dir = tmp.getRoot().getPath();
		// The first activation in an empty directory creates files under MiniCertSvrRegistry; the
		// second, with the same password, must open them without error.
		new MQeMiniCertSvrRegistry().activate("1234", "ca password", dir);
		assertTrue(new File(dir, "MiniCertSvrRegistry").list().length > 0);
		new MQeMiniCertSvrRegistry().activate("1234", "ca password", dir);
		try {
			new MQeMiniCertSvrRegistry().activate("1234", "other password", dir);
			fail("opened with another key ring password");
		} catch (MQeException e) {
			assertEquals(361, e.code());
		}
	}

	@Test
	public void genDHWritesNewParameters() throws Exception {
		// Runs MQeGenDH with argument 256 in a fresh JVM that uses this JVM's java binary and
		// class path, with the temporary folder as its working directory, where it writes
		// MQeDHk.java.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "com.ibm.mqe.attributes.MQeGenDH", "256")
			.directory(tmp.getRoot()).redirectErrorStream(true).start();
		// Draining the merged output stops the child from blocking on a full pipe before waitFor.
		p.getInputStream().skip(Long.MAX_VALUE);
		assertEquals(0, p.waitFor());
		String source = new String(Files.readAllBytes(new File(tmp.getRoot(), "MQeDHk.java").toPath()), "US-ASCII");
		assertTrue(source.contains("public class MQeDHk"));
		assertTrue(source.contains("dh_prime = {\n(byte)0x"));
	}
}
