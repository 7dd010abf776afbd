package com.evtera;

/**
 * Base class for representing credentials.  Subclasses for specific methods of authentication should subclass this.
 */
public class Credentials {
  protected int api;
  protected byte[] data;

  protected Credentials() {
  }

  /**
   * Use this constructor to construct a credentials using arbitrary data.
   * Note that most implementations should use specific subclasses for different use cases.
   *
   * @param iApi
   *          An integer identifying the credentials API (e.g. BasicCredentials.BASIC).
   * @param sData
   *          Byte array of data representing the credentials for specified API; copied if not null.
   */
  public Credentials(int iApi, byte[] sData) {
    api = iApi;
    if (sData != null) {
      data = new byte[sData.length];
      System.arraycopy(sData, 0, data, 0, sData.length);
    }
  }

  /**
   Gets the API for this credentials.

   @return API ordinal.
   */
  public int getApi() {
    return api;
  }

  /**
   Gets the data for these credentials.

   @return Credential data.
   */
  public byte[] getData() {
    return data;
  }
}
