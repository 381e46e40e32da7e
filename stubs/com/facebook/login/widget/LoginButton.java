/*
 * Stand-in for the Facebook SDK (not served by any registry): LoginButton, the "log in with
 * Facebook" button. There is no Facebook service behind it: a click logs in at once with an
 * access token naming this install's Facebook identity ("fb-" + a random UUID, made once and kept
 * in the stand-in's own preferences file), which becomes the current token, and reports onSuccess
 * to the registered callback. An OnClickListener the app sets replaces this behaviour, as on any
 * View.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<String>();
    private Fragment fragment;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (TextUtils.isEmpty(getText())) {
            setText("Facebook");
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    /** The fragment the login is made for. */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        SharedPreferences prefs = getContext().getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE);
        String identity = prefs.getString("identity", null);
        if (identity == null) {
            identity = "fb-" + UUID.randomUUID();
            prefs.edit().putString("identity", identity).commit();
        }
        AccessToken token = new AccessToken(identity);
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token, new HashSet<String>(readPermissions)));
        }
    }
}
