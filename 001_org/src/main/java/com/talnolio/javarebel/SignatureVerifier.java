package com.talnolio.javarebel;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

/**
 * Verifies what the myJRebel service and the licence server sign (SHA1withRSA) with their public key. Only
 * the public half is here: nothing in this project can sign a token or a lease.
 */
public final class SignatureVerifier {

  private static final String MODULUS =
      "BFC81A3B09CBA82994F69643C088A5D7AEE6A8486613FC0C3EC9C04E7E57385EE52661C9AE72C057B11DC603DBC20D0D7195044D698FE2A5A79D9C9DA64E2DB3"
      + "782A9513B1BB52283C97A8B29500D5560641E09AC14A305A520003B0A3F0AF6485A997CFD034062380FD4EEFE8BB0F2C97DFBBD452AB44FE381205123EC0C3E7"
      + "BF3F5C42D7F2B951499E641E7A842DD9211766EFEB98F8F26F310762B7D174B9C71276CB5086159491D3C2C51A588F7182E1793D75EBEBDC054A73D19CA2DBE6"
      + "F72C1A7E3F982D1B373349C50D80DAFB456E716C44C7EE1F2BAA9BEAFFE34E1BFDAC3FF3E98063957F4B01D28911B1B87005A84ED53ACE4C976094F61F0489BB";

  public static boolean verify(String signedData, byte[] signature) throws Exception {
    if (signature == null) {
      return false;
    }
    PublicKey key = KeyFactory.getInstance("RSA")
        .generatePublic(new RSAPublicKeySpec(new BigInteger(MODULUS, 16), BigInteger.valueOf(65537)));
    Signature verifier = Signature.getInstance("SHA1withRSA", SDKLicensingImpl.BCP);
    verifier.initVerify(key);
    verifier.update(signedData.getBytes("UTF-8"));
    return verifier.verify(signature);
  }
}
