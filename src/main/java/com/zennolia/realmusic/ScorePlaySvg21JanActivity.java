/*
 * Hosts a score-playing screen. XSRMService builds it inside topLayout from the intent's
 * LessonPracticeInfo, and configuration, pause, resume, back and destroy events are passed on to
 * it. Unlike the other practice screens, it keeps no result and sends nothing to Flutter: results
 * are discarded and only the upgrade action is logged.
 */
package com.zennolia.realmusic;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.raldenex.peilian.R;
import com.zennolia.realmusic.data.LessonPracticeInfo;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMPracticeViewInterface;
import com.zennolia.xsrmservice.XSRMService;

//谱例演奏
public class ScorePlaySvg21JanActivity extends Activity  implements XSRMPracticeResultDelegate {

    XSRMPracticeViewInterface xsrmPracticeView;
    RelativeLayout topLayout;
    LessonPracticeInfo currentPractice = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //如果是在这个页面重新设置了屏幕朝向，要通知一下xsrmPracticeView对象
        if(xsrmPracticeView != null)
            xsrmPracticeView.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI_Utility.setFullScreen(this, false);
        setContentView(R.layout.activity_practice);
        // getExtras() returns null when the intent has no extras, which throws here. A missing
        // "practice_info" makes creatXsView throw instead.
        currentPractice =(LessonPracticeInfo) getIntent().getExtras().getParcelable("practice_info");
        topLayout =(RelativeLayout) findViewById(R.id.topLayout);

        creatXsView();
        xsrmPracticeView.setResultDelegate(this);
    }

    protected void creatXsView()
    {
        // Only the book and piece ids are passed, with no trailing numeric argument.
        xsrmPracticeView = XSRMService.createScorePlaySvg21JanView(this, topLayout, currentPractice.book_id, currentPractice.piece_id);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(xsrmPracticeView != null)
            xsrmPracticeView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(xsrmPracticeView != null)
            xsrmPracticeView.onResume();
    }

    @Override
    public void onBackPressed(){
        // If a view exists, back is left to it. Otherwise the activity finishes normally.
        if(xsrmPracticeView != null)
            xsrmPracticeView.onBackPressed();
        else
            super.onBackPressed();


    }

    @Override
    public void onDestroy() {
        if(xsrmPracticeView != null)
            xsrmPracticeView.onDestroy();
        super.onDestroy();
    }

    /**
     * The activity is registered as delegate in onCreate, but every result is ignored here, so
     * nothing is stored or reported.
     */
    @Override
    public void onPracticeResult(XSRMPracticeResult result) {

    }

    @Override
    public boolean onPracticeAction(int actType, int valueEx){
        // Every other action, including start and end, is accepted and returns true without doing
        // anything here.
        if(actType == XSServiceEnums.XSPracticeAction.XS_ACT_UPGRAGEAPP.ordinal()) {
            Log.e("SDKDemo","用户选择了升级软件");
        }
        return true;
    }
}
