/*
 * Wraps an ICrypt so it works on Netty ByteBufs. Each method copies the buffer's readable bytes
 * into an array, runs the cipher into a new in-memory stream and returns the bytes that were
 * written.
 */
package com.github.brarovo.proxycore.encryption;

import org.bouncycastle.crypto.InvalidCipherTextException;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;

public class CryptUtil {

    public static byte[] encrypt(ICrypt crypt, Object buf) throws InvalidCipherTextException, IOException, InvalidAlgorithmParameterException {
        ByteArrayOutputStream outS = null;
        try {
            // 64 KiB is only the starting capacity; the stream grows if the output is larger.
            outS = new ByteArrayOutputStream(64 * 1024);
            // Any object that is not a ByteBuf throws ClassCastException here.
            ByteBuf in = (ByteBuf) buf;
            byte[] inC = new byte[in.readableBytes()];
            // An absolute getBytes leaves readerIndex unchanged. A buffer with readerIndex 10 and
            // 90 readable bytes gives a 90-byte array, and readerIndex is still 10 afterwards.
            in.getBytes(in.readerIndex(), inC);
            crypt.encrypt(inC, outS);
            return outS.toByteArray();
        } finally {
            if (outS != null) {
                try {
                    outS.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Does the same as encrypt, but calls the cipher's decrypt, which does not declare
     * IOException.
     */
    public static byte[] decrypt(ICrypt crypt, Object buf) throws InvalidCipherTextException, InvalidAlgorithmParameterException {
        ByteArrayOutputStream outS = null;
        try {
            outS = new ByteArrayOutputStream(64 * 1024);
            ByteBuf in = (ByteBuf) buf;
            byte[] inC = new byte[in.readableBytes()];
            in.getBytes(in.readerIndex(), inC);
            crypt.decrypt(inC, outS);
            return outS.toByteArray();
        } finally {
            if (outS != null) {
                try {
                    outS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
