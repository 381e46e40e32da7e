/*
 * Builds a MIME message from the EmailSenderParams on a background thread, sends it through an
 * SMTP transport, and reports the outcome back on the UI thread. onPreExecute shows the dialog
 * before any work starts. doInBackground returns true only when sendMessage finishes without an
 * exception. onPostExecute then removes the dialog before showing a toast. The Activity passed in
 * is held for the task's whole life and is used by both UI-thread callbacks.
 */
package com.qualeza.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.qualeza.util.GUIUtils;
import com.qualeza.util.Log;
import com.qualeza.utils.mailsender.SendMailUtility;

import java.util.Date;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one mail over SMTP off the main thread behind a progress dialog, then toasts the success
 * or failure message. With finishOnSuccess the screen is closed after a successful send.
 */
public class SendMailTask extends AsyncTask<Void, Void, Boolean> {

    private Activity activity;
    private String progressMessage;
    private SendMailUtility.EmailSenderParams params;
    private boolean finishOnSuccess;
    private String successMessage;
    private String failureMessage;
    private ProgressDialog progressDialog;

    public SendMailTask(Activity activity, String progressMessage, SendMailUtility.EmailSenderParams params,
                        boolean finishOnSuccess, String successMessage, String failureMessage) {
        this.activity = activity;
        this.progressMessage = progressMessage;
        this.params = params;
        this.finishOnSuccess = finishOnSuccess;
        this.successMessage = successMessage;
        this.failureMessage = failureMessage;
    }

    @Override
    protected void onPreExecute() {
        // Created here because onPreExecute runs on the UI thread; onPostExecute relies on this
        // field already being set.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss it while the send is running; only
        // onPostExecute removes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(progressMessage);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            MimeMessage message = new MimeMessage(params.getSession());
            message.setFrom(new InternetAddress(params.getFrom()));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(params.getRecipients()));
            message.setSubject(params.getSubject());
            message.setSentDate(new Date());
            // With no attachment the body is a single text part; otherwise the message becomes a
            // two-part multipart with the text first and the file second.
            if (params.getAttachment() == null) {
                message.setText(params.getBody());
            } else {
                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setText(params.getBody());
                MimeBodyPart filePart = new MimeBodyPart();
                // attachFile takes the file from the attachment path; if that file cannot be used
                // the exception lands in the catch below and the task returns false.
                filePart.attachFile(params.getAttachment());
                Multipart multipart = new MimeMultipart();
                multipart.addBodyPart(textPart);
                multipart.addBodyPart(filePart);
                message.setContent(multipart);
            }

            // The transport comes from the same session the message was built with, so both use
            // the same session properties.
            Transport transport = params.getSession().getTransport("smtp");
            // No user or password here: the session's authenticator supplies them when the server
            // asks for authentication.
            transport.connect(params.getSmtpHost(), params.getSmtpPort(), null, null);
            // close sits in finally so the connection is released even when sendMessage throws;
            // that exception still reaches the outer catch.
            try {
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                transport.close();
            }
            return true;
        } catch (Exception e) {
            Log.e("Sending mail failed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        // Dismisses only while the dialog is still showing.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (sent) {
            GUIUtils.showToast(activity, successMessage, Toast.LENGTH_SHORT);
            // On failure the Activity stays open, and the longer toast is shown instead.
            if (finishOnSuccess) {
                activity.finish();
            }
        } else {
            GUIUtils.showToast(activity, failureMessage, Toast.LENGTH_LONG);
        }
    }
}
