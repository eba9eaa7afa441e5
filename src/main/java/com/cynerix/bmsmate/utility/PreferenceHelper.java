/*
 * Wraps one private SharedPreferences file held in a static field, which init must set before use.
 * Writes go through setEditor, which picks the put method from the value's runtime type;
 * applyKeyValue saves asynchronously with apply, while commitKeyValue saves synchronously and
 * returns commit's result. getValue mirrors this on reads, choosing the getter from the default
 * value's type. String helpers turn null into an empty string, and serial numbers are kept as one
 * string set.
 */
package com.cynerix.bmsmate.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class PreferenceHelper {
    /**
     * Null before init; the helpers that check it log and fall back, but commitName, getName,
     * getSNSet, addSN and setEditor do not check and throw NullPointerException.
     */
    private static SharedPreferences mSharedPreferences;
    private static final String PREFS = "prefs";
    public static final String KEY_DEVICE_FILTER = "show_only_mew";
    public static final String KEY_DEVICE_NAME_FILTER = "show_name_filter";
    public static final String KEY_POLICY_AGREED = "policy_agreed";
    public static final String KEY_LAST_LOCATION = "last_location";
    public static final String KEY_LAST_LOCATE_TIME = "last_locate_time";
    public static final String KEY_LOCATION_PERMISSION_SHOWED = "location_permission_showed";
    public static final String KEY_INSTALL_TIME = "install_time";
    public static final String KEY_EXTRA_ACTIVATION_CODE = "extra_activation_code";
    public static final String KEY_SN = "sn";

    private PreferenceHelper() {
    }

    public static void init(Context context) {
        Objects.requireNonNull(context, "context is null!");
        mSharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void clear() {
        LogUtils.e("PreferenceHelper clear");
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.clear();
            editor.apply();
        }
    }

    public static void applyString(String key, String value) {
        if (value == null) {
            // A null value is stored as "", so a later read returns "" rather than the caller's
            // default.
            applyKeyValue(key, "");
        } else {
            applyKeyValue(key, value);
        }
    }


    public static boolean commitString(String key, String value) {
        if (value == null) {
            return commitKeyValue(key, "");
        } else {
            return commitKeyValue(key, value);
        }
    }

    public static void commitName(String color, String inputName) {
        mSharedPreferences.edit().putString(color, inputName).apply();
    }

    public static String getName(String key, String defValue) {
        return mSharedPreferences.getString(key, defValue);
    }

    public static String getString(String key, String defValue) {
        // A null default is replaced by "" so getValue takes its String branch; a null default
        // matches no instanceof and would be returned without reading the key.
        if (defValue == null) {
            return (String) getValue(key, "");
        } else {
            return (String) getValue(key, defValue);
        }
    }


    public static HashSet<String> getSNSet() {
        // Returns the set held by SharedPreferences, which its documentation says callers must not
        // modify.
        return (HashSet<String>) mSharedPreferences.getStringSet(KEY_SN, (Set<String>) new HashSet<String>());
    }

    public static void addSN(String sn) {
        // A new set is built so the stored instance is not changed in place; adding a serial
        // number already present leaves the set unchanged.
        Set<String> snSet = new HashSet<>(mSharedPreferences.getStringSet(KEY_SN, new HashSet<>()));
        snSet.add(sn);
        setEditor(KEY_SN, snSet).apply();
    }

    private static void applyKeyValue(String key, Object value) {
        if (mSharedPreferences == null) {
            LogUtils.e("mSharedPreferences is null");
            return;
        }
        setEditor(key, value).apply();
    }

    public static boolean commitKeyValue(String key, Object value) {
        if (mSharedPreferences == null) {
            LogUtils.e("mSharedPreferences is null");
            return false;
        }
        return setEditor(key, value).commit();
    }

    /**
     * Values of any other type, such as Double or null, match no branch, and the returned editor
     * carries no change.
     */
    public static SharedPreferences.Editor setEditor(String key, Object value) {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        }
        return editor;
    }

    /**
     * The default's type decides the getter; if the key holds a value of another type,
     * SharedPreferences throws ClassCastException.
     */
    public static Object getValue(String key, Object defaultObject) {
        if (mSharedPreferences == null) {
            LogUtils.e("mSharedPreferences is null");
            return defaultObject;
        }
        if (defaultObject instanceof String) {
            return mSharedPreferences.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return mSharedPreferences.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            return mSharedPreferences.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Float) {
            return mSharedPreferences.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return mSharedPreferences.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Set) {
            return mSharedPreferences.getStringSet(key, (Set<String>) defaultObject);
        }

        // A default of an unsupported type is returned as is, without reading the key.
        return defaultObject;
    }
}
