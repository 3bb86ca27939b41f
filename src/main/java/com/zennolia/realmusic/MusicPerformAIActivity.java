/*
 * Hosts a music-performance practice screen. XSRMService builds the view inside topLayout from the
 * LessonPracticeInfo carried by the launching intent, and the activity passes configuration,
 * pause, resume, back and destroy events on to that view. The SDK calls back into this activity as
 * its result delegate. A valid result is kept in a static field and paired with a rolling remote
 * id, while start and end/jump actions become JSON maps tagged mode 3 that LiveGmHelper sends to
 * Flutter. onCreate must read the practice info before the view is created, and the delegate can
 * only be set after creatXsView has assigned the view.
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

//智能检测
public class MusicPerformAIActivity extends Activity   implements  XSRMPracticeResultDelegate{
    /**
     * Stays null until creatXsView runs, which is why every lifecycle hook checks it before
     * passing the event on.
     */
    XSRMPracticeViewInterface xsrmPracticeView;
    RelativeLayout topLayout;
    LessonPracticeInfo currentPractice = null;
    /**
     * Because it is static, every instance in the process shares one counter, and opening a new
     * screen does not reset it: the first valid result is sent with 16, the next with 17, and so
     * on.
     */
    static int remoteId = 16;
    /**
     * It is cleared when a screen is created, so an END sent before any valid result on that
     * screen reports no result.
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
        m_ReservedResult = null;
        // getExtras() returns null when the intent has no extras, and this line then throws. A
        // missing "practice_info" leaves currentPractice null, and creatXsView then throws when it
        // reads book_id.
        currentPractice =(LessonPracticeInfo) getIntent().getExtras().getParcelable("practice_info");
        topLayout =(RelativeLayout) findViewById(R.id.topLayout);

        creatXsView();
        xsrmPracticeView.setResultDelegate(this);
    }

    protected void creatXsView()
    {
        xsrmPracticeView = XSRMService.createMusicPerformAIView(this, topLayout, currentPractice.book_id, currentPractice.piece_id, 60);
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
        // Once a view exists, the SDK view handles back presses entirely. super.onBackPressed,
        // which finishes the activity, runs only when no view was created.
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
    public void onPracticeResult(XSRMPracticeResult result) {
        // A failed result leaves both the stored result and remoteId unchanged.
        if(result.error == 0){
            //收到合法的结果
            m_ReservedResult = result;
            Log.e("SDKDemo","upload practice result " + result.m_Id);
            Log.e("SDKDemo","Return remote id: " + remoteId);
            // Gives the SDK the current remoteId together with the result's own m_Id before the
            // counter moves on.
            XSRMService.setRecordingIds(remoteId , result.m_Id);//返回识别id
            remoteId += 1 ;
        }

    }

    // Called by the SDK for practice actions; start and end/jump are forwarded to Flutter.
    @Override
    public boolean onPracticeAction(int actType, int valueEx){
        // Action codes are matched against enum ordinals, so the order of XSPracticeAction must
        // match the codes the SDK sends. valueEx is not used.
        if(actType == XSServiceEnums.XSPracticeAction.XS_ACT_UPGRAGEAPP.ordinal()) {
            Log.e("SDKDemo","用户选择了升级软件");
        }else if(actType == XSServiceEnums.XSPracticeAction.XS_ACT_START.ordinal()){
            Log.e("SDKDemo","识别第一次开始");
            HashMap map = new HashMap();
            map.put("bookId",String.valueOf(currentPractice.book_id));
            map.put("piece_id",String.valueOf(currentPractice.piece_id));
            map.put("title",currentPractice.title);
            map.put("mode",String.valueOf(3));
            map.put("status","START");

            String json = JSONObject.toJSONString(map);
            LiveGmHelper.share().invokeFlutterMethod_toPractice(json);
        }else if(actType == XSServiceEnums.XSPracticeAction.XS_ACT_END.ordinal()||actType == XSServiceEnums.XSPracticeAction.XS_ACT_JUMP_TO.ordinal()){
            Log.e("SDKDemo","退出识别过的练习");
            // This is serialized before the null check below, so the data entry is written even
            // when no valid result has arrived yet.
            String data = JSONObject.toJSONString(m_ReservedResult);
            HashMap map = new HashMap();
            map.put("bookId",String.valueOf(currentPractice.book_id));
            map.put("piece_id",String.valueOf(currentPractice.piece_id));
            map.put("title",currentPractice.title);
            map.put("mode",String.valueOf(3));
            map.put("status","END");
            map.put("data",data);
            if(m_ReservedResult != null){
                // The int cast drops the fraction, so a total_score of 87.9 is sent as "87".
                map.put("lxScore",String.valueOf((int)m_ReservedResult.total_score));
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


        }
        // Returns true for every action code, including ones not handled above.
        return true;
    }
}
