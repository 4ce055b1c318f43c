/*
 * Static cryptographic toolkit: byte-order helpers, a clock-jitter entropy sampler feeding an
 * MD5-stirred seed pool, SHA-1 and MD5 hashing, the RC4 stream cipher, DES and triple-DES, AES
 * with 16, 24 or 32-byte blocks, the RC6 and MARS block ciphers, RSA with several paddings, and
 * Diffie-Hellman. Each cipher pairs a key method, which turns key bytes into a schedule array,
 * with a block or stream method that consumes that array; block methods run ECB, or CBC when an iv
 * array is passed, and write the last chaining block back into iv so a message can span calls.
 * Hash and RC4 state likewise live in caller-owned arrays that calls update in place. The sampler,
 * seed pool and their counters are static and shared, guarded by the seed array's lock in
 * updateRandom and random, and RSA and Diffie-Hellman key generation draw their bytes from random.
 * Lookup tables are built in static initializers, the DES and MARS ones from packed 7-bit strings
 * through getBits when those nested classes are first used.
 */
package com.ibm.mqe.attributes;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Our own cryptographic functions.
 */
public final class CL {
   /** Version string. */
   public static final String VERSION = "";

   /*
    * Helper utilities.
    */

   /** Compares two byte arrays. */
   static boolean cmp(byte[] b1, int o1, byte[] b2, int o2, int n) {
      while (--n >= 0 && b1[o1++] == b2[o2++]);
      // The loop stops at the first mismatch with n still at least 0, or runs out with n at -1, so
      // only a full match returns true; n of 0 compares as equal, and a mismatch in the last byte
      // leaves n at 0 and returns false.
      return n < 0;
   }

   /** Converts from Most Significant Byte First to int. */
   static int msbf(byte[] b, int o, int n) {
      int v = 0;
      // n must be 1 to 4, since the do-while always reads one byte and an int holds four; each
      // byte is shifted up by 8 times the bytes still to come. Example: bytes 01 02 03 with n 3
      // give 0x010203.
      do v |= (b[o++] & 0xff) << --n * 8; while (n > 0);
      return v;
   }

   /** Converts from Most Significant Byte First to int. */
   static int msbf4(byte[] b, int o) {
      // The top byte needs no 0xff mask because its sign-extension bits are shifted out by the
      // 24-bit shift.
      return b[o] << 24 | (b[o + 1] & 0xff) << 16 | (b[o + 2] & 0xff) << 8 | b[o + 3] & 0xff;
   }

   /** Converts from Most Significant Byte First to int. */
   static int msbf2(byte[] b, int o) {
      // Both bytes are masked, so the result is always in 0 to 65535.
      return (b[o] & 0xff) << 8 | b[o + 1] & 0xff;
   }

   /** Converts from int to Most Significant Byte First. */
   static void msbf(int v, byte[] b, int o, int n) {
      // Writes only the low n bytes of v, highest first; higher bytes are dropped. Example: v
      // 0x1234 with n 3 writes 00 12 34.
      do b[o++] = (byte) (v >>> --n * 8); while (n > 0);
   }

   /** Converts from int to Most Significant Byte First. */
   static void msbf4(int v, byte[] b, int o) {
      b[o++] = (byte) (v >>> 24);
      b[o++] = (byte) (v >>> 16);
      b[o++] = (byte) (v >>> 8);
      b[o] = (byte) v;
   }

   /** Converts from int to Most Significant Byte First. */
   static void msbf2(int v, byte[] b, int o) {
      b[o++] = (byte) (v >>> 8);
      b[o] = (byte) v;
   }

   /** Converts from Least Significant Byte First to int. */
   static int lsbf(byte[] b, int o, int n) {
      int v = 0;
      // Walks from the last of the n bytes down to the first, shifting byte k by 8k bits, so bytes
      // 01 02 with n 2 give 0x0201; n must be 1 to 4.
      do v |= (b[o + --n] & 0xff) << n * 8; while (n > 0);
      return v;
   }

   /** Converts from Least Significant Byte First to int. */
   static int lsbf4(byte[] b, int o) {
      // Only the last byte goes unmasked, because its sign extension falls off the top after the
      // 24-bit shift.
      return b[o] & 0xff | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | b[o + 3] << 24;
   }

   /** Converts from int to Least Significant Byte First. */
   static void lsbf4(int v, byte[] b, int o) {
      b[o++] = (byte) v;
      b[o++] = (byte) (v >>> 8);
      b[o++] = (byte) (v >>> 16);
      b[o] = (byte) (v >>> 24);
   }

   /** Converts from int to Least Significant Byte First. */
   static void lsbf2(int v, byte[] b, int o) {
      b[o++] = (byte) v;
      b[o] = (byte) (v >>> 8);
   }

   /** Returns the first prime at or above x; with s set, the prime 2c + 1 of the first suitable c. */
   private static BigInteger findPrime(BigInteger x, boolean s) {
      BigInteger one = BigInteger.valueOf(1);
      BigInteger two = BigInteger.valueOf(2);
      // The table is built once, on first call: the first 512 odd primes from 3 upward, used to
      // sieve candidates cheaply before any BigInteger primality test.
      if (smallPrimes == null) {
         int[] e = new int[512]; // Eratosthenes sieve entry
         int[] primes = new int[512];
         for (int g = 3, p = 0; p < 512; g += 2) {
            // g steps through odd numbers and each e[d] advances by 2 with it, so e[d] always
            // equals g modulo primes[d]; the entry for a newly found prime starts at 0, which is g
            // modulo itself.
            boolean r = true;
            // Is g divisible by a previous prime?
            for (int d = 0; d < p; d++) if ((e[d] = (e[d] + 2) % primes[d]) == 0) r = false;
            if (r) primes[p++] = g;
         }
         smallPrimes = primes;
      }

      int[] m = new int[512];
      // m[p] holds x modulo each small prime, so candidate x + i can be sieved with small int sums
      // instead of BigInteger division.
      for (int p = 0; p < 512; p++) m[p] = x.remainder(BigInteger.valueOf(smallPrimes[p])).intValue();
      // i takes 0, 2, 4 and so on; both callers pass an odd x, so every candidate stays odd.
      for (int i = -2; true;) {
         i += 2;
         int p;
         for (p = 0; p < 512; p++) {
            if ((m[p] + i) % smallPrimes[p] == 0) break; // Evenly divisible
            // With s set, 2c + 1 must also avoid every small prime, so c is dropped when 2(m[p] +
            // i) + 1 is divisible.
            if (s && (2 * (m[p] + i) + 1) % smallPrimes[p] == 0) break; // Safe not prime
         }
         // Only candidates that pass the whole sieve reach the costly probabilistic tests.
         if (p >= 512) {
            BigInteger c = x.add(BigInteger.valueOf(i));
            BigInteger r = s ? c.shiftLeft(1).add(one) : c;
            // Certainty is 80 for candidates under 512 bits and 12 for larger ones.
            int l = c.bitLength() < 512 ? 80 : 12;
            // With s false r is the very object c, so the reference test skips a second test of c;
            // with s set both c and 2c + 1 must pass.
            if (r.isProbablePrime(l) && (r == c || c.isProbablePrime(l))) return r;
         }
      }
   }

   /** Calculates 1000 times the base 2 logarithm, approximately. */
   private static int log2(int n) {
      // Normalizes n into 64 to 127 while counting the exponent in e, then adds the table
      // fraction. Example: 100 stays as is with e 6 and index 36, giving 6644; 200 halves to 100
      // with e 7, giving 7644; 1 doubles six times to 64 with e 0, giving 0; 0 returns 0.
      int e = 6;
      if (n == 0) return 0;
      while (n < 64) {
         n <<= 1;
         e--;
      }
      while (n >= 128) {
         n >>= 1;
         e++;
      }
      // With n in 64 to 127, n & ~64 equals n - 64, the index of the fractional part.
      return e * 1000 + logTable[n & ~64];
   }

   /*
    * Entry i is 1000 * log2(1 + i / 64), rounded.
    */
   private static final short[] logTable = new short[] {
   0, 22, 44, 66, 87, 109, 129, 150, 170, 190, 209, 229, 248, 267, 285, 304,
   322, 340, 358, 375, 392, 409, 426, 443, 459, 476, 492, 508, 524, 539, 555, 570,
   585, 600, 615, 629, 644, 658, 672, 687, 700, 714, 728, 741, 755, 768, 781, 794,
   807, 820, 833, 845, 858, 870, 883, 895, 907, 919, 931, 943, 954, 966, 977, 989 };

   /**
    * Filled on the first findPrime call with 512 odd primes.
    */
   private static int[] smallPrimes;
   /**
    * Nine-byte modulus; reducing the squared sample buffer by it and taking longValue yields 64
    * bits to fold into trng1.
    */
   private static BigInteger sampleTry = new BigInteger(1, new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 13 });

   /**
    * Histogram of the 16 possible 4-bit symbols seen while sampling, from which the entropy
    * gathered so far is estimated.
    */
   private static final int[] symCounts = new int[16];
   /**
    * Ring of 512 four-bit clock samples, two per byte, filled from the last byte backwards.
    */
   private static final byte[] sampleBuf = new byte[256];
   /**
    * trng1 is a 64-bit pool and trng2 the number of its bits not yet handed out; each output byte
    * takes the highest unused 8.
    */
   private static long trng1;
   private static int trng2;
   /**
    * Samples to take before the next entropy estimate; it adapts during sampling and keeps its
    * value across calls.
    */
   private static int sampleTarget = 64;

   /** True random number generator, from the jitter of the system clock. */
   public static void trng(byte[] out, int start, int n) {
      // Serves bytes from the pool while at least 8 bits remain; otherwise runs a fresh harvest,
      // which ends with a full 64-bit pool and restarts the fill loop.
      fill: while (true) {
         if (n <= 0) return;
         if (trng2 >= 8) {
            // Fills out from position start + n - 1 back toward start; a full pool yields eight
            // bytes before the next harvest.
            out[--n + start] = (byte) (trng1 >>> (trng2 -= 8));
            continue;
         }
         // A harvest discards the pool and histogram; the sample buffer keeps its old contents,
         // which get folded in again.
         trng1 = 0;
         for (int i = 0; i < 16; i++) symCounts[i] = 0;
         int bufPos = sampleBuf.length - 1;
         int lastCount = 0;
         int sampleCount = 0;
         int counter = 0;
         int odd = 0;

         while (true) {
            // thisCount is how many clock reads land in the rest of the current millisecond, and
            // its low 4 bits are the sample; a zero count, when the tick changed between the two
            // reads, is retried.
            int thisCount = 0;
            long now;
            do {
               now = System.currentTimeMillis();
               while (now == System.currentTimeMillis()) thisCount++;
            } while (thisCount == 0);
            // Shifts the byte's previous nibble up and puts the new sample below it, so each byte
            // ends holding two samples.
            sampleBuf[bufPos] = (byte) (sampleBuf[bufPos] << 4 | (thisCount % 16));
            // bufPos moves down only after every second sample, as odd toggles between 0 and 1.
            bufPos -= odd;
            odd ^= 1;
            // When the new count differs from the kept value by exactly one, the kept value stays;
            // any other count replaces it before it is tallied.
            if ((lastCount - thisCount) * (lastCount - thisCount) != 1) lastCount = thisCount;
            // counter is 0 for the first sample after a reset and 1 from then on, so that first
            // sample adds nothing to the histogram.
            symCounts[lastCount % 16] += counter;
            counter |= 1;

            // After 512 samples the buffer is full: its square, reduced, is folded into the pool
            // and writing wraps to the last byte.
            if (bufPos < 0) {
               BigInteger b = new BigInteger(1, sampleBuf);
               trng1 ^= b.multiply(b).remainder(sampleTry).longValue();
               bufPos += sampleBuf.length;
               counter = 0;
            }
            // totalEntropy is the sum of count times (1000 log2 N - 1000 log2 count), about 1000
            // times the Shannon entropy in bits of all N samples, and the new target is the N
            // needed for 96 bits at that rate. Example: N 64 and total 48000 give target 128, so
            // sampling goes on; total 96000 gives 64, which ends the harvest.
            if (++sampleCount >= sampleTarget) {
               int totalEntropy = 0;
               int sampleLog = log2(sampleCount);
               for (int i = 0; i < 16; i++) totalEntropy += symCounts[i] * (sampleLog - log2(symCounts[i]));
               if (totalEntropy != 0 && (sampleTarget = 1000 * 3 * 32 * sampleCount / totalEntropy) <= sampleCount) {
                  BigInteger b = new BigInteger(1, sampleBuf);
                  // The clock reading is mixed in too, and trng2 of 64 marks the whole pool as
                  // available.
                  trng1 ^= b.multiply(b).remainder(sampleTry).longValue() ^ now;
                  trng2 = 64;
                  continue fill;
               }
               // A failed estimate moves the goal: 3 past the computed target when the total
               // exceeds N, else N + 32, which also covers a zero total, where no target was
               // computed. Example: N 64 and total 48000 give 131. The histogram and N are kept,
               // so estimates accumulate.
               sampleTarget = totalEntropy > sampleCount ? sampleTarget + 3 : sampleCount + 32;
               counter = 0;
            }
         }
      }
   }

   /**
    * MD5 state that also serves as md5's scratch block; since md5 writes its chaining words back
    * only when no digest is asked for, every rehash of the seed is a fresh MD5 of its 32 bytes.
    */
   private static int[] md5State = md5Init(new int[21]);
   /**
    * 32-byte seed pool, and the lock for all random state; idx below 0 means it has not been
    * filled yet.
    */
   private static byte[] seed = new byte[32];

   /** Adds to the random number seed. */
   public static void updateRandom(byte[] b, int st, int n) {
      synchronized (seed) {
         // First use fills the seed from the clock sampler; the digest then replaces bytes 0 to
         // 15, while 16 to 31 keep raw sampler output.
         if (idx < 0) {
            trng(seed, 0, 32);
            md5(md5State, seed, 0, 32, seed, 0);
            idx = 0;
            trngLast = System.currentTimeMillis();
         }
         // XORs the input into the seed cyclically over its 32 bytes; random passes null with n 0,
         // which skips the loop.
         for (int i = 0; i < n; i++) seed[i % 32] ^= b[st++];
      }
   }

   /** Fills b with bytes from rand combined with the seeded pseudo-random stream, now and then mixing fresh TRNG output into the seed. */
   public static void random(byte[] b, int st, int n) {
      synchronized (seed) {
         // The first call seeds the pool before any output.
         if (idx < 0) updateRandom(null, 0, 0);

         // A zero or negative n gives an empty array and the loop writes nothing.
         byte[] r = new byte[n > 0 ? n : 0];
         rand.nextBytes(r);
         for (int i = 0; i < n; i++) {
            // a cycles 1 to 7 then 0, so only seed[0] to seed[7] feed output; when a is 0 the
            // whole seed is rehashed first. Example: idx 8 rehashes, then outputs seed[0].
            int a = (++idx) & 7;
            // Fresh sampler bytes are mixed in only when idx is a multiple of trMix and either
            // pool bits remain or trTime ms have passed; trngLast restarts only when a new harvest
            // will run.
            if (idx % trMix == 0 && (trng2 >= 8 || System.currentTimeMillis() > trngLast + trTime)) {
               if (trng2 < 8) trngLast = System.currentTimeMillis();
               byte old = seed[a];
               // trng overwrites seed[a], so XORing the old byte back keeps what the seed held
               // before.
               trng(seed, a, 1);
               seed[a] ^= old;
            }
            if (a == 0) md5(md5State, seed, 0, 32, seed, 0);
            // Each output byte is a seed byte XORed with a SecureRandom byte.
            b[st++] = (byte) (seed[a] ^ r[i]);
         }
      }
   }

   /**
    * Count of output bytes produced, and -1 until the seed is filled.
    */
   private static int idx = -1;

   /**
    * Time of the last sampler harvest started for the seed, used with trTime.
    */
   private static long trngLast;

   /** Milliseconds that must pass before the clock TRNG is sampled again for the seed. */
   public static int trTime = 30000;

   /** Mixing fresh TRNG into the seed is tried once every trMix output bytes. */
   public static int trMix = Integer.MAX_VALUE;

   /*
    * MD5 and SHA
    */

   /** Initializes a SHA-1 state. */
   public static int[] shaInit(int[] f) {
      f = f == null ? new int[6] : f;
      f[0] = 0x67452301;
      f[1] = 0xefcdab89;
      f[2] = 0x98badcfe;
      f[3] = 0x10325476;
      f[4] = 0xc3d2e1f0;
      f[5] = 0;
      return f;
   }

   /** Calculates SHA-1 digest into h; with h null, only updates the state in f. */
   public static void sha(int[] f, byte[] b, int st, int n, byte[] h, int s) {
      // m counts whole 4-byte words still to read; k becomes 1 once the block carrying the length
      // is built; pad records that the 0x80 marker is placed.
      int A, B, C, D, E, m = n / 4, k = 0, pad = 0, o, t;
      if (f != null) {
         A = f[0];
         B = f[1];
         C = f[2];
         D = f[3];
         E = f[4];
         // n becomes the total byte count including earlier update calls, which the final length
         // field needs.
         n += f[5];
      } else {
         A = 0x67452301;
         B = 0xefcdab89;
         C = 0x98badcfe;
         D = 0x10325476;
         E = 0xc3d2e1f0;
      }
      // A state of at least 86 ints doubles as the schedule: x[6] to x[21] hold the block and
      // x[22] to x[85] its expansion.
      int[] x = f != null && f.length >= 86 ? f : new int[86];
      while (true) {
         // Loads up to 16 big-endian words of input into x[6] to x[21].
         for (o = 6; o < 22 && m > 0; o++) {
            x[o] = b[st + 3] & 0xff | (b[st + 2] & 0xff) << 8 | (b[st + 1] & 0xff) << 16 | b[st] << 24;
            m--;
            st += 4;
         }
         // Fewer than 16 whole words means the data has run out inside this block.
         if (o < 22) {
            // Update calls hash whole 64-byte blocks only; bytes after the last whole block are
            // neither processed nor kept, though they count in f[5].
            if (h == null) break;
            if (pad == 0) {
               int r = n % 4;
               // Packs the r leftover bytes big-endian with the 0x80 marker byte after them.
               // Example: r 1 and byte 0xab give 0xab800000; r 0 gives 0x80000000.
               x[o++] = r != 0 ? msbf(b, st, r) << (4 - r) * 8 | 1 << 31 - r * 8 : 0x80000000;
               // Marker in x[20]: clears x[21], which still holds data from an earlier block; no
               // room is left for the length, so one more block follows.
               if (o == 21) x[21] = 0;
               pad = 1;
            }
            // Zero-fills to x[19] and stores the 64-bit bit count n times 8, high word n >>> 29,
            // low word n << 3. Example: n 3 gives x[20] 0 and x[21] 24.
            if (o <= 20) {
               while (o < 20) x[o++] = 0;
               x[20] = n >>> 29;
               x[21] = n << 3;
               k = 1;
            }
            // When the marker took x[20] or x[21], this block is hashed without the length and the
            // loop runs again; with m at 0, o stays 6, so that block is zeros plus the length.
            o = 22;
         }
         // Expands the 16 words to 80, each the XOR of the words 3, 8, 14 and 16 back, rotated
         // left by one.
         for (; o < 86; o++) x[o] = (t = x[o - 3] ^ x[o - 8] ^ x[o - 14] ^ x[o - 16]) << 1 | t >>> 31;

         // The starting values are kept for the feed-forward addition after the 80 steps.
         int A1 = A, B1 = B, C1 = C, D1 = D, E1 = E;
         // Steps 0 to 19 use the choose function; the next groups use parity, majority and parity
         // again, and round constants above the int range appear as negative values.
         for (o = 6; o < 26; o++) {
            t = (A << 5 | A >>> 27) + (B & C | ~B & D) + E + x[o] + 0x5a827999;
            E = D;
            D = C;
            C = B << 30 | B >>> 2;
            B = A;
            A = t;
         }
         for (; o < 46; o++) {
            t = (A << 5 | A >>> 27) + (B ^ C ^ D) + E + x[o] + 0x6ed9eba1;
            E = D;
            D = C;
            C = B << 30 | B >>> 2;
            B = A;
            A = t;
         }
         for (; o < 66; o++) {
            t = (A << 5 | A >>> 27) + (B & C | (B | C) & D) + E + x[o] - 0x70e44324;
            E = D;
            D = C;
            C = B << 30 | B >>> 2;
            B = A;
            A = t;
         }
         for (; o < 86; o++) {
            t = (A << 5 | A >>> 27) + (B ^ C ^ D) + E + x[o] - 0x359d3e2a;
            E = D;
            D = C;
            C = B << 30 | B >>> 2;
            B = A;
            A = t;
         }
         A += A1;
         B += B1;
         C += C1;
         D += D1;
         E += E1;
         if (k != 0) break;
      }
      // Without a digest buffer the chaining words and byte count go back into f for the next
      // call; otherwise the 20-byte digest is written big-endian at h[s].
      if (h == null) {
         f[0] = A;
         f[1] = B;
         f[2] = C;
         f[3] = D;
         f[4] = E;
         f[5] = n;
      } else {
         msbf4(A, h, 0 + s);
         msbf4(B, h, 4 + s);
         msbf4(C, h, 8 + s);
         msbf4(D, h, 12 + s);
         msbf4(E, h, 16 + s);
      }
   }

   /** Part of MD5 processing. */
   private static int FF(int a, int b, int c, int d, int x, int s, int r, int k) {
      // Adds the round function, word and constant, rotates left by s (r is always 32 - s) and
      // adds b.
      a += (b & c | ~b & d) + x + k;
      return (a << s | a >>> r) + b;
   }

   /** Part of MD5 processing. */
   private static int GG(int a, int b, int c, int d, int x, int s, int r, int k) {
      a += (b & d | c & ~d) + x + k;
      return (a << s | a >>> r) + b;
   }

   /** Part of MD5 processing. */
   private static int HH(int a, int b, int c, int d, int x, int s, int r, int k) {
      a += (b ^ c ^ d) + x + k;
      return (a << s | a >>> r) + b;
   }

   /** Part of MD5 processing. */
   private static int II(int a, int b, int c, int d, int x, int s, int r, int k) {
      a += (c ^ (b | ~d)) + x + k;
      return (a << s | a >>> r) + b;
   }

   /** Initializes an MD5 state. */
   public static int[] md5Init(int[] f) {
      // f[4] holds the running byte count, as f[5] does for SHA-1.
      f = f == null ? new int[5] : f;
      f[0] = 0x67452301;
      f[1] = 0xefcdab89;
      f[2] = 0x98badcfe;
      f[3] = 0x10325476;
      f[4] = 0;
      return f;
   }

   /** Calculates MD5 digest into dig; with dig null, only updates the state in f. */
   public static void md5(int[] f, byte[] b, int st, int n, byte[] dig, int dast) {
      // Follows the same block, padding and length logic as sha, but with little-endian words,
      // s[5] to s[20] as the block, and a state of at least 21 ints reused as scratch.
      int A, B, C, D, m = n / 4, k = 0, pad = 0;
      if (f != null) {
         A = f[0];
         B = f[1];
         C = f[2];
         D = f[3];
         n += f[4];
      } else {
         A = 0x67452301;
         B = 0xefcdab89;
         C = 0x98badcfe;
         D = 0x10325476;
      }
      int[] s = f != null && f.length >= 21 ? f : new int[21];
      do {
         int y = 5;
         // Loads up to 16 little-endian words.
         while (y < 21 && m > 0) {
            s[y++] = lsbf4(b, st);
            m--;
            st += 4;
         }
         if (y < 21) {
            // As in sha, an update-only call hashes whole 64-byte blocks and keeps nothing of a
            // trailing partial block.
            if (dig == null) break;
            if (pad == 0) {
               int r = n % 4;
               // Leftover bytes go little-endian with 0x80 just above them. Example: bytes 01 02
               // give 0x00800201.
               s[y++] = r != 0 ? lsbf(b, st, r) | 128 << r * 8 : 128;
               // Marker in s[19]: clears stale s[20]; the length does not fit, so another block
               // follows.
               if (y == 20) s[20] = 0;
               pad = 1;
            }
            // The bit count goes low word first: s[19] holds n << 3 and s[20] n >>> 29.
            if (y <= 19) {
               while (y < 19) s[y++] = 0;
               s[19] = n << 3;
               s[20] = n >>> 29;
               k = 1;
            }
         }
         int A1 = A, B1 = B, C1 = C, D1 = D;
         // Round 1 takes the block words in order s[5] to s[20].
         A = FF(A, B, C, D, s[5], 7, 25, 0xd76aa478);
         D = FF(D, A, B, C, s[6], 12, 20, 0xe8c7b756);
         C = FF(C, D, A, B, s[7], 17, 15, 0x242070db);
         B = FF(B, C, D, A, s[8], 22, 10, 0xc1bdceee);
         A = FF(A, B, C, D, s[9], 7, 25, 0xf57c0faf);
         D = FF(D, A, B, C, s[10], 12, 20, 0x4787c62a);
         C = FF(C, D, A, B, s[11], 17, 15, 0xa8304613);
         B = FF(B, C, D, A, s[12], 22, 10, 0xfd469501);
         A = FF(A, B, C, D, s[13], 7, 25, 0x698098d8);
         D = FF(D, A, B, C, s[14], 12, 20, 0x8b44f7af);
         C = FF(C, D, A, B, s[15], 17, 15, 0xffff5bb1);
         B = FF(B, C, D, A, s[16], 22, 10, 0x895cd7be);
         A = FF(A, B, C, D, s[17], 7, 25, 0x6b901122);
         D = FF(D, A, B, C, s[18], 12, 20, 0xfd987193);
         C = FF(C, D, A, B, s[19], 17, 15, 0xa679438e);
         B = FF(B, C, D, A, s[20], 22, 10, 0x49b40821);

         // Round 2 takes word (1 + 5i) mod 16, offset by 5 in s.
         A = GG(A, B, C, D, s[6], 5, 27, 0xf61e2562);
         D = GG(D, A, B, C, s[11], 9, 23, 0xc040b340);
         C = GG(C, D, A, B, s[16], 14, 18, 0x265e5a51);
         B = GG(B, C, D, A, s[5], 20, 12, 0xe9b6c7aa);
         A = GG(A, B, C, D, s[10], 5, 27, 0xd62f105d);
         D = GG(D, A, B, C, s[15], 9, 23, 0x02441453);
         C = GG(C, D, A, B, s[20], 14, 18, 0xd8a1e681);
         B = GG(B, C, D, A, s[9], 20, 12, 0xe7d3fbc8);
         A = GG(A, B, C, D, s[14], 5, 27, 0x21e1cde6);
         D = GG(D, A, B, C, s[19], 9, 23, 0xc33707d6);
         C = GG(C, D, A, B, s[8], 14, 18, 0xf4d50d87);
         B = GG(B, C, D, A, s[13], 20, 12, 0x455a14ed);
         A = GG(A, B, C, D, s[18], 5, 27, 0xa9e3e905);
         D = GG(D, A, B, C, s[7], 9, 23, 0xfcefa3f8);
         C = GG(C, D, A, B, s[12], 14, 18, 0x676f02d9);
         B = GG(B, C, D, A, s[17], 20, 12, 0x8d2a4c8a);

         // Round 3 takes word (5 + 3i) mod 16.
         A = HH(A, B, C, D, s[10], 4, 28, 0xfffa3942);
         D = HH(D, A, B, C, s[13], 11, 21, 0x8771f681);
         C = HH(C, D, A, B, s[16], 16, 16, 0x6d9d6122);
         B = HH(B, C, D, A, s[19], 23, 9, 0xfde5380c);
         A = HH(A, B, C, D, s[6], 4, 28, 0xa4beea44);
         D = HH(D, A, B, C, s[9], 11, 21, 0x4bdecfa9);
         C = HH(C, D, A, B, s[12], 16, 16, 0xf6bb4b60);
         B = HH(B, C, D, A, s[15], 23, 9, 0xbebfbc70);
         A = HH(A, B, C, D, s[18], 4, 28, 0x289b7ec6);
         D = HH(D, A, B, C, s[5], 11, 21, 0xeaa127fa);
         C = HH(C, D, A, B, s[8], 16, 16, 0xd4ef3085);
         B = HH(B, C, D, A, s[11], 23, 9, 0x04881d05);
         A = HH(A, B, C, D, s[14], 4, 28, 0xd9d4d039);
         D = HH(D, A, B, C, s[17], 11, 21, 0xe6db99e5);
         C = HH(C, D, A, B, s[20], 16, 16, 0x1fa27cf8);
         B = HH(B, C, D, A, s[7], 23, 9, 0xc4ac5665);

         // Round 4 takes word 7i mod 16.
         A = II(A, B, C, D, s[5], 6, 26, 0xf4292244);
         D = II(D, A, B, C, s[12], 10, 22, 0x432aff97);
         C = II(C, D, A, B, s[19], 15, 17, 0xab9423a7);
         B = II(B, C, D, A, s[10], 21, 11, 0xfc93a039);
         A = II(A, B, C, D, s[17], 6, 26, 0x655b59c3);
         D = II(D, A, B, C, s[8], 10, 22, 0x8f0ccc92);
         C = II(C, D, A, B, s[15], 15, 17, 0xffeff47d);
         B = II(B, C, D, A, s[6], 21, 11, 0x85845dd1);
         A = II(A, B, C, D, s[13], 6, 26, 0x6fa87e4f);
         D = II(D, A, B, C, s[20], 10, 22, 0xfe2ce6e0);
         C = II(C, D, A, B, s[11], 15, 17, 0xa3014314);
         B = II(B, C, D, A, s[18], 21, 11, 0x4e0811a1);
         A = II(A, B, C, D, s[9], 6, 26, 0xf7537e82);
         D = II(D, A, B, C, s[16], 10, 22, 0xbd3af235);
         C = II(C, D, A, B, s[7], 15, 17, 0x2ad7d2bb);
         B = II(B, C, D, A, s[14], 21, 11, 0xeb86d391);
         A += A1;
         B += B1;
         C += C1;
         D += D1;
      } while (k == 0);
      // Stores the state for another call, or writes the 16-byte digest little-endian at
      // dig[dast].
      if (dig == null) {
         f[0] = A;
         f[1] = B;
         f[2] = C;
         f[3] = D;
         f[4] = n;
      } else {
         lsbf4(A, dig, 0 + dast);
         lsbf4(B, dig, 4 + dast);
         lsbf4(C, dig, 8 + dast);
         lsbf4(D, dig, 12 + dast);
      }
   }

   /*
    * RC4
    */

   /** Calculates a RC4 key. */
   public static byte[] rc4key(byte[] key, int st, int n) {
      // Two extra bytes after the 256-byte permutation hold the x and y indices, both starting at
      // 0, so the array is the whole cipher state.
      byte[] tab = new byte[256 + 2];
      int j = 0;
      for (int i = 0; i < 256; i++) tab[i] = (byte) i;
      for (int i = 0; i < 256; i++) {
         // The & 0xff applies to the whole sum, so signed table and key bytes still give j modulo
         // 256; key bytes repeat every n, so n must be positive.
         j = j + tab[i] + key[st + i % n] & 0xff;
         byte t = tab[i];
         tab[i] = tab[j];
         tab[j] = t;
      }
      return tab;
   }

   /** Performs a RC4 key encryption. */
   public static void rc4(byte[] k, byte[] b, int st, int n, byte[] out, int ost) {
      // Turns n into the end index, and returns at once for zero length because the do-while would
      // otherwise process one byte.
      if ((n += st) == st) return;
      // Resumes from the indices the previous call stored.
      int x = k[256] & 0xff, y = k[256 + 1] & 0xff;
      byte u1, u2, u3;
      // With equal offsets the output position tracks st, saving a separate counter.
      if (st == ost) {
         do {
            u1 = k[x = x + 1 & 0xff];
            u2 = k[y = y + u1 & 0xff];
            u3 = b[st];
            k[y] = u1;
            k[x] = u2;
            // u1 + u2 of two signed bytes, masked, equals their unsigned sum modulo 256.
            out[st] = (byte) (u3 ^ k[u1 + u2 & 0xff]);
         } while (++st < n);
      } else {
         do {
            u1 = k[x = x + 1 & 0xff];
            u2 = k[y = y + u1 & 0xff];
            u3 = b[st];
            k[y] = u1;
            k[x] = u2;
            out[ost++] = (byte) (u3 ^ k[u1 + u2 & 0xff]);
         } while (++st < n);
      }
      // Storing the indices lets the next call continue the same keystream, so one state array
      // carries exactly one stream.
      k[256] = (byte) x;
      k[256 + 1] = (byte) y;
   }

   /*
    * DES
    */

   /** Calculates a DES or triple-DES key schedule. */
   public static int[] desKey(boolean e, byte[] k, int ka, int n) {
      int[] pc = DesTables.desPc;
      // Each 8-byte key part yields 32 ints, 16 rounds of two words; n is 8 for DES and a multiple
      // of 8 for the triple forms.
      int[] ks = new int[n * 4];
      int o = 0;
      // gs says whether this part's rounds are stored in order; it flips for each part, so parts
      // alternate between encrypting and decrypting order.
      boolean gs = e;
      do {
         // The swap-and-mask steps carry out permuted choice 1 on the two little-endian key words.
         int a = lsbf4(k, ka + o), b = lsbf4(k, ka + o + 4), t; // Permuted choice 1
         a ^= t = (b >>> 4 ^ a) & 0x0f0f0f0f;
         b ^= t << 4;
         a ^= (t = (a << 18 ^ a) & 0xcccc0000) ^ t >>> 18;
         b ^= (t = (b << 18 ^ b) & 0xcccc0000) ^ t >>> 18;
         a ^= t = (b >>> 1 ^ a) & 0x55555555;
         b ^= t << 1;
         b ^= t = (a >>> 8 ^ b) & 0x00ff00ff;
         a ^= t << 8;
         a ^= t = (b >>> 1 ^ a) & 0x55555555;
         b ^= t << 1;
         // Splits the permuted key into two 28-bit halves c and d.
         int d = b << 16 & 0x00ff0000 | b & 0x0000ff00 | b >> 16 & 0x000000ff | a >> 4 & 0x0f000000;
         int c = a & 0x0fffffff;
         for (int i = 0; i < 16; i++) {
            // Rotate by one bit in rounds 1, 2, 9 and 16, else by two
            int typ = (0x7efc >> i & 1) == 1 ? 2 : 1;
            // Rotates each half by typ within 28 bits, then gathers the subkey bits with four
            // 64-entry lookups per half: c uses desPc[0x000] to [0x0ff], d uses [0x100] to
            // [0x1ff].
            int h = pc[(c = (c >>> typ | c << 28 - typ) & 0x0fffffff) & 0x3f]
                  | pc[0x40 | c >> 6 & 0x03 | c >> 7 & 0x3c]
                  | pc[0x80 | c >> 13 & 0x0f | c >> 14 & 0x30]
                  | pc[0xc0 | c >> 20 & 0x01 | c >> 21 & 0x06 | c >> 22 & 0x38];
            int g = pc[0x100 | (d = (d >>> typ | d << 28 - typ) & 0x0fffffff) & 0x3f]
                  | pc[0x140 | d >> 7 & 0x03 | d >> 8 & 0x3c]
                  | pc[0x180 | d >> 15 & 0x3f]
                  | pc[0x1c0 | d >> 21 & 0x0f | d >> 22 & 0x30];
            int p;
            // Chooses where this round's words land. Example: n 24 with e false puts part 0
            // reversed at index 64, part 1 in order at 32 and part 2 reversed at 0, so decryption
            // runs the parts in the opposite order.
            ks[p = (e ? o : n - o - 8) * 4 + (gs ? i : 15 - i) * 2] = g << 16 | h & 0x0000ffff;
            h = h >>> 16 | g & 0xffff0000;
            // Regroups the halves and rotates the second word left by 4, the layout des reads,
            // where that word is rotated back right by 4 before its lookups.
            ks[p + 1] = h << 4 | h >>> 28;
         }
         gs = !gs;
         o += 8;
      } while (o < n);
      return ks;
   }

   /** Encrypts or decrypts one or more DES or triple-DES blocks (CBC when iv is given). */
   public static void des(boolean e, int[] ks, byte[] iv, byte[] b, int st, int n, byte[] out, int ost) {
      int[] sp0 = DesTables.desSp0;
      int[] sp1 = DesTables.desSp1;
      // iv1 and iv2 carry the chaining block; tmp1 and tmp2 keep the ciphertext being decrypted,
      // which becomes the next chaining block.
      int iv1 = 0, iv2 = 0, tmp1 = 0, tmp2 = 0;
      // The schedule length fixes the passes: 32 ints give one DES pass, 96 give three.
      int ks_n = ks.length;
      if (iv != null) {
         iv1 = lsbf4(iv, 0);
         iv2 = lsbf4(iv, 4);
      }
      // n must be a multiple of 8, as each step reads a whole 8-byte block.
      for (n += st; st < n;) {
         int l = lsbf4(b, st), h = lsbf4(b, st + 4), t;
         st += 8;
         if (iv != null) { // CBC
            if (e) {
               l ^= iv1;
               h ^= iv2;
            } else {
               tmp1 = l;
               tmp2 = h;
            }
         }
         // Initial permutation
         l ^= t = (h >>> 4 ^ l) & 0x0f0f0f0f;
         h ^= t << 4;
         h ^= t = (l >>> 16 ^ h) & 0x0000ffff;
         l ^= t << 16;
         l ^= t = (h >>> 2 ^ l) & 0x33333333;
         h ^= t << 2;
         h ^= t = (l >>> 8 ^ h) & 0x00ff00ff;
         l ^= t << 8;
         l ^= t = (h >>> 1 ^ l) & 0x55555555;
         h ^= t << 1;
         // Both halves rotate left by one bit; the final permutation rotates them back.
         int t1 = h << 1 | h >>> 31;
         int t2 = l << 1 | l >>> 31;
         int u;
         // One pass of 16 rounds per 32-word group of the schedule; k is the end of the current
         // group.
         for (int k = 32; true; k += 32) {
            u = t1;
            int j = k - 32;
            do {
               int v, w, x;
               // The OR constants and masks place the eight 6-bit indices in different 64-entry
               // quarters of sp0 and sp1, so the two 256-entry tables hold all eight combined
               // lookups.
               u ^= sp0[(w = (v = t2 ^ ks[j + 1]) >>> 4 | v << 28 | 0xc040c040) & 0x7f] | sp0[w >>> 8 & 0xff]
                     | sp1[w >>> 16 & 0x7f] | sp1[w >>> 24]
                     | sp0[(x = t2 ^ ks[j] | 0x80008000) & 0x3f] | sp0[x >>> 8 & 0xbf]
                     | sp1[x >>> 16 & 0x3f] | sp1[x >>> 24 & 0xbf];
               t2 ^= sp0[(w = (v = u ^ ks[j + 3]) >>> 4 | v << 28 | 0xc040c040) & 0x7f] | sp0[w >>> 8 & 0xff]
                     | sp1[w >>> 16 & 0x7f] | sp1[w >>> 24]
                     | sp0[(x = u ^ ks[j + 2] | 0x80008000) & 0x3f] | sp0[x >>> 8 & 0xbf]
                     | sp1[x >>> 16 & 0x3f] | sp1[x >>> 24 & 0xbf];
               // Each loop step runs two rounds using four schedule words, so eight steps make a
               // pass.
               j += 4;
            } while (j < k);
            // Between passes the halves go straight into the next pass, swapped as the output
            // permutation would read them, since the final and initial permutations would cancel.
            if (k + 32 > ks_n) break;
            t1 = t2;
            t2 = u;
         }
         // Final permutation
         l = u >>> 1 | u << 31;
         h = t2 >>> 1 | t2 << 31;
         l ^= t = (h >>> 1 ^ l) & 0x55555555;
         h ^= t << 1;
         h ^= t = (l >>> 8 ^ h) & 0x00ff00ff;
         l ^= t << 8;
         l ^= t = (h >>> 2 ^ l) & 0x33333333;
         h ^= t << 2;
         h ^= t = (l >>> 16 ^ h) & 0x0000ffff;
         l ^= t << 16;
         l ^= t = (h >>> 4 ^ l) & 0x0f0f0f0f;
         h ^= t << 4;
         if (iv != null) { // CBC
            if (e) {
               iv1 = l;
               iv2 = h;
            } else {
               l ^= iv1;
               h ^= iv2;
               iv1 = tmp1;
               iv2 = tmp2;
            }
         }
         // With out null nothing is written but the chain still advances in iv.
         if (out != null) {
            lsbf4(l, out, 0 + ost);
            lsbf4(h, out, 4 + ost);
            ost += 8;
         }
      }
      // Writing the chain back lets the next call continue the same CBC stream.
      if (iv != null) {
         lsbf4(iv1, iv, 0);
         lsbf4(iv2, iv, 4);
      }
   }

   /** The DES tables, built from their packed form when DES is first used. */
   private static class DesTables {
   /**
    * desSp0 and desSp1 each hold four 64-entry quarters for the round lookups; desPc holds eight
    * 64-entry blocks for the subkey bit gathering.
    */
   static final int[] desSp0 = new int[256], desSp1 = new int[256], desPc = new int[512];

   static {
      // Permuted choice 2 tables, six bits per entry
      for (int bitNo = 0, col = 0, base = 0; bitNo < 56; bitNo++) {
         // Reads a 6-bit target bit number for each of the 56 key bits; entries equal to 32 are
         // skipped and do not advance col.
         byte bit = getBits("", bitNo * 6, 6);
         if (bit != 32) {
            // Every index v with bit col set gets the target bit, so desPc[base + v] is the OR of
            // targets for the set bits of v. Example: col 2 and bit 5 set bit 5 in every entry
            // whose index has bit 2 set.
            for (int v = 0; v < 64; v++) if ((1 << col & v) != 0) desPc[base + v] |= 1 << bit;
            // Every six used key bits start a new 64-entry block.
            if ((col = (col + 1) % 6) == 0) base += 64;
         }
      }

      // Combined S-box and permutation tables, unpacked from a compact coding
      String s = "";
      // The first pass fills desSp0, the second desSp1 from the next packed string.
      for (int[] sp = desSp0; true; sp = desSp1, s = "") {
         int pos = 0;
         int bitIdx = 63;
         int repeat = 0;
         int val = 0;
         long mask = 0;
         // Fills byte lanes 3 down to 0, each lane walking all 256 entries.
         int byteNo = 3;
         do {
            int idx = 0;
            do {
               if (mask == 0) {
                  // A zero value byte leaves the next 64 entries empty in this lane.
                  if ((val = getBits(s, pos, 8) & 0xff) == 0) {
                     pos += 8;
                     idx += 64;
                     continue;
                  }
                  pos += 8;
                  // A value byte of 255 makes the next three value and mask pairs all cover the
                  // same 64 entries, since repeat rewinds idx twice.
                  if (val == 255) {
                     repeat = 2;
                     continue;
                  }
                  // Reads a 64-bit mask whose bits, highest first, select which of the next 64
                  // entries get val.
                  for (int q = 0; q < 8; q++) {
                     mask = mask << 8 | getBits(s, pos, 8) & 0xff;
                     pos += 8;
                  }
               }
               if ((mask & 1L << bitIdx) != 0) sp[idx] |= val << byteNo * 8;
               idx++;
               if (--bitIdx < 0) {
                  bitIdx = 63;
                  mask = 0;
                  // Rewinds to the start of the same 64 entries for the next repeated pair.
                  if (repeat > 0) {
                     repeat--;
                     idx -= 64;
                  }
               }
            } while (idx < 256);
         } while (--byteNo >= 0);
         if (sp != desSp0) break;
      }
   }
   }

   /*
    * AES
    */

   /** Calculates an AES key schedule for a kl byte key and bl byte blocks. */
   public static int[] aesKey(byte[] k, int st, int kl, int bl) {
      // Block and key sizes may each be 16, 24 or 32 bytes; any other size throws
      // IllegalArgumentException.
      if (bl != 16 && bl != 24 && bl != 32 || kl != 16 && kl != 24 && kl != 32) throw new IllegalArgumentException();
      int nb = bl / 4;
      int nk = kl / 4;
      // z is the number of round-key words, nb times the rounds plus one, with rounds being the
      // larger of nb and nk plus 6. Example: 16-byte key and block give 44; a 32-byte key with a
      // 16-byte block gives 60.
      int z = nb * ((nb > nk ? nb : nk) + 7);
      int[] rks = new int[2 * z + 1];
      // Layout: words 0 to z-1 encrypt, z to 2z-1 decrypt, and the last entry holds the block size
      // that aes reads.
      rks[rks.length - 1] = bl;
      int i;
      // The first nk words are the key itself, big-endian.
      for (i = 0; i < nk; i++) rks[i] = msbf4(k, st + i * 4);
      int rk = rks[i - 1];
      for (i = nk; i < z; i++) {
         // Every nk-th word gets the rotated S-box substitution and round constant, with the
         // rotation done by placing each byte one position up; for keys over 24 bytes, word 4 of
         // each group is substituted without rotation.
         if (i % nk == 0) rk = AES_S[rk >>> 16 & 0xff] << 24 ^ AES_S[rk >>> 8 & 0xff] << 16 ^ AES_S[rk & 0xff] << 8
               ^ AES_S[rk >>> 24] ^ AES_RCON[(i - nk) / nk] << 24;
         else if (nk > 6 && i % nk == 4) rk = AES_S[rk >>> 24] << 24 ^ AES_S[rk >>> 16 & 0xff] << 16
               ^ AES_S[rk >>> 8 & 0xff] << 8 ^ AES_S[rk & 0xff];
         // Each new word is the transformed word XOR the word nk places back.
         rks[i] = rk ^= rks[i - nk];
      }
      // Decryption keys follow, in reverse order
      for (int k1 = 0; --i >= 0; k1++) {
         // Copies the encryption words in reverse word order, so each round key's words come
         // backwards; aes therefore reads and writes decryption blocks from the last word to the
         // first.
         rk = rks[i];
         // Inner round keys get InvMixColumns: tables 4 to 7 are built on Si, and Si of S[x] is x,
         // so these lookups multiply the key bytes themselves; the first and last nb words stay
         // plain.
         rks[z + k1] = k1 >= nb && i >= nb
               ? AES_T[4][AES_S[rk >>> 24]] ^ AES_T[5][AES_S[rk >>> 16 & 0xff]]
               ^ AES_T[6][AES_S[rk >>> 8 & 0xff]] ^ AES_T[7][AES_S[rk & 0xff]] : rk;
      }
      return rks;
   }

   /** Encrypts or decrypts one or more AES blocks (CBC when iv is given). */
   public static void aes(boolean e, int[] ks, byte[] iv, byte[] b, int st, int n, byte[] out, int ost) {
      int last = ks.length - 1, bc;
      // bc is the block size aesKey stored at the end; n must be a whole number of blocks.
      if (n % (bc = ks[last]) != 0) throw new IllegalArgumentException();
      int[] t0, t1, t2, t3, box;
      int k1, k2, ivo, n1, n2, n3, n4, n5, n6, n7;
      if (e) {
         t0 = AES_T[0];
         t1 = AES_T[1];
         t2 = AES_T[2];
         t3 = AES_T[3];
         // Encryption walks keys from 0, and k2 = z - nb is where the final round key starts.
         k1 = 0;
         k2 = last / 2 - bc / 4;
         box = AES_S;
         ivo = 0;
         n1 = 4;
         n2 = 8;
         n3 = 12;
         n4 = 16;
         n5 = 20;
         n6 = 24;
         n7 = 28;
      } else {
         t0 = AES_T[4];
         t1 = AES_T[5];
         t2 = AES_T[6];
         t3 = AES_T[7];
         // Decryption walks the second half, from z to k2 = 2z - nb.
         k1 = last / 2;
         k2 = last - bc / 4;
         box = AES_Si;
         // Decryption works through the words of each block backwards
         st += ivo = bc - 4;
         // ivo and the negative offsets make every later read and write of block, output and iv
         // start at the last word and go backwards.
         ost += ivo;
         n1 = -4;
         n2 = -8;
         n3 = -12;
         n4 = -16;
         n5 = -20;
         n6 = -24;
         n7 = -28;
      }
      int o1 = 0, o2 = 0, o3 = 0, o4 = 0, o5 = 0, o6 = 0, o7 = 0, o8 = 0;
      int p1 = 0, p2 = 0, p3 = 0, p4 = 0, p5 = 0, p6 = 0, p7 = 0, p8 = 0;
      if (iv != null) {
         // The chaining block is read in the same word order as the data blocks.
         o1 = msbf4(iv, ivo);
         o2 = msbf4(iv, ivo + n1);
         o3 = msbf4(iv, ivo + n2);
         o4 = msbf4(iv, ivo + n3);
         if (bc > 16) {
            o5 = msbf4(iv, ivo + n4);
            o6 = msbf4(iv, ivo + n5);
            if (bc > 24) {
               o7 = msbf4(iv, ivo + n6);
               o8 = msbf4(iv, ivo + n7);
            }
         }
      }
      int w4 = 0, w5 = 0, w6 = 0, w7 = 0;
      for (n += st; st < n;) {
         int w0 = msbf4(b, st);
         int w1 = msbf4(b, st + n1);
         int w2 = msbf4(b, st + n2);
         int w3 = msbf4(b, st + n3);
         if (bc > 16) {
            w4 = msbf4(b, st + n4);
            w5 = msbf4(b, st + n5);
            if (bc > 24) {
               w6 = msbf4(b, st + n6);
               w7 = msbf4(b, st + n7);
            }
         }
         // Advances one block; for decryption st then lands on the next block's last word.
         st += bc;

         if (iv != null) { // CBC
            if (e) {
               w0 ^= o1;
               w1 ^= o2;
               w2 ^= o3;
               w3 ^= o4;
               if (bc > 16) {
                  w4 ^= o5;
                  w5 ^= o6;
                  w6 ^= o7;
                  w7 ^= o8;
               }
            } else {
               // p keeps the previous chaining block for the XOR after decryption, and o takes
               // this ciphertext as the next one.
               p1 = o1;
               p2 = o2;
               p3 = o3;
               p4 = o4;
               o1 = w0;
               o2 = w1;
               o3 = w2;
               o4 = w3;
               if (bc > 16) {
                  p5 = o5;
                  p6 = o6;
                  p7 = o7;
                  p8 = o8;
                  o5 = w4;
                  o6 = w5;
                  o7 = w6;
                  o8 = w7;
               }
            }
         }

         // Example for a 16-byte key and block: k2 is 40, so the loop adds keys at 0 to 36 with
         // nine table rounds between them and stops at 40, where the last round uses words 40 to
         // 43.
         int k = k1;
         int r0, r1, r2, r3;
         if (bc == 16) {
            int a0, a1, a2, a3;
            while (true) {
               a0 = w0 ^ ks[k];
               a1 = w1 ^ ks[k + 1];
               a2 = w2 ^ ks[k + 2];
               k += 4;
               a3 = w3 ^ ks[k - 1];
               // The exit comes before the table step, as the last round has no column mixing and
               // uses the plain S-box.
               if (k == k2) break;
               w0 = t0[a0 >>> 24] ^ t1[a1 >>> 16 & 0xff] ^ t2[a2 >>> 8 & 0xff] ^ t3[a3 & 0xff];
               w1 = t0[a1 >>> 24] ^ t1[a2 >>> 16 & 0xff] ^ t2[a3 >>> 8 & 0xff] ^ t3[a0 & 0xff];
               w2 = t0[a2 >>> 24] ^ t1[a3 >>> 16 & 0xff] ^ t2[a0 >>> 8 & 0xff] ^ t3[a1 & 0xff];
               w3 = t0[a3 >>> 24] ^ t1[a0 >>> 16 & 0xff] ^ t2[a1 >>> 8 & 0xff] ^ t3[a2 & 0xff];
            }
            r0 = box[a0 >>> 24] << 24 ^ box[a1 >>> 16 & 0xff] << 16 ^ box[a2 >>> 8 & 0xff] << 8
                  ^ box[a3 & 0xff] ^ ks[k];
            r1 = box[a1 >>> 24] << 24 ^ box[a2 >>> 16 & 0xff] << 16 ^ box[a3 >>> 8 & 0xff] << 8
                  ^ box[a0 & 0xff] ^ ks[k + 1];
            r2 = box[a2 >>> 24] << 24 ^ box[a3 >>> 16 & 0xff] << 16 ^ box[a0 >>> 8 & 0xff] << 8
                  ^ box[a1 & 0xff] ^ ks[k + 2];
            r3 = box[a3 >>> 24] << 24 ^ box[a0 >>> 16 & 0xff] << 16 ^ box[a1 >>> 8 & 0xff] << 8
                  ^ box[a2 & 0xff] ^ ks[k + 3];
         } else if (bc == 24) {
            int a0, a1, a2, a3, a4, a5;
            // For 24-byte blocks the rows shift by 1, 2 and 3 columns, across six words.
            while (true) {
               a0 = w0 ^ ks[k];
               a1 = w1 ^ ks[k + 1];
               a2 = w2 ^ ks[k + 2];
               a3 = w3 ^ ks[k + 3];
               a4 = w4 ^ ks[k + 4];
               k += 6;
               a5 = w5 ^ ks[k - 1];
               if (k == k2) break;
               w0 = t0[a0 >>> 24] ^ t1[a1 >>> 16 & 0xff] ^ t2[a2 >>> 8 & 0xff] ^ t3[a3 & 0xff];
               w1 = t0[a1 >>> 24] ^ t1[a2 >>> 16 & 0xff] ^ t2[a3 >>> 8 & 0xff] ^ t3[a4 & 0xff];
               w2 = t0[a2 >>> 24] ^ t1[a3 >>> 16 & 0xff] ^ t2[a4 >>> 8 & 0xff] ^ t3[a5 & 0xff];
               w3 = t0[a3 >>> 24] ^ t1[a4 >>> 16 & 0xff] ^ t2[a5 >>> 8 & 0xff] ^ t3[a0 & 0xff];
               w4 = t0[a4 >>> 24] ^ t1[a5 >>> 16 & 0xff] ^ t2[a0 >>> 8 & 0xff] ^ t3[a1 & 0xff];
               w5 = t0[a5 >>> 24] ^ t1[a0 >>> 16 & 0xff] ^ t2[a1 >>> 8 & 0xff] ^ t3[a2 & 0xff];
            }
            r0 = box[a0 >>> 24] << 24 ^ box[a1 >>> 16 & 0xff] << 16 ^ box[a2 >>> 8 & 0xff] << 8
                  ^ box[a3 & 0xff] ^ ks[k];
            r1 = box[a1 >>> 24] << 24 ^ box[a2 >>> 16 & 0xff] << 16 ^ box[a3 >>> 8 & 0xff] << 8
                  ^ box[a4 & 0xff] ^ ks[k + 1];
            r2 = box[a2 >>> 24] << 24 ^ box[a3 >>> 16 & 0xff] << 16 ^ box[a4 >>> 8 & 0xff] << 8
                  ^ box[a5 & 0xff] ^ ks[k + 2];
            r3 = box[a3 >>> 24] << 24 ^ box[a4 >>> 16 & 0xff] << 16 ^ box[a5 >>> 8 & 0xff] << 8
                  ^ box[a0 & 0xff] ^ ks[k + 3];
            // w4 and w5 are reused to hold output words 4 and 5.
            w4 = box[a4 >>> 24] << 24 ^ box[a5 >>> 16 & 0xff] << 16 ^ box[a0 >>> 8 & 0xff] << 8
                  ^ box[a1 & 0xff] ^ ks[k + 4];
            w5 = box[a5 >>> 24] << 24 ^ box[a0 >>> 16 & 0xff] << 16 ^ box[a1 >>> 8 & 0xff] << 8
                  ^ box[a2 & 0xff] ^ ks[k + 5];
         } else {
            int a0, a1, a2, a3, a4, a5, a6, a7;
            // For 32-byte blocks the rows shift by 1, 3 and 4 columns, across eight words.
            while (true) {
               a0 = w0 ^ ks[k];
               a1 = w1 ^ ks[k + 1];
               a2 = w2 ^ ks[k + 2];
               a3 = w3 ^ ks[k + 3];
               a4 = w4 ^ ks[k + 4];
               a5 = w5 ^ ks[k + 5];
               a6 = w6 ^ ks[k + 6];
               k += 8;
               a7 = w7 ^ ks[k - 1];
               if (k == k2) break;
               w0 = t0[a0 >>> 24] ^ t1[a1 >>> 16 & 0xff] ^ t2[a3 >>> 8 & 0xff] ^ t3[a4 & 0xff];
               w1 = t0[a1 >>> 24] ^ t1[a2 >>> 16 & 0xff] ^ t2[a4 >>> 8 & 0xff] ^ t3[a5 & 0xff];
               w2 = t0[a2 >>> 24] ^ t1[a3 >>> 16 & 0xff] ^ t2[a5 >>> 8 & 0xff] ^ t3[a6 & 0xff];
               w3 = t0[a3 >>> 24] ^ t1[a4 >>> 16 & 0xff] ^ t2[a6 >>> 8 & 0xff] ^ t3[a7 & 0xff];
               w4 = t0[a4 >>> 24] ^ t1[a5 >>> 16 & 0xff] ^ t2[a7 >>> 8 & 0xff] ^ t3[a0 & 0xff];
               w5 = t0[a5 >>> 24] ^ t1[a6 >>> 16 & 0xff] ^ t2[a0 >>> 8 & 0xff] ^ t3[a1 & 0xff];
               w6 = t0[a6 >>> 24] ^ t1[a7 >>> 16 & 0xff] ^ t2[a1 >>> 8 & 0xff] ^ t3[a2 & 0xff];
               w7 = t0[a7 >>> 24] ^ t1[a0 >>> 16 & 0xff] ^ t2[a2 >>> 8 & 0xff] ^ t3[a3 & 0xff];
            }
            r0 = box[a0 >>> 24] << 24 ^ box[a1 >>> 16 & 0xff] << 16 ^ box[a3 >>> 8 & 0xff] << 8
                  ^ box[a4 & 0xff] ^ ks[k];
            r1 = box[a1 >>> 24] << 24 ^ box[a2 >>> 16 & 0xff] << 16 ^ box[a4 >>> 8 & 0xff] << 8
                  ^ box[a5 & 0xff] ^ ks[k + 1];
            r2 = box[a2 >>> 24] << 24 ^ box[a3 >>> 16 & 0xff] << 16 ^ box[a5 >>> 8 & 0xff] << 8
                  ^ box[a6 & 0xff] ^ ks[k + 2];
            r3 = box[a3 >>> 24] << 24 ^ box[a4 >>> 16 & 0xff] << 16 ^ box[a6 >>> 8 & 0xff] << 8
                  ^ box[a7 & 0xff] ^ ks[k + 3];
            w4 = box[a4 >>> 24] << 24 ^ box[a5 >>> 16 & 0xff] << 16 ^ box[a7 >>> 8 & 0xff] << 8
                  ^ box[a0 & 0xff] ^ ks[k + 4];
            w5 = box[a5 >>> 24] << 24 ^ box[a6 >>> 16 & 0xff] << 16 ^ box[a0 >>> 8 & 0xff] << 8
                  ^ box[a1 & 0xff] ^ ks[k + 5];
            w6 = box[a6 >>> 24] << 24 ^ box[a7 >>> 16 & 0xff] << 16 ^ box[a1 >>> 8 & 0xff] << 8
                  ^ box[a2 & 0xff] ^ ks[k + 6];
            w7 = box[a7 >>> 24] << 24 ^ box[a0 >>> 16 & 0xff] << 16 ^ box[a2 >>> 8 & 0xff] << 8
                  ^ box[a3 & 0xff] ^ ks[k + 7];
         }

         if (iv != null) { // CBC
            if (e) {
               o1 = r0;
               o2 = r1;
               o3 = r2;
               o4 = r3;
               if (bc > 16) {
                  o5 = w4;
                  o6 = w5;
                  o7 = w6;
                  o8 = w7;
               }
            } else {
               r0 ^= p1;
               r1 ^= p2;
               r2 ^= p3;
               r3 ^= p4;
               if (bc > 16) {
                  w4 ^= p5;
                  w5 ^= p6;
                  w6 ^= p7;
                  w7 ^= p8;
               }
            }
         }

         // With out null only the chain advances in iv.
         if (out != null) {
            msbf4(r0, out, ost);
            msbf4(r1, out, ost + n1);
            msbf4(r2, out, ost + n2);
            msbf4(r3, out, ost + n3);
            if (bc > 16) {
               msbf4(w4, out, ost + n4);
               msbf4(w5, out, ost + n5);
               if (bc > 24) {
                  msbf4(w6, out, ost + n6);
                  msbf4(w7, out, ost + n7);
               }
            }
            ost += bc;
         }
      }
      // The chain goes back into iv in the same word order, so the next call continues the stream.
      if (iv != null) {
         msbf4(o1, iv, ivo);
         msbf4(o2, iv, ivo + n1);
         msbf4(o3, iv, ivo + n2);
         msbf4(o4, iv, ivo + n3);
         if (bc > 16) {
            msbf4(o5, iv, ivo + n4);
            msbf4(o6, iv, ivo + n5);
            if (bc > 24) {
               msbf4(o7, iv, ivo + n6);
               msbf4(o8, iv, ivo + n7);
            }
         }
      }
   }

   static final byte[] AES_RCON = new byte[30];

   static final int[] AES_Si = new int[256];

   static final int[] AES_S = new int[256];

   static final int[][] AES_T = new int[12][256];

   static {
      int[] alog = new int[256];
      int[] log = new int[256];

      // Generate lookup tables

      int pow = 1;
      // pow ^= pow << 1 multiplies by 3 in the field, reduced by 0x11b, building antilog and log
      // tables. Example: 1, 3, 5, 15, 17.
      alog[0] = 1;
      for (int i = 1; i < 256; i++) {
         if ((pow ^= pow << 1) >= 256) pow ^= 0x11b;
         alog[i] = pow;
         log[pow] = i;
      }
      // alog[255] equals 1, which set log[1] to 255; resetting it keeps every log in 0 to 254.
      log[1] = 0;

      // Generate S and Si-box

      for (int i = 0; i < 256; i++) {
         // The S-box takes the field inverse, alog[255 - log[i]], with 0 and 1 left as they are,
         // then the affine map: each output bit is the parity of the inverse masked by a rotating
         // h, plus 0x63.
         int squ = 0x63;
         int h = 0xf8;
         for (int j = 0, mul = 0x80; j < 8; j++, mul >>>= 1) {
            for (int p = h & (i <= 1 ? i : alog[255 - log[i]]); p > 0; p >>>= 1) squ ^= (p & 1) * mul;
            h = h >>> 1 | (h & 1) << 7;
         }
         AES_S[i] = (short) squ;
         AES_Si[squ] = (short) i;
      }

      // Generate round tables, 0-3 for encryption and 4-7 for decryption

      for (int i = 0; i < 256; i++) {
         int p = 0, h = 0, squ = 0;
         for (int j = 0; j < 8; j++) {
            if (j % 4 == 0) {
               if (j == 0) {
                  p = AES_S[i];
                  h = 0x02010103;
               } else {
                  p = AES_Si[i];
                  h = 0x0e090d0b;
               }
               // Multiplication goes through logs: p times a coefficient is alog[(log p + log c)
               // mod 255], and a zero p gives 0.
               squ = log[p];
            }
            AES_T[j][i] = p == 0 ? 0
                  : alog[(squ + log[h >>> 24]) % 255] << 24 | alog[(squ + log[h >>> 16 & 0xff]) % 255] << 16
                  | alog[(squ + log[h >>> 8 & 0xff]) % 255] << 8 | alog[(squ + log[h & 0xff]) % 255];
            // Rotating the coefficients by a byte makes each table the previous one rotated.
            h = h >>> 8 | h << 24;
         }
      }

      AES_RCON[0] = 0x01;
      // Each constant doubles the previous one in the field; the largest index used in aesKey is
      // 28, for 32-byte blocks with a 16-byte key.
      for (int i = 1, r = 1; i < 30;) AES_RCON[i++] = (byte) ((r <<= 1) >= 256 ? (r ^= 0x11b) : r);
   }

   /*
    * RC6
    */

   /** Calculates an RC6 key schedule. */
   public static int[] rc6Key(boolean e /* ignored */ , byte[] k, int st, int n) {
      int[] S = new int[44];
      // Fills 44 words, enough for 20 rounds plus four whitening words, in an arithmetic
      // progression.
      for (int i = 0, p = -1209970333; i < 44; i++, p -= 1640531527) {
         S[i] = p;
      }
      // n becomes the index of the last key byte, so the key must be at least one byte long.
      n--;
      // One word per four key bytes, rounded up. Example: 16 bytes give 4 words, 5 bytes give 2.
      int[] K = new int[(n + 4) / 4];
      int A = 0, B = 0;
      int i = 0;
      do {
         // Packs bytes little-endian, and stores a partial last word when i reaches n.
         A |= (k[st + i] & 0xff) << i % 4 * 8;
         if (i % 4 == 3 || i == n) {
            K[i / 4] = A;
            A = 0;
         }
      } while (++i <= n);
      // Runs three times the longer array's length, cycling through both arrays independently.
      for (int s = 0, j = 0, c = 3 * Math.max(S.length, K.length); c-- > 0; s = (s + 1) % S.length, j = (j + 1) % K.length) {
         int t = S[s] + A + B;
         S[s] = A = t << 3 | t >>> 29;
         t = K[j] + A + B;
         // Java uses only the low 5 bits of a shift count, so shifting by A + B and by -(A + B)
         // rotates by (A + B) mod 32.
         K[j] = B = t << A + B | t >>> -(A + B);
      }
      return S;
   }

   /** Encrypts or decrypts one or more RC6 blocks (CBC when iv is given). */
   public static void rc6(boolean e, int[] K, byte[] iv, byte[] d, int sp, int n, byte[] out, int ps) {
      int iv1 = 0, iv2 = 0, iv3 = 0, iv4 = 0;
      int c1 = 0, c2 = 0, c3 = 0, c4 = 0;
      // K[0] and K[1] whiten B and D before encryption, and K[42] and K[43] whiten A and C after
      // it.
      int S0 = K[0];
      int S1 = K[1];
      int S42 = K[42];
      int S43 = K[43];
      if (iv != null) {
         iv1 = lsbf4(iv, 0);
         iv2 = lsbf4(iv, 0 + 4);
         iv3 = lsbf4(iv, 0 + 8);
         iv4 = lsbf4(iv, 0 + 12);
      }
      // Works on 16-byte little-endian blocks; n must be a multiple of 16.
      for (n += sp; sp < n;) {
         int A = lsbf4(d, sp);
         int B = lsbf4(d, sp + 4);
         int C = lsbf4(d, sp + 8);
         int D = lsbf4(d, sp + 12);
         sp += 16;
         if (iv != null) { // CBC
            if (e) {
               A ^= iv1;
               B ^= iv2;
               C ^= iv3;
               D ^= iv4;
            } else {
               c1 = A;
               c2 = B;
               c3 = C;
               c4 = D;
            }
         }
         int oA, oB, oC, oD;
         if (e) {
            oB = B + S0;
            oD = D + S1;
            // Twenty rounds, round i/2 using K[i] and K[i+1].
            for (int i = 2; i <= 40; i += 2) {
               int t = oB * (2 * oB + 1);
               t = t << 5 | t >>> 27;
               int u = oD * (2 * oD + 1);
               u = u << 5 | u >>> 27;
               int x = A ^ t;
               int y = C ^ u;
               // Rotation counts use only the low 5 bits of t and u.
               int z = (x << u | x >>> -u) + K[i];
               // These moves rotate the four words one place, as (A, B, C, D) becomes (B, C, D,
               // A).
               A = oB;
               oB = (y << t | y >>> -t) + K[i + 1];
               C = oD;
               oD = z;
            }
            oA = A + S42;
            oC = C + S43;
         } else {
            // Undoes the whitening, then runs the rounds from the last, rotating right and
            // subtracting keys.
            oA = A - S42;
            oC = C - S43;
            for (int i = 40; i > 0; i -= 2) {
               int u = oC * (2 * oC + 1);
               u = u << 5 | u >>> 27;
               int t = oA * (2 * oA + 1);
               t = t << 5 | t >>> 27;
               int x = D - K[i];
               int z = (x >>> u | x << -u) ^ t;
               D = oC;
               int y = B - K[i + 1];
               oC = (y >>> t | y << -t) ^ u;
               B = oA;
               oA = z;
            }
            oB = B - S0;
            oD = D - S1;
         }
         if (iv != null) { // CBC
            if (e) {
               iv1 = oA;
               iv2 = oB;
               iv3 = oC;
               iv4 = oD;
            } else {
               oA ^= iv1;
               oB ^= iv2;
               oC ^= iv3;
               oD ^= iv4;
               iv1 = c1;
               iv2 = c2;
               iv3 = c3;
               iv4 = c4;
            }
         }
         if (out != null) { // Output
            lsbf4(oA, out, ps);
            lsbf4(oB, out, ps + 4);
            lsbf4(oC, out, ps + 8);
            lsbf4(oD, out, ps + 12);
            ps += 16;
         }
      }
      if (iv != null) {
         lsbf4(iv1, iv, 0);
         lsbf4(iv2, iv, 0 + 4);
         lsbf4(iv3, iv, 0 + 8);
         lsbf4(iv4, iv, 0 + 12);
      }
   }

   /*
    * MARS
    */

   /** Calculates a MARS key schedule. */
   public static int[] marsKey(boolean e /* ignored */ , byte[] k, int a, int n) {
      int[] S = new int[40];
      int[] T = new int[47];
      int p;
      // p is the number of key words; T[46] starts as p.
      T[46] = p = n / 4;
      // Key words are stored last slot first: the first key word goes to S[p-1].
      for (n = p - 1; n >= 0; n--) {
         S[n] = lsbf4(k, a);
         a += 4;
      }
      // Seeds T[0] to T[7] from the S-box; T[7] is overwritten by the next loop.
      System.arraycopy(MarsTables.MARS_SBOX, 0, T, 0, 7 + 1);
      for (n = 0; n < 39; n++) {
         // Each new word mixes the words 7 and 2 places back, rotated left by 3, with a key word
         // and its own index.
         int t = T[n] ^ T[n + 5];
         T[7 + n] = (t >>> 29 | t << 3) ^ S[n % p] ^ n;
      }
      // Seven passes stir T[7] to T[46] as a ring: each word gains an S-box entry picked by its
      // predecessor and rotates left by 9, and T[7] uses T[46] as its predecessor.
      for (n = 6; n >= 0; n--) {
         for (int j = 8; j < 47; j++) {
            int t = T[j] + MarsTables.MARS_SBOX[T[j - 1] & 0x1ff];
            T[j] = t << 9 | t >>> 23;
         }
         int t = T[7] + MarsTables.MARS_SBOX[T[46] & 0x1ff];
         T[7] = t << 9 | t >>> 23;
      }
      for (n = 39; n >= 0; n--) {
         // 7 and 40 share no factor, so every slot of S is written exactly once. Example: T[8]
         // goes to S[7], T[13] to S[2].
         S[(7 * n) % 40] = T[7 + n];
      }
      // Fix up the multiplication keys
      for (n = 5; n < 36; n += 2) {
         // Multiplication keys get their low two bits set.
         int t = S[n] | 3;
         // Bit i of m is set where bit i of t equals bit i-1.
         int m = ~t ^ t << 1;
         int m1 = m & m << 1;
         int m2 = m1 & m1 << 2;
         // Chaining the ANDs leaves m3 with a bit at the top of every run of at least ten equal
         // bits, ignoring the low nine positions.
         int m3 = m2 & m2 << 4 & m << 8 & ~0x1ff;
         if (m3 != 0) {
            int m4 = m3 | m3 >>> 1;
            // Spreads each mark over the next lower ten positions, covering the run.
            int m5 = m4 | m4 >>> 2 | m3 >>> 4;
            int x = MarsTables.MARS_SBOX[265 + (S[n] & 3)];
            // XORs one of four S-box words, chosen by the original key word's low two bits and
            // rotated by S[n+3], into the run bits that equal both neighbours, never the low two.
            t ^= (x << S[n + 3] | x >>> -S[n + 3]) & ((m5 | m5 >>> 5) & (~t ^ t << 1) & (~t ^ t >>> 1) & ~3);
         }
         S[n] = t;
      }
      return S;
   }

   /** Encrypts or decrypts one or more MARS blocks (CBC when iv is given). */
   public static void mars(boolean e, int[] S, byte[] iv, byte[] b, int st, int n, byte[] out, int ost) {
      int[] SB = MarsTables.MARS_SBOX;
      int iv1 = 0, iv2 = 0, iv3 = 0, iv4 = 0;
      int c1 = 0, c2 = 0, c3 = 0, c4 = 0;
      if (iv != null) {
         iv1 = lsbf4(iv, 0);
         iv2 = lsbf4(iv, 0 + 4);
         iv3 = lsbf4(iv, 0 + 8);
         iv4 = lsbf4(iv, 0 + 12);
      }
      for (n += st; st < n;) {
         int A = lsbf4(b, st);
         int B = lsbf4(b, st + 4);
         int C = lsbf4(b, st + 8);
         int D = lsbf4(b, st + 12);
         st += 16;
         if (iv != null) { // CBC
            if (e) {
               A ^= iv1;
               B ^= iv2;
               C ^= iv3;
               D ^= iv4;
            } else {
               c1 = A;
               c2 = B;
               c3 = C;
               c4 = D;
            }
         }
         int oA, oB, oC, oD;
         if (e) {
            // Adds the first four key words before mixing.
            int x0 = A + S[0], x1 = B + S[1], x2 = C + S[2], x3 = D + S[3];
            // Forward mixing
            for (int r = 7; true;) {
               // Each mixing round takes four S-box entries chosen by bytes of x0, two from each
               // half of the 512-word table.
               int t = x0 >>> 24 | x0 << 8;
               x0 = (x1 ^ SB[x0 & 0xff]) + SB[(x0 >>> 8 & 0xff) + 256];
               x1 = x2 + SB[t >>> 24];
               x2 = x3 ^ SB[(t & 0xff) + 256];
               // With r at 7, 6, 3 and 2 before the decrement, x3 also gains a word: x2 when the
               // decremented r is even (6 and 2), x0 when it is odd (5 and 1).
               if ((r-- & 2) != 0) {
                  x3 = t + ((r & 1) == 0 ? x2 : x0);
                  continue;
               }
               x3 = t;
               // Stops after eight rounds, when r drops below 0.
               if (r < 0) break;
            }
            // Keyed core
            for (int kk = 4; true;) {
               // Sixteen keyed rounds use key pairs S[4] and S[5] up to S[34] and S[35]; the first
               // eight add into x0, the last eight add into x2.
               int old = x3;
               // x3 becomes x0 rotated left 13, and the product with the odd multiplication key
               // drives the rotations.
               int m = (x3 = x0 >>> 19 | x0 << 13) * S[kk + 1];
               int s = x0 + S[kk];
               int l = m << 5 | m >>> 27;
               int rr = SB[s & 0x1ff] ^ l;
               int mid = x2 + (s << l | s >>> -l);
               int rt = l << 5 | l >>> 27;
               int l2 = rr ^ rt;
               kk += 2;
               if (kk < 22) {
                  x0 = x1 + (l2 << rt | l2 >>> -rt);
                  x1 = mid;
                  x2 = old ^ rt;
               } else {
                  x0 = x1 ^ rt;
                  x1 = mid;
                  x2 = old + (l2 << rt | l2 >>> -rt);
                  if (kk > 34) break;
               }
            }
            // Backward mixing
            for (int r = 7; r >= 0; r--) {
               // With r at 5, 4, 1 and 0, x0 first loses x1 when r is even or x3 when r is odd.
               if ((r & 2) == 0) x0 -= (r & 1) == 0 ? x1 : x3;
               int t = x0 >>> 8 | x0 << 24;
               x0 = x1 ^ SB[(x0 & 0xff) + 256];
               x1 = x2 - SB[t >>> 16 & 0xff];
               x2 = x3 - SB[(t >>> 8 & 0xff) + 256] ^ SB[t & 0xff];
               x3 = t;
            }
            // Subtracts the last four key words.
            oA = x0 - S[36];
            oB = x1 - S[37];
            oC = x2 - S[38];
            oD = x3 - S[39];
         } else {
            // Decryption feeds the words in reverse order through the same mixing code, starting
            // with S[39] to S[36].
            int x0 = D + S[39], x1 = C + S[38], x2 = B + S[37], x3 = A + S[36];
            // Forward mixing
            for (int r = 7; true;) {
               int t = x0 >>> 24 | x0 << 8;
               x0 = (x1 ^ SB[x0 & 0xff]) + SB[(x0 >>> 8 & 0xff) + 256];
               x1 = x2 + SB[t >>> 24];
               x2 = x3 ^ SB[(t & 0xff) + 256];
               if ((r-- & 2) != 0) {
                  x3 = t + ((r & 1) == 0 ? x2 : x0);
                  continue;
               }
               x3 = t;
               if (r < 0) break;
            }
            // Keyed core
            for (int kk = 35; true;) {
               // The keyed rounds walk back from S[34] and S[35] to S[4] and S[5], subtracting
               // where encryption adds.
               int old = x3;
               int s = (x3 = x0 >>> 13 | x0 << 19) + S[kk - 1];
               int m = x0 * S[kk];
               int l = m >>> 27 | m << 5;
               int rr = SB[s & 0x1ff] ^ l;
               int mid = x2 - (s << l | s >>> -l);
               int rt = l >>> 27 | l << 5;
               int l2 = rr ^ rt;
               kk -= 2;
               if (kk >= 18) {
                  x0 = x1 - (l2 << rt | l2 >>> -rt);
                  x1 = mid;
                  x2 = old ^ rt;
               } else {
                  x0 = x1 ^ rt;
                  x1 = mid;
                  x2 = old - (l2 << rt | l2 >>> -rt);
                  if (kk < 4) break;
               }
            }
            // Backward mixing
            for (int r = 7; r >= 0; r--) {
               if ((r & 2) == 0) x0 -= (r & 1) == 0 ? x1 : x3;
               int t = x0 >>> 8 | x0 << 24;
               x0 = x1 ^ SB[(x0 & 0xff) + 256];
               x1 = x2 - SB[t >>> 16 & 0xff];
               x2 = x3 - SB[(t >>> 8 & 0xff) + 256] ^ SB[t & 0xff];
               x3 = t;
            }
            // Words come out reversed again, less S[3] to S[0], restoring A to D.
            oD = x0 - S[3];
            oC = x1 - S[2];
            oB = x2 - S[1];
            oA = x3 - S[0];
         }
         if (iv != null) { // CBC
            if (e) {
               iv1 = oA;
               iv2 = oB;
               iv3 = oC;
               iv4 = oD;
            } else {
               oA ^= iv1;
               oB ^= iv2;
               oC ^= iv3;
               oD ^= iv4;
               iv1 = c1;
               iv2 = c2;
               iv3 = c3;
               iv4 = c4;
            }
         }
         if (out != null) { // ECB or CBC
            lsbf4(oA, out, ost);
            lsbf4(oB, out, ost + 4);
            lsbf4(oC, out, ost + 8);
            lsbf4(oD, out, ost + 12);
            ost += 16;
         }
      }
      if (iv != null) {
         lsbf4(iv1, iv, 0);
         lsbf4(iv2, iv, 0 + 4);
         lsbf4(iv3, iv, 0 + 8);
         lsbf4(iv4, iv, 0 + 12);
      }
   }

   /** The MARS S-box, built from its packed form when MARS is first used. */
   private static class MarsTables {
   final static int[] MARS_SBOX = new int[512];

   static {
      // Unpack the S-box
      for (int i = 0; i < 512; i++) {
         // Each S-box word is built from four 8-bit reads, highest byte first.
         for (int j = 0; j < 32; j += 8) MARS_SBOX[i] |= (getBits("", i * 32 + j, 8) & 0xff) << 24 - j;
      }
   }
   }

   /*
    * RSA
    */

   /** Source of the random PKCS #1 padding bytes. */
   static final Random rand = new SecureRandom();

   /** Performs an RSA operation with no (0), PKCS #1 (1, 2) or ISO 9796 (3) padding. */
   public static byte[] rsa(boolean priv, int pad, BigInteger[] key, byte[] b, int s, int l) {
      // key has either three entries, modulus key[0] and exponent key[1], or eight for CRT, with p
      // in key[3], q in key[4], their exponents in key[5] and key[6] and the inverse of q mod p in
      // key[7].
      int kl = key.length;
      int n = kl < 4 ? key[0].bitLength() : key[3].bitLength() + key[4].bitLength();
      // bn is the block size in bytes, the bit length rounded up.
      int bn = (n + 7) / 8;
      byte[] out;
      // Private operations with pad 3 use ISO 9796 formatting, and a message too long for it
      // returns null.
      if (pad == 3 && (priv || pad != 3)) {
         if ((out = padISO9796(b, s, l, n)) == null) return null;
      } else {
         out = new byte[bn];
         // The message is right-aligned in the block, so l must not exceed bn.
         System.arraycopy(b, s, out, bn - l, l);
         if (priv && pad != 0) {
            // Example: bn 128 and l 20 give out[0] 0, out[1] the pad type, filler in 2 to 106, a
            // zero at 107 and the message in 108 to 127.
            int padtop = bn - l - 1;
            out[1] = (byte) pad;
            for (int fill = 0, i = 2; i < padtop;) {
               // Filler comes 8 bits at a time from fill; a zero byte is never kept, and fill is
               // refilled with a random int for pad 2 or all ones, giving 0xff bytes, for pad 1.
               if ((out[i] = (byte) fill) == 0) fill = pad == 2 ? rand.nextInt() : -1;
               else {
                  fill >>>= 8;
                  i++;
               }
            }
         }
      }
      BigInteger c = new BigInteger(1, out);
      if (kl > 3) {
         // CRT: exponentiate modulo p and q, then combine as ((m1 + p - m2) times qInv mod p)
         // times q + m2; p must not be less than q, so m1 + p - m2 stays positive.
         BigInteger m1 = c.remainder(key[3]).modPow(key[5], key[3]);
         BigInteger m2 = c.remainder(key[4]).modPow(key[6], key[4]);
         c = m1.add(key[3]).subtract(m2).multiply(key[7]).remainder(key[3]).multiply(key[4]).add(m2);
      } else c = c.modPow(key[1], key[0]);
      // For ISO 9796, a public result whose low nibble is not 6 is replaced by n minus it, and a
      // private result above half the modulus is replaced the same way.
      if (pad == 3 && (!priv && !c.remainder(BigInteger.valueOf(16)).equals(BigInteger.valueOf(6))
         || priv && c.multiply(BigInteger.valueOf(2)).compareTo(key[0]) == 1))
      c = key[0].subtract(c);

      // Strip the padding, or fit the result to the key length
      byte[] r = c.toByteArray();
      // toByteArray may add a leading zero sign byte or return fewer than bn bytes.
      int o = 0, from, len;
      if (!priv && pad != 3) {
         // With no padding only a leading zero sign byte is dropped.
         if (pad == 0) len = r.length - (from = r[0] == 0 && r.length > 1 ? 1 : 0);
         else {
            if (r[0] != pad) return null;
            // The first byte must be the pad type; the scan moves past the first zero separator,
            // and a missing separator or an empty remainder returns null.
            for (from = 1; from < r.length && r[from++] != 0;);
            if ((len = r.length - from) == 0) return null;
         }
      } else {
         // Otherwise the result is fitted to bn bytes. Example: bn 128 with 129 bytes skips the
         // sign byte; with 126 bytes it gets two leading zeros.
         len = bn;
         if ((from = r.length - bn) == 0) return r;
         if (from < 0) {
            o = -from;
            from = 0;
         }
      }
      out = new byte[len];
      System.arraycopy(r, from, out, o, len - o);
      return out;
   }

   /**
    * Signs with the private key using the ISO 9796 format, padding type 3.
    */
   public static byte[] signISO9796(BigInteger[] key, byte[] b, int s, int l) {
      return rsa(true, 3, key, b, s, l);
   }

   /**
    * Applies the public key, which restores the formatted block, and compares it with a fresh
    * formatting of the message for the modulus size.
    */
   public static boolean verifyISO9796(BigInteger[] key, byte[] a, int ai, int an, byte[] b, int bi, int bn) {
      byte[] b1 = rsa(false, 3, key, b, bi, bn);
      byte[] b2 = padISO9796(a, ai, an, key[0].bitLength());
      return b2.length == b1.length && cmp(b2, 0, b1, 0, b1.length);
   }

   /** Formats a message for an ISO 9796 signature with an n bit modulus. */
   public static byte[] padISO9796(byte[] b1, int o1, int n1, int n) {
      // n becomes the modulus bit length minus one.
      n--;
      // Example: a 1024-bit modulus gives n 1023, allowing at most 64 message bytes.
      if (n1 * 16 > n + 3) return null;
      byte[] b2 = new byte[(n + 7) / 8];
      for (int i = 0; i < b2.length / 2; i++) {
         // Puts message bytes in every second position from the end, repeating the message as
         // needed. Example: bytes X Y in six bytes give Y at 5, X at 3, Y at 1.
         b2[b2.length - 1 - 2 * i] = b1[o1 + n1 - 1 - i % n1];
      }
      if ((b2.length & 1) != 0) {
         b2[0] = b1[o1 + n1 - 1 - b2.length / 2 % n1];
      }
      for (int i = 0; i < b2.length / 2; i++) {
         int t = b2.length - 1 - 2 * i;
         // Each shadow byte before a message byte maps both of its nibbles through perm, which
         // packs 16 four-bit entries with entry k at bits 4k to 4k+3.
         b2[t - 1] = (byte) ((perm >> (b2[t] >>> 2 & 0x3c) & 0xf) << 4 | perm >> ((b2[t] & 0xf) << 2) & 0xf);
      }
      // Flips the low bit of the shadow byte paired with the first byte of the last message copy,
      // marking where the message starts.
      b2[b2.length - 2 * n1] ^= 0x01;
      int r = n % 8;
      if (r > 0) b2[0] &= (byte) ((1 << r) - 1);
      // Clears bits above the block's bit length and sets the top remaining one. Example: n 1023
      // gives r 7, masks b2[0] with 0x7f and sets 0x40.
      b2[0] |= 1 << (r - 1 + 8) % 8;
      // Moves the last message byte's low nibble up and ends with nibble 6, which rsa's public
      // side checks.
      b2[b2.length - 1] = (byte) (b2[b2.length - 1] << 4 | 6);
      return b2;
   }

   private static long perm = 2064737499334935870L;

   /** Sets the CRT components of a set of RSA keys. */
   public static void setRSAKey(BigInteger[] k) {
      // k holds modulus, private exponent, public exponent, p, q, the two CRT exponents and the
      // inverse of q mod p; missing entries are computed from those present.
      BigInteger one = BigInteger.valueOf(1);
      // rsa's CRT needs p at least q, so p and q swap together with their exponents, and the
      // inverse is cleared to be recomputed.
      if (k[3].compareTo(k[4]) < 0) {
         BigInteger t;
         t = k[3];
         k[3] = k[4];
         k[4] = t;
         t = k[5];
         k[5] = k[6];
         k[6] = t;
         k[7] = null;
      }
      if (k[7] == null) k[7] = k[4].modInverse(k[3]);
      if (k[0] == null) k[0] = k[3].multiply(k[4]);
      // The private exponent must be derived before the CRT exponents, which are reduced from it.
      if (k[1] == null) k[1] = k[2].modInverse(k[3].subtract(one).multiply(k[4].subtract(one)));
      if (k[5] == null) k[5] = k[1].remainder(k[3].subtract(one));
      if (k[6] == null) k[6] = k[1].remainder(k[4].subtract(one));
   }

   /** Generates an RSA key. */
   public static BigInteger[] rsaKey(int n, boolean crt, boolean fe) {
      BigInteger one = BigInteger.valueOf(1);
      // n is the modulus length in bytes, each prime having half its bits. Example: n 128 gives
      // 512-bit primes and a 1024-bit modulus.
      int bits = n * 4;
      byte[] b = new byte[bits / 8];
      BigInteger[] k = new BigInteger[crt ? 8 : 3];
      BigInteger e = k[2] = BigInteger.valueOf(fe ? 0x10001 : 3);
      BigInteger p = null;
      while (true) {
         random(b, 0, b.length);
         // Setting the top two bits makes the product of two such primes reach the full length,
         // and the low bit gives findPrime an odd start.
         b[0] |= 0xc0;
         b[b.length - 1] |= 1;
         BigInteger q = findPrime(new BigInteger(1, b), false);
         // A prime that grew past the bit size, or whose value minus one shares a factor with e,
         // is discarded.
         if (q.bitLength() > bits || !e.gcd(q.subtract(one)).equals(one)) continue;
         if (p == null) {
            p = q;
            continue;
         }
         // If the product is short, p is kept and a new q drawn.
         if ((k[0] = p.multiply(q)).bitLength() == bits * 2) {
            k[1] = e.modInverse(p.subtract(one).multiply(q.subtract(one)));
            if (crt) {
               // Orders p at least q, which rsa's CRT requires.
               if (p.compareTo(q) < 0) {
                  BigInteger t = p;
                  p = q;
                  q = t;
               }
               k[3] = p;
               k[4] = q;
               k[5] = k[1].remainder(p.subtract(one));
               k[6] = k[1].remainder(q.subtract(one));
               k[7] = q.modInverse(p);
            }
            return k;
         }
      }
   }

   /*
    * Diffie-Hellman
    */

   /** Generates a Diffie-Hellman key: modulus, base, public value and private exponent. */
   public static BigInteger[] dhKey(BigInteger p, BigInteger g, int l, boolean odd /* ignored */) {
      // Result layout: modulus, base, public value, private exponent.
      BigInteger k[] = new BigInteger[2 + 2];
      if (p == null) {
         g = dhB;
         // Without a modulus, base 7 is used with a built-in modulus just below 2^512 when l is
         // 64, otherwise just below 2^1024; l only matters here.
         p = l == 64 ? dhP64 : dhP128;
      }
      byte[] b = new byte[(p.bitLength() + 7) / 8];
      // b[0] stays zero, so the private exponent has fewer bytes than the modulus and is always
      // below it.
      random(b, 1, b.length - 1);
      k[1] = g;
      k[3] = new BigInteger(1, b);
      k[0] = p;
      k[2] = g.modPow(k[3], p);
      return k;
   }

   /** Calculates the shared Diffie-Hellman secret from the other side's public value. */
   public static byte[] dh(BigInteger[] k, BigInteger b, boolean odd /* ignored */) {
      // Raises the peer's value to our private exponent and drops a leading sign byte; the result
      // can be shorter than the modulus.
      byte[] x = b.modPow(k[3], k[0]).toByteArray();
      if (x[0] == 0) {
         byte[] t = x;
         System.arraycopy(t, 1, x = new byte[t.length - 1], 0, x.length);
      }
      return x;
   }

   private static BigInteger dhB = BigInteger.valueOf(7);
   private static BigInteger dhP128 = BigInteger.valueOf(1).shiftLeft(1024)
              .subtract(BigInteger.valueOf(1093337)), dhP64 = BigInteger.valueOf(1).shiftLeft(512).subtract(BigInteger.valueOf(38117));

   /** Returns a Diffie-Hellman modulus, the product of two n byte primes, and a base. */
   public static BigInteger[] dhParams(int n) {
      BigInteger one = BigInteger.valueOf(1);
      BigInteger g = BigInteger.valueOf(5);
      // Each of the two primes has n bytes.
      byte[] key = new byte[n];
      BigInteger t = null;
      while (true) {
         random(key, 0, n);
         key[0] |= 0xc0;
         key[key.length - 1] |= 1;
         BigInteger n1 = findPrime(new BigInteger(1, key), false);
         // Only primes of exactly n*8 bits are kept, so the modulus has about 16n bits.
         if (n1.bitLength() != n * 8) continue;
         if (t == null) {
            t = n1;
            continue;
         }
         BigInteger n2 = t.multiply(n1);
         while (g.modPow(t, n1).equals(one) || g.modPow(n1, t).equals(one)) g = g.add(one);
         BigInteger[] r = new BigInteger[2];
         r[0] = n2;
         r[1] = g;
         return r;
      }
   }

   /** Reads n bits at bit position i from a string of 7-bit characters. */
   static final byte getBits(String s, int i, int n) {
      // Each character carries 7 bits; c is the character holding bit i, and i becomes the offset
      // below its top bit.
      int c = i / 7;
      i %= 7;
      byte b = (byte) ((byte) s.charAt(c) & 127 >>> i);
      // Takes the bits left in this character, then tops up from the next one's high bits when n
      // needs more, or drops low bits when it needs fewer. Example: position 10 and n 6 take the
      // low 4 bits of character 1 and the top 2 of character 2.
      return (byte) ((n -= 7 - i) > 0 ? b << n | (byte) s.charAt(c + 1) >>> 7 - n : n < 0 ? b >>> -n : b);
   }

   /** Unpacks a string of 7-bit characters into bytes. */
   static final byte[] getBytes(String k) {
      // Every 8 bits read from the 7-bit characters make one byte, so a string of length L gives
      // L*7/8 bytes.
      byte[] b = new byte[k.length() * 7 / 8];
      int i = 0;
      do b[i] = getBits(k, i * 8, 8); while (++i < b.length);
      return b;
   }
}
