/*
 * Where one system (score row) sits on the page images, from the score JSON's "pages" list:
 * s the system index, p the page index (0-based), y the row's centre line and h its staff
 * height in page pixels, and t/b its top and bottom when known (0 otherwise). The boards cut the
 * row's image out of page p with these.
 */
package com.zennolia.xsrmservice.json;

public class SystemPageMapJson {
    public int s;
    public int p;
    public double y;
    public double h;
    public double t;
    public double b;
}
