// Stands in for AOSP LatinIME's class of this name: the valid names of a contacts provider URI.
package com.android.inputmethod.latin;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import java.util.ArrayList;

public class ContactsManager {
    private final Context mContext;

    public ContactsManager(final Context context) {
        mContext = context;
    }

    /** The display names under uri that hold at least one letter, without repeats. */
    public ArrayList<String> getValidNames(final Uri uri) {
        final ArrayList<String> names = new ArrayList<>();
        final Cursor cursor;
        try {
            cursor = mContext.getContentResolver().query(uri,
                    new String[] { Contacts.DISPLAY_NAME }, null, null, null);
        } catch (SecurityException e) {
            return names;
        }
        if (cursor == null) {
            return names;
        }
        try {
            while (cursor.moveToNext()) {
                final String name = cursor.getString(0);
                if (!TextUtils.isEmpty(name) && name.matches(".*\\p{L}.*") && !names.contains(name)) {
                    names.add(name);
                }
            }
        } finally {
            cursor.close();
        }
        return names;
    }
}
