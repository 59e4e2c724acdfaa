package com.garvevik.carcrash;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The screens of this app are listed by class name in R.array.activity_000_classes; their display
 * names are the labels they have in the manifest.
 */
public class ActivityNames {

    public static String getActivityName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if(index < 0 || index >= classes.length)
            return "";
        PackageManager pm = context.getPackageManager();
        try {
            ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
            return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
        }
        catch(PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
