/*
 * Shows the results of one custom query, which reach it in one of two ways: query parameters (id,
 * parallel keyword id and value arrays, optional dates) or an array of documents already fetched.
 * Both ways are packed into intent extras by the two static builders. The results fragment reads
 * them back through the listener methods, and isHTMLCustomQuery picks the mode by whether the
 * documents extra exists. The fragment is retained across recreation, and the first refresh after
 * a recreation is skipped so its loaded results are kept.
 */
package com.dalmetec.android.client.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;

import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.fragments.CustomQueryResultsFragment;
import com.dalmetec.android.types.OnBaseDocument;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class CustomQueryResultsActivity extends ServiceFragmentActivity
implements CustomQueryResultsFragment.CustomQueryResultsListener
{
	/**
	 * The intent that shows a standard query's results for the keyword values and dates given.
	 * Dates are only added when present, so a missing extra stands for no date.
	 */
	static Intent queryIntent(final Context context, final long cqId, final String cqName, final long[] keywordRecords,
			final String[] keywordValues, final Date fromDate, final Date toDate)
	{
		Intent intent = new Intent();
		intent.setClass(context.getApplicationContext(), CustomQueryResultsActivity.class);
		intent.putExtra("com.dalmetec.android.CQID", cqId);
		intent.putExtra("com.dalmetec.android.NAME", cqName);
		intent.putExtra("KEYS", keywordRecords);
		intent.putExtra("VALUES", keywordValues);
		if(fromDate != null)
			intent.putExtra("FROM_DATE", fromDate);
		if(toDate != null)
			intent.putExtra("TO_DATE", toDate);
		return intent;
	}

	/** The intent that shows the documents an HTML query returned. */
	static Intent documentsIntent(final Context context, final long cqId, final String cqName, final OnBaseDocument[] docs)
	{
		Intent intent = new Intent();
		intent.setClass(context.getApplicationContext(), CustomQueryResultsActivity.class);
		intent.putExtra("com.dalmetec.android.CQID", cqId);
		intent.putExtra("com.dalmetec.android.NAME", cqName);
		intent.putExtra("com.dalmetec.android.DOCS", docs);
		return intent;
	}

	// Set when the results fragment already existed at creation; the next refresh is skipped once.
	private boolean _configChangeOccurred; 
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This runs before setContentView, so a non-null result means the fragment manager already
		// held the fragment after super.onCreate, as on recreation.
		final CustomQueryResultsFragment existingFragment = (CustomQueryResultsFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_customqueryresults);
		_configChangeOccurred = (existingFragment != null);
		setContentView(R.layout.activity_customqueryresults);

		final ImageButton refreshButton = (ImageButton)findViewById(R.id.actionbarbutton_refresh);		
		refreshButton.setVisibility(View.VISIBLE);	
		refreshButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(final View view) 
			{
				refresh();
			}
		});
		refreshButton.setOnLongClickListener(new View.OnLongClickListener() 
		{	
			@Override
			public boolean onLongClick(final View view) 
			{
				return Utility.showTooltip(getString(R.string.str_mob_refresh), CustomQueryResultsActivity.this);
			}
		});
		
		findViewById(R.id.actionbarbutton_home).setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(final View view) 
			{
				Utility.goHome(getPackageName(), LaunchActivity.class.getName(), CustomQueryResultsActivity.this);			
			}
		});
		
		setTitle(getIntent().getStringExtra("com.dalmetec.android.NAME"));
		
		final CustomQueryResultsFragment fragment = (CustomQueryResultsFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_customqueryresults);
		if (fragment != null)
		{
			// Retaining the instance keeps the fragment's loaded results across configuration
			// changes; refresh relies on this when it skips its first call.
			fragment.setRetainInstance(true);
		}
	}
	
	@Override
	protected void refresh()
	{
		// The first call after a recreation only clears the flag, so the retained fragment is not
		// queried again. Every later call, such as a press of the refresh button, reaches
		// fragment.refresh().
		if (_configChangeOccurred)
		{
			_configChangeOccurred = false;
		}
		else
		{
			final CustomQueryResultsFragment fragment = (CustomQueryResultsFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_customqueryresults);
			if (fragment != null)
			{
				fragment.refresh();
			}
		}
	}

	@Override
	public OnBaseDocument[] getHTMLCustomQueryDocResponse()
	{
		// This needs the documents extra, which only documentsIntent sets; without it the length
		// lookup fails, so check isHTMLCustomQuery first.
		final Parcelable[] parcelables = getIntent().getParcelableArrayExtra("com.dalmetec.android.DOCS");
		final OnBaseDocument[] documents = new OnBaseDocument[parcelables.length];
	
		// The extra comes back as Parcelable[], which cannot be cast to OnBaseDocument[] as a
		// whole, so each element is cast into a new array.
		for (int i = 0; i < parcelables.length; i++)
		{
			documents[i] = (OnBaseDocument)parcelables[i];
		}
		
		return documents;
	}

	@Override
	public void onItemSelected(final OnBaseDocument document)
	{
		final Intent intent = new Intent();
	    intent.setClassName(getPackageName(), DocInfoSwipeActivity.class.getName());
	    intent.putExtra("com.dalmetec.android.DOCID", document.getId());
	    intent.putExtra("com.dalmetec.android.NAME", document.getName());
	    startActivityForResult(intent, 0);
	}

	@Override
	public void onRequestCanceled()
	{
		finish();
	}

	@Override
	public boolean isHTMLCustomQuery()
	{
		return (getIntent().getParcelableArrayExtra("com.dalmetec.android.DOCS") != null);
	}

	@Override
	public long getCustomQueryId()
	{
		// This is 0 when the extra is absent.
		return getIntent().getLongExtra("com.dalmetec.android.CQID", 0L);
	}

	@Override
	public Map<Long, String> getKeywords()
	{
		final long[] keywordTypesIds = getIntent().getLongArrayExtra("KEYS");
		final String[] values = getIntent().getStringArrayExtra("VALUES");
		// KEYS and VALUES are parallel arrays and VALUES must be at least as long. For example,
		// keys {5, 9} with values {"A", "B"} give {5="A", 9="B"}. If a key repeats, its later
		// value replaces the earlier one. This is only valid for intents from queryIntent, since
		// documentsIntent sets neither array.
		final Map<Long, String> queryKeywords = new HashMap<Long, String>(keywordTypesIds.length);
		
		for (int i = 0; i < keywordTypesIds.length; i++)
		{
			queryKeywords.put(keywordTypesIds[i], values[i]);
		}
		
		return queryKeywords;
	}

	@Override
	public Date getFromDate() 
	{
		// The result is null when no from date was given, because queryIntent omits the extra in
		// that case.
		return (Date)getIntent().getSerializableExtra("FROM_DATE");
	}

	@Override
	public Date getToDate() 
	{
		return (Date)getIntent().getSerializableExtra("TO_DATE");
	}
}
