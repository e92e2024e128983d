/*
 * Builds and manages a scrolling form of keyword entry rows for one document type, inflating a row
 * per keyword type into the supplied LinearLayout and binding each row to a value provider that
 * reads and writes its contents. setKeywordGroups discards any earlier form and lays out a
 * document type header, a document date row set to the current time, then each group's keyword
 * rows, wrapping multi-instance groups in a collapsible header and a footer. Touch, editor-action
 * and focus listeners share the _getAutofillValues flag, so leaving the primary keyword or a
 * keyword with an autofill set after a touch, Done or Next asks the autofill listener for values.
 * saveEnteredKeywordValues, getMikgHeaderViewStates and restoreKeywordValues copy entered text and
 * header expansion onto the keyword objects and back after a rebuild. The text watcher has to be
 * set before setKeywordGroups, because the row builders for keyword types call it.
 */
package com.dalmetec.android.client;

import android.content.Context;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetec.android.LocalizedLengthFilter;
import com.dalmetec.android.Utility;
import com.dalmetec.android.types.OnBaseDocType;
import com.dalmetec.android.types.OnBaseKeywordType;
import com.dalmetec.android.types.OnBaseKeywordTypeGroup;
import com.dalmetec.android.types.OnBaseMaskFilter;
import com.dalmetec.android.types.Tuple;
import com.dalmetec.android.valueproviders.DateValueProvider;
import com.dalmetec.android.valueproviders.DatetimeValueProvider;
import com.dalmetec.android.valueproviders.IntegerValueProvider;
import com.dalmetec.android.valueproviders.StringValueProvider;
import com.dalmetec.android.valueproviders.ValueProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Entered text lives in each keyword's value provider while the form is shown, and in the
 * keyword's own value only after saveEnteredKeywordValues copies it there.
 */
public class OnBaseUploadManager
{
	// Class-level objects and various useful information.
	protected final Context _context;
	protected final LayoutInflater _inflater;
	/**
	 * Every header, row and footer is appended here in build order, and clearKeywords empties it.
	 */
	protected LinearLayout _linearLayout;
	/**
	 * Passed to LocalizedLengthFilter on alpha rows together with the keyword's maximum length.
	 */
	private Pattern _singleByteRegex;

	// Document type-related objects
	protected OnBaseDocType _docType;
	/**
	 * Bound to no keyword type and reachable only through getDocDate and setDocDate; null until
	 * addKeywordGroupViews runs and again after clearKeywords.
	 */
	protected DateValueProvider _docDateProvider;
	protected List<OnBaseKeywordTypeGroup> _keywordTypeGroups;

	// Multi-Instance Keyword Group header controls and expansion status
	private class OnBaseMIKGHeader
	{
		/**
		 * _keywordViews are the tinted rows of one multi-instance group, shown or hidden together
		 * by setHeaderState, and _expanded records which of the two states is current.
		 */
		private View _headerView;
		private List<View> _keywordViews;
		private boolean _expanded;
		public OnBaseMIKGHeader(View headerView, List<View> keywordViews, boolean isExpanded)
		{
			_headerView = headerView;
			_keywordViews = keywordViews;
			_expanded = isExpanded;
		}
		public View getHeaderView()
		{
			return _headerView;
		}
		public void setHeaderView(View header)
		{
			_headerView = header;
		}
		public boolean isExpanded()
		{
			return _expanded;
		}
		public void setExpanded(boolean expanded)
		{
			_expanded = expanded;
		}
		public List<View> getKeywordViews()
		{
			return _keywordViews;
		}
		public void setKeywordViews(List<View> keywordViews)
		{
			_keywordViews = keywordViews;
		}
	}
	/**
	 * Holds one entry per multi-instance group in layout order, so a saved state array lines up by
	 * position only with a rebuild from the same groups in the same order.
	 */
	protected List<OnBaseMIKGHeader> _mikgHeaders;

	public OnBaseUploadManager(Context context, LinearLayout layout, Pattern singleByteRegex)
	{
		_context = context;
		_linearLayout = layout;
		// The inflater is fetched once and reused for every row this instance builds.
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_singleByteRegex = singleByteRegex;
	}

	/**
	 * clearKeywords sets _docType and _keywordTypeGroups to null, so the new values must be
	 * assigned after it and before addKeywordGroupViews reads them.
	 */
	public void setKeywordGroups(OnBaseDocType docType, List<OnBaseKeywordTypeGroup> keywordGroups)
	{
		clearKeywords();
		_docType = docType;
		_keywordTypeGroups = keywordGroups;
		addKeywordGroupViews();
	}

	public void clearKeywords()
	{
		_docType = null;
		_docDateProvider = null;
		// Runs while _keywordTypeGroups still points at the old groups; once the field is set to
		// null below, those keywords could no longer be reached.
		removeAllValueProviders();
		_keywordTypeGroups = null;
		_linearLayout.removeAllViews();
	}

	/**
	 * Sets the provider of every keyword in the current groups to null, so those keyword objects
	 * stop holding providers bound to rows that are about to be removed.
	 */
	protected void removeAllValueProviders()
	{
		if(_keywordTypeGroups != null)
			for(OnBaseKeywordTypeGroup group : _keywordTypeGroups)
				for(OnBaseKeywordType keyword : group.getKeywordTypes())
					keyword.setValueProvider(null);
	}

	protected static final DateFormat DATE = new SimpleDateFormat("yyyy-MM-dd");
	protected static final DateFormat DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Group type value compared with group.getType() both here and in addKeywordTypeViews to
	 * decide whether a group gets a collapsible header.
	 */
	protected static final int MIKG_TYPE = 2;

	/**
	 * Needs _docType set, since its name heads the form; with no groups the form holds only that
	 * header and the document date row.
	 */
	protected void addKeywordGroupViews()
	{
		// Expanded state of Multi-Instance Keyword Groups will be saved across lifecycle events.
		_mikgHeaders = new ArrayList<OnBaseMIKGHeader>();

		// Document type header
		TextView docTypeHeader = (TextView)_inflater.inflate(R.layout.listitem_standard, null);
		docTypeHeader.setText(_docType.getName());
		_linearLayout.addView(docTypeHeader);

		// Document date field - this can be selected by the user and as such needs to be hardcoded.
		Tuple.Pair<View, Button> documentDate = generateDate(_context.getString(R.string.str_mob_document_date));
		View documentDateView = documentDate.first;
		_docDateProvider = new DateValueProvider(documentDate.second, null, _context);
		// Starts at the current time; setDocDate can replace it afterwards.
		_docDateProvider.setDate(Calendar.getInstance().getTime());
		_linearLayout.addView(documentDateView);

		// Loop through all keyword groups and keywords, and create the necessary views.
		if(_keywordTypeGroups != null)
		{
			for(OnBaseKeywordTypeGroup group : _keywordTypeGroups)
			{
				// Add a keyword group header if this is a MIKG
				if(group.getType() == MIKG_TYPE)
				{
					// Create the header
					View mikgHeader = _inflater.inflate(R.layout.listitem_upload_keywordgroup_header, null);
					TextView headerText = (TextView)mikgHeader.findViewById(R.id.listitem_expandable_title);
					headerText.setText(group.getName());
					ImageView expander = (ImageView)mikgHeader.findViewById(R.id.listitem_expandable_expander);
					// The down arrow matches the expanded state the header info is created with
					// just below.
					expander.setImageResource(R.drawable.upload_expander_downarrow);
					_linearLayout.addView(mikgHeader);

					// If it is a MIKG, save off the view and add an onClick listener.
					ArrayList<View> keywordViews = new ArrayList<View>();
					// The group's rows are appended to the layout here, so they land between this
					// header and the footer added after them.
					addKeywordTypeViews(group, keywordViews);
					final OnBaseMIKGHeader mikgHeaderInfo = new OnBaseMIKGHeader(mikgHeader, keywordViews, true);
					_mikgHeaders.add(mikgHeaderInfo);
					mikgHeader.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Each click flips the state recorded for this group and redraws the
							// arrow and row visibility to match.
							setHeaderState(mikgHeaderInfo, !mikgHeaderInfo.isExpanded());
						}
					});

					// MIKG Footers
					View mikgFooter = _inflater.inflate(R.layout.listitem_upload_keywordgroup_footer, null);
					_linearLayout.addView(mikgFooter);
				}
				else
					addKeywordTypeViews(group, null);
			}
		}
	}

	/**
	 * Chooses a row builder and value provider from each keyword's type, applies masking and
	 * defaults, then wires listeners; when keywordViews is given for a multi-instance group the
	 * rows are tinted and collected into it.
	 */
	protected void addKeywordTypeViews(OnBaseKeywordTypeGroup group, ArrayList<View> keywordViews)
	{
		boolean isMIKG = group.getType() == MIKG_TYPE;

		for(final OnBaseKeywordType keywordType : group.getKeywordTypes())
		{
			View keywordTypeView = null;
			ValueProvider valueProvider = null;

			// Add the corresponding keyword type XML to the linear layout
			switch(keywordType.getType())
			{
				case ALPHA:
				{
					Tuple.Pair<View, EditText> keywordTypeAlpha = generateAlpha(keywordType);
					keywordTypeView = keywordTypeAlpha.first;
					EditText editText = keywordTypeAlpha.second;
					editText.setOnTouchListener(new OnKeywordTouchListener());
					// Masking runs before the default value, so any default is written into a
					// field that already holds the mask's static text and filter.
					valueProvider = new StringValueProvider(keywordTypeAlpha.second);

					// Apply masking to the keyword, if necessary
					if(keywordType.isMasked())
						setMasking(keywordType, editText);
					if(!Utility.isNullOrEmpty(keywordType.getDefaultValue()))
						valueProvider.setText(keywordType.getDefaultValue());
					break;
				}
				case FLOAT:
				{
					Tuple.Pair<View, EditText> keywordTypeFloat = generateFloat(keywordType);
					keywordTypeView = keywordTypeFloat.first;
					keywordTypeFloat.second.setOnTouchListener(new OnKeywordTouchListener());
					valueProvider = new StringValueProvider(keywordTypeFloat.second);
					if(!Utility.isNullOrEmpty(keywordType.getDefaultValue()))
						valueProvider.setText(keywordType.getDefaultValue());
					break;
				}
				case INTEGER20:
				{
					EditText keywordTypeEditText;
					// Masked integers reuse the alpha row with a StringValueProvider, since
					// setMasking replaces its filters; unmasked ones use the integer layout and an
					// IntegerValueProvider.
					if(keywordType.isMasked())
					{
						Tuple.Pair<View, EditText> keywordTypeAlpha = generateAlpha(keywordType);
						setMasking(keywordType, keywordTypeAlpha.second);
						valueProvider = new StringValueProvider(keywordTypeAlpha.second);
						keywordTypeView = keywordTypeAlpha.first;
						keywordTypeEditText = keywordTypeAlpha.second;
					}
					else
					{
						Tuple.Pair<View, EditText> keywordTypeInteger20 = generateInteger20(keywordType);
						valueProvider = new IntegerValueProvider(keywordTypeInteger20.second);
						keywordTypeView = keywordTypeInteger20.first;
						keywordTypeEditText = keywordTypeInteger20.second;
					}

					if(!Utility.isNullOrEmpty(keywordType.getDefaultValue()))
						valueProvider.setText(keywordType.getDefaultValue());
					keywordTypeEditText.setOnTouchListener(new OnKeywordTouchListener());
					break;
				}
				case INTEGER9:
				{
					// Same choice as the 20-digit case: the mask forces an alpha row with a string
					// provider.
					EditText keywordTypeEditText;
					if(keywordType.isMasked())
					{
						Tuple.Pair<View, EditText> keywordTypeAlpha = generateAlpha(keywordType);
						setMasking(keywordType, keywordTypeAlpha.second);
						valueProvider = new StringValueProvider(keywordTypeAlpha.second);
						keywordTypeView = keywordTypeAlpha.first;
						keywordTypeEditText = keywordTypeAlpha.second;
					}
					else
					{
						Tuple.Pair<View, EditText> keywordTypeInteger9 = generateInteger9(keywordType);
						valueProvider = new IntegerValueProvider(keywordTypeInteger9.second);
						keywordTypeView = keywordTypeInteger9.first;
						keywordTypeEditText = keywordTypeInteger9.second;
					}

					if(!Utility.isNullOrEmpty(keywordType.getDefaultValue()))
						valueProvider.setText(keywordType.getDefaultValue());
					keywordTypeEditText.setOnTouchListener(new OnKeywordTouchListener());
					break;
				}
				case CURRENCY:
				// Both currency kinds share one row layout and a plain string provider.
				case SPECIFIC_CURRENCY:
				{
					Tuple.Pair<View, EditText> keywordTypeCurrency = generateCurrency(keywordType);
					keywordTypeView = keywordTypeCurrency.first;
					keywordTypeCurrency.second.setOnTouchListener(new OnKeywordTouchListener());
					valueProvider = new StringValueProvider(keywordTypeCurrency.second);
					if(!Utility.isNullOrEmpty(keywordType.getDefaultValue()))
						valueProvider.setText(keywordType.getDefaultValue());
					break;
				}
				case DATE:
				{
					Tuple.Pair<View, Button> keywordTypeDate = generateDate(keywordType);
					keywordTypeView = keywordTypeDate.first;
					keywordTypeDate.second.setOnTouchListener(new OnKeywordTouchListener());
					valueProvider = new DateValueProvider(keywordTypeDate.second, null, _context);
					if(!Utility.isNullOrEmpty(keywordType.getDefaultValue()))
						((DateValueProvider)valueProvider).setDate(getDateForEpoch(keywordType.getDefaultValue()));
					break;
				}
				case DATETIME:
				{
					Tuple.Triple<View, Button, Button> keywordTypeDateTime = generateDateTime(keywordType);
					keywordTypeView = keywordTypeDateTime.first;
					keywordTypeDateTime.second.setOnTouchListener(new OnKeywordTouchListener());
					keywordTypeDateTime.third.setOnTouchListener(new OnKeywordTouchListener());
					// One provider reads and writes the date and the time buttons together.
					valueProvider = new DatetimeValueProvider(keywordTypeDateTime.second, keywordTypeDateTime.third, null, _context);
					if(!Utility.isNullOrEmpty(keywordType.getDefaultValue()))
						((DatetimeValueProvider) valueProvider).setDate(getDateForEpoch(keywordType.getDefaultValue()));
					break;
				}
				default:
				{
					// Neither view nor provider is set for an unknown type, so the check below
					// skips it and the keyword gets no row.
					Utility.writeVerbose("Error: Unknown keyword type: " + keywordType.getType());
					break;
				}
			}

			// If the keyword view and the value provider were both built, add them to the linear layout.
			if(keywordTypeView != null && valueProvider != null)
			{
				// findViewById returns null when the row has no view with this id, and then no
				// focus or editor-action listener is attached.
				EditText editText = ((EditText) keywordTypeView.findViewById(R.id.text_value));
				// Keywords that are not the document's primary keyword and have an autofill set id
				// of zero or less only report focus changes; the rest can also start an autofill
				// lookup.
				if(editText != null)
				{
					// Autofill may have a listener attached.
					if(keywordType.getId() != _docType.getPrimaryKeywordTypeId() && keywordType.getAutofillSetId() <= 0)
					{
						// The whole row, not just the EditText, is what the validation listener
						// receives.
						final View viewCopy = keywordTypeView;
						editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
						{
							@Override
							public void onFocusChange(View view, boolean hasFocus)
							{
								_listener.onFocusChange(viewCopy, hasFocus, keywordType);
							}
						});
					}
					else
					{
						// Done or Next on the keyboard arms the autofill flag; returning false
						// leaves the event unconsumed, so the keyboard's own action still runs.
						editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
						{
							@Override
							public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
							{
								if((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT))
									_getAutofillValues = true;
								return false;
							}
						});
						final View viewCopy = keywordTypeView;
						editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
						{
							@Override
							public void onFocusChange(View view, boolean hasFocus)
							{
								// A lookup runs only when focus leaves the field and a touch, Done
								// or Next armed the flag first.
								if(!hasFocus && _getAutofillValues)
								{
									EditText editText = (EditText) view;
									if(_autofillListener != null)
									{
										// The primary keyword looks up with the document type's
										// autofill set, while any other keyword uses its own set
										// id.
										long autofillSetId = keywordType.getId() == _docType.getPrimaryKeywordTypeId() ?
										                     _docType.getAutofillSetId() :
										                     keywordType.getAutofillSetId();
										_autofillListener.getAutofillValues(autofillSetId, editText.getText().toString());
									}
								}
								// Cleared on every focus change, gained or lost, so one touch or
								// key press arms at most one lookup.
								_getAutofillValues = false;
								_listener.onFocusChange(viewCopy, hasFocus, keywordType);
							}
						});
					}
				}

				// Tint and collect MIKG keyword views so the group header can show or hide them
				if(isMIKG && keywordViews != null)
				{
					// Only rows of multi-instance groups are tinted and collected for their
					// header's show and hide.
					keywordTypeView.setBackgroundColor(_context.getResources().getColor(R.color.listitem_background_tint));
					keywordViews.add(keywordTypeView);
				}

				// Storing provider and view on the keyword lets the save, restore and autofill
				// methods reach the field through the keyword alone.
				keywordType.setValueProvider(valueProvider);
				keywordType.setView(keywordTypeView);
				_linearLayout.addView(keywordTypeView);
			}
		}
	}

	/**
	 * Reads the string as epoch seconds and shifts it back by the default zone's offset; for
	 * "86400" in a zone at plus two hours, 86,400,000 ms minus 7,200,000 gives 79,200,000 ms. A
	 * non-numeric string makes Long.parseLong throw NumberFormatException, and null or empty
	 * yields null.
	 */
	private Date getDateForEpoch(String epoch)
	{
		Date date = null;

		if(!Utility.isNullOrEmpty(epoch))
		{
			TimeZone timezone = TimeZone.getDefault();
			int offset = timezone.getOffset(Long.parseLong(epoch) * 1000);
			date = new Date((Long.parseLong(epoch) * 1000) - offset);
		}

		return date;
	}

	/**
	 * Row for the document date only: it shows no required marker, registers no text watcher, and
	 * attaches its own touch listener.
	 */
	protected Tuple.Pair<View, Button> generateDate(String dateName)
	{
		// Inflate the layout
		View dateView = _inflater.inflate(R.layout.keyworditem_date, null);
		TextView name = (TextView) dateView.findViewById(R.id.text_name);
		Button button = (Button) dateView.findViewById(R.id.keyworditem_date_button);

		// Set the date name, if available.
		if(!Utility.isNullOrEmpty(dateName))
			name.setText(dateName);
		button.setOnTouchListener(new OnKeywordTouchListener());

		return new Tuple.Pair<View, Button>(dateView, button);
	}

	/**
	 * Keyword date row; the touch listener is attached by addKeywordTypeViews, and a visible
	 * required marker is shown when the keyword is required for archival.
	 */
	protected Tuple.Pair<View, Button> generateDate(OnBaseKeywordType keywordType)
	{
		// Inflate the layout
		View dateView = _inflater.inflate(R.layout.keyworditem_date, null);
		TextView name = (TextView) dateView.findViewById(R.id.text_name);
		Button button = (Button) dateView.findViewById(R.id.keyworditem_date_button);

		// Set the date name, if available.
		String keywordName = keywordType.getName();
		if(keywordName != null && keywordName.length() > 0)
			name.setText(keywordName);

		if(keywordType.isRequiredForArchival())
		{
			TextView required = (TextView) dateView.findViewById(R.id.text_required);
			required.setVisibility(View.VISIBLE);
		}

		// Registering with the text watcher is why it must be set before any keyword rows are
		// built.
		_textWatcher.setTextChangeListener(button, dateView, keywordType);

		return new Tuple.Pair<View, Button>(dateView, button);
	}

	protected Tuple.Triple<View, Button, Button> generateDateTime(OnBaseKeywordType keywordType)
	{
		View datetimeView = _inflater.inflate(R.layout.keyworditem_datetime, null);
		TextView name = (TextView) datetimeView.findViewById(R.id.text_name);
		Button dateButton = (Button) datetimeView.findViewById(R.id.keyworditem_date_button);
		Button timeButton = (Button) datetimeView.findViewById(R.id.keyworditem_time_button);
		name.setText(keywordType.getName());

		if(keywordType.isRequiredForArchival())
		{
			TextView required = (TextView) datetimeView.findViewById(R.id.text_required);
			required.setVisibility(View.VISIBLE);
		}

		//Both needed for Datetime
		_textWatcher.setTextChangeListener(dateButton, datetimeView, keywordType);
		// Date and time buttons each get a watcher, so a change to either part reaches the same
		// keyword.
		_textWatcher.setTextChangeListener(timeButton, datetimeView, keywordType);

		return new Tuple.Triple<View, Button, Button>(datetimeView, dateButton, timeButton);
	}

	protected Tuple.Pair<View, EditText> generateAlpha(OnBaseKeywordType keywordType)
	{
		View alphaView = _inflater.inflate(R.layout.keyworditem_alpha, null);
		TextView name = (TextView) alphaView.findViewById(R.id.text_name);
		name.setText(keywordType.getName());

		if(keywordType.isRequiredForArchival())
		{
			TextView required = (TextView) alphaView.findViewById(R.id.text_required);
			required.setVisibility(View.VISIBLE);
		}

		EditText editText = (EditText) alphaView.findViewById(R.id.text_value);
		editText.setTag(keywordType.getName());
		// The standard LengthFilter caps the character count, and LocalizedLengthFilter receives
		// the same maximum with the single-byte pattern.
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(keywordType.getMaximumLength()), new LocalizedLengthFilter(keywordType.getMaximumLength(), _singleByteRegex)});
		_textWatcher.setTextChangeListener(editText, alphaView, keywordType);

		return new Tuple.Pair<View, EditText>(alphaView, editText);
	}

	protected Tuple.Pair<View, EditText> generateFloat(OnBaseKeywordType keywordType)
	{
		View floatView = _inflater.inflate(R.layout.keyworditem_float, null);
		TextView name = (TextView) floatView.findViewById(R.id.text_name);
		name.setText(keywordType.getName());

		if(keywordType.isRequiredForArchival())
		{
			TextView required = (TextView) floatView.findViewById(R.id.text_required);
			required.setVisibility(View.VISIBLE);
		}

		EditText editText = (EditText) floatView.findViewById(R.id.text_value);
		editText.setTag(keywordType.getName());
		// Float fields are capped only by character count.
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(keywordType.getMaximumLength())});
		_textWatcher.setTextChangeListener(editText, floatView, keywordType);

		return new Tuple.Pair<View, EditText>(floatView, editText);
	}

	protected Tuple.Pair<View, EditText> generateCurrency(OnBaseKeywordType keywordType)
	{
		View currencyView = _inflater.inflate(R.layout.keyworditem_currency, null);
		TextView name = (TextView) currencyView.findViewById(R.id.text_name);
		name.setText(keywordType.getName());

		if(keywordType.isRequiredForArchival())
		{
			TextView required = (TextView) currencyView.findViewById(R.id.text_required);
			required.setVisibility(View.VISIBLE);
		}

		EditText editText = (EditText) currencyView.findViewById(R.id.text_value);
		editText.setTag(keywordType.getName());
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(keywordType.getMaximumLength())});
		_textWatcher.setTextChangeListener(editText, currencyView, keywordType);

		return new Tuple.Pair<View, EditText>(currencyView, editText);
	}

	protected Tuple.Pair<View, EditText> generateInteger9(OnBaseKeywordType keywordType)
	{
		View integer9View = _inflater.inflate(R.layout.keyworditem_integer9, null);
		TextView name = (TextView) integer9View.findViewById(R.id.text_name);
		name.setText(keywordType.getName());

		if(keywordType.isRequiredForArchival())
		{
			TextView required = (TextView) integer9View.findViewById(R.id.text_required);
			required.setVisibility(View.VISIBLE);
		}

		EditText editText = (EditText) integer9View.findViewById(R.id.text_value);
		editText.setTag(keywordType.getName());
		// Integer rows receive no length filter here.
		_textWatcher.setTextChangeListener(editText, integer9View, keywordType);

		return new Tuple.Pair<View, EditText>(integer9View, editText);
	}

	protected Tuple.Pair<View, EditText> generateInteger20(OnBaseKeywordType keywordType)
	{
		View integer20View = _inflater.inflate(R.layout.keyworditem_integer20, null);
		TextView name = (TextView) integer20View.findViewById(R.id.text_name);
		name.setText(keywordType.getName());

		if(keywordType.isRequiredForArchival())
		{
			TextView required = (TextView) integer20View.findViewById(R.id.text_required);
			required.setVisibility(View.VISIBLE);
		}

		EditText editText = (EditText) integer20View.findViewById(R.id.text_value);
		editText.setTag(keywordType.getName());
		_textWatcher.setTextChangeListener(editText, integer20View, keywordType);

		return new Tuple.Pair<View, EditText>(integer20View, editText);
	}

	/**
	 * Disables copy, paste and long press, writes the static mask text into the field, then
	 * installs the mask filter both as the field's only input filter and as a text watcher,
	 * replacing any filters set earlier.
	 */
	public void setMasking(OnBaseKeywordType keywordType, EditText editText)
	{
		OnBaseMaskFilter.disableCopyPasteOnField(editText);
		editText.setLongClickable(false);
		editText.setText(keywordType.getStaticString());
		OnBaseMaskFilter filter = new OnBaseMaskFilter();
		filter.init(editText, keywordType.getMask(), keywordType.getStaticString());
		editText.setFilters(new InputFilter[]{filter});
		editText.addTextChangedListener(filter);
	}

	/**
	 * Set by touches on keyword fields and by Done or Next, and read and cleared by the autofill
	 * focus listener.
	 */
	private boolean _getAutofillValues;

	private class OnKeywordTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			_getAutofillValues = true;
			// Returning false leaves the touch unconsumed, so focus and clicks proceed as usual.
			return false;
		}
	}

	/**
	 * Copies each field's text into its keyword; a masked field still showing only its static text
	 * is saved as an empty value. Keywords with no provider keep their old value.
	 */
	public void saveEnteredKeywordValues()
	{
		if(_keywordTypeGroups != null)
		{
			for(OnBaseKeywordTypeGroup group : _keywordTypeGroups)
			{
				for(OnBaseKeywordType keywordType : group.getKeywordTypes())
				{
					if(keywordType.getValueProvider() != null)
					{
						if(keywordType.isMasked() && keywordType.getValueProvider().getText().equals(keywordType.getStaticString()))
							keywordType.setValue("");
						else
							keywordType.setValue(keywordType.getValueProvider().getText());
					}
				}
			}
		}
	}

	/**
	 * Null before the first build; otherwise one flag per multi-instance group in layout order.
	 */
	public boolean[] getMikgHeaderViewStates()
	{
		if(_mikgHeaders == null)
			return null;

		boolean[] expandedStates = new boolean[_mikgHeaders.size()];
		for(int i = 0; i < _mikgHeaders.size(); ++i)
			expandedStates[i] = _mikgHeaders.get(i).isExpanded();
		return expandedStates;
	}

	/**
	 * Writes values back through each keyword's provider, so the form must already be rebuilt;
	 * masked keywords with an empty value get their static mask text back.
	 */
	public void restoreKeywordValues(boolean[] expandedStates)
	{
		if(_keywordTypeGroups != null)
		{
			for(OnBaseKeywordTypeGroup group : _keywordTypeGroups)
			{
				for(OnBaseKeywordType keywordType : group.getKeywordTypes())
				{
					if(keywordType.isMasked() && Utility.isNullOrEmpty(keywordType.getValue()))
						keywordType.getValueProvider().setText(keywordType.getStaticString());
					else
						keywordType.getValueProvider().setText(keywordType.getValue());
				}
			}

			// States are applied only when the array length matches the header count; otherwise
			// every header keeps the expanded state it was built with.
			if(expandedStates != null && _mikgHeaders != null && expandedStates.length == _mikgHeaders.size())
				for(int i = 0; i < _mikgHeaders.size(); ++i)
					setHeaderState(_mikgHeaders.get(i), expandedStates[i]);
		}
	}

	private void setHeaderState(OnBaseUploadManager.OnBaseMIKGHeader mikgHeaderInfo, boolean isExpand)
	{
		mikgHeaderInfo.setExpanded(isExpand);
		ImageView expander = (ImageView)mikgHeaderInfo.getHeaderView().findViewById(R.id.listitem_expandable_expander);
		expander.setImageResource(isExpand ? R.drawable.upload_expander_downarrow : R.drawable.upload_expander_rightarrow);
		for(View v : mikgHeaderInfo.getKeywordViews())
			v.setVisibility(isExpand ? View.VISIBLE : View.GONE);
	}


	public interface OnBaseAutofillListener
	{
		/**
		 * Receives the autofill set id to search and the text just entered in the triggering
		 * field.
		 */
		void getAutofillValues(long keywordSetId, String value);
	}

	private OnBaseAutofillListener _autofillListener;

	public void setAutofillListener(OnBaseAutofillListener autofillListener)
	{
		_autofillListener = autofillListener;
	}

	public interface OnBaseKeywordValidationListener
	{
		/**
		 * Called on every focus change of a keyword field with that keyword's whole row.
		 */
		void onFocusChange(View view, boolean hasFocus, OnBaseKeywordType keyword);
	}

	private OnBaseKeywordValidationListener _listener;

	public void setOnBaseKeywordValidationListener(OnBaseKeywordValidationListener listener)
	{
		_listener = listener;
	}

	public interface OnBaseTextWatcher
	{
		/**
		 * Called once per input control as rows are built, with the control, its row and the
		 * keyword it edits.
		 */
		void setTextChangeListener(View control, View view, OnBaseKeywordType keywordType);
	}
	
	private OnBaseTextWatcher _textWatcher;

	public void setTextWatcher(OnBaseTextWatcher textWatcher)
	{
		_textWatcher = textWatcher;
	}

	/**
	 * For each keyword that has a provider, writes the value of the first entry with the same id;
	 * keywords not in the list keep their current text.
	 */
	public void updateAutofillValues(List<OnBaseKeywordType> keywords)
	{
		if(_keywordTypeGroups != null)
		{
			for(OnBaseKeywordTypeGroup group : _keywordTypeGroups)
			{
				for(OnBaseKeywordType keywordType : group.getKeywordTypes())
				{
					if(keywordType.getValueProvider() != null)
					{
						for(OnBaseKeywordType keywordValue : keywords)
						{
							if(keywordValue.getId() == keywordType.getId())
							{
								keywordType.getValueProvider().setText(keywordValue.getValue());
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Keywords whose id is missing from the map, or maps to null, are left untouched. Setting the
	 * primary keyword or one with an autofill set requests autofill at once, without waiting for
	 * the focus flag.
	 */
	public void setKeywordValues(Map<Long, String> keywordsToAutofill)
	{
		for(OnBaseKeywordTypeGroup group : _keywordTypeGroups)
		{
			for(OnBaseKeywordType keyword : group.getKeywordTypes())
			{
				String value = keywordsToAutofill.get(keyword.getId());
				if(value != null)
				{
					keyword.getValueProvider().setText(value);
					//if this keyword is the primary keyword or has an autofill set, then get the autofill values
					if((keyword.getId() == _docType.getPrimaryKeywordTypeId() || keyword.getAutofillSetId() > 0) && _autofillListener != null)
					{
						long setId;
						if(keyword.getId() == _docType.getPrimaryKeywordTypeId())
							setId = _docType.getAutofillSetId();
						else
							setId = keyword.getAutofillSetId();
						_autofillListener.getAutofillValues(setId, value);
					}
				}
			}
		}
	}

	/**
	 * Returns the provider's text only when it holds a date; null before the form is built or when
	 * no date is set.
	 */
	public String getDocDate()
	{
		if(_docDateProvider != null && _docDateProvider.getValue() != null)
			return _docDateProvider.getText();
		return null;
	}

	/**
	 * Does nothing before the form is built, since the provider is created by
	 * addKeywordGroupViews.
	 */
	public void setDocDate(String docDate)
	{
		if(_docDateProvider != null)
			_docDateProvider.setText(docDate);
	}
}
