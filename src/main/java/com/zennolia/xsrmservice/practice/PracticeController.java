/*
 * Placeholder type of PracticeView's practiceController field, which no screen assigns or reads;
 * it carries no state.
 */
package com.zennolia.xsrmservice.practice;

public class PracticeController {
}
