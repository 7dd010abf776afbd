package com.evtera;

/**
 * Decides whether a message matches the given argument.
 */
public interface TipcSearcher
{
  /**
   * Returns true when msg matches arg. Each implementation fixes what arg must be.
   */
  public boolean search(TipcMsg msg, Object arg);
}
