/*
 * Wraps a native list of short values reached through a long handle, the type KWS.add_data takes.
 * Each method forwards the handle and this wrapper to a matching static native call in
 * KeywordSpotterJNI. The wrapper frees the list on delete or finalization only if it owns it.
 */
package com.baidu.svail.triggerword;

public class DataVec {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected DataVec(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DataVec obj) {
    // A null wrapper yields handle 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Cleared before freeing, so a second delete, such as from finalize after an explicit
        // call, frees nothing.
        swigCMemOwn = false;
        KeywordSpotterJNI.delete_DataVec(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public DataVec() {
    this(KeywordSpotterJNI.new_DataVec__SWIG_0(), true);
  }

  public DataVec(long n) {
    this(KeywordSpotterJNI.new_DataVec__SWIG_1(n), true);
  }

  public long size() {
    return KeywordSpotterJNI.DataVec_size(swigCPtr, this);
  }

  public long capacity() {
    return KeywordSpotterJNI.DataVec_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    KeywordSpotterJNI.DataVec_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return KeywordSpotterJNI.DataVec_isEmpty(swigCPtr, this);
  }

  public void clear() {
    KeywordSpotterJNI.DataVec_clear(swigCPtr, this);
  }

  public void add(short x) {
    KeywordSpotterJNI.DataVec_add(swigCPtr, this, x);
  }

  public short get(int i) {
    return KeywordSpotterJNI.DataVec_get(swigCPtr, this, i);
  }

  public void set(int i, short val) {
    KeywordSpotterJNI.DataVec_set(swigCPtr, this, i, val);
  }

}
