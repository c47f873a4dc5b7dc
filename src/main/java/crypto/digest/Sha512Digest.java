/*
 * SHA-512 digest built on LongBlockDigest, which handles buffering, padding through finish and the
 * rounds over the 64-bit chaining words h0 to h7. This class provides the SHA-512 starting values
 * in reset and writes all eight words in doFinal. copy makes an independent instance through the
 * superclass copy constructor, and restore pulls state from another Sha512Digest.
 */
package crypto.digest;

import bytes.ByteUtils;

import util.Copyable;

public final class Sha512Digest
    extends LongBlockDigest
{
    /* initial hash values for SHA-512:

    0x6a09e667f3bcc908
    0xbb67ae8584caa73b
    0x3c6ef372fe94f82b
    0xa54ff53a5f1d36f1
    0x510e527fade682d1
    0x9b05688c2b3e6c1f
    0x1f83d9abfb41bd6b
    0x5be0cd19137e2179*/

    public Sha512Digest() {

    }


    public Sha512Digest(LongBlockDigest special_sha_512) {
        super(special_sha_512);
    }


    @Override
    public final void restore(Copyable other) {
        // Passing a Copyable that is not a Sha512Digest throws ClassCastException here.
        this.restoreFrom((Sha512Digest)other);
    }


    @Override
    public final String getAlgorithmName() {
        return "SHA-512";
    }


    @Override
    public final int getDigestSize() {
        return 64;
    }


    @Override
    public final Copyable copy() {
        return new Sha512Digest(this);
    }


    @Override
    public final int doFinal(int outputOffset, byte[] out) {
        finish();
        // All eight words are written at 8-byte steps, giving 64 bytes, so out must hold
        // outputOffset + 64 bytes.
        ByteUtils.putLong(h0, outputOffset, out);
        ByteUtils.putLong(h1, outputOffset + 8, out);
        ByteUtils.putLong(h2, outputOffset + 16, out);
        ByteUtils.putLong(h3, outputOffset + 24, out);
        ByteUtils.putLong(h4, outputOffset + 32, out);
        ByteUtils.putLong(h5, outputOffset + 40, out);
        ByteUtils.putLong(h6, outputOffset + 48, out);
        ByteUtils.putLong(h7, outputOffset + 56, out);
        // Resetting after output reloads the starting values, so the instance can hash a new
        // message without further setup.
        reset();
        return getDigestSize();
    }


    @Override
    public final void reset() {
        super.reset();
        // These are assigned after super.reset so they are the chaining values the next message
        // begins with.
        h0 = 0x6a09e667f3bcc908L;
        h1 = 0xbb67ae8584caa73bL;
        h2 = 0x3c6ef372fe94f82bL;
        h3 = 0xa54ff53a5f1d36f1L;
        h4 = 0x510e527fade682d1L;
        h5 = 0x9b05688c2b3e6c1fL;
        h6 = 0x1f83d9abfb41bd6bL;
        h7 = 0x5be0cd19137e2179L;
    }
}
