/*
 * Wraps a native keyword spotter built from a model folder name and a sample rate. Keywords with
 * thresholds are registered, samples are pushed in DataVec batches of shorts, and the keywords,
 * thresholds and ctc values are read back as owned vectors. The caller should delete those vectors
 * to free their native memory without waiting for finalization.
 */
package com.baidu.svail.triggerword;

public class KWS {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected KWS(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(KWS obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        KeywordSpotterJNI.delete_KWS(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public KWS(String module_folder_name, long sample_rate) {
    this(KeywordSpotterJNI.new_KWS(module_folder_name, sample_rate), true);
  }

  public FloatVec kw_ctcs() {
    // Each result is wrapped with ownership true, so the returned vector frees its own native
    // memory, apart from this KWS.
    return new FloatVec(KeywordSpotterJNI.KWS_kw_ctcs(swigCPtr, this), true);
  }

  public StringVec kw_keywords() {
    return new StringVec(KeywordSpotterJNI.KWS_kw_keywords(swigCPtr, this), true);
  }

  public FloatVec kw_thresholds() {
    return new FloatVec(KeywordSpotterJNI.KWS_kw_thresholds(swigCPtr, this), true);
  }

  public void add_keyword(String keyword, float threshold) {
    KeywordSpotterJNI.KWS_add_keyword(swigCPtr, this, keyword, threshold);
  }

  public void add_data(DataVec arg0, boolean is_last) {
    // getCPtr turns a null batch into handle 0.
    KeywordSpotterJNI.KWS_add_data__SWIG_0(swigCPtr, this, DataVec.getCPtr(arg0), arg0, is_last);
  }

  public void add_data(DataVec arg0) {
    KeywordSpotterJNI.KWS_add_data__SWIG_1(swigCPtr, this, DataVec.getCPtr(arg0), arg0);
  }

  public void clear() {
    KeywordSpotterJNI.KWS_clear(swigCPtr, this);
  }

  public void reset() {
    KeywordSpotterJNI.KWS_reset(swigCPtr, this);
  }

}
