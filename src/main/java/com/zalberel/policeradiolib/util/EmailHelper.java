/*
 * Opens the user's mail app through a chooser, with the recipient, subject and body filled in.
 * Every public method goes through sendEmailWithBody, which returns true once the chooser is
 * started. If the launch throws, it returns false and shows a toast instead. sendFeedback fills in
 * the support address and a subject built from the full app name. sendHtmlEmail converts HTML into
 * styled text before sending.
 */
package com.zalberel.policeradiolib.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.zalberel.scanner50.R;

public class EmailHelper {
    private Context context;

    public EmailHelper(Context context) {
        this.context = context;
    }

    private boolean sendEmailWithBody(String toAddress, String subject, CharSequence body,
            String errorMessagePrefix) {
        try {
            // A null address becomes an empty mailto URI, so the mail app opens with no recipient.
            Uri mailtoUri = Uri.fromParts("mailto", toAddress == null ? "" : toAddress, null);

            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, mailtoUri);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);

            context.startActivity(Intent.createChooser(sendIntent, context
                    .getString(R.string.email_prompt)));

            return true;
        } catch (Exception ex) {
            Log.w("EmailHelper", errorMessagePrefix + ": Failed to launch e-mail client", ex);
            Toast.makeText(context, R.string.email_error, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public boolean sendFeedback() {
        String toAddress = "support@mail.example";
        String subject = context.getString(R.string.feedback_subject,
                context.getString(R.string.app_name_full));

        // The body is null, so the message opens with only the subject filled in.
        return sendEmailWithBody(toAddress, subject, null, "Feedback");
    }

    public boolean sendEmail(String toAddress, String subject, String body,
            String errorMessagePrefix) {
        return sendEmailWithBody(toAddress, subject, body, errorMessagePrefix);
    }

    @SuppressWarnings("deprecation")
	public boolean sendHtmlEmail(String toAddress, String subject, String html,
            String errorMessagePrefix) {
        // Html.fromHtml turns the markup into a Spanned, which goes into EXTRA_TEXT as styled
        // text.
        return sendEmailWithBody(toAddress, subject, Html.fromHtml(html), errorMessagePrefix);
    }
}
