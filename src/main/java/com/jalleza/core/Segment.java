/*
 * A download byte range with an inclusive end and a count of bytes already written into it; a
 * negative end marks an unknown length, for which length and remain return -1.
 */
package com.jalleza.core;

public class Segment {

    public long start;
    public long end;
    public volatile long done;

    public Segment() {
    }

    public Segment(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long length() {
        return end < 0 ? -1 : (end - start + 1);
    }

    public long remain() {
        return end < 0 ? -1 : Math.max(0, (end - start + 1) - done);
    }
}
