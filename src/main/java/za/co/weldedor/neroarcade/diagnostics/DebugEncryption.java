package za.co.weldedor.neroarcade.diagnostics;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Seals a support report for the holder of the support private key: a fresh AES-256 key
 * encrypts the report (AES/GCM, 128-bit tag), and the support RSA public key wraps that key
 * (OAEP, SHA-256 digest and MGF1 SHA-256).
 *
 * <p>Layout: version byte {@value #VERSION}; the wrapped key's length (2 bytes, big-endian)
 * and the wrapped key; the 12-byte IV; the ciphertext with its tag at the end.
 */
public final class DebugEncryption {
    private static final int VERSION = 1;
    private static final int IV_BYTES = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private DebugEncryption() {
    }

    public static byte[] encrypt(byte[] plaintext, PublicKey key) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256, RANDOM);
        SecretKey aes = generator.generateKey();
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);

        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.WRAP_MODE, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                PSource.PSpecified.DEFAULT));
        byte[] wrapped = rsa.wrap(aes);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, aes, new GCMParameterSpec(128, iv));
        byte[] sealed = gcm.doFinal(plaintext);

        return ByteBuffer.allocate(3 + wrapped.length + IV_BYTES + sealed.length)
                .put((byte) VERSION).putShort((short) wrapped.length).put(wrapped).put(iv).put(sealed).array();
    }
}
