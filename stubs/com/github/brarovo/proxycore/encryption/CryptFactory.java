/*
 * Stand-in for the proxy-core library's cipher factory, which is not served: a small replacement
 * on BouncyCastle for the ciphers of the settings' encryption list, in the Shadowsocks wire format.
 * Key from the password by EVP_BytesToKey (MD5). Stream ciphers (aes-256-cfb, chacha20-ietf): IV,
 * then ciphertext. AEAD ciphers (aes-256-gcm, chacha20-ietf-poly1305): salt, HKDF-SHA1 subkey
 * "ss-subkey"; TCP in chunks [length (2) + tag][payload + tag] of at most 0x3FFF bytes, with a
 * little-endian nonce counter; UDP one sealed payload per datagram. UDP takes a fresh IV or salt
 * per datagram. "none" (and any other name) gives null: no cipher.
 */
package com.github.brarovo.proxycore.encryption;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.modes.AEADCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public final class CryptFactory {
    public static ICrypt get(String method, String password) {
        if ("aes-256-gcm".equals(method) || "chacha20-ietf-poly1305".equals(method)) {
            return new Crypt(method, password, 32, true);
        } else if ("aes-256-cfb".equals(method)) {
            return new Crypt(method, password, 16, false);
        } else if ("chacha20-ietf".equals(method)) {
            return new Crypt(method, password, 12, false);
        }
        return null;
    }

    static final class Crypt implements ICrypt {
        static final SecureRandom RANDOM = new SecureRandom();
        final String method;
        final byte[] key;
        final int ivLength;
        final boolean aead;
        boolean udp;
        Object encCipher;
        Object decCipher;
        byte[] encKey;
        byte[] decKey;
        final byte[] encNonce = new byte[12];
        final byte[] decNonce = new byte[12];
        final ByteArrayOutputStream input = new ByteArrayOutputStream();
        int payloadLength = -1;

        Crypt(String method, String password, int ivLength, boolean aead) {
            this.method = method;
            this.key = bytesToKey(password == null ? "" : password);
            this.ivLength = ivLength;
            this.aead = aead;
        }

        static byte[] bytesToKey(String password) {
            try {
                byte[] pass = password.getBytes(StandardCharsets.UTF_8);
                byte[] key = new byte[32];
                byte[] hash = new byte[0];
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                for (int i = 0; i < key.length; i += hash.length) {
                    md5.update(hash);
                    hash = md5.digest(pass);
                    System.arraycopy(hash, 0, key, i, Math.min(hash.length, key.length - i));
                }
                return key;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        // AEAD: the session subkey for this salt; stream: the cipher, keyed with this IV.
        Object newCipher(boolean encrypt, byte[] iv) {
            if (aead) {
                byte[] subkey = new byte[32];
                HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA1Digest());
                hkdf.init(new HKDFParameters(key, iv, "ss-subkey".getBytes(StandardCharsets.US_ASCII)));
                hkdf.generateBytes(subkey, 0, 32);
                return subkey;
            }
            StreamCipher cipher = method.equals("aes-256-cfb") ? CFBBlockCipher.newInstance(AESEngine.newInstance(), 128) : new ChaCha7539Engine();
            cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
            return cipher;
        }

        @Override
        public void isForUdp(boolean isUdp) {
            this.udp = isUdp;
        }

        @Override
        public void encrypt(byte[] input, ByteArrayOutputStream dos) throws InvalidCipherTextException {
            encrypt(input, input.length, dos);
        }

        @Override
        public void decrypt(byte[] data, ByteArrayOutputStream dos) throws InvalidCipherTextException {
            decrypt(data, data.length, dos);
        }

        @Override
        public synchronized void encrypt(byte[] in, int length, ByteArrayOutputStream out) throws InvalidCipherTextException {
            if (udp || encCipher == null) {
                byte[] iv = new byte[ivLength];
                RANDOM.nextBytes(iv);
                out.write(iv, 0, iv.length);
                encCipher = newCipher(true, iv);
                Arrays.fill(encNonce, (byte) 0);
            }
            if (!aead) {
                byte[] result = new byte[length];
                ((StreamCipher) encCipher).processBytes(in, 0, length, result, 0);
                out.write(result, 0, length);
            } else if (udp) {
                write(out, seal(in, 0, length));
            } else {
                for (int offset = 0; offset < length; offset += 0x3FFF) {
                    int size = Math.min(0x3FFF, length - offset);
                    write(out, seal(new byte[]{(byte) (size >> 8), (byte) size}, 0, 2));
                    write(out, seal(in, offset, size));
                }
            }
        }

        @Override
        public synchronized void decrypt(byte[] in, int length, ByteArrayOutputStream out) throws InvalidCipherTextException {
            if (udp) {
                decCipher = null;
                input.reset();
            }
            input.write(in, 0, length);
            byte[] data = input.toByteArray();
            int pos = 0;
            if (decCipher == null) {
                if (data.length < ivLength) {
                    return;
                }
                decCipher = newCipher(false, Arrays.copyOf(data, ivLength));
                Arrays.fill(decNonce, (byte) 0);
                pos = ivLength;
            }
            if (!aead) {
                byte[] result = new byte[data.length - pos];
                ((StreamCipher) decCipher).processBytes(data, pos, result.length, result, 0);
                write(out, result);
                pos = data.length;
            } else if (udp) {
                write(out, open(data, pos, data.length - pos));
                pos = data.length;
            } else {
                while (true) {
                    if (payloadLength < 0) {
                        if (data.length - pos < 18) {
                            break;
                        }
                        byte[] size = open(data, pos, 18);
                        pos += 18;
                        payloadLength = ((size[0] & 0xFF) << 8 | (size[1] & 0xFF)) & 0x3FFF;
                    }
                    if (data.length - pos < payloadLength + 16) {
                        break;
                    }
                    write(out, open(data, pos, payloadLength + 16));
                    pos += payloadLength + 16;
                    payloadLength = -1;
                }
            }
            input.reset();
            input.write(data, pos, data.length - pos);
        }

        byte[] seal(byte[] in, int offset, int length) throws InvalidCipherTextException {
            return aead(true, (byte[]) encCipher, encNonce, in, offset, length);
        }

        byte[] open(byte[] in, int offset, int length) throws InvalidCipherTextException {
            return aead(false, (byte[]) decCipher, decNonce, in, offset, length);
        }

        // One AEAD operation with the current nonce, which then counts up (little-endian).
        byte[] aead(boolean encrypt, byte[] subkey, byte[] nonce, byte[] in, int offset, int length) throws InvalidCipherTextException {
            AEADCipher cipher = method.equals("aes-256-gcm") ? GCMBlockCipher.newInstance(AESEngine.newInstance()) : new ChaCha20Poly1305();
            cipher.init(encrypt, new AEADParameters(new KeyParameter(subkey), 128, nonce.clone()));
            byte[] result = new byte[cipher.getOutputSize(length)];
            int size = cipher.processBytes(in, offset, length, result, 0);
            cipher.doFinal(result, size);
            for (int i = 0; i < nonce.length && ++nonce[i] == 0; i++) {
            }
            return result;
        }

        static void write(ByteArrayOutputStream out, byte[] bytes) {
            out.write(bytes, 0, bytes.length);
        }
    }
}
