package com.qualeza.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeza.android.client.R;

/**
 * Static helpers for toasts and dialogs. Dialogs need an Activity as the context.
 */
public class GUIUtils {

	private GUIUtils() {
	}

	/**
	 * Short toast. A null message shows an empty toast.
	 */
	public static void showToast(Context context, String message) {
		showToast(context, message, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, String message, int duration) {
		Toast.makeText(context, message == null ? "" : message, duration).show();
	}

	public static void showToast(Context context, int stringResId, int duration) {
		Toast.makeText(context, stringResId, duration).show();
	}

	/**
	 * Centred toast with the custom_toast layout, showing the title above the message.
	 */
	public static void showCustomToast(Context context, String title, String message, int duration) {
		View layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
		TextView titleView = (TextView) layout.findViewById(R.id.text1);
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
		TextView messageView = (TextView) layout.findViewById(R.id.text2);
		messageView.setText(message);
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Explains how the bank credentials entered in the app are protected.
	 */
	public static void showQualezaSecurityInfoDialog(Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.security_info_title)
				.setMessage(R.string.security_info_msg)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * One-button dialog. A null listener makes the button only dismiss the dialog.
	 */
	public static void showDialog(Context context, String title, String message, String positiveText,
			DialogInterface.OnClickListener positiveListener, boolean cancelable) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveText, positiveListener)
				.setCancelable(cancelable)
				.show();
	}

	public static void showDialog(Context context, String title, String message, String positiveText,
			DialogInterface.OnClickListener positiveListener, boolean cancelable, String negativeText,
			DialogInterface.OnClickListener negativeListener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveText, positiveListener)
				.setNegativeButton(negativeText, negativeListener)
				.setCancelable(cancelable)
				.show();
	}
}
