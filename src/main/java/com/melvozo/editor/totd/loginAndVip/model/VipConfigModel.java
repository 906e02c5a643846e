package com.melvozo.editor.totd.loginAndVip.model;

import java.util.List;

/**
 * The account service's answer to the VIP price query: code 200 marks success; obj lists the products.
 */
public class VipConfigModel {
    /**
     * There are no setters; all three fields are filled when the service's answer is parsed.
     */
    private int code;
    private String msg;
    private List<VipGoodsModel> obj;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<VipGoodsModel> getObj() {
        return obj;
    }
}
