/*
 * Response model with an integer code, a message and a string-to-string map, plus named constants
 * for codes 0, 1 and 200.
 */
package com.melvozo.editor.totd.loginAndVip.model;

import java.util.Map;

public class AdConfigModel {
    /**
     * Constants for comparing against getCode.
     */
    public static final int ERRORCODE = 0;
    public static final int USEREXISTCODE = 1;
    public static final int SUCCESSCODE = 200;
    private int code;
    private String msg;
    /**
     * Map of string keys to string values; null until setObj is called.
     */
    private Map<String, String> obj;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Map<String, String> getObj() {
        return obj;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setObj(Map<String, String> obj) {
        this.obj = obj;
    }
}
