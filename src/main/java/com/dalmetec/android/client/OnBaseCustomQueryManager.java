/*
 * Builds the form rows for a custom query from Android layouts and refills a built form from saved
 * query data. Each generate method inflates one row layout, sets its label, attaches input limits
 * where needed and returns the row with its input widgets for the caller to place. restoreFormData
 * walks the value providers held in the inherited keyValues and dates fields. It sets each
 * provider from the saved map, or blanks it when its key is absent.
 */
package com.dalmetec.android.client;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetec.android.CustomQueryManager;
import com.dalmetec.android.RegexInputFilter;
import com.dalmetec.android.types.Tuple.Pair;
import com.dalmetec.android.types.Tuple.Triple;
import com.dalmetec.android.valueproviders.DateValueProvider;
import com.dalmetec.android.valueproviders.DatetimeValueProvider;
import com.dalmetec.android.valueproviders.FloatValueProvider;
import com.dalmetec.android.valueproviders.IntegerValueProvider;
import com.dalmetec.android.valueproviders.StringValueProvider;
import com.dalmetec.android.valueproviders.ValueProvider;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * This class handles the data for performing a custom query and
 * rendering the options for UI to use.
 *
 */
public final class OnBaseCustomQueryManager extends CustomQueryManager<LinearLayout>
{
	public OnBaseCustomQueryManager(Context context, LinearLayout formItems)
	{
		super(context, formItems);
	}
	
	/**
	 * The title is not applied to this row. Returns the row with its from and to buttons, in that
	 * order.
	 */
	protected Triple<View, Button, Button> generateDateRange(String title) 
	{
		// The row is inflated with no parent, so the caller adds it to the form itself, and the
		// title argument is not used.
		View customQueryItem = inflater.inflate( R.layout.customqueryitem_daterange, null);
		Button startDate = (Button) customQueryItem.findViewById(R.id.customqueryitem_daterange_fromdate);
		Button endDate = (Button) customQueryItem.findViewById(R.id.customqueryitem_daterange_todate);
		return new Triple<View, Button, Button>(customQueryItem, startDate, endDate);
	}

	protected Pair<View, Button> generateDate(String title) 
	{
		View customQueryItem = inflater.inflate( R.layout.customqueryitem_kw_date, null);
		
		// Unlike the other generators, a null or empty title is skipped here, so the layout's own
		// label text stays in place.
		if ( title != null && title.length() > 0 )
			 ((TextView) customQueryItem.findViewById(R.id.text_name)).setText(title);
		
		Button button = (Button) customQueryItem.findViewById(R.id.customqueryitem_kw_date_button);
		return new Pair<View, Button>(customQueryItem, button);
	}

	protected Triple<View, Button, Button> generateDateTime(String title)
	{
		View customQueryItem = inflater.inflate( R.layout.customqueryitem_kw_datetime, null);
		((TextView)customQueryItem.findViewById(R.id.text_name)).setText(title);
		Button date = (Button) customQueryItem.findViewById(R.id.customqueryitem_kw_date_button);
		Button time = (Button) customQueryItem.findViewById(R.id.customqueryitem_kw_time_button);
		
		return new Triple<View, Button, Button>(customQueryItem, date, time);
	}

	protected Pair<View, EditText> generateAlpha(String title, int maxlength)
	{
		View customQueryItem = inflater.inflate( R.layout.customqueryitem_kw_alpha, null);
		((TextView) customQueryItem.findViewById(R.id.text_name)).setText(title);
		EditText text = (EditText) customQueryItem.findViewById(R.id.text_value);
		// The title is stored as the field's tag, so the input can later be identified by its
		// label.
		text.setTag(title);
		// This replaces any filters set in the layout. With maxlength 5, a sixth typed character
		// is refused.
		text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxlength) });
		return new Pair<View, EditText>(customQueryItem, text);
	}

	protected Pair<View, EditText> generateFloat(String title, int maxlength)
	{
		View customQueryItem = inflater.inflate( R.layout.customqueryitem_kw_float, null);
		((TextView) customQueryItem.findViewById(R.id.text_name)).setText(title);
		EditText text = (EditText) customQueryItem.findViewById(R.id.text_value);
		text.setTag(title);
		// Besides the length cap, the pattern accepts two shapes. The first is an optional minus,
		// digits, at most one comma or period, then more digits, such as -12.5, 3, or an empty
		// field. The second is the same number after an opening parenthesis, with an optional
		// closing one, such as (12.5) or (12.
		text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxlength),
                new RegexInputFilter("(?:^-?[0-9]*[,.]?[0-9]*$)|(?:^\\([0-9]*[,.]?[0-9]*\\)?$)")});
		return new Pair<View, EditText>(customQueryItem, text);
	}

	protected Pair<View, EditText> generateInteger9(String title)
	{
		// Unlike the alpha and float rows, no input filter is added in code here.
		View customQueryItem = inflater.inflate( R.layout.customqueryitem_kw_integer9, null);
		((TextView) customQueryItem.findViewById(R.id.text_name)).setText(title);
		EditText text = (EditText) customQueryItem.findViewById(R.id.text_value);
		text.setTag(title);
		return new Pair<View, EditText>(customQueryItem, text);
	}

	protected Pair<View, EditText> generateInteger20(String title) 
	{
		// As with the nine-digit row, no input filter is added in code here.
		View customQueryItem = inflater.inflate( R.layout.customqueryitem_kw_integer20, null);
		((TextView) customQueryItem.findViewById(R.id.text_name)).setText(title);
		EditText text = (EditText) customQueryItem.findViewById(R.id.text_value);
		text.setTag(title);
		return new Pair<View, EditText>(customQueryItem, text);
	}

	/**
	 * customQueryData holds the saved keyword values by keyword id, followed by the range start
	 * and end dates. Its first element must not be null when keyValues is set, because it is read
	 * for every key.
	 */
	public void restoreFormData(Triple<Map<Long, String>, Date, Date> customQueryData) 
	{		
		// Restore the queryData
		Map<Long,String> queryData = customQueryData.first;

        // Each range button is set only when the dates pair exists and that side is present, and a
        // null saved date is passed on unchanged.
        if((dates != null) && (dates.first != null))
        {
            dates.first.setDate(customQueryData.second);
        }

        if((dates != null) && (dates.second != null))
        {
            dates.second.setDate(customQueryData.third);
        }

        if (keyValues != null)
        {
            Set<Long> keys = keyValues.keySet();

            for (Long key : keys)
            {
                // Saved values are strings, so the text providers take them directly, while the
                // date kinds first parse them with CQ_DATE or CQ_DATETIME.
                ValueProvider provider = keyValues.get(key);

                if (queryData.containsKey(key)) {
                    // The checks run in order and the first matching type wins, so a provider of
                    // none of these types is left unchanged.
                    if (provider instanceof FloatValueProvider) {
                        ((FloatValueProvider) provider).setText(queryData.get(key));
                    } else if (provider instanceof IntegerValueProvider) {
                        ((IntegerValueProvider) provider).setText(queryData.get(key));
                    } else if (provider instanceof StringValueProvider)
                    {
                        ((StringValueProvider) provider).setText(queryData.get(key));
                    }
                    else if (provider instanceof DateValueProvider) {
                        // A value that fails to parse only prints the stack trace. That provider
                        // keeps whatever date it already had, and the loop moves on to the next
                        // key.
                        try {
                            ((DateValueProvider) provider).setDate(CQ_DATE.parse(queryData.get(key)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else if (provider instanceof DatetimeValueProvider) {
                        try {
                            ((DatetimeValueProvider) provider).setDate(CQ_DATETIME.parse(queryData.get(key)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A key missing from the saved data clears its field, so values from an
                    // earlier query are not carried over.
                    if (provider instanceof FloatValueProvider) {
                        ((FloatValueProvider) provider).setText(null);
                    } else if (provider instanceof IntegerValueProvider) {
                        ((IntegerValueProvider) provider).setText(null);
                    } else if (provider instanceof StringValueProvider) {
                        ((StringValueProvider) provider).setText(null);
                    } else if (provider instanceof DateValueProvider) {
                        ((DateValueProvider) provider).setDate(null);
                    } else if (provider instanceof DatetimeValueProvider) {
                        ((DatetimeValueProvider) provider).setDate(null);
                    }
                }
            }
        }
	}
}
