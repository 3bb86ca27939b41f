/*
 * A guzheng string code: its index in the guzheng code table and its name. PracticeBoard puts
 * an empty one for code 0 into GuzhengTables.codeMap.
 */
package com.zennolia.xsrmservice.drawing;

public class GuzhengCode {
    public int index;
    public String name = "";
}
