/*
 * Wraps a native list of float values behind a long handle; KWS returns these for its ctc values
 * and thresholds with ownership set. Every operation passes the handle plus this wrapper to the
 * matching KeywordSpotterJNI native. When owned, the native list is released once, by delete or
 * finalize.
 */
package com.baidu.svail.triggerword;

public class FloatVec {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected FloatVec(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FloatVec obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized, so a finalizer and an explicit call cannot both release the handle; after it
   * runs the handle is 0 and ownership is false.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        KeywordSpotterJNI.delete_FloatVec(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public FloatVec() {
    this(KeywordSpotterJNI.new_FloatVec__SWIG_0(), true);
  }

  public FloatVec(long n) {
    this(KeywordSpotterJNI.new_FloatVec__SWIG_1(n), true);
  }

  public long size() {
    return KeywordSpotterJNI.FloatVec_size(swigCPtr, this);
  }

  public long capacity() {
    return KeywordSpotterJNI.FloatVec_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    KeywordSpotterJNI.FloatVec_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return KeywordSpotterJNI.FloatVec_isEmpty(swigCPtr, this);
  }

  public void clear() {
    KeywordSpotterJNI.FloatVec_clear(swigCPtr, this);
  }

  public void add(float x) {
    KeywordSpotterJNI.FloatVec_add(swigCPtr, this, x);
  }

  public float get(int i) {
    return KeywordSpotterJNI.FloatVec_get(swigCPtr, this, i);
  }

  public void set(int i, float val) {
    KeywordSpotterJNI.FloatVec_set(swigCPtr, this, i, val);
  }

}
