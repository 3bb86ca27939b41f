/*
 * The 88-key piano keyboard under the note-learning score (PracticeScreen.setupKeyboard). Keys
 * are numbered 0 (A0) to 87 (C8); the 52 white keys share the view's width and the black keys sit
 * between them. setHighlight(keys, marked) colours the keys to play (main colour) and, when
 * given, a second set of keys (blue), and redraws.
 */
package com.zennolia.xsrmservice.holy.hview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class NewKeyBoardView extends View {

    public static final int KEY_COUNT = 88;
    private static final int WHITE_COUNT = 52;

    private final Set<Integer> highlighted = new HashSet<>();
    private final Set<Integer> marked = new HashSet<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public NewKeyBoardView(Activity activity, int width, int height) {
        super(activity);
        setMinimumWidth(width);
        setMinimumHeight(height);
    }

    public void setHighlight(Set<Integer> keys, Set<Integer> markedKeys) {
        highlighted.clear();
        marked.clear();
        if (keys != null) {
            highlighted.addAll(keys);
        }
        if (markedKeys != null) {
            marked.addAll(markedKeys);
        }
        invalidate();
    }

    public Set<Integer> getHighlight() {
        return highlighted;
    }

    /** Whether key 0..87 is a black key (A0 is key 0, so C is key 3 of each octave). */
    public static boolean isBlack(int key) {
        int pc = (key + 9) % 12;
        return pc == 1 || pc == 3 || pc == 6 || pc == 8 || pc == 10;
    }

    private int keyColor(int key, int normal) {
        if (highlighted.contains(key)) {
            return Color.rgb(255, 132, 77);
        }
        return marked.contains(key) ? Color.rgb(64, 128, 255) : normal;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / (float) WHITE_COUNT;
        float h = getHeight();
        int white = 0;
        for (int key = 0; key < KEY_COUNT; key++) {
            if (!isBlack(key)) {
                rect.set(white * w, 0, (white + 1) * w, h);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(keyColor(key, Color.WHITE));
                canvas.drawRect(rect, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.GRAY);
                canvas.drawRect(rect, paint);
                white++;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        white = 0;
        for (int key = 0; key < KEY_COUNT; key++) {
            if (isBlack(key)) {
                rect.set(white * w - w * 0.3f, 0, white * w + w * 0.3f, h * 0.6f);
                paint.setColor(keyColor(key, Color.BLACK));
                canvas.drawRect(rect, paint);
            } else {
                white++;
            }
        }
    }
}
