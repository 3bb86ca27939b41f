/*
 * Describes one selected piece to practise and is passed between activities under the
 * "practice_info" extra. writeToParcel and the private Parcel constructor must keep the same
 * order: title, book_id, piece_id, count, play_mode ordinal. CREATOR is how the platform rebuilds
 * it.
 */
package com.zennolia.realmusic.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.zennolia.realmusic.XSServiceEnums;

public class LessonPracticeInfo implements Parcelable {

    public String title;  // 曲目标题
    public int book_id;   // 教材ID
    public int piece_id;  // 曲目ID
    public int count;     //累计练习次数
    public XSServiceEnums.PlayMode play_mode;    // 启动模式

    public LessonPracticeInfo(){
        // A new record starts at one practice; the parcel path reads count instead.
        this.count = 1;
    }

    private LessonPracticeInfo(Parcel in) {
        this.title = in.readString();
        this.book_id = in.readInt();
        this.piece_id = in.readInt();
        this.count = in.readInt();
        int index = in.readInt();
        // An ordinal outside PlayMode's range throws ArrayIndexOutOfBoundsException.
        this.play_mode = XSServiceEnums.PlayMode.values()[index];  // 整型 ordinal()
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.title);
        out.writeInt(this.book_id);
        out.writeInt(this.piece_id);
        out.writeInt(this.count);
        // play_mode must be set before parcelling, or this line throws NullPointerException.
        out.writeInt(play_mode.ordinal() );
    }

    public static final Parcelable.Creator<LessonPracticeInfo> CREATOR = new Parcelable.Creator<LessonPracticeInfo>() {

        @Override
        public LessonPracticeInfo createFromParcel(Parcel in) {
            return new LessonPracticeInfo(in);
        }
        @Override
        public LessonPracticeInfo[] newArray(int size) {
            return new LessonPracticeInfo[size];
        }
    };

}
