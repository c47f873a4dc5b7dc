/*
 * Variant of the ChaCha20 keystream with a 32-bit block counter in word 12 and a nonce in words
 * 13-15, and it shares chachaBlock for block generation.
 */
package app.crypto;

import x3.u0_2;

public final class ChaCha7539Cipher extends StreamCipherEngine {
    @Override
    public final void c() {
        // Throws once word 12 wraps to 0. The increment comes first, so the state is left holding
        // counter 0.
        int[] state = this.f;
        state[12] = state[12] + 1;
        if (state[12] == 0) {
            throw new IllegalStateException("attempt to increase counter past 2^32.");
        }
    }

    @Override
    public final void d(byte[] output) {
        ChaCha20Engine.chachaBlock(this.f, this.t);
        int offset = 0;
        for (int word : this.t) {
            u0_2.k(output, word, offset);
            offset += 4;
        }
    }

    @Override
    public final String e() {
        return "ChaCha7539-20";
    }

    @Override
    public final int f() {
        return 12;
    }

    @Override
    public final void h() {
        this.f[12] = 0;
    }

    @Override
    public final void j(byte[] key, byte[] iv) {
        int[] state = this.f;
        if (key != null) {
            // Accepts only 32-byte keys, whose eight key words fill words 4-11.
            if (key.length != 32) {
                throw new IllegalArgumentException("ChaCha7539-20 requires 256 bit key");
            }
            StreamCipherEngine.g(state, key.length);
            u0_2.n(key, 0, state, 4, 8);
        }
        u0_2.n(iv, 0, state, 13, 3);
    }
}
