package com.talnolio.licensing;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * A licence file: the Java-serialised form of this class, holding the serialised licence map and its
 * RSA/SHA-1 signature.
 */
public class UserLicense implements Serializable {

  private static final long serialVersionUID = 1L;

  private byte[] signature;
  private byte[] license;
  private transient File loadedFromFile;

  public byte[] getSignature() {
    return signature;
  }

  public byte[] getLicense() {
    return license;
  }

  public File getLoadedFromFile() {
    return loadedFromFile;
  }

  public static UserLicense loadInstance(File file) throws Exception {
    ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
    try {
      UserLicense result = (UserLicense) in.readObject();
      result.loadedFromFile = file;
      return result;
    }
    finally {
      in.close();
    }
  }
}
