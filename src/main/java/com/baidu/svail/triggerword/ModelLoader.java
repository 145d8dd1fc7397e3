/*
 * Unpacks a bundled model from the app's raw resources into a versioned folder under the cache
 * directory and hands back that folder's path. getModelPath decides whether a copy is needed,
 * loadEnglish pairs each file name with its resource, and createFile streams one resource to disk.
 * The only state is the folder itself: its presence marks the model as copied, and a failed copy
 * removes it so a later call retries.
 */
package com.baidu.svail.triggerword;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.baidu.speechrecognizer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ModelLoader {

  private static String TAG = "model_loader";
  /**
   * Name of the cache subfolder; changing it sends a new copy into a new folder, while any older
   * folder stays on disk.
   */
  private static String MODEL_VERSION = "model_v1";

  /**
   * Returns the model directory in the cache, copying the raw model resources
   * into it the first time it is requested, and again after a copy failed.
   */
  public static String getModelPath(Context context) {
    // With a cache directory C this is C/model_v1/; File drops the trailing slash, so
    // getAbsolutePath later returns C/model_v1.
    File cacheDir = new File(context.getCacheDir().getAbsolutePath() + "/" + MODEL_VERSION + "/");
    String path;
    // Only existence is checked: a present folder is returned without looking at which files it
    // holds.
    if (cacheDir.exists()) {
      path = cacheDir.getAbsolutePath();
    } else {
      // The directory is created before copying, so each createFile call writes into an existing
      // folder. A failed copy removes it again, so the next call copies the model afresh.
      cacheDir.mkdirs();
      try {
        loadEnglish(context, cacheDir);
      } catch (IOException e) {
        Log.e(TAG, "Error writing " + cacheDir, e);
        // Files go first because File.delete fails on a non-empty directory; listFiles returns
        // null if the folder cannot be listed, which the loop guard covers.
        File[] copied = cacheDir.listFiles();
        for (int i = 0; copied != null && i < copied.length; i++) {
          copied[i].delete();
        }
        cacheDir.delete();
      }
      // After a failed copy this still returns the path, though the folder no longer exists there.
      path = cacheDir.getAbsolutePath();
    }
    return path;
  }

  /**
   * Copies 52 model files in a fixed order; the first IOException stops the rest and leaves the
   * files already written for getModelPath to delete.
   */
  private static void loadEnglish(Context context, File dir) throws IOException {
    Resources res = context.getResources();
    createFile(res, dir, "chars.txt", R.raw.chars);
    createFile(res, dir, "config.json", R.raw.config);
    createFile(res, dir, "feats_mean.npy", R.raw.feats_mean);
    createFile(res, dir, "feats_std.npy", R.raw.feats_std);
    createFile(res, dir, "means0.npy", R.raw.means0);
    createFile(res, dir, "means1.npy", R.raw.means1);
    createFile(res, dir, "means2.npy", R.raw.means2);
    createFile(res, dir, "means3.npy", R.raw.means3);
    createFile(res, dir, "means4.npy", R.raw.means4);
    createFile(res, dir, "network_compiled.json", R.raw.network_compiled);
    createFile(res, dir, "network_config.json", R.raw.network_config);
    createFile(res, dir, "num_files", R.raw.num_files);
    createFile(res, dir, "params0.npy", R.raw.params0);
    createFile(res, dir, "params1.npy", R.raw.params1);
    createFile(res, dir, "params2.npy", R.raw.params2);
    createFile(res, dir, "params3.npy", R.raw.params3);
    createFile(res, dir, "params4.npy", R.raw.params4);
    createFile(res, dir, "params5.npy", R.raw.params5);
    createFile(res, dir, "params6.npy", R.raw.params6);
    createFile(res, dir, "params7.npy", R.raw.params7);
    createFile(res, dir, "params8.npy", R.raw.params8);
    createFile(res, dir, "params9.npy", R.raw.params9);
    createFile(res, dir, "params10.npy", R.raw.params10);
    createFile(res, dir, "params11.npy", R.raw.params11);
    createFile(res, dir, "params12.npy", R.raw.params12);
    createFile(res, dir, "params13.npy", R.raw.params13);
    createFile(res, dir, "params14.npy", R.raw.params14);
    createFile(res, dir, "params15.npy", R.raw.params15);
    createFile(res, dir, "params16.npy", R.raw.params16);
    createFile(res, dir, "params17.npy", R.raw.params17);
    createFile(res, dir, "params18.npy", R.raw.params18);
    createFile(res, dir, "params19.npy", R.raw.params19);
    createFile(res, dir, "vars0.npy", R.raw.vars0);
    createFile(res, dir, "vars1.npy", R.raw.vars1);
    createFile(res, dir, "vars2.npy", R.raw.vars2);
    createFile(res, dir, "vars3.npy", R.raw.vars3);
    createFile(res, dir, "vars4.npy", R.raw.vars4);
    createFile(res, dir, "running_means0.npy", R.raw.running_means0);
    createFile(res, dir, "running_means1.npy", R.raw.running_means1);
    createFile(res, dir, "running_means2.npy", R.raw.running_means2);
    createFile(res, dir, "running_means3.npy", R.raw.running_means3);
    createFile(res, dir, "running_means4.npy", R.raw.running_means4);
    createFile(res, dir, "running_samples0.txt", R.raw.running_samples0);
    createFile(res, dir, "running_samples1.txt", R.raw.running_samples1);
    createFile(res, dir, "running_samples2.txt", R.raw.running_samples2);
    createFile(res, dir, "running_samples3.txt", R.raw.running_samples3);
    createFile(res, dir, "running_samples4.txt", R.raw.running_samples4);
    createFile(res, dir, "running_vars0.npy", R.raw.running_vars0);
    createFile(res, dir, "running_vars1.npy", R.raw.running_vars1);
    createFile(res, dir, "running_vars2.npy", R.raw.running_vars2);
    createFile(res, dir, "running_vars3.npy", R.raw.running_vars3);
    createFile(res, dir, "running_vars4.npy", R.raw.running_vars4);
  }

  private static void loadChinese(Context context, File dir) {
    Resources res = context.getResources();


  }

  /**
   * Copies one raw resource to path/filename, replacing any existing file of that name. An
   * IOException is passed to the caller, and both streams are closed either way.
   */
  private static void createFile(Resources res, File path, String filename, int resource_id) throws IOException {
    // An unknown resource id makes openRawResource throw Resources.NotFoundException, which is
    // unchecked and so escapes the IOException handler in getModelPath.
    try (InputStream in = res.openRawResource(resource_id);
         OutputStream out = new FileOutputStream(new File(path.getAbsolutePath() + "/" + filename))) {
      // Read until the end of the resource, as available() and a single read may give less.
      byte[] buffer = new byte[8192];
      int n;
      // read returns -1 only at end of stream and may fill part of the buffer, so just n bytes are
      // written per pass; a 20000-byte resource might take reads of 8192, 8192 and 3616.
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
    }
  }
}
