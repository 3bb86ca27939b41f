/*
 * The phrase list of the phrase-improvement screen (PhrasePromoteView.showPhraseSelector): one row
 * per HandOption title; a tap closes the popup and tells the OnPhraseSelectedListener the row's
 * position and title.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.zennolia.xsrmservice.holy.popup.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.score.HandOption;

import java.util.List;

public class SelectPhrasePopup extends BasePopupWindow {

    public SelectPhrasePopup(Activity activity, List<HandOption> phrases, final OnPhraseSelectedListener listener) {
        super(activity);
        LinearLayout panel = (LinearLayout) getContentView();
        for (int i = 0; i < phrases.size(); i++) {
            final int index = i;
            final String title = phrases.get(i).title;
            PopupViews.line(panel, title, 16).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    a();
                    listener.onPhraseSelected(index, title);
                }
            });
        }
    }

    @Override
    public View g() {
        return PopupViews.panel(getContext());
    }

    public interface OnPhraseSelectedListener {
        void onPhraseSelected(int index, String phrase);
    }
}
