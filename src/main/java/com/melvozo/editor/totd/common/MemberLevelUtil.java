/*
 * Translates between membership level codes (the strings "0" to "6") and Chinese display labels.
 * levelName covers all seven codes and returns a no-membership label for anything else, including
 * null. levelCode recognises only three labels.
 */
package com.melvozo.editor.totd.common;

import android.text.TextUtils;

public class MemberLevelUtil {

    public static String levelName(String level_code) {
        if("0".equals(level_code)) {
            return "永久会员";
        } else if("1".equals(level_code)) {
            return "月度会员";
        } else if("2".equals(level_code)) {
            return "季度会员";
        } else if("3".equals(level_code)) {
            return "6个月会员";
        } else if("4".equals(level_code)) {
            return "年度会员";
        } else if("5".equals(level_code)) {
            return "2年会员";
        } else if("6".equals(level_code)) {
          return "3年会员";
        }
        return "未开通会员";
    }



    public static String levelCode(String level_name) {
        // Empty or null names give "1", as does every label not matched below. So
        // levelCode(levelName("2")) returns "1", not "2".
        if (TextUtils.isEmpty(level_name)) return "1";
        if (level_name.equals("永久会员")) {
            return "0";
        } else if (level_name.equals("年度会员")) {
            return "4";
        } else if (level_name.equals("月度会员")) {
            return "1";
        }
        return "1";
    }

}
