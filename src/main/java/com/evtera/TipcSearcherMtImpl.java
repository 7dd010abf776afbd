package com.evtera;

/**
 * Matches messages by message type, given either as an Integer number or
 * as a TipcMt.
 */
class TipcSearcherMtImpl implements TipcSearcher
{
  boolean byNumber;

  TipcSearcherMtImpl(boolean byNumber) {
    this.byNumber = byNumber;
  }

  public boolean search(TipcMsg msg, Object arg) {
    int num;
    // arg must be an Integer when byNumber is true and a TipcMt otherwise. Any other type throws
    // ClassCastException.
    if (byNumber)
      num = ((Integer)arg).intValue();
    else
      num = ((TipcMt)arg).getNum();

    // A message of a type this process does not know (null type) never matches.
    if (msg.getType() != null && msg.getType().getNum() == num) {
      return true;
    } else {
      return false;
    }
  }
}
