package com.zennolia.xsrmservice.practice;

/**
 * Simple holder exposing three public int fields: first, second, third.
 */
public class IntTriple {

    public int first;

    public int second;

    public int third;
}
