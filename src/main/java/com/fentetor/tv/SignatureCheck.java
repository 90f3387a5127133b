/*
 * Checks an RSA SHA-256 signature over data. Throws SecurityException when either input is null,
 * the data exceeds 2 MiB, the signature exceeds 1024 bytes, or verification fails.
 */
package com.fentetor.tv;

import java.security.PublicKey;
import java.security.Signature;

final class SignatureCheck {
  static void verify(PublicKey key, byte[] data, byte[] signature) throws Exception {
    if (data == null || data.length > (1 << 21) || signature == null || signature.length > 1024)
      throw new SecurityException("Signed data size");
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(key); verifier.update(data);
    if(!verifier.verify(signature)) throw new SecurityException("Signature invalid");
  }
}
