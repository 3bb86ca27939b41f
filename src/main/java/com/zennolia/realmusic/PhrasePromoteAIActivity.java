/*
 * Hosts a phrase-improvement practice screen. XSRMService builds it in topLayout from the intent's
 * LessonPracticeInfo, and the activity passes configuration, pause, resume, back and destroy
 * events on to the SDK view. As result delegate it keeps the latest error-free result in a static
 * field. Start and end/jump actions become JSON maps tagged mode 2, which LiveGmHelper passes to
 * Flutter. The practice info must be loaded before the view is built, and the delegate is set only
 * after creatXsView has assigned the view.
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

public class PhrasePromoteAIActivity extends Activity  implements XSRMPracticeResultDelegate {
    // 练习 View 界面模块
    XSRMPracticeViewInterface xsrmPracticeView;
    // 练习 View 的父 View
    RelativeLayout topLayout;
    // 当前练习内容
    LessonPracticeInfo currentPractice = null;

    /**
     * It is static, so it outlives this activity; this class clears it in onCreate and otherwise
     * only overwrites it. An END sent before any valid result in this screen reports none.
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
        // 设置Activity全屏
        UI_Utility.setFullScreen(this, false);
        setContentView(R.layout.activity_practice);
        // 当前的练习
        currentPractice =(LessonPracticeInfo) getIntent().getExtras().getParcelable("practice_info");
        m_ReservedResult = null;
        // 练习 View 的父页面
        topLayout =(RelativeLayout) findViewById(R.id.topLayout);
        // 生成 View 页面
        creatXsView();
        // This needs creatXsView to have assigned the view. That call in turn reads
        // currentPractice, so an intent without "practice_info" fails before this line is reached.
        xsrmPracticeView.setResultDelegate(this);
    }
    // 创建View页面
    protected void creatXsView()
    {
        // book_id and piece_id come straight from the parcelled practice info, so onCreate must
        // have set currentPractice first.
        xsrmPracticeView = XSRMService.createPhrasePromoteAIView(this, topLayout, currentPractice.book_id, currentPractice.piece_id, 0);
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
        // A created view takes over back handling. The activity finishes through super only when
        // no view exists.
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

    @Override
    public void onPracticeResult(XSRMPracticeResult result)
    {
        // A result with a non-zero error is dropped, and the previously stored result stays in
        // place.
        if(result.error == 0) {
            Log.e("SDKDemo","got a valid practice record");
            //收到合法的结果
            m_ReservedResult = result;
        }
    }


    @Override
    public boolean onPracticeAction(int actType, int valueEx)
    {
        // Codes are matched by enum ordinal, so the order of XSPracticeAction must match the SDK's
        // codes. valueEx is unused.
        if(actType == XSServiceEnums.XSPracticeAction.XS_ACT_UPGRAGEAPP.ordinal()) {
            Log.e("SDKDemo","用户选择了升级软件");
        }else if(actType == XSServiceEnums.XSPracticeAction.XS_ACT_START.ordinal()){
            Log.e("SDKDemo","识别第一次开始");
            HashMap map = new HashMap();
            map.put("bookId",String.valueOf(currentPractice.book_id));
            map.put("piece_id",String.valueOf(currentPractice.piece_id));
            map.put("title",currentPractice.title);
            // The value "2" identifies this screen in the payload. The performance and
            // note-learning screens send 3 and 1.
            map.put("mode",String.valueOf(2));
            map.put("status","START");

            String json = JSONObject.toJSONString(map);
            LiveGmHelper.share().invokeFlutterMethod_toPractice(json);
        }else if(actType == XSServiceEnums.XSPracticeAction.XS_ACT_END.ordinal()||actType == XSServiceEnums.XSPracticeAction.XS_ACT_JUMP_TO.ordinal()){
            Log.e("SDKDemo","退出识别过的练习");
            // This is serialized before the null check, so the data entry is present even when no
            // result has been stored.
            String data = JSONObject.toJSONString(m_ReservedResult);
            HashMap map = new HashMap();
            map.put("bookId",String.valueOf(currentPractice.book_id));
            map.put("piece_id",String.valueOf(currentPractice.piece_id));
            map.put("title",currentPractice.title);
            map.put("mode",String.valueOf(2));
            map.put("status","END");
            map.put("data",data);
            if(m_ReservedResult != null){
                // The int cast truncates, so a total_score of 75.4 is sent as "75".
                map.put("lxScore",String.valueOf((int)m_ReservedResult.total_score));
                // A null recording path is sent as an empty string, so Flutter always receives a
                // string for audioUrl.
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
        // Returns true for every action, handled or not.
        return true;
    }
}
