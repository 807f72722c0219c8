/*
 * Runs a one-time challenge-response that grants a timed developer lease. challenge() builds
 * newline-terminated fields: the protocol tag, application id, version, a random 32-byte nonce in
 * hex, and the lease length in seconds. accept() checks an RSA SHA-256 signature over exactly that
 * text and, on success, sets the lease expiry. A challenge must come before accept(), and the next
 * accept() consumes it whether or not it succeeds. All stateful methods synchronize on the
 * instance.
 */
package com.welmeto.control;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Signed challenge-response that grants a short developer lease. */
final class DeveloperLease {
    static final String PROTOCOL = "BOCO_DEBUG_AUTH_V1";
    static final long CHALLENGE_MS = 10_000L;
    static final long LEASE_MS = 30_000L;

    private final PublicKey authority;
    private final String applicationId;
    private final String version;
    private final SecureRandom random = new SecureRandom();
    private String pending;
    private long issuedAt;
    private long expiresAt;

    DeveloperLease(PublicKey authority, String applicationId, String version) {
        if (!(authority instanceof RSAPublicKey)
                || ((RSAPublicKey) authority).getModulus().bitLength() < 2_048) {
            throw new IllegalArgumentException("RSA authority must be at least 2048 bits");
        }
        // The challenge uses newline as its field separator, so a newline here would shift the
        // fields the signer sees.
        if (applicationId.contains("\n") || version.contains("\n")) {
            throw new IllegalArgumentException("Invalid authorization context");
        }
        this.authority = authority;
        this.applicationId = applicationId;
        this.version = version;
    }

    static PublicKey decodeAuthority(String x509Base64) throws Exception {
        byte[] encoded = Base64.getDecoder().decode(x509Base64.trim());
        return KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(encoded));
    }

    synchronized String challenge(long now) {
        byte[] nonce = new byte[32];
        random.nextBytes(nonce);
        StringBuilder hex = new StringBuilder(nonce.length * 2);
        for (byte value : nonce) {
            // Each byte becomes two lowercase hex digits, high nibble first, giving 64 characters
            // for the 32-byte nonce.
            hex.append(Character.forDigit((value & 0xff) >>> 4, 16));
            hex.append(Character.forDigit(value & 0x0f, 16));
        }
        // LEASE_MS / 1000 is 30, so the last field reads "30".
        pending = PROTOCOL + "\n" + applicationId + "\n" + version + "\n"
                + hex + "\n" + (LEASE_MS / 1_000L) + "\n";
        issuedAt = now;
        return pending;
    }

    synchronized boolean accept(String signature, long now) {
        String signed = pending;
        pending = null;            // one-time use, including failed attempts
        // For a challenge issued at 1_000, accept() passes this check from 1_000 through 10_999
        // and fails at 11_000 or later. It also fails if the clock is before the issue time, or if
        // the signature is over 1024 characters.
        if (signed == null || now < issuedAt || now - issuedAt >= CHALLENGE_MS
                || signature == null || signature.length() > 1_024) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(authority);
            verifier.update(signed.getBytes(StandardCharsets.UTF_8));
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into
            // false.
            if (!verifier.verify(Base64.getDecoder().decode(signature))) return false;
        } catch (Exception malformed) {
            return false;
        }
        expiresAt = now + LEASE_MS;
        return true;
    }

    synchronized boolean isValid(long now) {
        // An expiry of 0 means no lease. For a lease accepted at 5_000, this returns true through
        // 34_999.
        return expiresAt > 0 && now >= 0 && now < expiresAt;
    }

    synchronized void revoke() {
        pending = null;
        expiresAt = 0;
    }
}
