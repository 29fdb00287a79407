/*
 * Builds a localized report count for a preset, using getPosition as the count and getValue as an
 * optional category. A null preset, or a count of zero or below, gives an empty string.
 */
package com.zalberel.policeradiolib.util;

import android.content.Context;

import com.zalberel.policeradiolib.model.Preset;
import com.zalberel.scanner50.R;

public class ReportCountFormatter {
    public static String formatReportCount(Preset preset, Context context) {
        if (preset == null) {
            return "";
        }
        int count = preset.getPosition();
        if (count > 0) {
            String category = preset.getValue();
            if (category != null && category.length() > 0) {
                // The count picks the plural form and fills the first argument, and the category
                // fills the second.
                return context.getResources().getQuantityString(R.plurals.number_of_reports_with_category, count, count, category);
            } else {
                return context.getResources().getQuantityString(R.plurals.number_of_reports, count, count);
            }
        }

        return "";
    }
}
