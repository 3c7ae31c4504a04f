/*
 * Wraps the plugin's two preference files: one holds the enabled flag, the other a saved push
 * bundle and its timestamp. SharedPreferences stores only flat keys, so savePreferencesBundle
 * flattens a Bundle, nested bundles included, into keys of the form prefix + separator + child
 * key. loadPreferencesBundle rebuilds a Bundle from every key that carries that prefix.
 */
package com.belvilia.cordova;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CordovaInterface;

public class SharedPrefsHelper {

    /**
     * Joins each level of a flattened key; a bundle key that itself contains this text would be
     * read back as a nested bundle.
     */
    private final static String SAVED_PREFS_BUNDLE_KEY_SEPARATOR = "\u00A7\u00A7";

    public static SharedPreferences getSharedPrefs(CordovaInterface cordova) {
        return cordova.getActivity().getApplicationContext()
                .getSharedPreferences(StringConstants.STEAL_FOCUS_SHARED_PREFERENCES,
                        Context.MODE_PRIVATE);
    }

    public static void setSharedPrefs(SharedPreferences prefs, boolean enabled) {

        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("enabled", enabled);
        prefEditor.commit();
    }

    public static SharedPreferences getSharedPrefsPush(CordovaInterface cordova) {
        return cordova.getActivity().getApplicationContext()
                .getSharedPreferences(StringConstants.STEAL_FOCUS_SHARED_PREFERENCES_PUSH,
                        Context.MODE_PRIVATE);
    }

    public static void clearSharedPrefs(SharedPreferences prefs) {
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        preferencesEditor.clear();
        preferencesEditor.commit();
    }

    public static void savePreferencesBundle(SharedPreferences.Editor prefsEditor, String key, Bundle bundle) {

        Iterator<String> iterator = bundle.keySet().iterator();

        // Example: key K with entries a=1 and n={b="x"} is written as K+SEP+a = 1 and, through the
        // recursive call, K+SEP+n+SEP+b = "x", where SEP is this separator.
        key = key + SAVED_PREFS_BUNDLE_KEY_SEPARATOR;

        while(iterator.hasNext())
        {
            String  currentKey = iterator.next();
            Object bundleElement = bundle.get(currentKey);

            // A null value removes any old entry; values of types other than Integer, Long,
            // Boolean, CharSequence and Bundle are skipped without a trace.
            if (bundleElement == null) {
                prefsEditor.remove(key + currentKey);
            } else if(bundleElement instanceof Integer) {
                prefsEditor.putInt(key + currentKey, (Integer) bundleElement);
            } else if(bundleElement instanceof Long) {
                prefsEditor.putLong(key + currentKey, (Long) bundleElement);
            } else if(bundleElement instanceof Boolean) {
                prefsEditor.putBoolean(key + currentKey, (Boolean) bundleElement);
            } else if(bundleElement instanceof CharSequence) {
                // CharSequence values are stored as plain strings, so they load back as String.
                prefsEditor.putString(key + currentKey, bundleElement.toString());
            } else if(bundleElement instanceof Bundle) {
                savePreferencesBundle(prefsEditor, key + currentKey, (Bundle) bundleElement);
            }
        }
    }

    public static Bundle loadPreferencesBundle(SharedPreferences prefs, String key) {
        Bundle bundle = new Bundle();
        Map<String, ?> entries = prefs.getAll();
        // Iterate through all bundle elements written to prefs
        Iterator<String> prefsIterator = entries.keySet().iterator();

        // Only care about bundle related entries
        key = key + SAVED_PREFS_BUNDLE_KEY_SEPARATOR;

        // Only need to process nested bundles once
        Set<String> nestedBundleKeys = new HashSet<String>();

        while (prefsIterator.hasNext()) {
            String prefsKey =  prefsIterator.next();
            if (prefsKey.startsWith(key)) {

                String bundleKey = removeStart(prefsKey, key);
                // Dont process nested bundles yet
                if (!bundleKey.contains(SAVED_PREFS_BUNDLE_KEY_SEPARATOR)) {
                    Object bundleElement = entries.get(prefsKey);
                    if (bundleElement == null) {
                        // skip entries without a value
                        continue;
                    } else if(bundleElement instanceof Integer) {
                        bundle.putInt(bundleKey, (Integer) bundleElement);
                    } else if(bundleElement instanceof Long) {
                        bundle.putLong(bundleKey, (Long) bundleElement);
                    } else if(bundleElement instanceof Boolean) {
                        bundle.putBoolean(bundleKey, (Boolean) bundleElement);
                    } else if(bundleElement instanceof CharSequence) {
                        bundle.putString(bundleKey, bundleElement.toString());
                    }
                } else {
                    String localPartKey = substringBefore(bundleKey, SAVED_PREFS_BUNDLE_KEY_SEPARATOR);
                    nestedBundleKeys.add(localPartKey);
                }
            }
        }

        // Process the nested bundles
        for (String nestedBundleKey: nestedBundleKeys) {
            // Recursion with the longer prefix: for the example above, prefix K+SEP+n+SEP yields
            // {b="x"}, which is put under n. An empty or non-matching file yields an empty Bundle.
            Bundle nestedBundle = loadPreferencesBundle(prefs,
                    key + nestedBundleKey);
            bundle.putBundle(nestedBundleKey, nestedBundle);
        }

        return bundle;
    }

    /**
     * Returns str unchanged when either string is null or empty, or when the prefix is absent.
     */
    private static String removeStart(String str, String remove) {
        if (isEmpty(str) || isEmpty(remove)) {
            return str;
        }
        if (str.startsWith(remove)){
            return str.substring(remove.length());
        }
        return str;
    }

    /**
     * An empty separator gives an empty result and a separator that is not found gives the whole
     * string; for "n"+SEP+"b" the result is "n".
     */
    private static String substringBefore(String str, String separator) {
        if (isEmpty(str) || separator == null) {
            return str;
        }
        if (separator.length() == 0) {
            return "";
        }
        int pos = str.indexOf(separator);
        if (pos == -1) {
            return str;
        }
        return str.substring(0, pos);
    }

    private static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
