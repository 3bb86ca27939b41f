/*
 * Opens a dialog for changing the play count of the ScorePracticeView it holds, unless the host is
 * recognizing or has no parent Activity. The dialog's reduce and plus images come from the
 * host's popupTheme when it carries settings for them, and otherwise from fixed normal and
 * selected mipmap pairs. The current playCount is shown in a text view. Four listener objects
 * built here receive the host, the dialog and the views they need, so counting, cancelling and
 * confirming happen in those listeners rather than here.
 */
package com.zennolia.xsrmservice.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolia.xsrmservice.R;
import com.zennolia.xsrmservice.XSRMService;

class PlayCountClickListener implements View.OnClickListener {
    final ScorePracticeView host;

    PlayCountClickListener(ScorePracticeView host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        ScorePracticeView practiceView = this.host;
        // While the host waits for sound the count cannot change, so a toast is shown and no
        // dialog is built.
        if (practiceView.isRecognizing()) {
            practiceView.showToast("停止播放后方可调整遍数");
            return;
        }
        
        final Activity parentRef = practiceView.getParentRef();
        // AlertDialog.Builder needs an Activity context, so without one the click does nothing.
        if (parentRef == null) {
            return;
        }
        
        practiceView.showPressedEffect(v);
        final AlertDialog adMark = new AlertDialog.Builder(parentRef).create();
        adMark.setCanceledOnTouchOutside(true);
        // show() runs first so the dialog has already installed its own content; the layout set on
        // the window afterwards is the one that stays, and the transparent ColorDrawable removes
        // the default dialog background.
        adMark.show();
        
        Window window = adMark.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setContentView(R.layout.xs_dialog_set_play_count);
        
        final ImageView ivReduce = (ImageView) window.findViewById(R.id.btnReduce);

        // A non-null subtractSettings decides the button's images; otherwise the subtract image pair
        // is registered. popupTheme may be null, so it is checked before each button.
        PlayCountState state = practiceView.popupTheme;
        if (state != null && state.subtractSettings != null) {
            practiceView.bindButtonSpec(ivReduce, state.subtractSettings);
        } else {
            practiceView.registerButtonImages(
                    ivReduce,
                    R.mipmap.moshi_btn_subtract_nor,
                    R.mipmap.moshi_btn_subtract_sel,
                    0
            );
        }
        
        final ImageView ivPlus = (ImageView) window.findViewById(R.id.btnPlus);

        PlayCountState plusState = practiceView.popupTheme;
        if (plusState != null && plusState.addSettings != null) {
            practiceView.bindButtonSpec(ivPlus, plusState.addSettings);
        } else {
            practiceView.registerButtonImages(
                    ivPlus,
                    R.mipmap.moshi_btn_plus_nor,
                    R.mipmap.moshi_btn_plus_sel,
                    0
            );
        }
        
        Button btnCancel = (Button) window.findViewById(R.id.xs_btnCancel);
        Button btnOk = (Button) window.findViewById(R.id.xs_btnOk);
        PlayCountState countState = practiceView.popupTheme;
        
        final TextView tvCount = (TextView) window.findViewById(R.id.xs_tvCount);
        // Shows the count the host holds when the dialog opens; tvCount is later handed to the
        // listeners.
        tvCount.setText(String.valueOf(practiceView.playCount));
        if (practiceView.popupTheme != null) {
            tvCount.setTextColor(Color.parseColor("#333333"));
        }
        
        TextView tvVersion = (TextView) window.findViewById(R.id.xs_tvSDKVer);
        tvVersion.setText(XSRMService.getVersion());
        
        // The listeners are wired last, after every view they hold has been found and filled;
        // cancel and OK also receive adMark, and OK receives tvCount together with ivPlus.
        ivReduce.setOnClickListener(new DecrementClickListener(practiceView, tvCount));
        ivPlus.setOnClickListener(new IncrementClickListener(practiceView, tvCount));
        btnCancel.setOnClickListener(new DialogCloseListener(practiceView, adMark, ivReduce));
        btnOk.setOnClickListener(new DialogConfirmListener(practiceView, adMark, ivPlus, tvCount));
    }
}
