/*
 * Loads the native swipe-decoding library and exposes it through a singleton. The static block
 * loads the JNI library, and initWithContext checks that the model, vocabulary and denorm assets
 * exist before it initializes the native decoder. getSuggestionsFromCoords then passes time and
 * x/y arrays to the native getSuggestions. Decoding counts as enabled only when the library
 * loaded, the native init ran and the device is not a tablet; otherwise callers get an empty list.
 * initWithContext also stores lowercase tokens of the profile contact name in a set when
 * READ_CONTACTS is granted.
 */
package com.baidu.research.talktype.util;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.android.inputmethod.latin.ContactsManager;
import com.android.inputmethod.latin.common.Constants;
import com.android.inputmethod.latin.settings.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class TensorFlowHelper {

  public static final String JNI_LIB_NAME = "tensorflow_talktype";

  private static final String TAG = TensorFlowHelper.class.getSimpleName();

  public static boolean sTensorFlowLibLoaded = false;

  private static boolean sTensorFlowInitialized = false;
  private static boolean sIsTablet;

  private static TensorFlowHelper sInstance = new TensorFlowHelper();

  private ContactsManager mContactsManager;

  private Context mContext;

  private HashSet<String> mNameTokens = new HashSet<>();

  public static final float LANG_MODEL_WEIGHT = 1.6f;
  public static final int BEAM_SIZE = 50;

  public static final int BLANK = 26;


  static {
    // Runs once when the class loads. On any failure the error is logged and sTensorFlowLibLoaded
    // stays false, which later disables swipe decoding.
    try {
      System.loadLibrary(JNI_LIB_NAME);
      sTensorFlowLibLoaded = true;
    } catch (UnsatisfiedLinkError e) {
      Log.e(TAG, "Could not load native library " + JNI_LIB_NAME);
    } catch (Throwable t) {
      Log.e(TAG, "Error when loading library" + JNI_LIB_NAME, t);
    }
  }

  protected TensorFlowHelper() {

  }

  public static TensorFlowHelper getInstance() {
    return sInstance;
  }

  /**
   * Loads the swipe model from the assets and adds the profile contact names.
   *
   * @param context Context.
   */
  public void initWithContext(Context context) {
    mContext = context;
    mContactsManager = new ContactsManager(mContext);

    // This is computed before the library check, so isSwipeEnabled reports false on tablets even
    // when the model is ready.
    sIsTablet = Constants.isTablet(Settings.readScreenMetrics(mContext.getResources()));

    if (sTensorFlowLibLoaded) {
      AssetManager assetManager = mContext.getAssets();
      final boolean hasFrozenModel = assetExists(assetManager, "frozen_graph.pb");
      final boolean hasVocab = assetExists(assetManager, "vocab_norm.txt");
      final boolean hasDenormData = assetExists(assetManager, "denorm.txt");
      // The native decoder is set up only when all three asset files open, and the flag is set
      // once initializeTensorFlow returns.
      if (hasFrozenModel && hasVocab && hasDenormData) {
        initializeTensorFlow(assetManager,
            "file:///android_asset/frozen_graph.pb",
            "file:///android_asset/vocab_norm.txt",
            "file:///android_asset/denorm.txt",
            LANG_MODEL_WEIGHT, BLANK, BEAM_SIZE);
        sTensorFlowInitialized = true;
      }
      // Contact names are gathered whenever the library loaded, even if the model assets were
      // missing. Profile.CONTENT_URI reads the device owner's own profile.
      if (PermissionHelper.hasPermission(mContext, Manifest.permission.READ_CONTACTS)) {
        ArrayList<String> validNames = mContactsManager
                .getValidNames(ContactsContract.Profile.CONTENT_URI);
        for (String contactName : validNames) {
          addContactName(contactName);
        }
      }
    } else {
      Log.e(TAG, "Tensor flow library not loaded");
    }
  }

  /**
   * Tests existence by opening the asset and closing it again. Any exception, a null manager or a
   * null name counts as missing.
   */
  protected boolean assetExists(AssetManager assetManager, String assetString) {
    boolean assetExists = false;
    if (assetManager != null && assetString != null) {
      InputStream iostream = null;
      try {
        iostream = assetManager.open(assetString);
        assetExists = true;
      } catch (Exception e) {
        Log.e(TAG, "Asset does not exists: " + assetString);
      } finally {
        try {
          if (iostream != null) {
            iostream.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return assetExists;
  }

  //native JNI methods
  private native int initializeTensorFlow(AssetManager assetManager, String modelFilePath,
          String vocabFilePath, String denormFilePath,
          float lmWeight, int blank, int beamSize);

  private native ArrayList<String> getSuggestions(float[] t, float[] x, float[] y,
          boolean isLast);

  public static ArrayList<String> getSuggestionsFromCoords(float[] t, float[] x, float[] y,
          boolean isLast) {
    ArrayList<String> results = new ArrayList<>();
    // When swipe is disabled, the native method is never called and an empty list is returned.
    if (isSwipeEnabled()) {
      results = sInstance.getSuggestions(t, x, y, isLast);
    }
    return results;
  }

  public static boolean isSwipeEnabled() {
    return sTensorFlowLibLoaded && sTensorFlowInitialized && !sIsTablet;
  }

  /**
   * To add a contact name to the TensorFlowHelper name vocabulary
   *
   * @param contactName The contact name to add
   */
  protected void addContactName(String contactName) {
    if (contactName != null) {
      Log.i(TAG, "--- ADDING CONTACT ---" + contactName);
      // Splits on runs of whitespace and stores lowercase tokens, so "Ada  Lovelace" adds "ada"
      // and "lovelace". A name with leading whitespace also adds an empty token.
      String[] nameTokens = contactName.split("\\s+");
      for (String namePart : nameTokens) {
        String lowerCaseTrimmedName = namePart.toLowerCase().trim();
        if (!sInstance.mNameTokens.contains(lowerCaseTrimmedName)) {
          sInstance.mNameTokens.add(lowerCaseTrimmedName);
        }
      }
    }
  }

}
