/*
 * Lets the user change their password. changePassword takes a View so it can act as a click
 * handler; it trims the three fields, validates them, then sends the current and new password as
 * JSON in a PUT to change_password, on a request queue created in onCreate. The activity listens
 * for the result itself, treats only a status code equal to success as success, and otherwise
 * shows the server's message; on success it finishes. A request still in flight is cancelled when
 * the activity is finishing.
 */
package com.qualeza.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.qualeza.android.client.R;
import com.qualeza.model.BankAuthResponseModel;
import com.qualeza.network.GsonRequest;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangepasswordActivity extends BaseActivity implements Response.Listener<BankAuthResponseModel>,
        Response.ErrorListener {

    /**
     * Kept so onPause can cancel it when the activity finishes.
     */
    private GsonRequest<BankAuthResponseModel> mRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        AppUtils.sendScreenViewAnalytics(this, getString(R.string.change_password));
        AppUtils.sendLocalyticsScreenViewAnalytics(this, "ChangePassword");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // This screen's own queue; changePassword adds its request to it.
        mRequestQueue = Volley.newRequestQueue(this);//initialize the instance of queue to a global variable

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The confirmation field is only compared with the new password; it is not sent.
     */
    public void changePassword(View v) {
        String oldPassword = ((EditText) findViewById(R.id.current_password)).getText().toString().trim();
        String newPassword = ((EditText) findViewById(R.id.new_password)).getText().toString().trim();
        String confirmPassword = ((EditText) findViewById(R.id.confirm_password)).getText().toString().trim();

        // Validation has already shown its own toast, so only the analytics event is sent here.
        if (!validateInput(oldPassword, newPassword, confirmPassword)) {
            AppUtils.sendEventAnalytics(this, getString(R.string.change_password) + "-" + getString(R.string.client_validation_failed));
            return;
        }

        //set data to be posted
        JSONObject json = new JSONObject();
        try {
            json.put("current_password", oldPassword);
            json.put("new_password", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String URL =  Preferences.getBaseUrl(this)+"change_password";
        mRequest = new GsonRequest<BankAuthResponseModel>(this, URL, BankAuthResponseModel.class,
                Request.Method.PUT, json.toString(), null, this, this);
        // Caching is turned off for this PUT.
        mRequest.setShouldCache(false);
        mRequestQueue.add(mRequest);
        showProgress(getString(R.string.progress_changing_password));

    }

    /**
     * Checks the fields in order and toasts the first problem. Example: current 'a', new 'b',
     * confirm 'c' reports a mismatch; all three non-empty with new equal to confirm returns true.
     * The inputs arrive trimmed, so entries of only spaces count as empty.
     */
    private boolean validateInput(String oldPassword, String newPassword, String confirmPassword) {
        boolean isValid = false;
        if (TextUtils.isEmpty(oldPassword)) {
            GUIUtils.showToast(this, "Please enter a valid current password",
                    Toast.LENGTH_SHORT);
        } else if (TextUtils.isEmpty(newPassword)) {
            GUIUtils.showToast(this, "Please enter a valid new password",
                    Toast.LENGTH_SHORT);
        } else if (TextUtils.isEmpty(confirmPassword)) {
            GUIUtils.showToast(this, "Please enter same password",
                    Toast.LENGTH_SHORT);

        } else if (!confirmPassword.equals(newPassword)) {
            GUIUtils.showToast(this, "Please enter same password",
                    Toast.LENGTH_SHORT);

        } else if (confirmPassword.equals(newPassword)) {
            isValid = true;
        }
        return isValid;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Cancels only when the activity is going away, not on a temporary pause.
        if (isFinishing()) {
            if (mRequest != null) {
                mRequest.cancel();
            }
        }
    }

    @Override
    public void onResponse(BankAuthResponseModel response) {
        hideProgress();
        // Success needs a non-null response whose status code is exactly success; a null or
        // different code counts as failure.
        boolean isSuccess = true;
        if (response != null) {
            if (response.getStatusCode() == null)
                isSuccess = false;
            else if (!response.getStatusCode().equals("success")) {
                isSuccess = false;
            }
        } else
            isSuccess = false;

        if (!isSuccess) {
            AppUtils.sendEventAnalytics(this, getString(R.string.change_password) + " - API Failure");
            String message = response.getDecription();
            // With no description, the toast joins the reason with the data's error code, or with
            // the description when there is no data.
            if (TextUtils.isEmpty(message)) {
                GUIUtils.showToast(this, response.getReason() + " " + (response.getData() != null ? response.getData().getErrorCode() + "" : response.getDecription()), Toast.LENGTH_SHORT);
                return;
            } else {
                GUIUtils.showToast(this, message, Toast.LENGTH_SHORT);
            }
        } else {
            AppUtils.sendEventAnalytics(this, getString(R.string.change_password) + " - API Success");
            GUIUtils.showToast(this, "password changed successfully", Toast.LENGTH_SHORT);
            finish();
        }
    }

    private void onFailure(String reason) {
        hideProgress();
        GUIUtils.showToast(this, reason, Toast.LENGTH_SHORT);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Network or server error: hides the progress and shows the error's message.
        onFailure(error.getMessage());
    }


}
