/*
 * What to share: otherParam is the JSON object WeixinShareProxy reads (shareType, shareScene,
 * shareObjId, title, desc, linkUrl, imgPath, iconPath).
 */
package com.common.entry;

import com.alibaba.fastjson.JSONObject;

public class ShareInfo {
    private final JSONObject otherParam;

    public ShareInfo(JSONObject otherParam) {
        this.otherParam = otherParam;
    }

    public Object getOtherParam() {
        return otherParam;
    }
}
