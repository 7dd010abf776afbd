package com.evtera;

/**
   Subject canonicalization code.
 */
class SubjectUtil {

  // Remove extra repeated separators in the subject string.
  final static String canonicalize(String subject)
  {
    // Strings with no "//" and no trailing '/' are returned as they are. Example: "/a//b/" becomes
    // "/a/b", and "/" becomes "".
    if (subject.indexOf("//") < 0 &&
        !subject.endsWith("/")) {
      return subject;
    } else {

      char [] sarr = subject.toCharArray();
      int slen = sarr.length;

      int i = 0;
      while (i < slen - 1) {

        if (sarr[i] == '/' && sarr[i + 1] == '/') {
          // Shifts the tail left over one slash; i does not advance, so "a///b" collapses to
          // "a/b".
          System.arraycopy(sarr, i + 1, sarr, i, slen - i - 1);
          --slen;
        } else {
          ++i;
        }
      }

      while (slen > 0 && sarr [slen - 1] == '/') --slen;

      return new String(sarr, 0, slen);
    }
  }

  // Checks if the given string has a sub-string wildcard.
  final static boolean hasWildcard(String subj)
    {
      return
          subj != null &&
          (subj.indexOf("*") >= 0 ||
           subj.indexOf("...") >= 0);
    }

  // If the given subject does not begin with '/' and is not '@'
  // adds the default prefix to the subject. This call checks (and
  // substitutes) the value of the ss.default_subject_prefix option
  // each time it is called.  (If no prefix is specified by the
  // option, no prefix is added to the subject.  If a prefix is defined
  // by the option, it must begin with '/'; otherwise, no prefix is
  // applied.)
  final static String withDefaultPrefix(String subject)
  {
    return withDefaultPrefix(subject, Tut.getProperties());
  }

  // The same, with the option of the given properties (a connection's).
  final static String withDefaultPrefix(String subject, TipcProperties options)
  {
    // Example: with prefix "/x" or "/x/", subject "a" becomes "/x/a". If the option cannot be
    // read, the subject comes back unchanged.
    if (subject == null)
    {
      return null;
    }
    else if (subject.startsWith("/") ||
               subject.equals("@"))
    {
      return subject;
    }
    else
    {

      try
      {

        String prefix =
            options.getOptionStr("ss.default_subject_prefix");

        if (prefix.startsWith("/"))
        {
          return
              prefix +
                  (prefix.endsWith("/") ? "" : "/")
                  + subject;
        } else return subject;

      }
      catch (TipcException te)
      {
      }

      return subject;
    }

  }


  /**
   * Matches a single path element from the given positions. A '*' on either side matches any run
   * of characters, including none.
   */
  final static boolean matchSubjectFrom(final String subject,
                                        final String pattern,
                                        int subpos,
                                        int patindex)
  {
    // Once one side is used up, the match holds only if the other side is also used up or its
    // remainder is nothing but '*'.
    if(subpos >= subject.length()){
      if(patindex >= pattern.length()){
        return true;
      }
      if(pattern.regionMatches(patindex,"*",0,1))
        return matchSubjectFrom(subject,pattern,subpos,patindex + 1);
      return false;
    }
    if(patindex >= pattern.length()){
      if(subject.regionMatches(subpos,"*",0,1))
        return matchSubjectFrom(subject,pattern,subpos + 1,patindex);
      return false;
    }
    // Check for exact match
    if((pattern.length() - patindex) == (subject.length() - subpos)){
      if(subject.regionMatches(subpos,pattern,patindex,pattern.length() - patindex)){
        return true;
      }
    }
    int sstar = -1;
    int pstar = -1;
    sstar = subject.indexOf('*',subpos);
    pstar = pattern.indexOf('*',patindex);

    // If neither has a '*' then it can't be a match
    if(sstar < 0 && pstar < 0) return false;

    String start,rest;
    int startpos;
    int restpos;
    // The side with '*' at its current position drives the match; otherwise the pattern does.
    if(sstar == subpos){
      start = subject;
      startpos = subpos;
      restpos = patindex;
      rest = pattern;
    }else{
      start = pattern;
      startpos = patindex;
      restpos = subpos;
      rest = subject;
    }

    // Handle the special case of a leading '*'
    if(start.charAt(startpos) == '*'){
      startpos++;
      if(startpos >= start.length()){
        return true;
      }
      // Loop through all the char positions
      while(!matchSubjectFrom(start,rest,startpos,restpos) &&
            restpos < rest.length()){
        restpos++;
      }
      if(restpos < rest.length()){
        return true;
      }else{
        return false;
      }
    }
    // Otherwise, check whether the non '*' chars match
    if(start.charAt(startpos) != rest.charAt(restpos)){
      return false;
    }
    restpos++;
    startpos++;
    return matchSubjectFrom(start,rest,startpos,restpos);
  }

  /**
   * Returns <code>true</code> if the given subject matches the
   * given wildcarded subject pattern.
   */
  final static boolean matchSubject(String s, String pattern)
  {
    Tut.affirm(s != null, "null subject in match (1)");
    Tut.affirm(pattern != null, "null subject in match (2)");
    // Matching ignores case and repeated separators: "/A//B/" and "/a/b" are equal.
    String subject = canonicalize(s.toLowerCase());
    String subjectpattern = canonicalize(pattern.toLowerCase());

    if (subject.equals(subjectpattern)) {
      return true;
    }

    // Without '*' or "..." on either side only the equality above can match.
    if (!hasWildcard(subject) && !hasWildcard(subjectpattern))
    {
      return false;
    }
    // Leading slashes are removed so that elements line up: "/a/b" is matched as "a/b".
    return
        matchSubjectPath(
            stripLeadingSlashes(canonicalize(subject)),
            stripLeadingSlashes(canonicalize(subjectpattern)),
            0, 0);
  }

  /**
   * Matches '/'-separated elements in order. A "..." element on either side stands for zero or
   * more whole elements, and the other elements are compared with matchSubjectFrom.
   */
  static final boolean matchSubjectPath(final String subname,
                                        final String subpattern,
                                        int subpos,
                                        int subpatpos)
  {
    int remain = subname.length() - subpos;
    int remainpat = subpattern.length() - subpatpos;

    // 1. Case - the name or the pattern is exhausted.
    if (remain < 1)
    {
      if (remainpat < 1)
        return true;
      else
        if (remainpat == 3 && subpattern.endsWith("..."))
          return true;
        else
          return false;
    }
    else {
      if (remainpat < 1)
        if (remain == 3 && subname.endsWith("..."))
          return true;
        else
          return false;
    }

    // 2. True if there is an exact match on the reminder of the path
    if (remainpat == remain &&
        subname.regionMatches(subpos, subpattern, subpatpos, remainpat))
    {
      return true;
    }

    // Setup strings where the path beginning ith '...' is parsed differently
    // because the matching rules demand it (we need to match until a '/', instead
    // of one subject character).
    String parsed, other;
    int parsedpos, otherpos, parsedpat;

    // parsedpos is the index just past the next '/', or the length when there is none.
    if (subname.regionMatches(subpos, "...", 0 , 3)) {
      parsed    = subname;
      parsedpat = subpos;
      parsedpos = subname.indexOf ("/", subpos) + 1;
      other     = subpattern;
      otherpos  = subpatpos;
    }
    else {
      parsed    = subpattern;
      parsedpat = subpatpos;
      parsedpos = subpattern.indexOf ("/", subpatpos) + 1;
      other     = subname;
      otherpos  = subpos;
    }


    if (parsedpos == 0)
      parsedpos = parsed.length();

    // 3. The path to be parsed starts with '...' then we can be any number of /'s beyond this position.
    if (parsed.regionMatches(parsedpat, "...", 0 , 3))
    {
      // The ... is the last part of the subname so everything matches
      if (parsedpos >= parsed.length())
      {
        return true;
      }
      // Loop through all the path element positions
      while(!matchSubjectPath(parsed, other, parsedpos, otherpos)
          &&
          otherpos < other.length())
      {
        otherpos = other.indexOf("/", otherpos + 1);
        if (otherpos < 0)
        {
          otherpos = other.length();
          break;
        }
        otherpos++;
      }
      if (otherpos < other.length())
        return true;
      else
        return false;
    }
    else {

    // 4. The head of the slected subnames match, we recurse.
      int slshitem = parsed.indexOf("/", parsedpat);
      String itemparsed;

      if (slshitem < 0)
        itemparsed = parsed.substring(parsedpat);
      else
        itemparsed = parsed.substring(parsedpat, slshitem);

      int otherendpos;
      String itemother;

      otherendpos = other.indexOf("/", otherpos);
      if (otherendpos < 0) {
        itemother = other.substring(otherpos);
        otherendpos = other.length();
      }
      else {
        itemother = other.substring(otherpos, otherendpos);
        ++otherendpos;
      }

      boolean ret = matchSubjectFrom (itemparsed, itemother, 0, 0);
      if (ret)
        return
            matchSubjectPath(
                parsed, other,
                parsedpos, otherendpos);
      else
        return false;

    }

  }
  /**
   * Returns the name without its leading slashes, or the name
   * unchanged if it consists of slashes only.
   *
   * @param name a <code>String</code> value
   * @return a <code>String</code> value
   */
  final static String stripLeadingSlashes(String name) {
    // Example: "//a" gives "a", while "///" is returned unchanged.
    int n = name.length();
    int k = 0;
    while ((k < n) && (name.charAt(k) == '/')) ++k;
    if (k == n) {
      return name;
    } else return name.substring(k);
  }

  /**
   * Returns <code>true</code> if the specified subject has
   * characters other than '/' and whitespace.
   */
  final static boolean hasNonSlashChars(String s)
  {
    // Null gives false, and so does "/ /".
    if (s == null) return false;
    for (int i=0; i < s.length(); i++)
    {
      if (s.charAt(i) != '/' &&
          !Character.isWhitespace(s.charAt(i)))
      {
        return true;
      }
    }
    return false;
  }

}
