/*
 * Shows the evaluation report for a finished whole-piece practice, using a result passed in as a
 * JSON string under the "practiceResult_info" extra. onCreate parses that result into the static
 * MusicPerformAIActivity.m_ReservedResult and checks it against the selected practice from
 * "practice_info". Only then does it build the report view from the result's rm list. If the check
 * fails, an error dialog closes the activity and xsrmPracticeView stays null. Every lifecycle
 * method tests that field before forwarding, so an early return is handled everywhere.
 */
package com.zennolia.realmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.zenlevex.livegm.LiveGmHelper;
import com.raldenex.peilian.R;
import com.zennolia.realmusic.data.LessonPracticeInfo;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMPracticeViewInterface;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.json.RM;

import java.util.List;

public class ScoreReportActivity extends Activity implements XSRMPracticeResultDelegate {

    RelativeLayout topLayout;

    LessonPracticeInfo currentPractice = null;
    /**
     * Set only when both checks in onCreate pass; a null value means the error dialog is showing
     * or the activity is closing.
     */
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
        UI_Utility.setFullScreen(ScoreReportActivity.this, lowBrightness);

        //---------------------------------------

        setContentView(R.layout.activity_practice);

        Bundle bundle = getIntent().getExtras();
        // Expects the launching intent to carry extras with a LessonPracticeInfo under
        // "practice_info"; the book and piece ids used below come from it.
        currentPractice = bundle.getParcelable("practice_info");
        String practiceResult_info = bundle.getString("practiceResult_info");
        // The parsed result replaces the static field shared with MusicPerformAIActivity, so the
        // earlier reserved result is gone even if this one is then rejected.
        MusicPerformAIActivity.m_ReservedResult = JSON.parseObject(practiceResult_info, XSRMPracticeResult.class);
        // A result for book 3 while book 4 is selected takes the second branch; both branches
        // return before topLayout is looked up or the view is created.
        if( MusicPerformAIActivity.m_ReservedResult == null ){
            showMessage("全曲测评还没有报告");
            return;
        }else if( (MusicPerformAIActivity.m_ReservedResult.book_id != currentPractice.book_id) ||
                  (MusicPerformAIActivity.m_ReservedResult.piece_id != currentPractice.piece_id) ){
            showMessage("全曲测评报告的教材或曲目与当前选择不一致");
            return;
        }

        topLayout = findViewById(R.id.topLayout);
        List<RM> rm_service = MusicPerformAIActivity.m_ReservedResult.rm;
        // The ids passed are the selection's, which the check above proved equal to the result's.
        xsrmPracticeView = XSRMService.createScoreReport(ScoreReportActivity.this, topLayout, currentPractice.book_id, currentPractice.piece_id, rm_service, "");
        // Results and actions from the report view come back to onPracticeResult and
        // onPracticeAction below.
        xsrmPracticeView.setResultDelegate(ScoreReportActivity.this);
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

        if( xsrmPracticeView != null ) {
            // When the view exists, super is not called, so closing the page is left to the view.
            xsrmPracticeView.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {

        // Runs on every destroy, including after an error dialog, and before the view is torn
        // down.
        LiveGmHelper.share().invokeFlutterMethod_toDailyPractice();
        if( xsrmPracticeView != null ) {
            xsrmPracticeView.onDestroy();
        }

        super.onDestroy();
    }

    // ---------------------- implmenet of XSRMPracticeResultDelegate ---------------

    // 测评结果回调 onPracticeResult
    public void onPracticeResult(XSRMPracticeResult result) {

        // The result is only logged here; nothing is stored or shown.
        Log.e("onPracticeResult", "onPracticeResult-----》score");
    }

    @Override
    public boolean onPracticeAction(int action, int param) {

        XSServiceEnums.XSPracticeAction practiceAction = XSServiceEnums.XSPracticeAction.XS_ACT_UPGRAGEAPP;
        // Compares the raw int with the enum ordinal, so the order of XSPracticeAction constants
        // must match the numbers the service sends. True is returned for every action, matched or
        // not.
        if (action == practiceAction.ordinal())
        {
            Log.e("SDKDemo", "用户选择了升级软件");
        }

        return true;
    }

    // 错误提示对话框，确定后关闭页面
    private void showMessage(String message)
    {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);

        dlgBuilder.setTitle("错误");

        dlgBuilder.setMessage(message);

        dlgBuilder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel ();
                        // Finishing here is the only way out of an error, since the view was never
                        // created.
                        ScoreReportActivity.this.finish();
                    }
                });

        //创建AlertDialog对象
        AlertDialog msgDialog = dlgBuilder.create();

        //AlertDialog显示
        msgDialog.show();
    }
}
