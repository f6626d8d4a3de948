/*
 * Feeds the cells of the home grid, one cell per entry in the label array. Each cell shows its
 * label text and an icon chosen by matching the label string. The "Upload" cell also shows a badge
 * with the failed-upload count, read from the "SettingsFile" preferences each time the cell is
 * bound. getCount follows the array length, and every position has a null item and an id of 0.
 */
package reka.ecg.uploader;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Labels in grid order. The position passed to getView indexes straight into this array, so it
	 * must hold at least getCount() entries.
	 */
	private final String[] menuValues;


	
	public ImageAdapter(Context context, String[] menuValues) {
		this.context = context;
		this.menuValues = menuValues;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View gridView;

		// A cell is inflated once; its label, icon and badge are bound on every call, as the grid
		// may hand back a cell that showed another position or an older count.
		if (convertView == null) {

			// get layout from items.xml
			gridView = inflater.inflate(R.layout.items, null);
		} else {
			gridView = convertView;
		}

		// set value into textview
		TextView textView = (TextView) gridView
				.findViewById(R.id.grid_item_label);
		textView.setText(menuValues[position]);
		ImageView imageView = (ImageView) gridView
				.findViewById(R.id.grid_item_image);
		TextView alertTxtView = (TextView) gridView
				.findViewById(R.id.grid_item_alert);
// Starts at 0, so when the preferences can't be read or the key is missing, the Upload badge stays
// hidden.
int FailFileCount = 0;
		try {
			String HID_FilesUploadFail_Names;
			SharedPreferences settings = context
					.getSharedPreferences("SettingsFile",
							Context.MODE_PRIVATE);
			// The count is read again on every bind, so rebuilding or refreshing the grid picks up
			// a count that changed since the last draw.
			if (settings != null) {
				FailFileCount = settings.getInt("FailFileCount", 0);
				HID_FilesUploadFail_Names = settings.getString(
						"HID_FilesUploadFail_Names", "");

			}
		} catch (Exception ex) {

		}

		// Labels are matched by exact, case-sensitive text. Any label other than Upload, Settings
		// or Help falls through to the About icon.
		String label = menuValues[position];
		// Stops any animation that a reused cell may still be running on its image.
		imageView.clearAnimation();
		if (label.equals("Upload")) {
			imageView.setImageResource(R.drawable.upload);
			imageView.setDrawingCacheEnabled(false);
			// For example, a stored count of 3 shows the badge with "3". A count of 0 or below
			// hides it.
			if (FailFileCount > 0) {
				alertTxtView.setText(FailFileCount + "");
				alertTxtView.setVisibility(View.VISIBLE);
			} else {
				alertTxtView.setVisibility(View.GONE);
			}

		} else if (label.equals("Settings")) {
			imageView.setImageResource(R.drawable.setting);
			imageView.setDrawingCacheEnabled(false);
			alertTxtView.setVisibility(View.GONE);
		} else if (label.equals("Help")) {
			imageView.setImageResource(R.drawable.help);
			imageView.setDrawingCacheEnabled(false);
			alertTxtView.setVisibility(View.GONE);
		} else {
			imageView.setImageResource(R.drawable.about);
			imageView.setDrawingCacheEnabled(false);
			alertTxtView.setVisibility(View.GONE);
		}

		return gridView;
	}

	@Override
	public int getCount() {
		// One grid cell per label, so the home grid has exactly as many cells as the array passed
		// to the constructor.
		return menuValues.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


}
