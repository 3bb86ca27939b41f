/*
 * The handle that the XSRMService view factories return to the practice activities. The activity
 * forwards its lifecycle (pause, resume, destroy, back, configuration change) through it and gives
 * it the delegate that receives the practice result; practice/PracticeView implements it.
 */
package com.zennolia.xsrmservice;

import android.content.res.Configuration;

public interface XSRMPracticeViewInterface {
    void setResultDelegate(XSRMPracticeResultDelegate delegate);
    void setTitle(String title);
    void setNextAction(String action);
    void confirmMessage(String message);
    void exitPractice();
    void onBackPressed();
    void onConfigurationChanged(Configuration configuration);
    void onPause();
    void onResume();
    void onDestroy();
}
