/*
 * The cipher contract used by CryptUtil. Each operation writes its result into a
 * ByteArrayOutputStream that the caller supplies. Each overload pair takes either the whole array
 * or the array plus an explicit length.
 */
package com.github.brarovo.proxycore.encryption;

import org.bouncycastle.crypto.InvalidCipherTextException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;

public interface ICrypt {

    void encrypt(byte[] input, ByteArrayOutputStream dos) throws InvalidCipherTextException, IOException, InvalidAlgorithmParameterException;

    void decrypt(byte[] data, ByteArrayOutputStream dos) throws InvalidCipherTextException, InvalidAlgorithmParameterException;

    void encrypt(byte[] input, int length, ByteArrayOutputStream dos)
            throws InvalidCipherTextException, IOException, InvalidAlgorithmParameterException;

    void decrypt(byte[] input, int length, ByteArrayOutputStream dos)
            throws InvalidCipherTextException, InvalidAlgorithmParameterException;

    /**
     * Tells the implementation whether it is handling UDP traffic; the effect depends on the
     * implementation.
     */
    void isForUdp(boolean isUdp);
}
