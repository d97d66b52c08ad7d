/*
 * Lists magazine book titles followed by one extra load-more row. Every row uses the same layout,
 * which holds a title section and a load-more section. getView shows one section and hides the
 * other, depending on whether the position falls inside the title list.
 */
package gov.welbelio.nls.dtb.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.MagazineBookName;

import java.util.List;

public class MagBookNamesAdapter extends BaseAdapter {
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());

	private Activity mActivity;
	public List<MagazineBookName> bookItems;

	public MagBookNamesAdapter(Activity activity, List<MagazineBookName> books) {
		mActivity = activity;
		bookItems = books;
	}

	@Override
	public int getCount() {
		// The extra row sits at position size. For example, 3 titles give 4 rows, and position 3
		// is the load-more row.
		return bookItems.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return bookItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		boolean hasconvertView = (convertView != null);

		if (position < bookItems.size()) {
			if (hasconvertView) {
				holder = (ViewHolder) convertView.getTag();
			}
		}

		if (!hasconvertView) {
			holder = new ViewHolder(mActivity);

			convertView = holder.initHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled view may have been either kind of row, so both branches set both sections'
		// visibility.
		if (position >= bookItems.size()) {
			holder.titleLayout.setVisibility(View.GONE);
			holder.loadMoreLayout.setVisibility(View.VISIBLE);
		} else {
			holder.titleLayout.setVisibility(View.VISIBLE);
			holder.loadMoreLayout.setVisibility(View.GONE);
			MagazineBookName mn = bookItems.get(position);
			holder.tvBookTitle.setText(mn.getTitle());			
		}
		
		return convertView;
	}

	public class ViewHolder {
		private LayoutInflater mInflater;
		private TextView tvBookTitle;
		private LinearLayout titleLayout;
		private LinearLayout loadMoreLayout;
		private View v;

		public ViewHolder(Context context) {
			this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View initHolder() {
			this.v = this.mInflater.inflate(R.layout.magazine_title_item, null);

			this.tvBookTitle = (TextView) v.findViewById(R.id.title);
			this.loadMoreLayout = (LinearLayout) v.findViewById(R.id.loadmorelayout);
			this.titleLayout = (LinearLayout) v.findViewById(R.id.tittlelayout);
			// The row root gets a content description of one non-breaking space; the visible text
			// lives in its child sections.
			v.setContentDescription("\u00a0");
			v.setTag(this);

			return v;
		}
	}
}
