/*
 * Keeps the signed-in user in a process-wide singleton and mirrors it as JSON in the "userShared"
 * preferences under key "user". saveUser sets the in-memory user and clears AppState.nonVipMode
 * for a VIP. logout sets nonVipMode, drops the user and blanks the stored JSON.
 */
package com.melvozo.editor.totd.common;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.melvozo.editor.totd.App;
import com.melvozo.editor.totd.config.AppState;
import com.melvozo.editor.totd.loginAndVip.model.User;

public class UserManager {

    private User user;

    private UserManager() {
    }

    public static UserManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class loading guarantees
     * it is built only once.
     */
    private static final class InstanceHolder {
        private static final UserManager INSTANCE = new UserManager();
    }

    public User getCurUser() {
        return user;
    }

    public boolean isVip() {
        if (user == null) {
            return false;
        }
        return user.getIsVip() == 1;
    }

    public void logout() {
        AppState.nonVipMode = true;
        user = null;
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences("userShared", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("user", "");
        edit.commit();
    }

    public void saveUser(User user) {
        if (user == null) {
            return;
        }
        try {
            SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences("userShared", 0);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // The in-memory user is replaced before the write, so it stays set even if serialising
            // or committing fails. A non-VIP user leaves nonVipMode as it was.
            this.user = user;
            if (user != null && user.getIsVip() == 1) {
                AppState.nonVipMode = false;
            }
            edit.putString("user", new Gson().toJson(user));
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
