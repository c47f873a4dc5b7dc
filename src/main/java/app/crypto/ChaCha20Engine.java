/*
 * Produces the ChaCha keystream with 20 rounds over a 16-word int state kept in the base class
 * array f, with block output in t. j loads the key and nonce words, h zeroes the 64-bit block
 * counter in words 12 and 13, and d runs chachaBlock on f and writes the 16 result words out as
 * bytes. d never changes f, so each block must be followed by a c call or the next block repeats
 * the same keystream.
 */
package app.crypto;

import x3.u0_2;

/**
 * ChaCha stream cipher with 20 rounds, a 64-bit block counter and a 64-bit nonce.
 */
public final class ChaCha20Engine extends StreamCipherEngine
{
    /**
     * Words 12 (low) and 13 (high) form one 64-bit counter: when word 12 wraps from -1
     * (0xFFFFFFFF) to 0 the carry goes into word 13, so low -1 with high 0 becomes low 0 with high
     * 1.
     */
    @Override
    public final void c()
    {
        if (++f[12] == 0)
        {
            ++f[13];
        }
    }

    /**
     * Writes the 16 words of t into buf at byte offsets 0, 4, ..., 60, so one block occupies 64
     * bytes of buf.
     */
    @Override
    public final void d(byte[] buf)
    {
        ChaCha20Engine.chachaBlock(f, t);
        int i = 0;
        for (int cx : t)
        {
            u0_2.k(buf, cx, i);
            i += 4;
        }
    }

    @Override
    public final String e()
    {
        return "ChaCha20";
    }

    /**
     * Zeroes both counter words and leaves the key and nonce words as loaded.
     */
    @Override
    public final void h()
    {
        f[13] = 0;
        f[12] = 0;
    }

    /**
     * A null key keeps the key words already in f and replaces only the nonce, so the key length
     * check is skipped in that case.
     */
    @Override
    public final void j(byte[] key, byte[] iv)
    {
        int[] state = f;
        if (key != null)
        {
            if (key.length != 16 && key.length != 32)
            {
                throw new IllegalArgumentException("ChaCha20 requires 128 bit or 256 bit key");
            }

            StreamCipherEngine.g(state, key.length);

            // Words 4-7 take key bytes 0-15 and words 8-11 take the last 16 bytes. For a 16-byte
            // key both copies start at offset 0, so the same words fill both ranges; a 32-byte key
            // starts the second copy at byte 16.
            u0_2.n(key, 0, state, 4, 4);
            u0_2.n(key, key.length - 16, state, 8, 4);
        }

        // The nonce fills two words from index 14, which leaves words 12-13 for the counter.
        u0_2.n(iv, 0, state, 14, 2);
    }

    /**
     * Works on local copies of the words, so in is changed only when it is also passed as output.
     */
    public static void chachaBlock(int[] in, int[] output)
    {
        if (in.length != 16)
        {
            throw new IllegalArgumentException();
        }

        if (output.length != 16)
        {
            throw new IllegalArgumentException();
        }
        int cx0 = in[0];
        int cx1 = in[1];
        int cx2 = in[2];
        int cx3 = in[3];
        int cx4 = in[4];
        int cx5 = in[5];
        int cx6 = in[6];
        int cx7 = in[7];
        int cx8 = in[8];
        int cx9 = in[9];
        int cx10 = in[10];
        int cx11 = in[11];
        int cx12 = in[12];
        int cx13 = in[13];
        int cx14 = in[14];
        int cx15 = in[15];

        // i goes 20, 18, ..., 2, so the body runs 10 times; each pass applies one column round and
        // one diagonal round, 20 rounds in all.
        for (int i = 20; i > 0; i -= 2)
        {
            // Column round: quarter rounds on (0,4,8,12), (1,5,9,13), (2,6,10,14) and (3,7,11,15),
            // each mixing words with add, xor and StreamCipherEngine.i at 16, 12, 8 and 7.
            cx0 += cx4;
            cx12 = StreamCipherEngine.i(cx12 ^ cx0, 16);
            cx8 += cx12;
            cx4 = StreamCipherEngine.i(cx4 ^ cx8, 12);
            cx0 += cx4;
            cx12 = StreamCipherEngine.i(cx12 ^ cx0, 8);
            cx8 += cx12;
            cx4 = StreamCipherEngine.i(cx4 ^ cx8, 7);
            cx1 += cx5;
            cx13 = StreamCipherEngine.i(cx13 ^ cx1, 16);
            cx9 += cx13;
            cx5 = StreamCipherEngine.i(cx5 ^ cx9, 12);
            cx1 += cx5;
            cx13 = StreamCipherEngine.i(cx13 ^ cx1, 8);
            cx9 += cx13;
            cx5 = StreamCipherEngine.i(cx5 ^ cx9, 7);
            cx2 += cx6;
            cx14 = StreamCipherEngine.i(cx14 ^ cx2, 16);
            cx10 += cx14;
            cx6 = StreamCipherEngine.i(cx6 ^ cx10, 12);
            cx2 += cx6;
            cx14 = StreamCipherEngine.i(cx14 ^ cx2, 8);
            cx10 += cx14;
            cx6 = StreamCipherEngine.i(cx6 ^ cx10, 7);
            cx3 += cx7;
            cx15 = StreamCipherEngine.i(cx15 ^ cx3, 16);
            cx11 += cx15;
            cx7 = StreamCipherEngine.i(cx7 ^ cx11, 12);
            cx3 += cx7;
            cx15 = StreamCipherEngine.i(cx15 ^ cx3, 8);
            cx11 += cx15;
            cx7 = StreamCipherEngine.i(cx7 ^ cx11, 7);
            // Diagonal round: quarter rounds on (0,5,10,15), (1,6,11,12), (2,7,8,13) and
            // (3,4,9,14).
            cx0 += cx5;
            cx15 = StreamCipherEngine.i(cx15 ^ cx0, 16);
            cx10 += cx15;
            cx5 = StreamCipherEngine.i(cx5 ^ cx10, 12);
            cx0 += cx5;
            cx15 = StreamCipherEngine.i(cx15 ^ cx0, 8);
            cx10 += cx15;
            cx5 = StreamCipherEngine.i(cx5 ^ cx10, 7);
            cx1 += cx6;
            cx12 = StreamCipherEngine.i(cx12 ^ cx1, 16);
            cx11 += cx12;
            cx6 = StreamCipherEngine.i(cx6 ^ cx11, 12);
            cx1 += cx6;
            cx12 = StreamCipherEngine.i(cx12 ^ cx1, 8);
            cx11 += cx12;
            cx6 = StreamCipherEngine.i(cx6 ^ cx11, 7);
            cx2 += cx7;
            cx13 = StreamCipherEngine.i(cx13 ^ cx2, 16);
            cx8 += cx13;
            cx7 = StreamCipherEngine.i(cx7 ^ cx8, 12);
            cx2 += cx7;
            cx13 = StreamCipherEngine.i(cx13 ^ cx2, 8);
            cx8 += cx13;
            cx7 = StreamCipherEngine.i(cx7 ^ cx8, 7);
            cx3 += cx4;
            cx14 = StreamCipherEngine.i(cx14 ^ cx3, 16);
            cx9 += cx14;
            cx4 = StreamCipherEngine.i(cx4 ^ cx9, 12);
            cx3 += cx4;
            cx14 = StreamCipherEngine.i(cx14 ^ cx3, 8);
            cx9 += cx14;
            cx4 = StreamCipherEngine.i(cx4 ^ cx9, 7);
        }

        // Adds the original input back word by word, and int overflow wraps modulo 2^32. Each line
        // reads in[k] before it writes output[k], so passing one array as both in and output gives
        // the same result.
        output[0] = cx0 + in[0];
        output[1] = cx1 + in[1];
        output[2] = cx2 + in[2];
        output[3] = cx3 + in[3];
        output[4] = cx4 + in[4];
        output[5] = cx5 + in[5];
        output[6] = cx6 + in[6];
        output[7] = cx7 + in[7];
        output[8] = cx8 + in[8];
        output[9] = cx9 + in[9];
        output[10] = cx10 + in[10];
        output[11] = cx11 + in[11];
        output[12] = cx12 + in[12];
        output[13] = cx13 + in[13];
        output[14] = cx14 + in[14];
        output[15] = cx15 + in[15];
    }
}
