package crypto.digest;

import app.net.StringHelper;

import bytes.ByteUtils;

import util.Copyable;

/**
 * SHA-1 over 512-bit blocks. Sixteen big-endian words are collected in w, then expanded in place
 * to 80 at compress.
 */
public final class Sha1Digest
    extends BlockDigest
{
    private final static int DIGEST_LENGTH = 20;

    /**
     * Chaining state.
     */
    public int hash0;
    public int hash1;
    public int hash2;
    public int hash3;
    public int hash4;


    /**
     * Index of the next word in w; the block is compressed when it reaches 16.
     */
    public int wordIndex;


    /**
     * Message schedule words.
     */
    public int[] w;


    @Override
    public final void restore(Copyable other) {
        // Reuses this instance's existing w array, so it must already be allocated.
        Sha1Digest sha1 = (Sha1Digest) other;
        copyIn(sha1);
        copyState(sha1);
    }


    /**
     * The name of this hash.
     */
    @Override
    public final String getAlgorithmName() {
        return "SHA-1";
    }


    /**
     * Length of the resulting digest in bytes.
     */
    @Override
    public final int getDigestSize() {
        return DIGEST_LENGTH;
    }


    /**
     * Expands the message schedule and runs the 80 rounds over one block.
     */
    @Override
    public final void compress() {
//      for i from 16 to 79
//          w[i] = (w[i-3] xor w[i-8] xor w[i-14] xor w[i-16]) leftrotate 1
        for (int i = 16; i < 80; i++) {
            // Words 16 to 79 are rebuilt every block from the first 16, which is why only those 16
            // are cleared afterwards.
            int t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = t >>> 31 | t << 1;
        }
//      a = h0
//      b = h1
//      c = h2
//      d = h3
//      e = h4
        int a = hash0, b = hash1, c = hash2, d = hash3, e = hash4;

//      for i from 0 to 79
//          if 0 ≤ i ≤ 19 then
//              f = (b and c) or ((not b) and d)
//              k = 0x5A827999
//          else if 20 ≤ i ≤ 39
//              f = b xor c xor d
//              k = 0x6ED9EBA1
//          else if 40 ≤ i ≤ 59
//              f = (b and c) or (b and d) or (c and d)
//              k = 0x8F1BBCDC
//          else if 60 ≤ i ≤ 79
//              f = b xor c xor d
//              k = 0xCA62C1D6

        int i = 0;
        // i carries over between the four loops, which cover rounds 0-19, 20-39, 40-59 and 60-79
        // in turn.
        do {
            // if (0 ≤ i ≤ 19)
            int f = (b&c) | ((~b)&d);
            int k = 0x5A827999;

            //tmp = (a leftrotate 5) + f + e + k + w[i]
            int tmp = StringHelper.sumOfFour(f + (a << 5 | a >>> 27), w[i], k, e);

            // a = tmp
            // b = a
            // c = b leftrotate 30
            // d = c
            // e = d

            e = d;
            d = c;
            c = b >>> 2 | b << 30;
            b = a;
            a = tmp;
        }
        while(++i < 20);

        //if 20 ≤ i ≤ 39
        do {
            int f = b^c^d;
            int k = 0x6ED9EBA1;

            //tmp = (a leftrotate 5) + f + e + k + w[i]
            int tmp = StringHelper.sumOfFour((a << 5 | a >>> 27) + f, w[i], k, e);

            // (a, b, c, d, e) = (tmp, a, b leftrotate 30, c, d)
            e = d;
            d = c;
            c = b >>> 2 | b << 30;
            b = a;
            a = tmp;
        }
        while(++i < 40);

        //else if 40 ≤ i ≤ 59
        do {
            int f = (b&c)|(b&d)|(c&d);
            int k = 0x8F1BBCDC;

            //tmp = (a leftrotate 5) + f + e + k + w[i]
            int tmp = StringHelper.sumOfFour(f + (a << 5 | a >>> 27), w[i], k, e);

            // (a, b, c, d, e) = (tmp, a, b leftrotate 30, c, d)
            e = d;
            d = c;
            c = b >>> 2 | b << 30;
            b = a;
            a = tmp;
        }
        while(++i < 60);

        //else if 60 ≤ i ≤ 79
        do {
            int f = b^c^d;
            int k = 0xCA62C1D6;

            //tmp = (a leftrotate 5) + f + e + k + w[i]
            int tmp = StringHelper.sumOfFour((a << 5 | a >>> 27) + f, w[i], k, e);

            // (a, b, c, d, e) = (tmp, a, b leftrotate 30, c, d)
            e = d;
            d = c;
            c = b >>> 2 | b << 30;
            b = a;
            a = tmp;
        }
        while(++i < 80);

//      h0 = h0 + a
//      h1 = h1 + b
//      h2 = h2 + c
//      h3 = h3 + d
//      h4 = h4 + e
        hash0 += a;
        hash1 += b;
        hash2 += c;
        hash3 += d;
        hash4 += e;
        wordIndex = 0;

        // clear the first 16 words for the next block.
        for (i = 0; i < 16; i++) {
            w[i] = 0;
        }
    }

    @Override
    public final void processLength(long off) {
        // The length needs words 14 and 15, so a block already past word 14 is compressed first.
        // Example: 56 input bytes are 14 words, the pad word makes wordIndex 15, and the length
        // goes into an extra all-zero block.
        if (wordIndex > 14) {
            compress();
        }
        // The high 32 bits go to w[14] and the low 32 bits to w[15].
        int n = (int)(off >>> 32);
        w[14] = n;
        w[15] = (int)off;
    }


    @Override
    public final void processBlockAt(int inputOffset, byte[] in) {
        // The top byte needs no mask, since shifting it by 24 drops its sign-extended bits.
        int n = in[inputOffset  ] << 24;
        n |= (in[inputOffset+1]&0xff) << 16;
        n |= (in[inputOffset+2]&0xff) << 8;
        n |= in[inputOffset+3] & 0xff;
        w[wordIndex++] = n;
        // compress sets wordIndex back to 0.
        if (wordIndex == 16) {
            compress();
        }
    }


    /**
     * Finishes the hash, writes the 20-byte digest to out and resets.
     */
    @Override
    public final int doFinal(int outputOffset, byte[] out) {
        // out needs 20 bytes from outputOffset. The digest resets afterwards, ready for a new
        // message.
        finish();

        ByteUtils.putInt(out, hash0, outputOffset);
        ByteUtils.putInt(out, hash1, outputOffset + 4);
        ByteUtils.putInt(out, hash2, outputOffset + 8);
        ByteUtils.putInt(out, hash3, outputOffset + 12);
        ByteUtils.putInt(out, hash4, outputOffset + 16);

        reset();
        return DIGEST_LENGTH;
    }


    /**
     * Resets the chaining state and the message schedule.
     */
    @Override
    public final void reset() {
        super.reset();

        hash0   = 0x67452301;
        hash1   = 0xefcdab89;
        hash2   = 0x98badcfe;
        hash3   = 0x10325476;
        hash4   = 0xc3d2e1f0;

        wordIndex = 0;

        // Clears all 80 words, unlike compress, which clears only the first 16.
        for (int i = 0; i != w.length; i++) {
            w[i] = 0;
        }
    }


    @Override
    public final Copyable copy() {
        // The copy constructor leaves w null, so w is allocated here before copyState copies into
        // it.
        Sha1Digest sha1 = new Sha1Digest(this);
        sha1.w = new int[80];
        sha1.copyState(this);
        return sha1;
    }


    /**
     * Copies the chaining state and the message schedule.
     * @param from  The source state we'll copy in.
     */
    public final void copyState(Sha1Digest from) {
        this.hash0 = from.hash0;
        this.hash1 = from.hash1;
        this.hash2 = from.hash2;
        this.hash3 = from.hash3;
        this.hash4 = from.hash4;
        // Copies all of from.w, so this.w must be at least as long.
        System.arraycopy(from.w, 0, this.w, 0, from.w.length);
        this.wordIndex = from.wordIndex;
    }


    public Sha1Digest() {
        // w must exist before reset, which clears it.
        this.w = new int[80];
        this.reset();
    }


    /**
     * Copies only the buffer and the counters. w stays null and the hash words stay zero until
     * copyState runs on an allocated w.
     */
    public Sha1Digest(BlockDigest t) {
        super(t);
    }
}
