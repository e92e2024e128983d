/*
 * Builds a custom-query input form inside a caller-supplied ViewGroup and later reads back what
 * the user entered. setQuery clears the container, adds a date row chosen by the query's date
 * option, then adds one row per keyword type, keeping a value provider for each row. Subclasses
 * build the rows through the generate methods; each returns the row view plus the widgets its
 * provider reads. getEnteredData walks those providers and returns keyword values as strings keyed
 * by keyword id, together with the from and to dates, so setQuery must run first for anything to
 * be collected.
 */
package com.dalmetec.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalmetec.android.types.OnBaseCustomQueryFull;
import com.dalmetec.android.types.OnBaseKeywordType;
import com.dalmetec.android.types.Tuple;
import com.dalmetec.android.valueproviders.DateValueProvider;
import com.dalmetec.android.valueproviders.DatetimeValueProvider;
import com.dalmetec.android.valueproviders.IntegerValueProvider;
import com.dalmetec.android.valueproviders.StringValueProvider;
import com.dalmetec.android.valueproviders.ValueProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class CustomQueryManager<T extends ViewGroup> {
	/**
	 * Formats used by getEnteredData to turn DATE and DATETIME keyword values into text; Locale.US
	 * keeps the digits ASCII whatever the device locale.
	 */
	protected final static DateFormat CQ_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	protected final static DateFormat CQ_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	
	/**
	 * Container every form row is added to; setQuery empties it before building a new form.
	 */
	private final T list;
	
	protected final Context context;
	protected final LayoutInflater inflater;
	
	private OnBaseCustomQueryFull cq;

	/**
	 * First is the from date (or the only date for a single-date query); second is the to date,
	 * and is null for a single date. The whole pair is null when the date option matches neither
	 * case.
	 */
	protected Tuple.Pair<DateValueProvider, DateValueProvider> dates;
	/**
	 * Maps keyword id to the provider of its row; keyword types that hit the default case get no
	 * entry.
	 */
	protected Map<Long, ValueProvider> keyValues;
	
	public CustomQueryManager(Context context, T list) {
		this.context = context;
		this.list = list;
		// Kept for subclasses that inflate row layouts in their generate methods.
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Precondition: cq is non-null and has non-null date options and keyword types, which
	 * checkDisplayable tests, because both add methods dereference them. Views are removed first
	 * so rows of an earlier query do not remain, and the date row is added before the keyword rows
	 * so it comes first in the container.
	 */
	public void setQuery(OnBaseCustomQueryFull cq) {
		this.cq = cq;
		
		this.list.removeAllViews();
		this.dates = addDateRange();
		this.keyValues = addKeywordFormItems();
	}
	
	private Tuple.Pair<DateValueProvider, DateValueProvider> addDateRange() {
		// The match is exact and case-sensitive; for example "todate" would fall through and
		// return null.
		if (cq.getDateOptions().compareTo("ToFromDate") == 0) {
			// date range
			Date initialFromDate = null;
			Date initialToDate = null;

			// Date is mutable, so the provider gets a clone; changing the picked date then leaves
			// the query's own date untouched.
			if (cq.getFromDate() != null) {
				initialFromDate = (Date) cq.getFromDate().clone();
			}

			if (cq.getToDate() != null) {
				initialToDate = (Date) cq.getToDate().clone();
			}

			Tuple.Triple<View, Button, Button> dateRangeItems = this.generateDateRange("");

			View dateRangeRow = dateRangeItems.first;
			Button fromDate = dateRangeItems.second;
			Button toDate = dateRangeItems.third;

			DateValueProvider fromProvider = new DateValueProvider(fromDate, initialFromDate, this.context);
			DateValueProvider toProvider = new DateValueProvider(toDate, initialToDate, this.context);

			this.list.addView(dateRangeRow);
			return new Tuple.Pair<DateValueProvider, DateValueProvider>(fromProvider, toProvider);
		}

		// A single-date query seeds its picker from the query's from date; the query's to date is
		// ignored.
		if (this.cq.getDateOptions().compareTo("SingleDate") == 0) {
			// single date
			Date d = null;
			if (this.cq.getFromDate() != null) {
				d = (Date) this.cq.getFromDate().clone();
			}

			Tuple.Pair<View, Button> dateItems = this.generateDate("");
			View dateRow = dateItems.first;
			Button date = dateItems.second;
			DateValueProvider provider = new DateValueProvider(date, d, this.context);

			this.list.addView(dateRow);
			return new Tuple.Pair<DateValueProvider, DateValueProvider>(provider, null);
		}

		// Any other option, such as "NoDate", adds no row, so getEnteredData reports both dates as
		// null.
		return null;
	}
	
	/**
	 * Returns false when there is nothing to show. For example, "NoDate" with zero keyword types
	 * gives false, while "NoDate" with one keyword type, or any other option with none, gives
	 * true.
	 */
	public static boolean checkDisplayable(OnBaseCustomQueryFull cq) {
		if (cq == null)
			return false;

		if (cq.getDateOptions() == null || cq.getKeywordTypes() == null)
			return false;

		if (cq.getDateOptions().compareTo("NoDate") == 0 && cq.getKeywordTypes().length <= 0)
			return false;

		return true;
	}
	
	private Map<Long, ValueProvider> addKeywordFormItems() {
		Map<Long, ValueProvider> keywordForms = new HashMap<Long, ValueProvider>(this.cq.getKeywordTypes().length);
		
		for (OnBaseKeywordType kt : this.cq.getKeywordTypes())
		{
			View keywordRow;
			ValueProvider provider;
			
			// FLOAT, CURRENCY and SPECIFIC_CURRENCY share the float field and a string provider.
			// Both integer widths use IntegerValueProvider. DATE and DATETIME rows start with no
			// initial value.
			switch(kt.getType())
			{
			case ALPHA:
				{
					Tuple.Pair<View, EditText> keywordItems = this.generateAlpha(kt.getName(), kt.getMaximumLength());
					keywordRow = keywordItems.first;
					provider = new StringValueProvider(keywordItems.second);
				}
				break;

			case FLOAT:
			case CURRENCY:
			case SPECIFIC_CURRENCY:
				{
					Tuple.Pair<View, EditText> keywordItems = this.generateFloat(kt.getName(), kt.getMaximumLength());
					keywordRow = keywordItems.first;
					provider = new StringValueProvider(keywordItems.second);
				}
				break;

			case INTEGER20: {
					Tuple.Pair<View, EditText> keywordItems = this.generateInteger20(kt.getName());
					keywordRow = keywordItems.first;
					provider = new IntegerValueProvider(keywordItems.second);
				}
				break;

			case INTEGER9: {
					Tuple.Pair<View, EditText> keywordItems = this.generateInteger9(kt.getName());
					keywordRow = keywordItems.first;
					provider = new IntegerValueProvider(keywordItems.second);
				}
				break;
			
			case DATE: {
					Tuple.Pair<View, Button> keywordItems = this.generateDate(kt.getName());
					keywordRow = keywordItems.first;
					provider = new DateValueProvider(keywordItems.second, null, this.context);
				}
				break;

			case DATETIME: {
					Tuple.Triple<View, Button, Button> keywordItems = this.generateDateTime(kt.getName());
					keywordRow = keywordItems.first;
					Button fromDate = keywordItems.second;
					Button fromTime = keywordItems.third;
					provider = new DatetimeValueProvider(fromDate, fromTime, null, this.context);
				}
				break;
			
			default:
				// unknown keyword type; skip it
				Utility.writeVerbose("I have no idea how this got here.");
				// continue skips both adding a row and adding a map entry for this keyword.
				continue;
			}
			
			this.list.addView(keywordRow);
			// If two keyword types share an id, both rows stay in the container but the later
			// provider replaces the earlier one in the map.
			keywordForms.put(kt.getId(), provider);
		}
		
		return keywordForms;
	}
	
	/**
	 * Each generator returns the row view first and the widgets a provider reads after it; the
	 * base class adds the row to the container itself.
	 */
	protected abstract Tuple.Pair<View, Button> generateDate(String title);
	protected abstract Tuple.Triple<View, Button, Button> generateDateTime(String title);
	protected abstract Tuple.Triple<View, Button, Button> generateDateRange(String title);
	protected abstract Tuple.Pair<View, EditText> generateFloat(String title, int maxLength);
	protected abstract Tuple.Pair<View, EditText> generateAlpha(String title, int maxLength);
	protected abstract Tuple.Pair<View, EditText> generateInteger9(String title);
	protected abstract Tuple.Pair<View, EditText> generateInteger20(String title);

	/**
	 * Keywords whose provider yields null are left out of the map. For example, a
	 * DatetimeValueProvider value becomes a "yyyy-MM-dd HH:mm:ss" string, while an
	 * IntegerValueProvider value goes through toString.
	 */
	public Tuple.Triple<Map<Long,String>, Date, Date> getEnteredData() {
		Map<Long, String> keywordTypes = new HashMap<Long, String>();
		if (this.keyValues != null) {
			for (Map.Entry<Long, ValueProvider> me : this.keyValues.entrySet()) {

				Object val = me.getValue().getValue();

				if (val != null) {
					long keywordId = me.getKey();

					Class<?> providerType = me.getValue().getClass();

					String s;
					// The comparison is on the exact class, so a subclass of either date provider
					// would fall through to toString.
					if (providerType == DateValueProvider.class) {
						s = CQ_DATE.format((Date)val);
					}
					else if (providerType == DatetimeValueProvider.class) {
						s = CQ_DATETIME.format((Date)val);
					}
					else {
						s = val.toString();
					}

					keywordTypes.put(keywordId, s);
				}
			}
		}
		
		Date fromDate = null;
		Date toDate = null;
		if (this.dates != null) {
			if (this.dates.first != null) fromDate = (Date)this.dates.first.getValue();
			if (this.dates.second != null) toDate = (Date)this.dates.second.getValue();
		}

		return new Tuple.Triple<Map<Long,String>,Date,Date>(keywordTypes, fromDate, toDate);
	}
}
