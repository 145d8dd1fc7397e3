/*
 * Declares the static native entry points behind the KWS, DataVec, FloatVec, IntVec and StringVec
 * wrappers. Constructors return a long handle to a native object, delete_ functions take only that
 * handle, and every other function takes the handle followed by its Java wrapper, then its
 * arguments. Passing the wrapper keeps it reachable for the call, so its finalizer cannot free the
 * handle mid-call. The native library has to be loaded before the first call, or the JVM throws
 * UnsatisfiedLinkError.
 */
package com.baidu.svail.triggerword;

public class KeywordSpotterJNI {
  /**
   * The sample rate travels as a long; the returned handle is what KWS stores and later frees
   * through delete_KWS.
   */
  public final static native long new_KWS(String jarg1, long jarg2);
  /**
   * These three return handles that the KWS wrapper adopts with ownership as FloatVec or StringVec
   * objects.
   */
  public final static native long KWS_kw_ctcs(long jarg1, KWS jarg1_);
  public final static native long KWS_kw_keywords(long jarg1, KWS jarg1_);
  public final static native long KWS_kw_thresholds(long jarg1, KWS jarg1_);
  public final static native void KWS_add_keyword(long jarg1, KWS jarg1_, String jarg2, float jarg3);
  /**
   * Two add_data forms: __SWIG_0 carries the is_last flag and __SWIG_1 omits it; both take the
   * DataVec handle and its wrapper as a pair.
   */
  public final static native void KWS_add_data__SWIG_0(long jarg1, KWS jarg1_, long jarg2, DataVec jarg2_, boolean jarg3);
  public final static native void KWS_add_data__SWIG_1(long jarg1, KWS jarg1_, long jarg2, DataVec jarg2_);
  public final static native void KWS_clear(long jarg1, KWS jarg1_);
  public final static native void KWS_reset(long jarg1, KWS jarg1_);
  public final static native void delete_KWS(long jarg1);
  /**
   * The __SWIG_0 constructor takes no size and __SWIG_1 takes n; the same pair exists for each
   * vector type below.
   */
  public final static native long new_DataVec__SWIG_0();
  public final static native long new_DataVec__SWIG_1(long jarg1);
  /**
   * size and capacity come back as long, while get and set take an int index, so positions above
   * Integer.MAX_VALUE cannot be reached from Java.
   */
  public final static native long DataVec_size(long jarg1, DataVec jarg1_);
  public final static native long DataVec_capacity(long jarg1, DataVec jarg1_);
  public final static native void DataVec_reserve(long jarg1, DataVec jarg1_, long jarg2);
  public final static native boolean DataVec_isEmpty(long jarg1, DataVec jarg1_);
  public final static native void DataVec_clear(long jarg1, DataVec jarg1_);
  public final static native void DataVec_add(long jarg1, DataVec jarg1_, short jarg2);
  public final static native short DataVec_get(long jarg1, DataVec jarg1_, int jarg2);
  public final static native void DataVec_set(long jarg1, DataVec jarg1_, int jarg2, short jarg3);
  /**
   * DataVec.delete calls this at most once per handle, and only while the wrapper owns it.
   */
  public final static native void delete_DataVec(long jarg1);
  public final static native long new_FloatVec__SWIG_0();
  public final static native long new_FloatVec__SWIG_1(long jarg1);
  public final static native long FloatVec_size(long jarg1, FloatVec jarg1_);
  public final static native long FloatVec_capacity(long jarg1, FloatVec jarg1_);
  public final static native void FloatVec_reserve(long jarg1, FloatVec jarg1_, long jarg2);
  public final static native boolean FloatVec_isEmpty(long jarg1, FloatVec jarg1_);
  public final static native void FloatVec_clear(long jarg1, FloatVec jarg1_);
  public final static native void FloatVec_add(long jarg1, FloatVec jarg1_, float jarg2);
  public final static native float FloatVec_get(long jarg1, FloatVec jarg1_, int jarg2);
  public final static native void FloatVec_set(long jarg1, FloatVec jarg1_, int jarg2, float jarg3);
  public final static native void delete_FloatVec(long jarg1);
  public final static native long new_IntVec__SWIG_0();
  public final static native long new_IntVec__SWIG_1(long jarg1);
  public final static native long IntVec_size(long jarg1, IntVec jarg1_);
  public final static native long IntVec_capacity(long jarg1, IntVec jarg1_);
  public final static native void IntVec_reserve(long jarg1, IntVec jarg1_, long jarg2);
  public final static native boolean IntVec_isEmpty(long jarg1, IntVec jarg1_);
  public final static native void IntVec_clear(long jarg1, IntVec jarg1_);
  public final static native void IntVec_add(long jarg1, IntVec jarg1_, int jarg2);
  public final static native int IntVec_get(long jarg1, IntVec jarg1_, int jarg2);
  public final static native void IntVec_set(long jarg1, IntVec jarg1_, int jarg2, int jarg3);
  public final static native void delete_IntVec(long jarg1);
  /**
   * Strings cross as Java String in both directions, so the conversion happens inside these native
   * functions.
   */
  public final static native long new_StringVec__SWIG_0();
  public final static native long new_StringVec__SWIG_1(long jarg1);
  public final static native long StringVec_size(long jarg1, StringVec jarg1_);
  public final static native long StringVec_capacity(long jarg1, StringVec jarg1_);
  public final static native void StringVec_reserve(long jarg1, StringVec jarg1_, long jarg2);
  public final static native boolean StringVec_isEmpty(long jarg1, StringVec jarg1_);
  public final static native void StringVec_clear(long jarg1, StringVec jarg1_);
  public final static native void StringVec_add(long jarg1, StringVec jarg1_, String jarg2);
  public final static native String StringVec_get(long jarg1, StringVec jarg1_, int jarg2);
  public final static native void StringVec_set(long jarg1, StringVec jarg1_, int jarg2, String jarg3);
  public final static native void delete_StringVec(long jarg1);
}
