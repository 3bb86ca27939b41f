/*
 * The JSON form of one background-music item of a lesson (fastjson field names): a its name, s
 * its kind. ScorePracticeView and ScorePracticeView2 keep a list of them in backgroundItems and
 * pick the default and the sing-along item by these two fields.
 */
package com.zennolia.xsrmservice.json;

public class BZ {
    public String a;
    public String s;
}
