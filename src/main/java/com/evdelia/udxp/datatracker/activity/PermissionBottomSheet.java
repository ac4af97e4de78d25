/*
 * A bottom sheet asks the user to grant usage access and, below Android Q, also shows a
 * phone-state permission section with its own chip. Taps on either chip go to the hosting activity
 * through OptionListener as the tapped view's tag, and then the sheet closes. The host must
 * implement OptionListener, which onAttach enforces, and must set arguments holding the "RPS"
 * boolean before the view is created. That flag picks the wording of the phone-state message and
 * the allow chip. While monitoring is disabled, the back key finishes the whole activity instead
 * of only closing the sheet.
 */
package com.evdelia.udxp.datatracker.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.evdelia.udxp.datatracker.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.chip.Chip;

import usage.UsageSettings;

public class PermissionBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so onClick relies on the sheet being attached when
     * a chip is tapped.
     */
    private OptionListener listener;

    /**
     * The host receives the string form of the tapped chip's view tag, so the tag values in the
     * layout are what the host must compare against.
     */
    public interface OptionListener {
        void onOptionSelected(String tag);
    }

    public static PermissionBottomSheet newInstance() {
        return new PermissionBottomSheet();
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing fast here means a host without the callback crashes on attach rather than later
        // on the first tap.
        if (context instanceof OptionListener) {
            listener = (OptionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ItemClickListener");
        }
    }

    @Override
    public void onClick(View view) {
        // Both chips need a tag in the layout; a chip with no tag makes getTag() return null and
        // this call throws.
        listener.onOptionSelected(view.getTag().toString());
        // Dismissing after the callback closes the sheet whichever chip was chosen.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottomsheet_fragment, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference on detach keeps the fragment from holding on to the activity
        // after it is gone.
        listener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only while monitoring is disabled is back hijacked; otherwise the dialog keeps its
        // default back handling.
        if(!(UsageSettings.getInstance().isMonitoringEnabled())) {
            if (getDialog() != null) {
                getDialog().setOnKeyListener(new Dialog.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                        // Reacting only to ACTION_UP finishes the activity once per press, and
                        // returning true consumes the event so the dialog does not also cancel
                        // itself.
                        if (event.getAction() == KeyEvent.ACTION_UP
                                && keyCode == KeyEvent.KEYCODE_BACK) {
                            getActivity().finish();
                            return true;
                        } else {
                            return false; // pass on to be processed as
                            // normal
                        }
                    }
                });
            }
        }
        // getArguments() must be non-null, and newInstance sets none, so the caller has to supply
        // a Bundle; a missing "RPS" key reads as false.
        boolean rps = getArguments().getBoolean("RPS");
        final Chip button = (Chip) view.findViewById(R.id.ua_settings_button);
        button.setOnClickListener(this);
        final Chip allowButton = (Chip) view.findViewById(R.id.allow);
        allowButton.setOnClickListener(this);

        // Only the branch that has an app name adds HTML, so only that branch goes through
        // Html.fromHtml; the other is set as plain text.
        boolean shouldNameBold = false;
        String htmlString = null;

        if (!TextUtils.isEmpty(UsageSettings.getInstance().getAppName())) {
            htmlString = String.format(getString(R.string.ua_permission_req_message), UsageSettings.getInstance().getAppName());
            // With an app name such as "Foo", the result is the bold welcome text, a space, then
            // the request message formatted with "Foo".
            htmlString = "<b>" + getString(R.string.welcome_message) + "</b> " + htmlString;
            shouldNameBold = true;
        } else {
            htmlString = String.format(getString(R.string.ua_permission_req_message), "This app");
        }

        if (shouldNameBold) {
            ((TextView) view.findViewById(R.id.ua_permission_message)).setText(Html.fromHtml(htmlString),
                    TextView.BufferType.SPANNABLE);
        } else {
            ((TextView) view.findViewById(R.id.ua_permission_message)).setText(htmlString);
        }

        // When access is already granted the chip is disabled and restyled, so it cannot be tapped
        // again; otherwise it stays enabled with black text.
        if (UsageSettings.hasUsageAccess()) {
            button.setText(R.string.ua_settings_button_grant);
            button.setChipBackgroundColorResource(R.color.ua_settings_button_bgcolor_granted);
            button.setTextColor(Color.parseColor("#f6d14e"));
            button.setEnabled(false);
        } else {
            button.setText(getString(R.string.ua_settings_button));
            button.setChipBackgroundColorResource(R.color.ua_settings_button_bgcolor);
            button.setTextColor(Color.BLACK);
            button.setEnabled(true);

        }

        // The phone-state section is only made visible and filled in on versions below Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            String permissionMessage = null;
            if (!TextUtils.isEmpty(UsageSettings.getInstance().getAppName())) {
                // part1 takes the app name and then a nested sentence; "RPS" false nests part2 and
                // true nests part3, each formatted with the same name. Without a name, "This app"
                // and "the app" are used instead.
                if (!rps) {
                    permissionMessage = String.format(getString(R.string.rps_permission_req_message_part1), UsageSettings.getInstance().getAppName(),
                            String.format(getString(R.string.rps_permission_req_message_part2), UsageSettings.getInstance().getAppName()));
                }else {
                    permissionMessage = String.format(getString(R.string.rps_permission_req_message_part1), UsageSettings.getInstance().getAppName(),
                            String.format(getString(R.string.rps_permission_req_message_part3), UsageSettings.getInstance().getAppName()));
                }
            } else {

                if (!rps) {
                    permissionMessage = String.format(getString(R.string.rps_permission_req_message_part1), "This app",
                            String.format(getString(R.string.rps_permission_req_message_part2), "the app"));
                }else {
                    permissionMessage = String.format(getString(R.string.rps_permission_req_message_part1), "This app",
                            String.format(getString(R.string.rps_permission_req_message_part3), "the app"));
                }
            }
            TextView readPhoneStatePermissionMessage = (TextView) view.findViewById(R.id.rps_permission_message);
            readPhoneStatePermissionMessage.setVisibility(View.VISIBLE);
            readPhoneStatePermissionMessage.setText(permissionMessage);
            view.findViewById(R.id.read_phone_state).setVisibility(View.VISIBLE);
            view.findViewById(R.id.rps_permission_message).setVisibility(View.VISIBLE);
            view.findViewById(R.id.allow).setVisibility(View.VISIBLE);

            // The permission is checked each time the view is created, so reopening the sheet
            // reflects a grant made meanwhile.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                allowButton.setText(getString(R.string.allow_button_grant));
                allowButton.setChipBackgroundColorResource(R.color.ua_settings_button_bgcolor_granted);
                allowButton.setTextColor(Color.parseColor("#f6d14e"));
                allowButton.setEnabled(false);
            } else {
                // The label follows the flag: false shows allow_button, true reuses the
                // usage-settings label.
                allowButton.setText(getString((!rps)?R.string.allow_button:R.string.ua_settings_button));
                allowButton.setChipBackgroundColorResource(R.color.ua_settings_button_bgcolor);
                allowButton.setTextColor(Color.BLACK);
                allowButton.setEnabled(true);
            }
        }
    }
}
