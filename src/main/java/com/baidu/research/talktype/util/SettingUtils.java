/*
 * Static helpers that open Android system settings screens for this keyboard and report whether
 * its input method service is enabled or currently selected. Each launcher builds an Intent and
 * starts it from the caller's Context, and most add FLAG_ACTIVITY_NEW_TASK so that a non-Activity
 * context can start them. The two checks read Settings.Secure values and compare them with the
 * ComponentName of TalkTypeMainInputMethodService. Nothing is stored between calls.
 */
package com.baidu.research.talktype.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import com.android.inputmethod.latin.settings.SettingsActivity;
import com.baidu.research.talktype.TalkTypeMainInputMethodService;

/**
 * This class showing some system utilities, such as setting adjusting.
 */
public abstract class SettingUtils {

  /**
   * Creates an intent that opens the system input method settings.
   */
  public static Intent createEnableKeyboardIntent() {
    return new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
  }

  /**
   * Opens the same screen as the intent from createEnableKeyboardIntent, but through
   * startActivityForResult with request code 0, so the calling activity's onActivityResult runs
   * when the user comes back.
   */
  public static void showInputMethodSetup(Activity context) {
    context.startActivityForResult(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS), 0);
  }

  /**
   * show input method picker.
   * @param context Context.
   */
  public static void showSelectInputMethodPicker(Context context) {
    final InputMethodManager imm =
        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // A null manager means the picker is silently not shown.
    if (imm != null) {
      imm.showInputMethodPicker();
    }
  }

  /**
   * Show Settings activity.
   * @param context Context.
   */
  public static void showSettings(Context context) {
    Intent intent = new Intent();
    intent.setClass(context, SettingsActivity.class);
    // NEW_TASK lets a non-Activity context start the screen, and CLEAR_TOP removes activities
    // above an existing SettingsActivity in its task.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    intent.putExtra("show_home_as_up", false);

    context.startActivity(intent);
  }

  /**
   * Show permission settings screen for toggle specific permissions.
   * @param context Context
   */
  public static void showPermissionsSettings(Context context) {
    Intent i = new Intent();
    i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // The package: URI points the details screen at this app, where its permissions can be
    // toggled.
    i.setData(Uri.parse("package:" + context.getPackageName()));
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the details screen out of the back stack and the
    // recents list once the user leaves it.
    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

    context.startActivity(i);
  }

  public static void showLocationSetting(Context context) {
    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * showPowerSavingSettings.
   * @param context Context.
   */
  public static void showPowerSavingSettings(Context context) {
    // Tries the battery saver screen by its action string first. If no activity handles it or
    // starting it is denied, both catch blocks fall back to the top-level settings screen.
    try {
      Intent intent = new Intent();

      //openToBatterySetting
      intent.setAction("android.settings.BATTERY_SAVER_SETTINGS");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_SETTINGS);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (SecurityException e) {
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_SETTINGS);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

  /**
   * requestPowerSavingWhitelist.
   * @param context Context.
   */
  public static void requestPowerSavingWhitelist(Context context) {
    // Battery optimization exemptions exist from API 23 (M), so older releases do nothing here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Intent intent = new Intent();
      String packageName = context.getPackageName();
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      // Nothing opens when the app is already exempt. Otherwise the general list of optimization
      // settings is shown, and the user picks this app there.
      if (!pm.isIgnoringBatteryOptimizations(packageName)) {
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      }
    }
  }

  /**
   * Scans the colon-separated ENABLED_INPUT_METHODS list for this keyboard's service class. A null
   * setting gives false.
   */
  public static boolean isTalkTypeEnabled(Context context) {
    boolean isEnabled = false;
    String enabledKeyboardStrings = Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ENABLED_INPUT_METHODS);
    if (enabledKeyboardStrings != null) {
      // For example, "a.b/.Ime;123:c.d/.Other" splits into "a.b/.Ime;123" and "c.d/.Other".
      String[] enabledKeyboards = enabledKeyboardStrings.split(":");
      if (enabledKeyboards != null) {
        ComponentName myInputMethod = new ComponentName(context,
                TalkTypeMainInputMethodService.class);
        String myClassName = myInputMethod.getClassName();
        for (String id : enabledKeyboards) {
          // Matching is by class name only, so the package part of each id is ignored. An entry
          // without a '/' does not parse and matches nothing.
          ComponentName defaultInputMethod = ComponentName.unflattenFromString(id);
          String imClassName = defaultInputMethod != null ? defaultInputMethod.getClassName() : "";
          // Entries may carry extra data after ';', only the class name is compared
          if (imClassName.contains(";")) {
            // For "a.b/.Ime;123" the unflattened class name is "a.b.Ime;123", which is cut to
            // "a.b.Ime" before comparing.
            String[] comps = imClassName.split(";");
            if (comps.length > 0) {
              imClassName = comps[0];
            }
          }
          if (myClassName.equals(imClassName)) {
            isEnabled = true;
            break;
          }
        }
      }
    }
    return isEnabled;
  }

  public static boolean isTalkTypeSelected(Context context) {
    String id = Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.DEFAULT_INPUT_METHOD);
    // Unlike isTalkTypeEnabled, this compares package and class together. A missing or unparsable
    // setting leaves null, so the result is false.
    ComponentName selectedInputMethod = id != null ? ComponentName.unflattenFromString(id) : null;
    ComponentName myInputMethod = new ComponentName(context, TalkTypeMainInputMethodService.class);
    return myInputMethod.equals(selectedInputMethod);
  }
}
