/*
 * Shows the lines of a braille book in a list, drawn in a braille typeface. A ViewHolder inflates
 * a row and sets the font once per new view. getView then reuses recycled rows, setting only the
 * line's text and content description.
 */
package gov.welbelio.nls.dtb.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.model.BrailleLine;
import gov.welbelio.nls.dtb.typeface.TypefacesCache;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class BrailleLineAdapter extends BaseAdapter {
	private final Logger log = Logger.getLogger(this.getClass().getSimpleName());
	private static int maxCount;
	private Activity mActivity;
	private ArrayList<BrailleLine> bookItems;
	private int mResource;
	
	public BrailleLineAdapter(Activity activity, int resource, ArrayList<BrailleLine> books) {
		mActivity = activity;
		mResource = resource;
		bookItems = books;
	}

	@Override
	public int getCount() {
		return bookItems.size();
	}

	@Override
	public Object getItem(int position) {
		return bookItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A row's id is just its position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		boolean hasconvertView = (convertView != null);

		if (!hasconvertView) {
			holder = new ViewHolder(mActivity);

			convertView = holder.initHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BrailleLine line = bookItems.get(position);
		holder.tvBrailleLineText.setText(line.getLine());
		// The content description repeats the line text, so screen readers announce the line
		// itself.
		holder.tvBrailleLineText.setContentDescription(line.getLine());

		return convertView;
	}

	public class ViewHolder {
		private LayoutInflater mInflater;
		private TextView tvBrailleLineText;

		public ViewHolder(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View initHolder() {
			View v = mInflater.inflate(R.layout.braille_line_item, null);

			tvBrailleLineText = (TextView) v.findViewById(R.id.braille_line_display);
			
			//Add custom font
			Typeface tf = TypefacesCache.get("APHShadowBraille.ttf", mActivity);
			tvBrailleLineText.setTypeface(tf);
			
			v.setTag(this);

			return v;
		}
	}
}
