/*
 * SHA-384 digest built on LongBlockDigest, which does the buffering and compression over the eight
 * 64-bit chaining words h0 to h7. This class supplies the SHA-384 starting values in reset and
 * truncates the output in doFinal to the first six words. Copying and restoring go through the
 * superclass copy constructor and restoreFrom.
 */
package crypto.digest;

import bytes.ByteUtils;

import util.Copyable;

public final class Sha384Digest
    extends LongBlockDigest
{
    /* initial hash values for SHA-384:

    0xcbbb9d5dc1059ed8
    0x629a292a367cd507
    0x9159015a3070dd17
    0x152fecd8f70e5939
    0x67332667ffc00b31
    0x8eb44a8768581511
    0xdb0c2e0d64f98fa7
    0x47b5481dbefa4fa4*/
    public Sha384Digest() {

    }


    public Sha384Digest(LongBlockDigest special_sha_512) {
        super(special_sha_512);
    }


    @Override
    public final void restore(Copyable other) {
        // The cast makes restoring from any other Copyable type throw ClassCastException.
        this.restoreFrom((Sha384Digest)other);
    }


    @Override
    public final String getAlgorithmName() {
        return "SHA-384";
    }


    @Override
    public final int getDigestSize() {
        return 48;
    }


    @Override
    public final Copyable copy() {
        return new Sha384Digest(this);
    }


    @Override
    public final int doFinal(int outputOffset, byte[] out) {
        finish();
        // Six words of 8 bytes each give the 48-byte result, so out needs room from outputOffset
        // to outputOffset + 48. h6 and h7 are never written out.
        ByteUtils.putLong(h0, outputOffset, out);
        ByteUtils.putLong(h1, outputOffset + 8, out);
        ByteUtils.putLong(h2, outputOffset + 16, out);
        ByteUtils.putLong(h3, outputOffset + 24, out);
        ByteUtils.putLong(h4, outputOffset + 32, out);
        ByteUtils.putLong(h5, outputOffset + 40, out);
        // Resetting after output lets the same instance start a new message.
        reset();
        return getDigestSize();
    }


    @Override
    public final void reset() {
        super.reset();
        // These are set after super.reset, so they are the state the next message starts from.
        h0 = 0xcbbb9d5dc1059ed8L;
        h1 = 0x629a292a367cd507L;
        h2 = 0x9159015a3070dd17L;
        h3 = 0x152fecd8f70e5939L;
        h4 = 0x67332667ffc00b31L;
        h5 = 0x8eb44a8768581511L;
        h6 = 0xdb0c2e0d64f98fa7L;
        h7 = 0x47b5481dbefa4fa4L;
    }
}
