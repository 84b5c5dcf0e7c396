/*
 * Starts an activity of the given class from the given activity through an explicit intent with no
 * extras or flags.
 */
package com.eltevio.radio.mobile.android.utils;

import android.app.Activity;
import android.content.Intent;

public class NavigationUtils {

    public static void openActivity(Activity activity, Class<?> activityClass) {
        activity.startActivity(new Intent(activity, activityClass));
    }
}
