/*
 * Renders help items, each row showing its text in one of five TextViews chosen by the item's
 * indent level. getView inflates the layout resource passed to the constructor once per row,
 * caches the five views in a ViewHolder kept as the row's tag, then makes exactly one visible and
 * fills it with the item's HTML-parsed text, bold or regular by its font style.
 */
package gov.welbelio.nls.dtb.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.model.HelpItem;

import java.util.List;

/**
 * Adapter that lists help items, each shown at its indent level.
 */
public class HelpItemAdapter extends ArrayAdapter<HelpItem> {
	
	/**
	 * Row layout inflated for each new row; it must contain all five list_item views or the
	 * setVisibility calls in getView throw.
	 */
	private int textViewResourceId;
	/**
	 * The same list given to ArrayAdapter, so getView reads items by the positions the adapter
	 * counts.
	 */
	private List<HelpItem> items;
	private Context mContext;
	
	public HelpItemAdapter(Context context, int tvResId, List<HelpItem> items) {
		super(context, tvResId, items);
		this.textViewResourceId = tvResId;
		this.items = items;
		mContext = context;
	}
	
	/**
	 * Converts help text markup into styled text in the legacy HTML mode; used for every row
	 * whatever its level.
	 */
	public static Spanned fromHtml(String html){
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
	
	
	@Override 
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
		View itemView = convertView;
		String fontStyle;
		int indentLevel;

		// A new row is built only when there is nothing to recycle; a recycled row already carries
		// its holder in its tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			itemView = inflater.inflate(textViewResourceId, null);

			holder = new ViewHolder();

			holder.listItemnormal = (TextView) itemView.findViewById(R.id.list_item_normal);
			holder.listItemIndentOne = (TextView) itemView.findViewById(R.id.list_item_indent1);
			holder.listItemIndentTwo = (TextView) itemView.findViewById(R.id.list_item_indent2);
			holder.listItemIndentThree = (TextView) itemView.findViewById(R.id.list_item_indent3);
			holder.listItemIndentFour = (TextView) itemView.findViewById(R.id.list_item_indent4);

			itemView.setTag(holder);
		}

		HelpItem item = items.get(position);
		// Both paths read the holder from the tag, so a recycled row must have come from this
		// adapter.
		holder = (ViewHolder) itemView.getTag();

		indentLevel = item.getIndentLevel();
		// Levels 1 to 4 pick the matching indent view and anything else, such as 0 or 5, the
		// normal view; level 3 shows only list_item_indent3. Each branch sets all five
		// visibilities because a recycled row may still show its previous level's view.
		switch (indentLevel) {
		case 1:
			holder.listItemIndentOne.setVisibility(TextView.VISIBLE);
			holder.listItemIndentTwo.setVisibility(TextView.GONE);
			holder.listItemIndentThree.setVisibility(TextView.GONE);
			holder.listItemIndentFour.setVisibility(TextView.GONE);
			holder.listItemnormal.setVisibility(TextView.GONE);
			holder.listItemIndentOne.setText(fromHtml(item.getItemText()));
			fontStyle = item.getFontStyle();
			// With the literal first, a null font style counts as regular instead of throwing;
			// both branches set a typeface so a recycled bold row does not stay bold.
			if ("bold".equalsIgnoreCase(fontStyle)) {
				holder.listItemIndentOne.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				holder.listItemIndentOne.setTypeface(Typeface.DEFAULT);
			}
			break;

		case 2:
			holder.listItemIndentOne.setVisibility(TextView.GONE);
			holder.listItemIndentTwo.setVisibility(TextView.VISIBLE);
			holder.listItemIndentThree.setVisibility(TextView.GONE);
			holder.listItemIndentFour.setVisibility(TextView.GONE);
			holder.listItemnormal.setVisibility(TextView.GONE);
			holder.listItemIndentTwo.setText(fromHtml(item.getItemText()));
			fontStyle = item.getFontStyle();
			if ("bold".equalsIgnoreCase(fontStyle)) {
				holder.listItemIndentTwo.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				holder.listItemIndentTwo.setTypeface(Typeface.DEFAULT);
			}
			break;

		case 3:
			holder.listItemIndentOne.setVisibility(TextView.GONE);
			holder.listItemIndentTwo.setVisibility(TextView.GONE);
			holder.listItemIndentThree.setVisibility(TextView.VISIBLE);
			holder.listItemIndentFour.setVisibility(TextView.GONE);
			holder.listItemnormal.setVisibility(TextView.GONE);
			holder.listItemIndentThree.setText(fromHtml(item.getItemText()));
			fontStyle = item.getFontStyle();
			if ("bold".equalsIgnoreCase(fontStyle)) {
				holder.listItemIndentThree.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				holder.listItemIndentThree.setTypeface(Typeface.DEFAULT);
			}
			break;

		case 4:
			holder.listItemIndentOne.setVisibility(TextView.GONE);
			holder.listItemIndentTwo.setVisibility(TextView.GONE);
			holder.listItemIndentThree.setVisibility(TextView.GONE);
			holder.listItemIndentFour.setVisibility(TextView.VISIBLE);
			holder.listItemnormal.setVisibility(TextView.GONE);
			holder.listItemIndentFour.setText(fromHtml(item.getItemText()));
			fontStyle = item.getFontStyle();
			if ("bold".equalsIgnoreCase(fontStyle)) {
				holder.listItemIndentFour.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				holder.listItemIndentFour.setTypeface(Typeface.DEFAULT);
			}
			break;

		default:
			holder.listItemIndentOne.setVisibility(TextView.GONE);
			holder.listItemIndentTwo.setVisibility(TextView.GONE);
			holder.listItemIndentThree.setVisibility(TextView.GONE);
			holder.listItemIndentFour.setVisibility(TextView.GONE);
			holder.listItemnormal.setVisibility(TextView.VISIBLE);
			holder.listItemnormal.setText(fromHtml(item.getItemText()));

			fontStyle = item.getFontStyle();
			if ("bold".equalsIgnoreCase(fontStyle)) {
				holder.listItemnormal.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				holder.listItemnormal.setTypeface(Typeface.DEFAULT);
			}

			break;
		}

		return itemView;
	}

	/**
	 * Holds the five lookups so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView listItemnormal;
		TextView listItemIndentOne;
		TextView listItemIndentTwo;
		TextView listItemIndentThree;
		TextView listItemIndentFour;
	}
}
