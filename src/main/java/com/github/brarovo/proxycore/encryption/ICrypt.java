package com.github.brarovo.proxycore.encryption;

import X4.e_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;

public interface ICrypt {

    void encrypt(byte[] input, ByteArrayOutputStream dos) throws e_2, IOException, InvalidAlgorithmParameterException;

    void decrypt(byte[] data, ByteArrayOutputStream dos) throws e_2, InvalidAlgorithmParameterException;

    void encrypt(byte[] input, int length, ByteArrayOutputStream dos)
            throws e_2, IOException, InvalidAlgorithmParameterException;

    void decrypt(byte[] input, int length, ByteArrayOutputStream dos)
            throws e_2, InvalidAlgorithmParameterException;

    void isForUdp(boolean isUdp);
}
