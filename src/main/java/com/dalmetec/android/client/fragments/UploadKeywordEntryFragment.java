/*
 * Collects keyword values for a chosen document type, validates them, and uploads a file together
 * with those keywords to the service. setDocType fetches the keyword groups and hands them to an
 * upload manager that builds the entry views; it also fetches keyword type info when needed so
 * each keyword gets its regex, and values from a pending mobile pop action are applied once.
 * uploadFile validates everything, then takes one of two paths before the finish: it reads the
 * whole file into memory and sends Base64 chunks (begin, then continue repeated through
 * uploadNextChunk), or it streams the file in one request; failures send a cancel request.
 * _uploadStatus is the shared state: the progress and cancel dialogs move it through pause, resume
 * and cancel, request callbacks advance it, and a background thread polls it with _progress and
 * _uploadSucceeded to keep a notification current. Each dialog's showing flag outlives detach, so
 * onAttach can show that dialog again.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dalmetec.android.FileUtility;
import com.dalmetec.android.OnBaseUploadNotificationInfo;
import com.dalmetec.android.Request;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.OnBaseMobilePopManager;
import com.dalmetec.android.client.OnBaseUploadManager;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.activities.LaunchActivity;
import com.dalmetec.android.client.receivers.DismissUploadSuccessfulNotificationReceiver;
import com.dalmetec.android.client.receivers.DismissUploadUnsuccessfulNotificationReceiver;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseDocType;
import com.dalmetec.android.types.OnBaseKeywordType;
import com.dalmetec.android.types.OnBaseKeywordTypeGroup;
import com.dalmetec.android.types.ProgressListener;
import com.dalmetec.android.types.Tuple;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Besides the upload manager's autofill, validation and text-watcher callbacks, the fragment
 * implements ProgressListener because it passes itself to the service's streamUpload, which
 * reports percentages through updateProgress.
 */
public class UploadKeywordEntryFragment extends ServiceFragment implements OnBaseUploadManager.OnBaseAutofillListener,
		OnBaseUploadManager.OnBaseKeywordValidationListener, OnBaseUploadManager.OnBaseTextWatcher, ProgressListener
{
	/**
	 * Passed as the file type id in every finish request, whatever extension the uploaded file
	 * has.
	 */
	private static final long IMAGE_FILE_TYPE_ID = 2;
	/**
	 * Subtracted, once converted to pixels, from a keyword view's bottom edge to get the error
	 * message's top margin in validateAllKeywords and onFocusChange.
	 */
	private static final int VALUE_PROVIDER_BOTTOM_PADDING_DP = 6;
	
	/**
	 * The hosting activity must implement this; onAttach throws a ClassCastException otherwise.
	 * Both upload paths parse getFilePath as a Uri, and the stream path handles only the file and
	 * content schemes.
	 */
	public interface KeywordEntryListener
	{
		public String getFilePath();
	}
	
	/**
	 * Transitions: uploadFile moves NOT_STARTED to IN_PROGRESS. Cancelling the progress dialog
	 * gives PAUSED on the stream path, or PAUSING on the chunked path, which uploadNextChunk turns
	 * into PAUSED once the current chunk returns. Confirming the cancel dialog gives CANCELED from
	 * PAUSED, or CANCELING from PAUSING, which uploadNextChunk turns into CANCELED. FINISHING
	 * covers the finish request. Success, failure and cancel responses all return to NOT_STARTED.
	 */
	private enum UploadStatus
	{
		UPLOAD_NOT_STARTED,
		UPLOAD_IN_PROGRESS,
		UPLOAD_PAUSING,
		UPLOAD_PAUSED,
		UPLOAD_CANCELING,
		UPLOAD_CANCELED,
		UPLOAD_FINISHING,
	}
	
	private AlertDialog _cancelDialog;
	private AlertDialog _finishDialog;
	private AlertDialog _failDialog;
	private List<OnBaseKeywordTypeGroup> _keywordTypeGroups;
	private KeywordEntryListener _listener;
	private String _uploadId;
	private OnBaseDocType _docType;
	private Context _context;
	private int _offset;
	private int _chunkSize;
	private byte[] _fileBytes;
	/**
	 * Percent from 0 to 100, written by ContinueUploadRequest and updateProgress and read by the
	 * notification thread on each pass.
	 */
	private int _progress = 0;
	/**
	 * These four flags record which dialog should be on screen. onDetach dismisses the dialogs but
	 * leaves the flags set, and onAttach uses them to rebuild the dialogs for the new activity.
	 */
	private boolean _progressDialogShowing;
	private boolean _cancelDialogShowing;
	private boolean _finishDialogShowing;
	private boolean _failDialogShowing;
	private UploadStatus _uploadStatus = UploadStatus.UPLOAD_NOT_STARTED;
	/**
	 * Set when the finish succeeds. A failed upload also ends in UPLOAD_NOT_STARTED, so the
	 * notification thread tells the two apart by this flag.
	 */
	private volatile boolean _uploadSucceeded;
	private OnBaseUploadManager _uploadManager;
	/**
	 * Set only when the stream path is chosen; the dialogs test it for null to choose between
	 * pausing, resuming or interrupting the stream and driving the chunk loop.
	 */
	private StreamUploadRequest _streamRequest;
	private TextView _errorMessage;
	/**
	 * Captured in onSaveInstanceState, passed to restoreKeywordValues in onStart and cleared by
	 * clearKeywords.
	 */
	private boolean[] _mikgHeaderStates;
	/**
	 * The error message's top edge as recorded in onDetach; onResume reapplies it as the top
	 * margin beside the focused keyword.
	 */
	private int _topPosition;
	private ProgressDialog _progressDialog;
	private String _docDate;
	/**
	 * Focus tag and selection are saved in onSaveInstanceState and restored in onResume.
	 */
	private String _focusedViewTag;
	private int _selectionStart;
	private int _selectionEnd;
	/**
	 * Set by the notification thread; onDestroy and that thread cancel it when they post a summary
	 * notification.
	 */
	private int _inProgressNotificationId;
	/**
	 * Read from the activity's intent on attach and consumed once: whichever of GetKeywordsRequest
	 * or GetKeywordInfoRequest applies the pending keyword values sets it back to false.
	 */
	private boolean isPendingMobilePopAction = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// validateAllKeywords casts getView() to ScrollView, so this layout's root must be a
		// ScrollView.
		return inflater.inflate(R.layout.fragment_uploadkeywordentry, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		LinearLayout keywordLayout = (LinearLayout)view.findViewById(R.id.upload_keyword_list);
		_errorMessage = (TextView)view.findViewById(R.id.upload_error_message);
		// The upload manager builds the keyword entry views inside upload_keyword_list.
		// Registering the fragment as its three listeners routes autofill lookups, focus changes
		// and text-watcher setup back to the methods below.
		_uploadManager = new OnBaseUploadManager(getActivity(), keywordLayout, OnBaseService.getSingleByteRegex());
		_uploadManager.setAutofillListener(this);
		_uploadManager.setOnBaseKeywordValidationListener(this);
		_uploadManager.setTextWatcher(this);
	}
	
	@Override
	public void onDetach()
	{
		// Recorded before the dialogs go. The dialogs were built on the old activity's context, so
		// they are dismissed here; dismiss does not fire their cancel listeners, so the showing
		// flags stay set for onAttach.
		_topPosition = _errorMessage.getTop();
		if(_progressDialog != null)
		{
			_progressDialog.dismiss();
		}
		if(_cancelDialog != null)
		{
			_cancelDialog.dismiss();
		}
		if(_finishDialog != null)
		{
			_finishDialog.dismiss();
		}
		if(_failDialog != null)
		{
			_failDialog.dismiss();
		}
		
		super.onDetach();
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Dialogs and the dp-to-pixel conversions use this context.
		_context = activity;
		try
		{
			_listener = (KeywordEntryListener)activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement KeywordEntryListener");
		}
		// Each dialog whose flag is still set is rebuilt; a rebuilt progress dialog starts from
		// the saved _progress value.
		if(_progressDialogShowing)
		{
			showProgressDialog();
		}
		if(_cancelDialogShowing)
		{
			showCancelDialog();
		}
		if(_finishDialogShowing)
		{
			showFinishDialog();
		}
		if(_failDialogShowing)
		{
			showFailDialog();
		}
		// Defaults to false when the intent carries no such extra.
		isPendingMobilePopAction = activity.getIntent().getBooleanExtra("com.dalmetec.android.MP_PENDING_ACTION",false);

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Keyword groups and doc type live on the fragment, so after the view is recreated the new
		// upload manager from onViewCreated is given them again here.
		if(_keywordTypeGroups != null && _docType != null)
		{
			_uploadManager.setKeywordGroups(_docType, _keywordTypeGroups);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The date, entered values and header states are kept in fields on this instance rather
		// than in outState, and onStart hands them back to the upload manager.
		_docDate = _uploadManager.getDocDate();
		_uploadManager.saveEnteredKeywordValues();
		
		// Get all MIKGs header states to make sure they are remembered when the fragment is recreated.
		_mikgHeaderStates = _uploadManager.getMikgHeaderViewStates();
		
		//Get the id tag for the view with focus
		View view = getActivity().getCurrentFocus();
		// Focus is recorded only for a tagged view inside this fragment's own view tree; the cast
		// requires those tags to be Strings.
		if(view != null && view.getTag() != null && getView().findViewWithTag(view.getTag()) != null)
		{
			_focusedViewTag = (String)view.getTag();
			if(view instanceof EditText)
			{
				_selectionStart = ((EditText)view).getSelectionStart();
				_selectionEnd = ((EditText)view).getSelectionEnd();
			}
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		if(_uploadManager != null)
		{
			// The null check covers onStart running before onViewCreated has made the upload
			// manager.
			_uploadManager.setDocDate(_docDate);
			_uploadManager.restoreKeywordValues(_mikgHeaderStates);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// An upload still active when the fragment is destroyed is reported as unsuccessful: its
		// counter goes up, the in-progress notification is cancelled and the unsuccessful summary
		// is posted under its shared id.
		if(_uploadStatus != UploadStatus.UPLOAD_NOT_STARTED && _docType != null)
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getActivity());
			OnBaseUploadNotificationInfo.unsucessfulNotificationCount++;
			builder.setSmallIcon(R.drawable.notification_ob);
			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_ob));
			builder.setContentTitle(getResources().getString(R.string.str_mob_uploadunsuccess));
			builder.setContentText(_docType.getName()); 
			builder.setProgress(0,0,false);
			builder.setNumber(OnBaseUploadNotificationInfo.unsucessfulNotificationCount);
			builder.setChannelId("defaultNotifications");
			notificationManager.cancel(_inProgressNotificationId);
			Notification notification = builder.build();
			// Dismissing the notification broadcasts to the unsuccessful-dismiss receiver;
			// FLAG_IMMUTABLE keeps the intent from being altered by the sender's recipient.
			notification.deleteIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(getActivity(), DismissUploadUnsuccessfulNotificationReceiver.class), PendingIntent.FLAG_IMMUTABLE);
			notificationManager.notify(OnBaseUploadNotificationInfo.unsucessfulNotificationId, notification);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
			
		// Restores focus to the view whose tag was saved in onSaveInstanceState.
		View view = getView().findViewWithTag(_focusedViewTag);
		//Set the focus on the right view
		if(view != null)
		{
			view.requestFocus();
			if(view instanceof EditText){
			 	EditText t = (EditText)view;
			
				// The saved selection is applied only when both ends fit the current text; saved
				// 5..8 on a 6-character value is skipped, while 2..4 is applied.
				if(t.getText() != null && _selectionStart <= t.getText().length() && _selectionEnd <= t.getText().length()){
					t.setSelection(_selectionStart, _selectionEnd);
				}
			}
		}
		
		/*Updates margins on the error message for validation errors. */
		if(_keywordTypeGroups != null)
		{
			// Flattens every group's keyword types so that error icons reappear for keywords that
			// still carry an error, and the focused keyword gets its message text and the saved
			// top margin. The message's visibility is not changed here.
			List<OnBaseKeywordType> keywordTypes = new ArrayList<OnBaseKeywordType>();
			for(int i=0; i<_keywordTypeGroups.size(); i++){
				keywordTypes.addAll(_keywordTypeGroups.get(i).getKeywordTypes());
				
			}
			for(OnBaseKeywordType currentKeywordType : keywordTypes)
			{
				View currentView = currentKeywordType.getView();
				EditText keywordEditText = (EditText)currentView.findViewById(R.id.text_value);
				ImageView errorIcon = (ImageView)currentView.findViewById(R.id.error_icon);
				
				if(currentKeywordType.getErrorType() != null)
				{
					errorIcon.setVisibility(View.VISIBLE);
				}
				
				if(keywordEditText != null && keywordEditText.hasFocus())
				{
					RelativeLayout.LayoutParams marginLayoutParams =
					(RelativeLayout.LayoutParams)_errorMessage.getLayoutParams();
					 marginLayoutParams.topMargin = _topPosition;
					 setErrorMessage(currentKeywordType);
					 _errorMessage.setLayoutParams(marginLayoutParams);
				}
			}
		}
	}
	
	@Override
	public void getAutofillValues(long keysetId, String primaryKeywordValue)
	{
		runRequest(new GetAutofillValuesRequest(keysetId, primaryKeywordValue));
	}
	
	/**
	 * Validates every keyword: a required keyword that is empty, or masked and still equal to its
	 * static string, gets REQUIRED_KEYWORD; any other keyword goes through validateInput, which
	 * sets or clears INVALID_INPUT. The first error found places the message under its view, takes
	 * focus and is scrolled into view; every erroring keyword shows its icon. Icons of valid
	 * keywords are not hidden here.
	 */
	public void validateAllKeywords()
	{
		if(_keywordTypeGroups != null)
		{
			ScrollView scrollView = ((ScrollView)getView());
			boolean firstError = true;
			for (OnBaseKeywordTypeGroup currentKeywordGroup : _keywordTypeGroups)
			{
				for (OnBaseKeywordType currentKeywordType : currentKeywordGroup.getKeywordTypes())
				{
					View currentView = currentKeywordType.getView();
					TextView keywordEditText = (TextView)currentView.findViewById(R.id.text_value);
					Button date_button = (Button)currentView.findViewById(R.id.keyworditem_date_button);
					ImageView errorIcon = (ImageView)currentView.findViewById(R.id.error_icon);
					String keywordProviderValue = currentKeywordType.getValueProvider().getText();
					
					//Check if field is required first
					if(currentKeywordType.isRequiredForArchival() && (Utility.isNullOrEmpty(keywordProviderValue) ||
							(currentKeywordType.isMasked() && keywordProviderValue.equals(currentKeywordType.getStaticString()))))
					{
						currentKeywordType.setErrorType(OnBaseKeywordType.ErrorTypes.REQUIRED_KEYWORD);
					}
					//Check if input is valid if regex pattern exists
					else
					{
						validateInput(currentKeywordType, keywordProviderValue);
					}
					if(currentKeywordType.getErrorType() != null)
					{
						if(firstError)
						{
							// Example: a view bottom of 300 px with the 6 dp padding converted to
							// 12 px gives a 288 px top margin.
							int topMargin = (int)(currentView.getBottom() - Utility.getPixels(VALUE_PROVIDER_BOTTOM_PADDING_DP,_context));
							RelativeLayout.LayoutParams marginLayoutParams = (RelativeLayout.LayoutParams)_errorMessage.getLayoutParams();
							marginLayoutParams.topMargin = topMargin;
							_errorMessage.setLayoutParams(marginLayoutParams);
							if(keywordEditText != null)
							{
								keywordEditText.requestFocus();
							}
							else if(date_button != null)
							{
								date_button.requestFocus();
							}
							scrollView.smoothScrollTo(0, currentView.getTop());
							setErrorMessage(currentKeywordType);
							_errorMessage.setVisibility(View.VISIBLE);
							firstError = false;
						}
						errorIcon.setVisibility(View.VISIBLE);	
					}
				}
			}
		}
	}
	
	/**
	 * Sets the text for the error message at the bottom of the screen
	 * 
	 * @param keywordType
	 */
	public void setErrorMessage(OnBaseKeywordType keywordType){
		if(keywordType.getErrorType() != null){
			switch(keywordType.getErrorType()){
				case REQUIRED_KEYWORD:
					_errorMessage.setText(getActivity().getResources().getString(
							R.string.str_mob_required_keyword ));
					break;
				case INVALID_INPUT:
					_errorMessage.setText(getActivity().getResources().getString(
							R.string.str_mob_invalid_input ));
					break;
			}
			
		}
	}
	
	/**
	 * @return true if any error results exist, false otherwise
	 */
	public boolean hasErrors()
	{
		if(_keywordTypeGroups == null)
		{
			return false;
		}
		boolean hasErrors = false;
		for(OnBaseKeywordTypeGroup currentKeywordGroup : _keywordTypeGroups)
		{
			for(OnBaseKeywordType currentKeywordType : currentKeywordGroup.getKeywordTypes())
			{
				if(currentKeywordType.getErrorType() != null)
				{
					hasErrors = true;
					break;
				}	
			}
		}
		return hasErrors;
	}
	
	/**
	 * Validates the value of a keyword field
	 * @param keywordType the keyword type being validated
	 * @param keywordValue the keyword value being validated
	 */
	public void validateInput(OnBaseKeywordType keywordType, String keywordValue)
	{
		//Check if keyword value is empty or masked with the prompt string
		boolean validInput = !Utility.isNullOrEmpty(keywordValue) && !(keywordType.isMasked() && keywordValue.equals(keywordType.getStaticString())) ? false : true;
		//Check if datetime keyword type
		validInput |= (keywordType.getType() == OnBaseKeywordType.KeywordType.DATE || keywordType.getType() == OnBaseKeywordType.KeywordType.DATETIME) ? true : false;
		//Check against regular expression if no luck yet
		validInput |= (!keywordType.isMasked() && isValid(keywordType.getRegex(), keywordValue)) || (keywordType.isMasked() && isValid(keywordType.getMaskRegex(), keywordValue)) ? true : false;
		
			if(!validInput)
			{
				keywordType.setErrorType(OnBaseKeywordType.ErrorTypes.INVALID_INPUT);
			}
			else
			{
				keywordType.setErrorType(null);
			}
	}
	
	/**
	 * Checks if textToCheck matches regex pattern
	 * Special cases: Returns true if textToCheck is null or empty or regex is null
	 * @param regex
	 * @param textToCheck
	 * @return
	 */
	public boolean isValid(Pattern regex, String textToCheck)
	{
		// matches() needs the whole text to fit the pattern, not just a part of it.
		return ((regex == null) || (Utility.isNullOrEmpty(textToCheck)) || regex.matcher(textToCheck).matches()) ? true : false;
	}
	
	/**
	 * Requests the keywords for the doc type
	 * @param docType
	 */
	public void setDocType(OnBaseDocType docType)
	{
		// Stored before the request runs, because GetKeywordsRequest drops its response when
		// _docType is null, so that a clearKeywords call in between discards late keywords.
		_docType = docType;
		runRequest(new GetKeywordsRequest(docType.getId()));
	}
	
	public String getDocDate()
	{
		return _uploadManager.getDocDate();
	}
	
	/**
	 * gets the keywords for upload to the service
	 * @return
	 */
	private List<OnBaseKeywordTypeGroup> getKeywordsForUpload()
	{
		// Copies the values entered in the views into the keyword types first, then strips mask
		// characters, and returns the same group list that the fragment holds.
		_uploadManager.saveEnteredKeywordValues();
		stripIntegerKeywordsOfMask();
		return _keywordTypeGroups;
	}
	
	/**
	 * Removes the characters at static mask positions ('S') from masked integer keyword values
	 * before upload
	 */
	private void stripIntegerKeywordsOfMask(){
		if(_keywordTypeGroups != null)
		{
			for (OnBaseKeywordTypeGroup currentKeywordGroup : _keywordTypeGroups)
			{
				for (OnBaseKeywordType currentKeywordType : currentKeywordGroup.getKeywordTypes())
				{
					if(currentKeywordType.isMasked() && 
					   (currentKeywordType.getType() == OnBaseKeywordType.KeywordType.INTEGER9 || currentKeywordType.getType() == OnBaseKeywordType.KeywordType.INTEGER20))
					{
						String mask = currentKeywordType.getMask();
						String textValue = currentKeywordType.getValueProvider().getText();
						String newValue = "";
						for(int i = 0; i < mask.length(); i++){
							char c = textValue.charAt(i);
							if(mask.charAt(i) != 'S'){
								newValue += c;
							}
						}
						currentKeywordType.setValue(newValue);
					}
				}
			}
		}
	}
	
	/**
	 * Clears the keywords stored in the UploadkeywordEntryFragment
	 */
	public void clearKeywords()
	{
		if(_uploadManager != null)
		{
			_uploadManager.clearKeywords();
		}
		_docType = null;
		_keywordTypeGroups = null;
		_mikgHeaderStates = null;
		_errorMessage.setVisibility(View.GONE);
	}
	
	/**
	 * On gaining focus, the error message moves under this keyword's view and is shown only if the
	 * keyword already has an error. On losing focus only validateInput runs, so the required check
	 * waits for validateAllKeywords. INVISIBLE keeps the icon's space in the layout.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus, OnBaseKeywordType keywordType)
	{
		ImageView errorIcon = (ImageView)view.findViewById(R.id.error_icon);
		String keywordProviderValue = keywordType.getValueProvider().getText();
		if(hasFocus)
		{
			int topMargin = (int)(view.getBottom() - Utility.getPixels(VALUE_PROVIDER_BOTTOM_PADDING_DP,_context));
			RelativeLayout.LayoutParams marginLayoutParams =
			(RelativeLayout.LayoutParams)_errorMessage.getLayoutParams();
			marginLayoutParams.topMargin = topMargin;
			_errorMessage.setLayoutParams(marginLayoutParams);
			if(keywordType.getErrorType() != null)
			{
				setErrorMessage(keywordType);
				_errorMessage.setVisibility(View.VISIBLE);
			}
			else
			{
				_errorMessage.setVisibility(View.GONE);
			}
		}
		else
		{
			validateInput(keywordType, keywordProviderValue);		
		}
		errorIcon.setVisibility(keywordType.getErrorType() != null ? View.VISIBLE :
			View.INVISIBLE);		
	}
	

	/**
	 * A date keyword that already has a value starts with no error. Either way a watcher is
	 * attached so that any edit hides the keyword's icon and the shared error message.
	 */
	@Override
	public void setTextChangeListener(View view, View containerView, OnBaseKeywordType keywordType)
	{
		if(keywordType.getType() == OnBaseKeywordType.KeywordType.DATE || keywordType.getType() == OnBaseKeywordType.KeywordType.DATETIME)
		{
			if(keywordType.getValue().length() > 0)
			{
				keywordType.setErrorType(null);
			}
			Button dateButton = (Button)view;
			dateButton.addTextChangedListener(new UploadTextWatcher(containerView));
		}
		else
		{
			EditText textView = (EditText)view;
			textView.addTextChangedListener(new UploadTextWatcher(containerView));
		}
	}
	
	/**
	 * Uploads stored file and keyword entries
	 */
	public void uploadFile()
	{
		validateAllKeywords();
		
		if(_uploadStatus == UploadStatus.UPLOAD_NOT_STARTED && !hasErrors())
		{
			//Begin the upload...
			_uploadStatus = UploadStatus.UPLOAD_IN_PROGRESS;
			_uploadSucceeded = false;
			
			_fileBytes = null;
			_progress = 0;
			
			showProgressDialog();
			
			// Display in notification bar that a document is being uploaded
			handleUploadNotification(_docType);
			
       		 // A missing preference reads as 0 and so takes the chunked path.
       		 long brokerVersion = PreferenceManager.getDefaultSharedPreferences(getActivity())
 					.getLong("prefBrokerVersion", 0);
       		 
       		 // Older brokers only support chunked uploads
       		 if(brokerVersion  < 9){
					runRequest(new BeginUploadRequest());
       		 }
       		 else
       		 {
       			 // Kept so that the progress and cancel dialogs can pause, resume or interrupt the
       			 // stream.
       			 runRequest(_streamRequest = new StreamUploadRequest());
       		 }
		}
	}
	
	/**
	 * Begins uploading the next chunk, or finishes the upload if there is no more data to upload
	 */
	private void uploadNextChunk() {
		if(_uploadStatus == UploadStatus.UPLOAD_PAUSING) {
			_uploadStatus = UploadStatus.UPLOAD_PAUSED;
		}
		else if(_uploadStatus == UploadStatus.UPLOAD_CANCELING) {
			_uploadStatus = UploadStatus.UPLOAD_CANCELED;
			runRequest(new CancelUploadRequest());
		}
		else if(_uploadStatus == UploadStatus.UPLOAD_IN_PROGRESS) {
			if(_offset < _fileBytes.length) {
				final int dataLength = Math.min(_chunkSize, _fileBytes.length - _offset);
				runRequest(new ContinueUploadRequest(dataLength));
			} else {
				_uploadStatus = UploadStatus.UPLOAD_FINISHING;
				runRequest(new FinishUploadRequest());
			}
		}
	}
	
	/**
	 * Displays notification that a document is being uploaded
	 * @param docType 
	 */
	private void handleUploadNotification(OnBaseDocType docType){
		// One builder is shared between this method and the background thread, which keeps
		// changing its title, progress and number.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
		builder.setSmallIcon(R.drawable.titlebar_home);
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.titlebar_home));
		builder.setContentTitle(getResources().getString(R.string.str_mob_uploadinprogress));
		if(docType != null)
		{
			builder.setContentText(docType.getName());
		}
        builder.setProgress(100, 0, false);    
        builder.setChannelId("defaultNotifications");
        // Silent, so the updates posted on every pass of the loop make no sound.
        builder.setNotificationSilent();
		// The thread reads _progress, _uploadStatus and _uploadSucceeded, which are written by the
		// request callbacks and dialog listeners.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getActivity());
				_inProgressNotificationId = OnBaseUploadNotificationInfo.getNotificationId();
				
				// Polls the shared upload status on this background thread and refreshes the
				// in-progress notification each pass. The loop ends when the finish has succeeded,
				// or breaks right after posting the unsuccessful notification for a cancel or for
				// a failure, which sets the status back to NOT_STARTED without a successful finish.
				while(!_uploadSucceeded){
					builder.setProgress(100, _progress, false);
					notificationManager.notify(_inProgressNotificationId, builder.build());
					if(_uploadStatus == UploadStatus.UPLOAD_CANCELING || _uploadStatus == UploadStatus.UPLOAD_CANCELED
							|| (_uploadStatus == UploadStatus.UPLOAD_NOT_STARTED && !_uploadSucceeded)){
						OnBaseUploadNotificationInfo.unsucessfulNotificationCount++;
						builder.setContentTitle(getResources().getString(R.string.str_mob_uploadunsuccess));
						builder.setProgress(0, 0, false); 
						builder.setNumber(OnBaseUploadNotificationInfo.unsucessfulNotificationCount);
						notificationManager.cancel(_inProgressNotificationId);
						Notification notification = builder.build();
						notification.deleteIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(getActivity(),
								DismissUploadUnsuccessfulNotificationReceiver.class), PendingIntent.FLAG_IMMUTABLE);
						
						notificationManager.notify(OnBaseUploadNotificationInfo.unsucessfulNotificationId, notification);
						break;
					}
				}
				// The successful notification is posted only after a successful finish.
				// Summary notifications use fixed ids: 0 for successful uploads and 1 for
				// unsuccessful ones, so repeated uploads replace them and setNumber shows the
				// running count.
				if(_uploadSucceeded){
					OnBaseUploadNotificationInfo.successfulNotificationCount++;
					builder.setContentTitle(getResources().getString(R.string.str_mob_uploadsuccess));
					builder.setProgress(0, 0, false); 
					builder.setNumber(OnBaseUploadNotificationInfo.successfulNotificationCount);
					notificationManager.cancel(_inProgressNotificationId);
					Notification notification = builder.build();
					notification.deleteIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(getActivity(),
							DismissUploadSuccessfulNotificationReceiver.class), PendingIntent.FLAG_IMMUTABLE);
					
					notificationManager.notify(OnBaseUploadNotificationInfo.successfulNotificationId, notification);
				}	
			}
		};
		(new Thread(runnable)).start();
	}
	
	/**
	 * Called with a percentage while the service streams the file; it feeds both the dialog and
	 * the notification thread.
	 */
	@Override
	public void updateProgress(int progress)
	{
		_progress = progress;
		if(_progressDialog != null)
		{
			_progressDialog.setProgress(_progress);
		}
	}
	
	/**
	 * Shows a progress dialog to the user while uploading
	 */
	private void showProgressDialog()
	{
		_progressDialogShowing = true;
		_progressDialog = new ProgressDialog(_context);
		_progressDialog.setMessage(getString(R.string.str_mob_uploading));
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.str_mob_cancel),
			new DialogInterface.OnClickListener()
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which)
			    {
			    	dialog.cancel();
			    }
			});
		_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				_progressDialogShowing = false;
				if(_uploadStatus == UploadStatus.UPLOAD_IN_PROGRESS) {
					if (_streamRequest != null) {
						_uploadStatus = UploadStatus.UPLOAD_PAUSED;
						_streamRequest.pause();
					} else {
						_uploadStatus = UploadStatus.UPLOAD_PAUSING;
					}
					showCancelDialog();
				}
			}
		});
		_progressDialog.setCanceledOnTouchOutside(false);
		_progressDialog.show();
		// The maximum is set after show and the progress is restored from _progress, so a rebuilt
		// dialog opens at the current percentage instead of 0.
		_progressDialog.setMax(100);
		_progressDialog.setProgress(_progress);
	}
	
	/**
	 * Shows a dialog to user when user hits the back button to confirm whether
	 * he is sure he wants to cancel uploading.
	 */
	private void showCancelDialog()
	{
		_cancelDialogShowing = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
	  	builder.setTitle(R.string.str_mob_cancelupload);
	  	builder.setMessage(getString(R.string.str_mob_canceluploadmsg));
        builder.setPositiveButton(R.string.str_mob_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	_cancelDialogShowing = false;
            	if(_uploadStatus == UploadStatus.UPLOAD_PAUSED) {
    				_uploadStatus = UploadStatus.UPLOAD_CANCELED;
    				if(_streamRequest != null) {
    					_streamRequest.interruptThread();
    				} else {
    					runRequest(new CancelUploadRequest());
    				}
    			} else if(_uploadStatus == UploadStatus.UPLOAD_PAUSING) {
    				_uploadStatus = UploadStatus.UPLOAD_CANCELING;	
    			}
            	dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_mob_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            }
        });
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
		    @Override
		    public void onCancel(DialogInterface dialog)
		    {
		    	// From PAUSED, resuming restarts the stream or schedules the next chunk. From
		    	// PAUSING the current chunk is still running, so only the status and the progress
		    	// dialog are restored, and its response carries on the loop.
		    	_cancelDialogShowing = false;
		    	if(_uploadStatus == UploadStatus.UPLOAD_PAUSED)
		    	{
		    		_uploadStatus = UploadStatus.UPLOAD_IN_PROGRESS;
		    		showProgressDialog();
		    		if(_streamRequest != null) {
						_streamRequest.resume();
					} else {
						uploadNextChunk();
					}
		    	}
		    	else if(_uploadStatus == UploadStatus.UPLOAD_PAUSING){
		    		_uploadStatus = UploadStatus.UPLOAD_IN_PROGRESS;
		    		showProgressDialog();
		    	}
		    	dialog.dismiss();
		    }
		});
  		_cancelDialog = builder.create();
  		_cancelDialog.setCanceledOnTouchOutside(false);
  		_cancelDialog.show();
	}
	
	/**
	 * Shows dialog to user after successful upload
	 */
	private void showFinishDialog()
	{
		_progressDialogShowing = false;
		if(_progressDialog != null)
		{
			_progressDialog.dismiss();
		}
		
		_finishDialogShowing = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setMessage(R.string.str_mob_uploadsuccess);
		builder.setPositiveButton(R.string.str_mob_ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	dialog.cancel();
		    }
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				_finishDialogShowing = false;
				getActivity().finish();
				Utility.goHome(_context.getPackageName(), LaunchActivity.class.getName(), _context);
			}
		});
		_finishDialog = builder.create();
		_finishDialog.setCanceledOnTouchOutside(false);
		_finishDialog.show();
	}
	
	/**
	 * Shows dialog to user when we failed to finish the upload
	 */
	private void showFailDialog()
	{
		_progressDialogShowing = false;
		if(_progressDialog != null)
		{
			_progressDialog.dismiss();
		}
		
		_failDialogShowing = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setMessage(R.string.str_mob_uploadunsuccess);
		builder.setPositiveButton(R.string.str_mob_ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	dialog.cancel();
		    }
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				_failDialogShowing = false;
			}
		});
		_failDialog = builder.create();
		_failDialog.setCanceledOnTouchOutside(false);
		_failDialog.show();
	}

	/**
	 * The fragment needs no work when the service connects.
	 */
	@Override
	protected void onServiceConnected()
	{
	}
	
	/**
	 * _view is the keyword's container view, which holds its error icon.
	 */
	public class UploadTextWatcher implements TextWatcher
	{
		private View _view;
		
		public UploadTextWatcher(View currentView)
		{
			_view = currentView;
		}

		@Override
		public void afterTextChanged(Editable editable) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			ImageView errorIcon = (ImageView)_view.findViewById(R.id.error_icon);
			errorIcon.setVisibility(View.INVISIBLE);
			//Hide error message in case error is being corrected
			_errorMessage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Requests the autofill keyword values for a keyset and its primary keyword value
	 * and passes them on to the upload manager
	 */
	private class GetAutofillValuesRequest extends Request
	{
		private final long _keysetId;
		private final String _primaryKeywordValue;
		
		public GetAutofillValuesRequest(long keysetId, String primaryKeywordValue)
		{
			_keysetId = keysetId;
			_primaryKeywordValue = primaryKeywordValue;
		}
		
		@Override
		protected void onResponse(Object response) 
		{
			// Dropped when the fragment has been detached by the time the lookup returns.
			if(getActivity() == null) { return; }
			List autofillResults = (List)response;
			_uploadManager.updateAutofillValues(autofillResults);
		}
		
		@Override
		protected Object run(OnBaseService service)
		{
			return service.getAutofillKeywordValues(_keysetId, _primaryKeywordValue);
		}	
	}

	/**
	 * Requests all keywords for a specified document type
	 */
	private class GetKeywordsRequest extends Request
	{
		private final long _docTypeId;
		
		public GetKeywordsRequest(long docTypeId)
		{
			_docTypeId = docTypeId;
		}
		
		@Override
		protected void onResponse(Object response)
		{
			if(getActivity() == null || UploadKeywordEntryFragment.this._docType == null) { return; }
			_keywordTypeGroups = (List<OnBaseKeywordTypeGroup>)response;
			_uploadManager.setKeywordGroups(_docType, _keywordTypeGroups);
			//Request the keyword type info if it hasn't been received yet
			if(!OnBaseService.isKeywordTypeInfoReceived())
			{
				runRequest(new GetKeywordInfoRequest());
			}
			else {
				if (isPendingMobilePopAction) {
					isPendingMobilePopAction = false;
					Map<Long,String> keywords = OnBaseMobilePopManager.getAndClearKeywords();
					if(keywords != null){
					    _uploadManager.setKeywordValues(keywords);
                    }
				}
			}
		}

		@Override
		protected Object run(OnBaseService service)
		{
			return service.getKeywordTypes(_docTypeId);
		}	
	}
	
	/**
	 * Requests keyword information
	 */
	private class GetKeywordInfoRequest extends Request
	{
		/**
		 * Once the service holds the keyword type info, setRegex builds each loaded keyword's
		 * pattern, which validateInput then uses.
		 */
		@Override
		protected void onResponse(Object response)
		{
			// clearKeywords may have run while the request was outstanding. The keywords of the
			// next document type then take the regexes as they are built, and its
			// GetKeywordsRequest handles a pending mobile pop.
			if(_keywordTypeGroups == null) { return; }
			for(OnBaseKeywordTypeGroup currentKeywordGroup : _keywordTypeGroups)
			{
				for (OnBaseKeywordType currentKeywordType : currentKeywordGroup.getKeywordTypes())
				{
					currentKeywordType.setRegex();
				}
			}
			if (isPendingMobilePopAction) {
				isPendingMobilePopAction = false;
				Map<Long,String> keywords = OnBaseMobilePopManager.getAndClearKeywords();
				if(keywords != null){
				    _uploadManager.setKeywordValues(keywords);
                 }
				
			}
		}

		@Override
		protected Object run(OnBaseService service)
		{
			return service.getKeywordTypeInfo();
		}	
	}
	
	/**
	 * run takes the mobile pop upload lock, which the finish success and the cancel callbacks
	 * release. A content Uri gets its extension from the MIME type; any other path uses its text
	 * from the last dot, dot included. Each upload passes a fresh random UUID string.
	 */
	private class BeginUploadRequest extends Request
	{
		@Override
		protected void onResponse(Object response)
		{
			// The pair carries the upload id in first and the chunk size in bytes in second.
			Tuple.Pair pair = (Tuple.Pair)response;
			_uploadId = (String)pair.first;
			_chunkSize = (Integer)pair.second;
		    
			try
			{
				Uri filePath = Uri.parse(_listener.getFilePath());
				InputStream inputStream = _context.getContentResolver().openInputStream(filePath);
				// The descriptor is opened only for the file's length, used as the buffer's
				// starting capacity.
				AssetFileDescriptor assetDescriptor = _context.getContentResolver().openAssetFileDescriptor(filePath, "r");
				long fileLength = assetDescriptor.getLength();
				
				// The whole file is read into memory before chunking. The initial capacity is
				// clamped to Integer.MAX_VALUE because the descriptor length is a long, and to 0
				// when the length is unknown (-1), as for a provider that serves a pipe.
				ByteArrayOutputStream memoryOutputStream = new ByteArrayOutputStream((int)Math.max(0, Math.min(fileLength, Integer.MAX_VALUE)));
				
				// Reads in 50 KiB passes, each appended to the in-memory buffer.
				byte[] byteBuffer = new byte[50 * 1024];
				int bytesRead = 0;
				while((bytesRead = inputStream.read(byteBuffer)) != -1)
				{
					memoryOutputStream.write(byteBuffer, 0, bytesRead);
				}
				inputStream.close();
				assetDescriptor.close();
				_fileBytes = memoryOutputStream.toByteArray();
				
		        _offset = 0;		
				// The chunk loop starts from the first byte.
				uploadNextChunk();
			}
			catch (FileNotFoundException e)
			{
				handleError(e);
			} catch (IOException e)
			{
				handleError(e);
			} catch (OutOfMemoryError e){
				handleError(e);
			}
		}

		/**
		 * Used for a missing file, a read error, or running out of memory while holding the whole
		 * file; the upload returns to NOT_STARTED, the fail dialog shows, and the server side is
		 * cancelled.
		 */
		private void handleError(Throwable e) {
			Utility.writeError(e);
			
			_fileBytes = null;
			_uploadStatus = UploadStatus.UPLOAD_NOT_STARTED;
			showFailDialog();
			runRequest(new CancelUploadRequest());
		}
		
		/**
		 * Without a response there is no upload id or chunk size, so the upload is cancelled.
		 */
		@Override
		protected void onNullResponse()
		{
			runRequest(new CancelUploadRequest());
		}

		@Override
		protected Object run(OnBaseService service)
		{
			OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_UPLOAD;
			String imagePath = _listener.getFilePath();
			Uri fileUri = Uri.parse(imagePath);
			String extension = "";
			if (fileUri.getScheme().equals(ContentResolver.SCHEME_CONTENT))
			{
				String mimeType = UploadKeywordEntryFragment.this.getActivity().getContentResolver().getType(fileUri);
				extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			}
			else
			{
				extension = imagePath.substring(imagePath.lastIndexOf(".")); 
			}
			
			return service.beginUpload(UUID.randomUUID().toString(), extension);
		}	
	}

	/**
	 * Continue uploads the next chunk of file data
	 */
	private class ContinueUploadRequest extends Request
	{
		/**
		 * Bytes in this chunk, worked out by uploadNextChunk as the smaller of the chunk size and
		 * the bytes left.
		 */
		int _dataLength;
		
		public ContinueUploadRequest(int dataLength)
		{
			this._dataLength = dataLength;
		}

		@Override
		protected void onResponse(Object response)
		{
			boolean isSuccessful = (Boolean)response;
			if(isSuccessful)
			{
				_offset += _dataLength;
				
				// Multiplying as long avoids int overflow once the offset passes 21,474,836 bytes,
				// and max(…, 1) guards against division by zero for an empty file. Example:
				// 150,000 of 400,000 bytes gives 15,000,000 / 400,000 = 37.
				_progress = (int)((((long)_offset) * 100) / Math.max(_fileBytes.length, 1));
				if(_progressDialog != null)
				{
					_progressDialog.setProgress(_progress);
				}
					
				uploadNextChunk();
			}
			else
			{
				// A chunk the service rejects ends the upload with a cancel request.
				runRequest(new CancelUploadRequest());
			}
		}
		
		@Override
		protected void onNullResponse()
		{
			runRequest(new CancelUploadRequest());
		}

		@Override
		protected Object run(OnBaseService service)
		{
			// NO_WRAP keeps the encoded chunk on one line; only the slice from _offset of
			// _dataLength bytes is encoded.
			String encodedChunk = Base64.encodeToString(_fileBytes, _offset, _dataLength, Base64.NO_WRAP);
			return service.continueUpload(_uploadId, encodedChunk);
		}
	}
	
	/**
	 * Finishes an upload by adding indexing information to the uploaded file
	 */
	private class FinishUploadRequest extends Request
	{
		@Override
		protected void onResponse(Object response)
		{
			boolean uploadSuccess = (Boolean)response;
			if(uploadSuccess)
			{
				_fileBytes = null;
				// The flag is set before the status returns to NOT_STARTED: the notification
				// thread treats NOT_STARTED without success as a failure, so the other order could
				// post the unsuccessful notification.
				_uploadSucceeded = true;
				_uploadStatus = UploadStatus.UPLOAD_NOT_STARTED;
				showFinishDialog();
				OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_NONE;
			}
			else
			{
				runRequest(new CancelUploadRequest());
			}
		}
		
		@Override
		protected void onNullResponse()
		{
			runRequest(new CancelUploadRequest());
		}

		@Override
		protected Object run(OnBaseService service)
		{
			// Sends the upload id, the doc type id, the file type id, the document date and the
			// keyword groups with masks stripped from integer values.
			return service.finishUpload(_uploadId, _docType.getId(), IMAGE_FILE_TYPE_ID, getDocDate(), getKeywordsForUpload());
		}
	}
	
	/**
	 * Cancels an upload
	 */
	private class CancelUploadRequest extends Request
	{
		/**
		 * A completed cancel clears the file bytes, returns to NOT_STARTED, closes the progress
		 * dialog and releases the mobile pop lock; onCancel only releases the lock.
		 */
		@Override
		protected void onResponse(Object response)
		{
			_fileBytes = null;
			_uploadStatus = UploadStatus.UPLOAD_NOT_STARTED;
			_progressDialogShowing = false;
			if(_progressDialog != null)
			{
				_progressDialog.dismiss();
			}
			OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_NONE;
		}
		
		@Override
		protected void onNullResponse()
		{
			// The upload has ended here too, or the notification thread would wait for it forever.
			_uploadStatus = UploadStatus.UPLOAD_NOT_STARTED;
			OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_NONE;
		}
		
		@Override
		protected void onCancel(){
			OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_NONE;
		}
		
		@Override
		protected Object run(OnBaseService service)
		{
			return service.cancelUpload(_uploadId);
		}
	}
	
	/**
	 * run picks the upload method by Uri scheme; any other scheme returns false, which onResponse
	 * handles as a failure.
	 */
	private class StreamUploadRequest extends Request {
		@Override
		protected Object run(OnBaseService service) {
			Uri filePath = Uri.parse(_listener.getFilePath());
			if (filePath != null && filePath.getScheme().equals("file")) {
				return streamUploadForFileUri(service, filePath);
			} else if (filePath != null && filePath.getScheme().equals("content")) {
				return streamUploadForContentUri(service, filePath);
			}
			return false;
		}

		@Override
		protected void onResponse(Object response) {
			// Success moves to FINISHING and sends the finish. A failure after the cancel dialog
			// set CANCELED sends a cancel request; any other failure shows the fail dialog, and
			// its NOT_STARTED status lets the notification thread post the unsuccessful
			// notification.
			boolean isSuccessful = (Boolean)response;
			if(isSuccessful) {
				_uploadStatus = UploadStatus.UPLOAD_FINISHING;
				runRequest(new FinishUploadRequest());
			} else {
				if(_uploadStatus == UploadStatus.UPLOAD_CANCELED) {
					runRequest(new CancelUploadRequest());
				} else {
					_fileBytes = null;
					_uploadStatus = UploadStatus.UPLOAD_NOT_STARTED;
					showFailDialog();
				}
			}
		}

		@Override
		protected void onNullResponse() {
			runRequest(new CancelUploadRequest());
		}

		private boolean streamUploadForFileUri(OnBaseService service, Uri filePath) {
			File imageFile = new File(filePath.getPath());
			String filename = imageFile.getName();
			// The extension is the text after the last dot, without it; "scan.pdf" gives "pdf".
			String extension = filename.substring(filename.lastIndexOf(".") + 1);
			return service.streamUpload(imageFile, extension, UploadKeywordEntryFragment.this);
		}

		/**
		 * Copies the content into the app's files directory as "upload.<extension>" and streams
		 * that copy, using "jpg" when the resolver reports no MIME type.
		 */
		private boolean streamUploadForContentUri(OnBaseService service, Uri filePath) {
			ContentResolver cR = UploadKeywordEntryFragment.this.getActivity().getContentResolver();
			String mimeType = cR.getType(filePath);
			String extension = Utility.isNullOrEmpty(mimeType) ? "jpg"
					: MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

			// Copies the content in passes of up to 500 KiB.
			byte[] byteBuffer = new byte[1024 * 500];
			File imageFile;
			try {
				InputStream fileInputStream = cR.openInputStream(filePath);
				imageFile = new File(UploadKeywordEntryFragment.this.getActivity().getFilesDir(), "upload." + extension);
				// Any copy left by an earlier upload is deleted and recreated empty, so each
				// upload starts from a fresh file.
				if(imageFile.exists()) {
					imageFile.delete();
				}
				imageFile.createNewFile();
				int bytesRead;
				while ((bytesRead = fileInputStream.read(byteBuffer)) != -1) {
					// Only write the bytes actually read in this pass
					FileUtility.writeBytes(imageFile, Arrays.copyOf(byteBuffer, bytesRead), UploadKeywordEntryFragment.this.getActivity());
				}
				fileInputStream.close();
				return service.streamUpload(imageFile, extension, UploadKeywordEntryFragment.this);
			} catch (IOException e) {
				// A read or write error makes the method return false, so onResponse shows the
				// fail dialog.
				e.printStackTrace();
			}

			return false;
		}
	}
}
