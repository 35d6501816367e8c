/*
 * Holds one mutable static flag that is shared across the whole process.
 */
package com.lorrovia.util;

public class Global {

    /** While 1, taps on channel and movie rows are ignored. Nothing sets it, so it stays 0. */
    public static int view_flag = 0;
}
