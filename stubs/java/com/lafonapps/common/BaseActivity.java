// Stand-in for the base activity of the ads and feedback library com.lafonapps.common, which no
// registry serves. Ads are not rebuilt: afterCreate() and onPageSwitched() are its ad hooks and do
// nothing here.
package com.lafonapps.common;

import android.app.Activity;
import android.view.ViewGroup;

public abstract class BaseActivity extends Activity {

    /** The view that the library puts its banner ad into. */
    public abstract ViewGroup getBannerContainer();

    protected void afterCreate() {
    }

    protected void onPageSwitched() {
    }
}
