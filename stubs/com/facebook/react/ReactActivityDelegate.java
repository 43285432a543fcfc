// Stand-in for React Native's ReactActivityDelegate (com.facebook.react): gives the activity a plain
// root view for its main component; no JS runs here, so JS never handles a back press.
package com.facebook.react;

import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final ReactActivity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    mActivity.setContentView(new FrameLayout(mActivity));
  }

  public void onResume() {}

  public void onDestroy() {}

  public boolean onBackPressed() {
    return false;
  }
}
