/*
 * Wraps a native list of int values through a long handle, forwarding every list operation to the
 * IntVec natives in KeywordSpotterJNI along with this wrapper. Ownership decides whether delete,
 * or finalize, releases the native list.
 */
package com.baidu.svail.triggerword;

public class IntVec {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  /**
   * With cMemoryOwn false the wrapper only views a list freed elsewhere; delete then just zeroes
   * the handle.
   */
  protected IntVec(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IntVec obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        KeywordSpotterJNI.delete_IntVec(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public IntVec() {
    this(KeywordSpotterJNI.new_IntVec__SWIG_0(), true);
  }

  public IntVec(long n) {
    this(KeywordSpotterJNI.new_IntVec__SWIG_1(n), true);
  }

  public long size() {
    return KeywordSpotterJNI.IntVec_size(swigCPtr, this);
  }

  public long capacity() {
    return KeywordSpotterJNI.IntVec_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    KeywordSpotterJNI.IntVec_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return KeywordSpotterJNI.IntVec_isEmpty(swigCPtr, this);
  }

  public void clear() {
    KeywordSpotterJNI.IntVec_clear(swigCPtr, this);
  }

  public void add(int x) {
    KeywordSpotterJNI.IntVec_add(swigCPtr, this, x);
  }

  /**
   * Java performs no range check on i before the native call.
   */
  public int get(int i) {
    return KeywordSpotterJNI.IntVec_get(swigCPtr, this, i);
  }

  public void set(int i, int val) {
    KeywordSpotterJNI.IntVec_set(swigCPtr, this, i, val);
  }

}
