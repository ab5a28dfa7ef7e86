/*
 * Shows a support dialog built on a web-view preference dialog. Its confirm button opens an email
 * draft to a fixed support address, prefilled with the app name, version name, device maker and
 * model, and OS release. Its cancel button only dismisses the dialog.
 */
package com.garlano.ituner.preference;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.garlano.ituner.MyApplication;
import com.garlano.itunerlib.R;

import java.util.Locale;

public class SupportPreferenceDialogFragmentCompat extends WebViewPreferenceDialogFragmentCompat {

    public static final String COUNTRY_RADIO_EMAIL = "support@mailbox.example";

    /**
     * The four %s slots are filled in order with app name, version name, manufacturer plus model,
     * and Build.VERSION.RELEASE, and the body ends with a blank line after the device details.
     */
    private static final String MESSAGE = "Application: %s\n" +
            "Version: %s\n" +
            "Device: %s\n" +
            "Android version: %s\n\n";

    public static SupportPreferenceDialogFragmentCompat newInstance(String key) {
        final SupportPreferenceDialogFragmentCompat fragment =
                new SupportPreferenceDialogFragmentCompat();
        final Bundle b = new Bundle();
        // Stores the preference key under "key", the argument name the preference dialog base
        // class reads to find its preference.
        b.putString("key", key);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onPrepareDialogBuilder(@NonNull AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Cancel only dismisses and sends no intent.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.TRANS_SUPPORT_POSITIVE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String appName = getString(R.string.app_name);
                String messageSubject = getString(R.string.app_name) + " Help";

                // Locale.US keeps the formatting independent of the device language.
                String messageBody = String.format(Locale.US, MESSAGE, appName,
                        MyApplication.getInstance().getVersionName(),
                        Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE);

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL expects an array of recipients, hence the one-element array.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{COUNTRY_RADIO_EMAIL});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, messageSubject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);

                // The ACTION_SENDTO selector with a bare mailto: URI limits the offered apps to
                // email clients, while the ACTION_SEND intent still carries recipient, subject and
                // body.
                final Intent emailSelectorIntent = new Intent(Intent.ACTION_SENDTO);
                emailSelectorIntent.setData(Uri.parse("mailto:"));

                emailIntent.setSelector(emailSelectorIntent);

                // The chooser title is the subject, that is the app name followed by " Help".
                startActivity(Intent.createChooser(emailIntent, messageSubject));
            }
        });
    }
}
