/*
 * Pins resource values at their first read so they stay fixed across later APK updates. Each
 * getter looks for a stored copy in a private SharedPreferences file named after the package; on a
 * miss it reads the resource, commits it and returns it, and on a hit it returns the stored value
 * even if the resource has since changed.
 */
package com.talrotra.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

public final class ApkUpdateInvariants {

    private static final String RESOURCE_KIND_BOOL = "bool";
    private static final String RESOURCE_KIND_STRING = "string";

    private final String packageName;
    private final Resources resources;
    private final SharedPreferences invariantsStorage;

    public ApkUpdateInvariants(final Context context) {
        super();

        if (context == null) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }
        resources = context.getResources();
        packageName = context.getPackageName();
        invariantsStorage = context.getSharedPreferences(packageName + ".apk_update_invariants", Context.MODE_PRIVATE);
    }

    public boolean getBooleanInvariant(final String key) {
        // Keys are prefixed by resource kind, so key "sound" is stored as "bool_sound" and cannot
        // clash with a string of the same name.
        final String invariantId = RESOURCE_KIND_BOOL + '_' + key;

        boolean value;
        if (!invariantsStorage.contains(invariantId)) {
            // An unknown name makes getIdentifier return 0, and getBoolean then throws
            // Resources.NotFoundException before anything is stored.
            final int id = resources.getIdentifier(key, RESOURCE_KIND_BOOL, packageName);
            value = resources.getBoolean(id);

            invariantsStorage.edit().putBoolean(invariantId, value).commit();
        }
        else {
            value = invariantsStorage.getBoolean(invariantId, true);
        }

        return value;
    }

    /**
     * id picks the resource to read while key only names the stored copy.
     */
    public String getStringInvariant(final int id, final String key) {
        final String invariantId = RESOURCE_KIND_STRING + '_' + key;

        String value;
        if (!invariantsStorage.contains(invariantId)) {
            value = resources.getString(id);

            invariantsStorage.edit().putString(invariantId, value).commit();
        }
        else {
            value = invariantsStorage.getString(invariantId, null);
        }

        return value;
    }
}
