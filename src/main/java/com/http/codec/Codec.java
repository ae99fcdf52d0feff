/*
 * Contract for a stateful compressor: init once, then compress or uncompress byte ranges.
 */
package com.http.codec;

public interface Codec
{
    void init(int direction, int level);

    byte[] compress(byte[] data, int i, int[] ret);

    byte[] uncompress(byte[] data, int i, int[] ret);
}
