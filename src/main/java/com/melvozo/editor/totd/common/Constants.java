/*
 * Holds one public static, non-final string named key, so any code may reassign it.
 */
package com.melvozo.editor.totd.common;

public class Constants {
    public static String key = "123456789";
}
