package com.melvozo.editor.totd.loginAndVip.model;

/**
 * The account service's answer: code 200 marks success, 1 an existing account; obj is the user.
 */
public class ApiModel {
    /**
     * There are no setters; all three fields are filled when the service's answer is parsed.
     */
    private int code;
    private String msg;
    private User obj;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public User getObj() {
        return obj;
    }
}
