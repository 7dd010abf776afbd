/*
 * String-keyed map operations that SubjectTable extends and SmartSubjectTable implements.
 */
package com.evtera;

import java.util.Set;

interface StringHash {
    boolean containsKey(String key);
    Object get(String key);
    Set keySet();
    Object put(String key, Object value);
    Object remove(String key);
    int size();
}
