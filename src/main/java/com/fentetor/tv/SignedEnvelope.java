/*
 * Unwraps signed JSON envelopes. The constructor loads a Base64 X.509 RSA public key from the app
 * assets. verify decodes the envelope's Base64 payload and signature and returns the payload only
 * after SignatureCheck accepts it. Every failure is thrown, so callers never receive unverified
 * bytes.
 */
package com.fentetor.tv;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

final class SignedEnvelope {
  private final PublicKey publicKey;

  SignedEnvelope(Context context) throws Exception {
    byte[] keyData; try (InputStream input = context.getAssets().open("update-public-key.b64")) {
      keyData = Net.read(input, 16 * 1024); }
    publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(keyData, Base64.DEFAULT)));
  }

  byte[] verify(byte[] envelope) throws Exception {
    // Caps the raw envelope at 3 MiB before parsing. The decoded payload must then fit
    // SignatureCheck's 2 MiB limit.
    if (envelope == null || envelope.length > (3 << 20)) throw new IllegalArgumentException("Envelope size");
    JSONObject object = new JSONObject(new String(envelope, "UTF-8"));
    byte[] payload = Base64.decode(object.getString("payload"), Base64.NO_WRAP);
    byte[] signature = Base64.decode(object.getString("signature"), Base64.NO_WRAP);
    if(payload.length>(1<<21) || signature.length>1024) throw new IllegalArgumentException("Signed data size");
    SignatureCheck.verify(publicKey,payload,signature); return payload;
  }
}
