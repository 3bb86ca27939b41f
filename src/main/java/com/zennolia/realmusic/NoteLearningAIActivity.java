/*
 * Hosts a note-learning practice screen. XSRMService builds the view inside topLayout from the
 * intent's LessonPracticeInfo, and the activity passes configuration, pause, resume, back and
 * destroy events on to it. As result delegate it keeps the latest valid result in a static field.
 * On start or end/jump actions it sends a JSON map tagged mode 1 to Flutter through LiveGmHelper.
 * After the END message, a jump action also goes through onBackPressed, so the SDK view handles
 * leaving the screen.
 */
package com.zennolia.realmusic;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.zenlevex.livegm.LiveGmHelper;
import com.raldenex.peilian.R;
import com.zennolia.realmusic.data.LessonPracticeInfo;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMPracticeViewInterface;
import com.zennolia.xsrmservice.XSRMService;

import java.util.HashMap;

public class NoteLearningAIActivity extends Activity  implements XSRMPracticeResultDelegate {
    XSRMPracticeViewInterface xsrmPracticeView;
    RelativeLayout topLayout;
    LessonPracticeInfo currentPractice = null;

    /**
     * It is static, so it outlives the activity. onCreate clears it, so an END sent before a new
     * valid result arrives carries no result.
     */
    public static XSRMPracticeResult m_ReservedResult = null;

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
        // Without intent extras, getExtras() returns null and this line throws. Without
        // "practice_info", currentPractice stays null and creatXsView throws when it reads
        // book_id.
        currentPractice =(LessonPracticeInfo) getIntent().getExtras().getParcelable("practice_info");
        topLayout =(RelativeLayout) findViewById(R.id.topLayout);
        m_ReservedResult = null;

        creatXsView();
        // This needs the view that creatXsView just assigned. Calling it earlier would dereference
        // a null field.
        xsrmPracticeView.setResultDelegate(this);
    }

    protected void creatXsView()
    {
        xsrmPracticeView = XSRMService.createNoteLearningAIView(this, topLayout, currentPractice.book_id, currentPractice.piece_id,  0);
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
        // When a view exists the SDK view decides what back does. The activity finishes itself
        // through super only when there is no view.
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

    // Called by the SDK with a practice result; results with error != 0 are ignored.
    @Override
    public void onPracticeResult(XSRMPracticeResult result){
        // This only stores the result. Nothing reaches Flutter until an END or JUMP_TO action.
        if(result.error == 0  ) {
            Log.e("SDKDemo","got a valid practice record");
            m_ReservedResult = result;
        }
    }

    // Called by the SDK for practice actions; start and end/jump are forwarded to Flutter.
    @Override
    public boolean onPracticeAction(int actType, int valueEx){
        // Codes are compared with enum ordinals, so the enum order has to match what the SDK
        // sends. valueEx is ignored.
        if(actType == XSServiceEnums.XSPracticeAction.XS_ACT_UPGRAGEAPP.ordinal()) {
            Log.e("SDKDemo","用户选择了升级软件");
        }else if(actType == XSServiceEnums.XSPracticeAction.XS_ACT_START.ordinal()){
            Log.e("SDKDemo","识别第一次开始");
            HashMap map = new HashMap();
            map.put("bookId",String.valueOf(currentPractice.book_id));
            map.put("piece_id",String.valueOf(currentPractice.piece_id));
            map.put("title",currentPractice.title);
            map.put("mode",String.valueOf(1));
            map.put("status","START");

            String json = JSONObject.toJSONString(map);
            LiveGmHelper.share().invokeFlutterMethod_toPractice(json);
        }else if(actType == XSServiceEnums.XSPracticeAction.XS_ACT_END.ordinal()||actType == XSServiceEnums.XSPracticeAction.XS_ACT_JUMP_TO.ordinal()){
            Log.e("SDKDemo","退出识别过的练习");
            // This is serialized before the null check, so the data entry is written even when no
            // result has been stored.
            String data = JSONObject.toJSONString(m_ReservedResult);
            HashMap map = new HashMap();
            map.put("bookId",String.valueOf(currentPractice.book_id));
            map.put("piece_id",String.valueOf(currentPractice.piece_id));
            map.put("title",currentPractice.title);
            map.put("mode",String.valueOf(1));
            map.put("status","END");
            map.put("data",data);
            if(m_ReservedResult != null){
                // Casting to int truncates, so 92.6 becomes "92". Without a stored result, lxScore
                // falls back to "0".
                map.put("lxScore",String.valueOf((int)m_ReservedResult.total_score));
                // A missing recording path is sent as an empty string, so audioUrl is always a
                // string.
                if(m_ReservedResult.recording_path == null){
                    map.put("audioUrl","");
                }else{
                    map.put("audioUrl",m_ReservedResult.recording_path);
                }

            }else{
                map.put("lxScore","0");
                map.put("audioUrl","");
            }

            String json = JSONObject.toJSONString(map);
            LiveGmHelper.share().invokeFlutterMethod_toPractice(json);
            // Only a jump calls onBackPressed here, and only after Flutter has been sent the END
            // payload. Since a view exists at this point, the call goes to
            // xsrmPracticeView.onBackPressed.
            if(actType == XSServiceEnums.XSPracticeAction.XS_ACT_JUMP_TO.ordinal()){
                onBackPressed();
            }
        }
        // Every action code returns true.
        return true;
    }
}
