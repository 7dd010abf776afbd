/*
 * Stores a message together with the type, subject, filter and sender and receiver ids used to
 * look it up, and tests a lookup against them. Subject and filter match only when both sides are
 * null or both are equal.
 */
package com.evtera;

class MsgMatchEntry
{
   public TipcMsg msg;
   int type;
   String subject;
   String filter;
   /**
    * The constructor always replaces these -1 defaults with its arguments.
    */
   int senderId = -1;
   int receiverId = -1;

   MsgMatchEntry(
      TipcMsg msg, int type, String subject, String filter, int senderId, int receiverId)
   {
      this.msg = msg;
      this.type = type;
      this.subject = subject;
      this.filter = filter;
      this.senderId = senderId;
      this.receiverId = receiverId;
   }

   boolean matches(int type, String subject, String filter)
   {
      if (this.type != type) return false;
      if (this.subject != null) {
         if (subject == null) return false;
         if (!this.subject.equals(subject)) return false;
      }
      else {
         if (subject != null) return false;
      }
      if (this.filter != null) {
         if (filter == null) return false;
         if (!this.filter.equals(filter)) return false;
      }
      else {
         if (filter != null) return false;
      }
      return true;
   }

   boolean matchesWithIds(
      int type, String subject, String filter, int senderId, int receiverId)
   {
      if (this.type != type) return false;
      if (this.subject != null) {
         if (subject == null) return false;
         if (!this.subject.equals(subject)) return false;
      }
      else {
         if (subject != null) return false;
      }
      if (this.filter != null) {
         if (filter == null) return false;
         if (!this.filter.equals(filter)) return false;
      }
      else {
         if (filter != null) return false;
      }
      // An argument id of -1 matches any stored id, but the entry's own -1 has no such meaning.
      // For an entry with senderId 5, a query of -1 matches and a query of 6 fails.
      if (senderId != -1) {
         if (this.senderId != senderId) return false;
      }
      if (receiverId != -1) {
         if (this.receiverId != receiverId) return false;
      }
      return true;
   }

}
