/*
 * Shows the score for the book and piece chosen in the "practice_info" extra, with a back button.
 * onCreate always creates the background score view, so the extra must be present. Lifecycle,
 * configuration and back events are forwarded to that view. Result callbacks are ignored, and
 * actions are only logged.
 */
package com.zennolia.realmusic;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.raldenex.peilian.R;
import com.zennolia.realmusic.data.LessonPracticeInfo;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMPracticeViewInterface;
import com.zennolia.xsrmservice.XSRMService;

public class ScoreViewerActivity extends Activity implements XSRMPracticeResultDelegate {

    RelativeLayout bgLayout;
    Button btnBack;

    /**
     * Filled from the intent in onCreate and read only there.
     */
    LessonPracticeInfo currentPractice = null;
    XSRMPracticeViewInterface xsrmPracticeView;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if( xsrmPracticeView != null ) {
            xsrmPracticeView.onConfigurationChanged(newConfig);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 界面设置
        boolean lowBrightness = false;
        UI_Utility.setFullScreen(ScoreViewerActivity.this, lowBrightness);

        //---------------------------------------

        setContentView(R.layout.activity_score_bg);

        // score show
        Bundle bundle = getIntent().getExtras();
        currentPractice = bundle.getParcelable("practice_info");
        bgLayout = findViewById(R.id.bgLayout);

        // Unlike the report page, nothing is checked first, so a missing "practice_info" fails
        // here.
        xsrmPracticeView = XSRMService.createScoreBackground(ScoreViewerActivity.this, bgLayout, currentPractice.book_id, currentPractice.piece_id);
        xsrmPracticeView.setResultDelegate(ScoreViewerActivity.this);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen button takes the same path as the system back key, so the view
                // decides how to close.
                onBackPressed();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        if( xsrmPracticeView != null ) {
            xsrmPracticeView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if( xsrmPracticeView != null ) {
            xsrmPracticeView.onResume();
        }
    }

    @Override
    public void onBackPressed() {

        // The null branch is reached only if onCreate failed before the view was created.
        if( xsrmPracticeView != null ) {
            xsrmPracticeView.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {

        // The view is destroyed before super.onDestroy so it releases its resources while the
        // activity still exists.
        if( xsrmPracticeView != null ) {
            xsrmPracticeView.onDestroy();
        }

        super.onDestroy();
    }

    // ---------------------- implmenet of XSRMPracticeResultDelegate ---------------

    // 测评结果回调 onPracticeResult
    public void onPracticeResult(XSRMPracticeResult result) {
    }

    @Override
    public boolean onPracticeAction(int action, int param) {

        XSServiceEnums.XSPracticeAction practiceAction = XSServiceEnums.XSPracticeAction.XS_ACT_UPGRAGEAPP;
        // Same ordinal comparison as in ScoreReportActivity; every action returns true.
        if (action == practiceAction.ordinal())
        {
            Log.e("SDKDemo", "用户选择了升级软件");
        }

        return true;
    }
}
