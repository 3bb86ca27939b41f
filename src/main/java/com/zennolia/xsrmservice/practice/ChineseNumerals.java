/*
 * Chinese numerals 一 to 三十 for phrase titles ("第" + NUMBERS[i] + "乐句"): the phrase lists of
 * PracticeScreen and PracticeScreen2 index it by phrase, so it covers the 30 phrases that have a
 * voice prompt.
 */
package com.zennolia.xsrmservice.practice;

public class ChineseNumerals {
    public static final String[] NUMBERS = {
            "一", "二", "三", "四", "五", "六", "七", "八", "九", "十",
            "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
            "二十一", "二十二", "二十三", "二十四", "二十五", "二十六", "二十七", "二十八", "二十九", "三十"
    };
}
