package com.dalmetec.android.client.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.fragments.CustomQueryFormFragment;
import com.dalmetec.android.types.OnBaseDocument;

import java.util.Date;

/**
 * Shows the form of one custom query on a phone, where the query list has no room for it. The
 * query comes from the extras CQID, NAME and CQTYPE; a submitted query opens its results in
 * CustomQueryResultsActivity.
 */
public final class CustomQueryFormActivity extends ServiceFragmentActivity
implements CustomQueryFormFragment.CustomQueryFormListener
{
	// Set when the form fragment already existed at creation; the next refresh is skipped once.
	private boolean _configChangeOccurred;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Found before setContentView only when the fragment manager restored it after recreation.
		_configChangeOccurred = (getFormFragment() != null);
		setContentView(R.layout.activity_customqueryform);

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
				return Utility.showTooltip(getString(R.string.str_mob_refresh), CustomQueryFormActivity.this);
			}
		});

		findViewById(R.id.actionbarbutton_home).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				Utility.goHome(getPackageName(), LaunchActivity.class.getName(), CustomQueryFormActivity.this);
			}
		});

		setTitle(getCustomQueryName());

		// The retained fragment keeps its loaded form and entered values across recreation.
		getFormFragment().setRetainInstance(true);
	}

	private CustomQueryFormFragment getFormFragment()
	{
		return (CustomQueryFormFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_customqueryform);
	}

	/**
	 * The fragment loads its form only through refresh, not when the service connects.
	 */
	@Override
	protected void refresh()
	{
		if (_configChangeOccurred)
		{
			_configChangeOccurred = false;
		}
		else
		{
			getFormFragment().refresh();
		}
	}

	@Override
	public void onQuerySubmitted(final long cqId, final String cqName, final long[] keywordRecords,
			final String[] keywordValues, final Date fromDate, final Date toDate)
	{
		// A from date after the to date is rejected; equal or missing dates pass.
		if (fromDate != null && toDate != null && fromDate.compareTo(toDate) > 0)
		{
			Toast.makeText(this, this.getString(R.string.str_mob_invaliddaterange), Toast.LENGTH_LONG).show();
			return;
		}

		this.startActivity(CustomQueryResultsActivity.queryIntent(this, cqId, cqName, keywordRecords, keywordValues,
				fromDate, toDate));
	}

	@Override
	public void onQuerySubmitted(final long cqId, final String cqName, final OnBaseDocument[] docs)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				startActivity(CustomQueryResultsActivity.documentsIntent(CustomQueryFormActivity.this, cqId, cqName, docs));

				// As the in-place form does after a submission, the form goes back to its
				// original state, so Back from the results shows it fresh.
				getFormFragment().reloadHTMLFormFromCache();
			}
		});
	}

	@Override
	public void onRequestCanceled()
	{
		finish();
	}

	@Override
	public boolean isTabletLayout()
	{
		// The fragment shows its own Execute and Clear bar.
		return false;
	}

	@Override
	public long getCustomQueryId()
	{
		return getIntent().getLongExtra("com.dalmetec.android.CQID", -1L);
	}

	@Override
	public String getCustomQueryName()
	{
		return getIntent().getStringExtra("com.dalmetec.android.NAME");
	}

	@Override
	public long getCustomQueryType()
	{
		return getIntent().getLongExtra("com.dalmetec.android.CQTYPE", -1L);
	}

	/** Only asked for by a tablet layout. */
	@Override
	public void setupFormButtons()
	{
	}

	/** Only asked for by a tablet layout. */
	@Override
	public void setupFormButtonsHTML()
	{
	}
}
