/*
 * Wraps a native list of strings behind a long handle, the type KWS.kw_keywords returns with
 * ownership set. Each method relays the handle and this wrapper to the StringVec natives in
 * KeywordSpotterJNI, converting Java strings at that boundary.
 */
package com.baidu.svail.triggerword;

public class StringVec {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  /**
   * With cMemoryOwn false the native list is never freed from Java; delete only forgets the
   * handle.
   */
  protected StringVec(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringVec obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        KeywordSpotterJNI.delete_StringVec(swigCPtr);
      }
      // Zeroed in every case, so an unowned wrapper also stops referring to the list after delete.
      swigCPtr = 0;
    }
  }

  public StringVec() {
    this(KeywordSpotterJNI.new_StringVec__SWIG_0(), true);
  }

  public StringVec(long n) {
    this(KeywordSpotterJNI.new_StringVec__SWIG_1(n), true);
  }

  public long size() {
    return KeywordSpotterJNI.StringVec_size(swigCPtr, this);
  }

  public long capacity() {
    return KeywordSpotterJNI.StringVec_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    KeywordSpotterJNI.StringVec_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return KeywordSpotterJNI.StringVec_isEmpty(swigCPtr, this);
  }

  public void clear() {
    KeywordSpotterJNI.StringVec_clear(swigCPtr, this);
  }

  public void add(String x) {
    KeywordSpotterJNI.StringVec_add(swigCPtr, this, x);
  }

  public String get(int i) {
    return KeywordSpotterJNI.StringVec_get(swigCPtr, this, i);
  }

  public void set(int i, String val) {
    KeywordSpotterJNI.StringVec_set(swigCPtr, this, i, val);
  }

}
