/*
 * Reports whether the Facebook app is installed by asking the package manager for activities that
 * can view the app link stored in the string resources. It also holds the debug flag that the
 * other classes copy to gate their logging.
 */
package com.bh.android.texttranslator2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class FeatureList {

    public static final boolean DBG = false;
    private static final String LOG_TAG = "BH_" + FeatureList.class.getSimpleName();
    public static boolean isFacebookAppExisted(Context context) {
    	 boolean ret = false;
    	 PackageManager pm = context.getPackageManager();
         Uri uri = Uri.parse(context.getString(R.string.facebook_link_app));
         Intent  launchIntent = new Intent(Intent.ACTION_VIEW, uri);
         // With flags 0, any activity that can handle the VIEW intent for this URI counts. A null
         // or empty list leaves the result false.
         List<ResolveInfo> apps = pm.queryIntentActivities(launchIntent, 0);  
         if(apps!=null && apps.size()>0){
         	ret = true; 
         }
         return ret;
    }
    
}
