/*
 * Dialog that lets the user pick one breaking-news category for a feed and send it as a report.
 * newInstance stores the feed id in the fragment arguments, and onCreateDialog reads it back,
 * fetches FeedCaches from the application and fills a single-choice list from a fixed category
 * set. The OK button stays disabled until a row is tapped, and each tap records that row in the
 * adapter. OK sends the chosen category's value through reportBreakingNews. If the host activity
 * implements ReportListener, it is then told a report was made.
 */
package com.zalberel.policeradiolib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.feedstore.FeedCaches;
import com.zalberel.policeradiolib.model.Category;
import com.zalberel.policeradiolib.util.ObjectListAdapter;
import com.zalberel.scanner50.R;

import java.util.ArrayList;
import java.util.List;

public class BreakingNewsDialogFragment extends DialogFragment {

	private String feedId;

	private FeedCaches feedRepository;

	private CategoryAdapter categoryAdapter;

	/**
	 * The id travels in the arguments Bundle, so the framework can rebuild the fragment with the
	 * same feed after recreation.
	 */
	public static BreakingNewsDialogFragment newInstance(String feedId) {
		BreakingNewsDialogFragment dialog = new BreakingNewsDialogFragment();
		Bundle args = new Bundle();
		args.putString("FeedId", feedId);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * List order is row order, so adapter positions index straight into this list. A new category
	 * is added by inserting a line at the wanted position.
	 */
	private List<Category> buildCategories()
	{
		List<Category> categories = new ArrayList<Category>();
		categories.add(new Category("Chase", "Chase"));
        categories.add(new Category("Violent Crime", "Violence"));
		categories.add(new Category("Accident", "Accident"));
		categories.add(new Category("Fire", "Fire"));
		categories.add(new Category("Disaster", "Disaster"));
		categories.add(new Category("Robbery", "Robbery"));
		categories.add(new Category("Shooting/Guns", "Shooting"));
		categories.add(new Category("Prison Break", "Prison Break"));
		categories.add(new Category("Bomb Threat", "Bomb"));
		categories.add(new Category("Riot", "Riot"));
		categories.add(new Category("Traffic Violation", "Traffic Violation"));
		categories.add(new Category("Personality / Human Interest", "Personality"));
		categories.add(new Category("Public Nuisance", "Public Nuisance"));
		categories.add(new Category("Earthquake", "Earthquake"));
		categories.add(new Category("Weather Related", "Weather"));
		categories.add(new Category("Other", "Other"));
		return categories;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// getArguments is only filled when the fragment was created through newInstance.
		feedId = getArguments().getString("FeedId");
		final Activity activity = getActivity();

		PoliceRadioApplication application = (PoliceRadioApplication)activity.getApplication();
		feedRepository = application.getFeedCaches();

		categoryAdapter = new CategoryAdapter(activity);
		categoryAdapter.setItems(buildCategories());

		LayoutInflater inflater = LayoutInflater.from(activity);
		View customView = inflater.inflate(R.layout.breaking_news_dialog, null, false);
		ListView list = (ListView)customView.findViewById(android.R.id.list);
		list.setAdapter(categoryAdapter);

		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).
		  setTitle(R.string.report_breaking_news).
		  setView(customView).
		  setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {

				// Stops OK from doing anything when no row is chosen, for example while
				// selectedPosition is still -1.
				int pos = categoryAdapter.getSelectedPosition();
				if (pos < 0)
					return;

				Category category = categoryAdapter.getItem(pos);
				// The report carries getValue, while the row displays getLabel.
				feedRepository.reportBreakingNews(feedId, category.getValue());

				// A host that does not implement the interface gets no callback; the report is
				// still sent.
				if (activity instanceof ReportListener)
				{
					ReportListener reportListener = (ReportListener)activity;
					reportListener.onReport();
				}

			}
		  }).
		  setNegativeButton(android.R.string.cancel, null).create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				
				// getButton only returns the button once the dialog is shown, so it is disabled
				// here rather than right after create().
				Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btn.setEnabled(false);
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Storing the selection also redraws the list, so only the tapped row shows a
				// check.
				categoryAdapter.setSelectedPosition(i);
				Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btn.setEnabled(i >= 0);
			}
		});

		return dialog;
	}
	
	/**
	 * Optional callback a host activity implements to learn that OK sent a report.
	 */
	interface ReportListener
	{
		void onReport();
	}

	private static class CategoryAdapter extends ObjectListAdapter<Category>
	{
		/**
		 * -1 means no row is chosen, so no row matches it in getView until the first tap.
		 */
		private int selectedPosition = -1;

        private LayoutInflater inflater;
        
		CategoryAdapter(Context context)
		{
            inflater = LayoutInflater.from(context);
		}
        
		public int getSelectedPosition() {
			return selectedPosition;
		}

		public void setSelectedPosition(int selectedPosition) {
			this.selectedPosition = selectedPosition;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused when one is given. A new row is inflated from
			// breaking_news_list_item, whose root is cast to CheckedTextView below.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.breaking_news_list_item, null);
			}

			Category category = getItem(position);
			CheckedTextView checkedText = (CheckedTextView)convertView;
			checkedText.setText(category.getLabel());
			// Example: after a tap on row 2, row 2 renders checked and every other row renders
			// unchecked.
			checkedText.setChecked(position == selectedPosition);

			return convertView;
		}
	}
}
