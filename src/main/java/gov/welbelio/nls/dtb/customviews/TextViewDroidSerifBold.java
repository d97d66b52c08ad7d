/*
 * Text view that sets Roboto-Bold from TypefacesCache as its typeface in each of its three
 * constructors, so the bold font applies whether it is built in code or inflated from layout XML.
 */
package gov.welbelio.nls.dtb.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import gov.welbelio.nls.dtb.typeface.TypefacesCache;

public class TextViewDroidSerifBold extends AppCompatTextView {

	public TextViewDroidSerifBold(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	public TextViewDroidSerifBold(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}
	
	public TextViewDroidSerifBold(Context context)
	{
		super(context);

		init();

	}
	

	/**
	 * Runs after super so getContext() is available for the cache lookup.
	 */
	private void init()
	{
		Typeface droid_serif_bold_tf = TypefacesCache.get("Roboto-Bold.ttf", getContext());
		setTypeface(droid_serif_bold_tf);
	}
}
