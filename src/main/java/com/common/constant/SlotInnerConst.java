/*
 * Static, mutable settings for the slot layer: config file paths, the order-submit path and the
 * default product name and description.
 */
package com.common.constant;

public class SlotInnerConst {

    /**
     * 主activity配置项
     */
    public static String MAIN_ACTIVITY_META = "slot_main_act";

    /**
     * 配置参数文件路径
     */
    public static String PARAM_ECN_FILE = "slot/slot_enc.json";


    /**
     * 配置参数文件路径
     */
    public static String PARAM_CONFIG_FILE = "slot/slot.json";


    /**
     * 预申请订单,url
     */
    public static String URL_PRE_PAY = "";

    /**
     * 预申请订单,path (...../order/submit)
     */
    public static String PRE_PAY_URL = "/order/submit";

    /**
     * 产品名称,默认值
     */
    public static String PRODUCTNAME = "游戏道具";

    /**
     * 产品描述,默认值
     */
    public static String PRODUCTDES = "这是一个游戏道具";


    /**
     * Replaces only URL_PRE_PAY; the other fields keep their defaults unless they are assigned
     * directly.
     */
    public static void init(String url) {
        URL_PRE_PAY = url;
    }

}
