package com.dalmetec.android.client.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetec.android.client.R;
import com.dalmetec.android.client.fragments.WorkflowFormViewFragment;
import com.dalmetec.android.types.OnBaseTaskInfo;

/**
 * convenience class to provide an action bar to the workflow form viewer fragment
 */
public class WorkflowFormViewerActivity extends ServiceFragmentActivity implements WorkflowFormViewFragment.WorkflowFormViewListener
{
	/**
	 * Reuses the image-viewer layout, which holds the form fragment and the title bar views used
	 * here. createActionBar must run after setContentView because it looks up views in that
	 * layout.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		setContentView(R.layout.activity_imagefragmentviewer);

		createActionBar();
	}

	/**
	 * Sets the text and the enabled state of the action bar views
	 */
	private void createActionBar()
	{
		TextView txtvTitle = (TextView) findViewById(R.id.titlebar_txtvTitle);
		txtvTitle.setEllipsize(TextUtils.TruncateAt.END);
		txtvTitle.setText(getIntent().getStringExtra("com.dalmetec.android.TITLE"));

		ImageButton imgbHome = (ImageButton) findViewById(R.id.actionbarbutton_home);
		imgbHome.setEnabled(false);
	}

	/**
	 * Back is routed through the fragment's form-modify check, which is handed the runnable to
	 * call when leaving should go ahead. This method never finishes the activity itself.
	 */
	@Override
	public void onBackPressed()
	{
		WorkflowFormViewFragment fragment = (WorkflowFormViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowformview);
		fragment.performFormModifyCheck(new Runnable()
		{
			@Override
			public void run()
			{
				confirmBackWithoutSavingFormChanges();
			}
		});
	}

	private void confirmBackWithoutSavingFormChanges()
	{
		//do whatever the fragment needs to do to get out
		WorkflowFormViewFragment fragment = (WorkflowFormViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workflowformview);
		fragment.onBackPressed();

		//allow the button press if allowCancel and allowContinue
		if(getAllowCancel() && getAllowContinue())
		{
			return;
		}
		//or finish the activity
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onCancel()
	{
		final WorkflowFormViewFragment frag = (WorkflowFormViewFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_workflowformview);

		// The same resume codes are used whether the user picks from the dialog or only one option
		// is allowed: 3 for cancel and 2 for continue.
		if(getAllowCancel() && getAllowContinue())
		{
			String[] buttons = {
					getString(R.string.str_mob_discard_and_cancel),
					getString(R.string.str_mob_discard_and_continue)
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(buttons, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Item 0 is the discard-and-cancel entry and item 1 is discard-and-continue,
					// matching the order of the buttons array.
					if(which == 0)
					{
						frag.resumeTask(3L);
					}
					else
					{
						frag.resumeTask(2L);
					}

					dialog.dismiss();
				}
			});
			builder.show();
		}
		else if(getAllowCancel()) //only cancel allowed
		{
			frag.resumeTask(3L);
		}
		else if(getAllowContinue()) //only continue allowed
		{
			frag.resumeTask(2L);
		}
		else //none? send an abort to the task
		{
			// With neither option allowed, the caller gets an "abortTask" result. The locked doc
			// ID is added only when positive, so a missing extra (read as 0) leaves it out.
			Intent intent = new Intent();
			intent.setAction("abortTask");

			long docId = getLockedDocId();
			if(docId > 0)
			{
				intent.putExtra("com.dalmetec.android.WF_LOCKED_DOCID", docId);
			}

			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onSuspendedTask(OnBaseTaskInfo taskInfo)
	{
		finishWithAction(taskInfo, "processSuspendedTask");
	}

	@Override
	public void onTaskFinished(OnBaseTaskInfo taskInfo)
	{
		finishWithAction(taskInfo, "taskFinished");
	}

	@Override
	public void onErrorReceived(OnBaseTaskInfo taskInfo)
	{
		finishWithAction(taskInfo, "errorReceived");
	}

	/**
	 * Returns the action and task info to the calling activity and finishes
	 * @param taskInfo the task info
	 * @param action the action
	 */
	private void finishWithAction(OnBaseTaskInfo taskInfo, String action)
	{
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("com.dalmetec.android.WF_TASK_INFO", taskInfo);

		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onPageStarted(boolean isRefresh)
	{
		ProgressBar progress = (ProgressBar) findViewById(R.id.titlebar_progress);
		ImageButton refreshButton = (ImageButton) findViewById(R.id.actionbarbutton_refresh);

		// Refresh loads leave the title bar untouched. Only a first load shows the progress bar
		// and a disabled refresh button, and onPageFinished hides both in either case.
		if(!isRefresh)
		{
			progress.setVisibility(View.VISIBLE);
			refreshButton.setVisibility(View.VISIBLE);
			refreshButton.setEnabled(false);
		}
	}

	@Override
	public void onPageFinished()
	{
		ProgressBar progress = (ProgressBar) findViewById(R.id.titlebar_progress);
		ImageButton refreshButton = (ImageButton) findViewById(R.id.actionbarbutton_refresh);

		progress.setVisibility(View.GONE);
		refreshButton.setVisibility(View.GONE);
	}

	@Override
	public String getForm()
	{
		return getIntent().getStringExtra("com.dalmetec.android.WF_FORM_DATA");
	}

	/**
	 * @return get the allowCancel flag from the starting intent
	 */
	private boolean getAllowCancel()
	{
		// A missing extra counts as false, so a bare intent allows neither cancel nor continue.
		return getIntent().getBooleanExtra("com.dalmetec.android.WF_ALLOW_CANCEL", false);
	}

	/**
	 * @return get the allowContinue flag from the starting intent
	 */
	private boolean getAllowContinue()
	{
		return getIntent().getBooleanExtra("com.dalmetec.android.WF_ALLOW_CONTINUE", false);
	}

	/**
	 * @return the locked doc ID in the starting intent or 0 if there is not one
	 */
	private long getLockedDocId()
	{
		return getIntent().getLongExtra("com.dalmetec.android.WF_LOCKED_DOCID", 0);
	}

	@Override
	public void onFormNeedReauth()
	{
		//finish the activity to end the wf task and return
		finish();
	}

	@Override
	protected void refresh()
	{
		//nop
	}
}
