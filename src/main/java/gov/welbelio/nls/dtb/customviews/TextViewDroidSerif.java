/*
 * Text view that sets Roboto-Regular from TypefacesCache as its typeface in each of its three
 * constructors, so the font applies whether it is built in code or inflated from layout XML.
 */
package gov.welbelio.nls.dtb.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import gov.welbelio.nls.dtb.typeface.TypefacesCache;

public class TextViewDroidSerif extends AppCompatTextView {

	public TextViewDroidSerif(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	public TextViewDroidSerif(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}
	
	public TextViewDroidSerif(Context context)
	{
		super(context);

		init();
	}
	
	/**
	 * Runs after super so getContext() is available for the cache lookup.
	 */
	private void init()
	{
		Typeface droid_serif_tf = TypefacesCache.get("Roboto-Regular.ttf", getContext());
		setTypeface(droid_serif_tf);
	}
}
