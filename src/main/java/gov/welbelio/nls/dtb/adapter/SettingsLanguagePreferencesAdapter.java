/*
 * Lists languages the user can rank, showing each one's name, item count and, for ranks 1 to 4, a
 * numbered badge. The constructor reads the comma-separated preference language_preferences_value
 * and gives each matching item a rank. A tap calls changeSelected, which reorders ranks on the
 * shared item objects and writes a four-slot string back. notifyDataSetChanged then redraws every
 * row. Row layout and badge text color follow the contrast setting from AppUtils.
 */
package gov.welbelio.nls.dtb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.activity.PreferenceConnector;
import gov.welbelio.nls.dtb.model.SettingsLanguagePreferences;
import gov.welbelio.nls.dtb.util.AppUtils;

public class SettingsLanguagePreferencesAdapter extends BaseAdapter {
    /**
     * The caller's array, not a copy; ranks are changed on these item objects in place, so the
     * caller sees them too.
     */
    private final SettingsLanguagePreferences[] itemList;
    private final LayoutInflater inflater;
    private Context mContext;
    /**
     * Badge text color, shared by all rows and updated only when getView inflates a new row, so
     * recycled rows keep the color from the latest inflation.
     */
    private int itemSelectedTextColor;

    public SettingsLanguagePreferencesAdapter(Context context, SettingsLanguagePreferences[] itemList) {
        this.mContext = context;
        this.itemList = itemList;
        this.inflater = LayoutInflater.from(context);
        // Must run after mContext and itemList are assigned, since it reads the preference and
        // writes ranks into the items.
        setSelected();
    }

    @Override
    public int getCount() {
        return itemList.length;
    }

    @Override
    public SettingsLanguagePreferences getItem(int position) {
        return itemList[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        SettingsLanguagePreferences currentItem = itemList[position];

        // A recycled view keeps the layout picked when it was first inflated.
        if (view == null) {

            // The contrast name is matched against four exact strings; each picks its own row
            // layout and the matching background color for the badge text.
            String contrastColor = AppUtils.getContrast(mContext);
            itemSelectedTextColor = ContextCompat.getColor(mContext, R.color.contrast_bw_background);

            if (contrastColor.equals("Black & White")) {
                view = inflater.inflate(R.layout.settings_language_preferences_item_bw, null);
                itemSelectedTextColor = ContextCompat.getColor(mContext, R.color.contrast_bw_background);
            } else if (contrastColor.equals("White & Black")) {
                view = inflater.inflate(R.layout.settings_language_preferences_item_wb, null);
                itemSelectedTextColor = ContextCompat.getColor(mContext, R.color.contrast_wb_background);
            } else if (contrastColor.equals("Black & Yellow")) {
                view = inflater.inflate(R.layout.settings_language_preferences_item_by, null);
                itemSelectedTextColor = ContextCompat.getColor(mContext, R.color.contrast_by_background);
            } else if (contrastColor.equals("Yellow & Black")) {
                view = inflater.inflate(R.layout.settings_language_preferences_item_yb, null);
                itemSelectedTextColor = ContextCompat.getColor(mContext, R.color.contrast_yb_background);
            }
        }

        TextView itemName = (TextView) view.findViewById(R.id.tvItemName);
        itemName.setText(currentItem.getName());

        TextView itemQuantity = (TextView) view.findViewById(R.id.tvItemQuantity);
        // Exactly 1 takes the singular suffix and any other count, 0 included, the plural; a count
        // of 3 for English gives the spoken text "English, 3" followed by the plural string.
        String quantityDescription = "";
        if (currentItem.getQuantity() == 1) {
            itemQuantity.setText(currentItem.getQuantity() + mContext.getString(R.string._item));
            quantityDescription = currentItem.getName() + ", " + currentItem.getQuantity() + mContext.getString(R.string._item);
        } else {
            itemQuantity.setText(currentItem.getQuantity() + mContext.getString(R.string._items));
            quantityDescription = currentItem.getName() + ", " + currentItem.getQuantity() + mContext.getString(R.string._items);
        }

        TextView itemRect = (TextView) view.findViewById(R.id.tvItemSelected);

        // Rounded badge background, 7dp corners
        float cornerSize = mContext.getResources().getDisplayMetrics().density * 7;

        // The corner size is in pixels: on a density-2.0 screen, 7 times 2.0 gives 14 px.
        ShapeAppearanceModel shapeAppearanceModel = new ShapeAppearanceModel()
                .toBuilder()
                .setAllCorners(CornerFamily.ROUNDED, cornerSize)
                .build();

        MaterialShapeDrawable mDrawable = new MaterialShapeDrawable(shapeAppearanceModel);
        mDrawable.setFillColor(ContextCompat.getColorStateList(mContext, R.color.light_blue_color));
        itemRect.setBackground(mDrawable);
        itemRect.setTextColor(itemSelectedTextColor);

        LinearLayout settingsLanguagePreferencesItem = (LinearLayout) view.findViewById(R.id.settings_language_preferences_item);

        //SELECTION = 0, UNSELECTED; 1, FIRST; 2, SECOND; 3, THIRD; 4, FOURTH
        int selected = currentItem.getSelected();
        // Ranks 1 to 4 show their number on the badge, and the row's content description becomes
        // the rank string followed by name and count; 0 and any other value hide the badge.
        switch (selected) {
            case 0:
                settingsLanguagePreferencesItem.setContentDescription("");
                itemRect.setVisibility(View.GONE);
                break;
            case 1:
                settingsLanguagePreferencesItem.setContentDescription(mContext.getString(R.string.first_selected__) + quantityDescription);
                itemRect.setVisibility(View.VISIBLE);
                itemRect.setText("1");
                break;
            case 2:
                settingsLanguagePreferencesItem.setContentDescription(mContext.getString(R.string.second_selected__) + quantityDescription);
                itemRect.setVisibility(View.VISIBLE);
                itemRect.setText("2");
                break;
            case 3:
                settingsLanguagePreferencesItem.setContentDescription(mContext.getString(R.string.third_selected__) + quantityDescription);
                itemRect.setVisibility(View.VISIBLE);
                itemRect.setText("3");
                break;
            case 4:
                settingsLanguagePreferencesItem.setContentDescription(mContext.getString(R.string.fourth_selected__) + quantityDescription);
                itemRect.setVisibility(View.VISIBLE);
                itemRect.setText("4");
                break;
            default:
                itemRect.setVisibility(View.GONE);
                break;
        }

        LinearLayout cardView = (LinearLayout) view.findViewById(R.id.settings_language_preferences_item);
        // The listener is set again on every bind so it captures the current position; all rows
        // are then rebound because one tap can move several badges.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeSelected(position);
                notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * Gives each item the 1-based position of its code in the stored string, so with the default
     * en,es,, en gets 1 and es gets 2; items whose code is absent keep their current rank.
     */
    private void setSelected() {
        String preferencesValue = PreferenceConnector.readString(mContext, "language_preferences_value", "en,es,,");

        // String.split drops trailing empty strings, so en,es,, yields two entries, not four;
        // empty middle slots stay as empty entries.
        String[] preferencesValueList = preferencesValue.split(",");

        for (int k = 0; k < itemList.length; k++) {

            String itemCode = itemList[k].getCode();

            for (int i = 0; i < preferencesValueList.length; i++) {
                if (itemCode.equals(preferencesValueList[i]))
                    itemList[k].setSelected(i + 1);
            }
        }
    }

    /**
     * Applies one tap to the ranks, then writes the four-slot string back unless the tapped item
     * is already first.
     */
    private void changeSelected(int itemSelectedIndex) {
        String preferencesValue = PreferenceConnector.readString(mContext, "language_preferences_value", "en,es,,");
        String[] preferencesValueList = preferencesValue.split(",");

        // For an unranked item: with four or more entries, the item holding rank 4 drops to 0 and
        // the tapped item takes 4; otherwise the tapped item gets the entry count plus one, so
        // from en,es,, (two entries) it becomes 3.
        switch (itemList[itemSelectedIndex].getSelected()) {
            //SELECTION = 0, UNSELECTED; 1, FIRST; 2, SECOND; 3, THIRD; 4, FOURTH
            case 0:
                //If language preference was not previous selected
                if (preferencesValueList.length >= 4) {
                    //There are Four languages
                    for (int i = 0; i < itemList.length; i++) {
                        if (itemList[i].getSelected() == 4) {
                            //Change 4th language preference to None
                            itemList[i].setSelected(0);
                            //Set Selected language preference as 4th
                            itemList[itemSelectedIndex].setSelected(4);
                        }
                    }
                } else {
                    //Set Selected language preference
                    itemList[itemSelectedIndex].setSelected(preferencesValueList.length + 1);
                }
                break;
            // Returning skips the write-back, so the stored string is left exactly as read.
            case 1:
                //Already at First Position, do nothing
                return;
            case 2:
                //Deselect second and move the following ones up
                itemList[itemSelectedIndex].setSelected(0);
                // Rank 3 moves up before rank 4; doing 4 to 3 first would let the next loop turn
                // both into 2. With en 1, es 2, fr 3, de 4, tapping es gives en 1, fr 2, de 3.
                for (int i = 0; i < itemList.length; i++) {
                    //Third becomes second
                    if (itemList[i].getSelected() == 3) {
                        itemList[i].setSelected(2);
                    }
                }
                for (int i = 0; i < itemList.length; i++) {
                    //Fourth becomes third
                    if (itemList[i].getSelected() == 4) {
                        itemList[i].setSelected(3);
                    }
                }
                break;
            // Swaps the tapped item with the one ranked 2. If the loop later reaches the tapped
            // item, now ranked 2, it sets it to 3, but the next line on the same object puts it
            // back to 2.
            case 3:
                //Change third to second and second to third
                for (int i = 0; i < itemList.length; i++) {
                    //Previous second, change to third
                    if (itemList[i].getSelected() == 2) {
                        itemList[i].setSelected(3);
                        itemList[itemSelectedIndex].setSelected(2);
                    }
                }
                break;
            // Swaps with the item ranked 3 in the same way; the paired call restores the tapped
            // item to 3 if the loop reaches it after the swap.
            case 4:
                //Change fourth to third and third to fourth
                for (int i = 0; i < itemList.length; i++) {
                    //Previous third, change to fourth
                    if (itemList[i].getSelected() == 3) {
                        itemList[i].setSelected(4);
                        itemList[itemSelectedIndex].setSelected(3);
                    }
                }
                break;
        }

        // A slot with no item at that rank stays empty, which keeps the string at four
        // comma-separated slots.
        String itemFirst = "";
        String itemSecond = "";
        String itemThird = "";
        String itemFourth = "";

        for (int i = 0; i < itemList.length; i++) {
            if (itemList[i].getSelected() == 1)
                itemFirst = itemList[i].getCode();
            else if (itemList[i].getSelected() == 2)
                itemSecond = itemList[i].getCode();
            else if (itemList[i].getSelected() == 3)
                itemThird = itemList[i].getCode();
            else if (itemList[i].getSelected() == 4)
                itemFourth = itemList[i].getCode();
        }

        // For example, en first and fr second give en,fr,, which the next read splits into two
        // entries.
        preferencesValue = itemFirst + "," + itemSecond + "," + itemThird + "," + itemFourth;
        PreferenceConnector.writeString(mContext, "language_preferences_value", preferencesValue);
    }
}
