/*
 * Shows an alert dialog saying a feed is offline, with a button that swaps itself for a hidden
 * details view. The feed id travels in the fragment's argument bundle under the key "FeedId", so
 * newInstance has to build the fragment and onCreateDialog reads the id back.
 */
package com.zalberel.policeradiolib.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.zalberel.scanner50.R;

public class FeedOfflineDialog extends DialogFragment {

    /**
     * The id goes into the argument bundle because, unlike constructor parameters, arguments
     * survive the fragment being re-created.
     */
    public static FeedOfflineDialog newInstance(String feedId) {

        FeedOfflineDialog fragment = new FeedOfflineDialog();


        Bundle bundle = new Bundle();
        bundle.putString("FeedId", feedId);
        fragment.setArguments(bundle);

        return fragment;
    }

    private String feedId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is null for a fragment not built through newInstance, and this line would
        // then throw.
        feedId = getArguments().getString("FeedId");

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.feed_offline_dialog, null, false);

        final Button moreDetailsButton = view.findViewById(R.id.moreDetailsButton);
        final View moreDetailsView = view.findViewById(R.id.moreDetailsView);

        // This is a one-way toggle: once the details are shown the button is gone, so it cannot be
        // clicked again.
        moreDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moreDetailsView.setVisibility(View.VISIBLE);
                moreDetailsButton.setVisibility(View.GONE);
            }
        });

        // The OK button has a null listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.feed_offline_title)
                .setMessage(R.string.feed_offline_message)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

}
