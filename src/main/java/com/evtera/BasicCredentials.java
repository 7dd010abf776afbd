package com.evtera;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 A representation of a user name and password.
 */
public class BasicCredentials extends Credentials {
  public static final int BASIC = 2;

  /**
   Constructions a basic credentials object using a username and password.
   The username is truncated to a length of 64 bytes.

   @param sUser
   The credential username.
   @param sPassword
   The credential password.
   */
  public BasicCredentials(String sUser, String sPassword) {
    api = BASIC;

    // generate credentials that contain
    //   user name (64 bytes)
    //   salt (4 bytes)
    //   MD5 digest of salt and password (16 bytes)
    data = new byte[84];

    // user name data
    System.arraycopy(sUser.getBytes(), 0, data, 0, Math.min(64, sUser.getBytes().length));

    // salt
    byte[] salt = new byte[4];
    new SecureRandom().nextBytes(salt);
    System.arraycopy(salt, 0, data, 64, 4);

    MessageDigest md = null;

    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      Tut.exitFailure("unable to encode password: " + e.getMessage());
    }

    md.update(salt);

    md.update(sPassword.getBytes());

    try {
      md.digest(data, 68, 16);
    } catch (DigestException e) {
      Tut.exitFailure("unable to encode password: " + e.getMessage());
    }
  }
}
