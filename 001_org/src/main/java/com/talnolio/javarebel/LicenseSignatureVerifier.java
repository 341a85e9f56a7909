/*
 * Checks that a user license's bytes match its signature using RSA over a SHA-1 digest, with
 * either the key from LicenseKeyRsa or a key the caller passes in.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.LicenseKeyRsa;
import com.talnolio.licensing.UserLicense;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

public final class LicenseSignatureVerifier {

  public static boolean verifyLicense(UserLicense domainModel) throws Exception {
    RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
    // Passing false puts the signer in verify mode.
    signer.init(false, LicenseKeyRsa.getKey());
    signer.update(domainModel.getLicense(), 0, domainModel.getLicense().length);
    // Returns false rather than throwing when the signature does not match the digested license
    // bytes.
    return signer.verifySignature(domainModel.getSignature());
  }

  /** Verifies the signature against the given key. */
  private static boolean verifyLicense(RSAKeyParameters rsaKeyParameters, UserLicense domainModel) throws Exception {
    RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
    signer.init(false, rsaKeyParameters);
    signer.update(domainModel.getLicense(), 0, domainModel.getLicense().length);
    return signer.verifySignature(domainModel.getSignature());
  }
}
