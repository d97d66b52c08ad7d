package gov.welbelio.nls.dtb.customviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup menu of action items, each an icon with its title. Orientation 0 lays the items in a
 * row and 1 in a column. Picking an item closes the popup and passes its position and action id to
 * the listener; an item added as disabled shows greyed and does nothing.
 */
public class QuickAction {

    private final Context mContext;
    private final LinearLayout mTrack;
    private final PopupWindow mWindow;
    private OnActionItemClickListener mItemClickListener;

    public QuickAction(Context context, int orientation) {
        mContext = context;
        mTrack = new LinearLayout(context);
        // LinearLayout.HORIZONTAL is 0 and VERTICAL is 1, the same values as orientation.
        mTrack.setOrientation(orientation);
        mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // With a background, a touch outside the popup closes it.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void addActionItem(ActionItem action) {
        addActionItem(action, false);
    }

    public void addActionItem(final ActionItem action, boolean disabled) {
        final int pos = mTrack.getChildCount();
        TextView item = new TextView(mContext);
        item.setText(action.title);
        item.setTextColor(disabled ? Color.GRAY : Color.BLACK);
        item.setCompoundDrawablesWithIntrinsicBounds(action.icon, null, null, null);
        item.setCompoundDrawablePadding(16);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(24, 16, 24, 16);
        item.setEnabled(!disabled);
        if (!disabled) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(QuickAction.this, pos, action.actionId);
                    }
                }
            });
        }
        mTrack.addView(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Shows the popup below the anchor, or in the middle of the activity's window when there is no
     * anchor.
     */
    public void show(View anchor) {
        if (anchor != null) {
            mWindow.showAsDropDown(anchor);
        } else {
            mWindow.showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    public interface OnActionItemClickListener {
        public void onItemClick(QuickAction quickAction, int pos, int actionId);
    }
}
