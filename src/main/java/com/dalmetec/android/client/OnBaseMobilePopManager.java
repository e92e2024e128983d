package com.dalmetec.android.client;

import android.net.Uri;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide static state. The process methods store values parsed from a URI, and each
 * getAndClear method hands a value out once. -1, null and UNKNOWN mean absent, and the has checks
 * count only positive ids.
 */
public class OnBaseMobilePopManager
{
	public static MobilePopLock lock = MobilePopLock.MOBILE_POP_LOCK_NONE;
	public static MobilePopAction mobilePopAction = 
			MobilePopAction.MOBILE_POP_ACTION_NONE;
	
	// Data to support view action
	private static long docId = -1;
	
	// Data to support workflow action
	private static long queueId = -1;
	
	// Data to support upload action
	private static long docTypeId = -1;
	private static Map<Long, String> keywords = null;
	
	// Data to support New/Fill form action
	private static long formId = -1;
	private static NewFormType newFormType = NewFormType.NEW_FORM_TYPE_UNKNOWN;
	
	public enum MobilePopAction
	{
		MOBILE_POP_ACTION_NONE(""), 
		MOBILE_POP_ACTION_VIEW("view"), 
		MOBILE_POP_ACTION_WORKFLOW("workflow"), 
		MOBILE_POP_ACTION_NEWFORM("newform"), 
		MOBILE_POP_ACTION_UPLOAD("upload");

		public String actionString;
		
		MobilePopAction(String s)
		{
			actionString = s;
		}
		
		public static MobilePopAction actionFromString(String s)
		{
			// A null string throws. Empty and unrecognised strings both give NONE.
			if(s.equals("")) {
				return MOBILE_POP_ACTION_NONE;
			}
			MobilePopAction actions[] = MobilePopAction.values();
			
			for(int i = 0; i < actions.length; i++)
			{
				if(actions[i].actionString.equals(s))
				{
					return actions[i];
				}
			}
			
			return MOBILE_POP_ACTION_NONE;
		}
	};
	
	/**
	 * Extracts and sets values related to view action from the uri
	 * @param uri
	 */
	public static boolean processViewAction(Uri uri)
	{	
		String docIdStr = uri.getQueryParameter("docid");
		// docId changes only when "docid" is present and parses.
		if(docIdStr == null) return false;
		
		try {
			docId = Long.parseLong(docIdStr);
		}
		catch (NumberFormatException ne)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Extracts and sets values related to workflow action from the uri
	 * @param uri
	 */
	public static boolean processWorkflowAction(Uri uri)
	{	
		String docIdStr = uri.getQueryParameter("docid");
		String queueIdStr = uri.getQueryParameter("queueid");
		
		
		try {
			// queueId is stored whenever it parses, even 0 or negative. docId is taken only with a
			// positive queue id. If docid then fails to parse, queueId stays set and false is
			// returned.
			long tempQueueId = -1;
			if (queueIdStr != null) {
				tempQueueId = Long.parseLong(queueIdStr);
				queueId = tempQueueId;
			}
			if (docIdStr != null && tempQueueId > 0){
				docId = Long.parseLong(docIdStr);
			}
		}
		catch (NumberFormatException ne)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Extracts and sets values related to upload action from the uri
	 * @param uri
	 */
	public static boolean processUploadAction(Uri uri)
	{	
		String docTypeIdStr;
		docTypeIdStr = uri.getQueryParameter("dtid");
		// With no "dtid", nothing is stored and the action still succeeds.
		if(docTypeIdStr != null) {
			try {
				docTypeId = Long.parseLong(docTypeIdStr);
			} catch (NumberFormatException ne) {
				return false;
			}			
		}
		else return true;
		
		Set<String> ks = getQueryParameterNames(uri);
		keywords = new HashMap<Long, String>();
		
		// Add passed in keyword values
		for(String k : ks)
		{
			// For "kw101=abc", this stores 101 -> "abc". A name like "kwx" fails the whole action,
			// leaving docTypeId set and keywords partly filled.
			if (k.startsWith("kw")) {
				try
				{
					// Get the kw id
					String kwIdStr = k.substring(2);
					long kwId = Long.parseLong(kwIdStr);
					
					// Get and then store the kw value
					String kwValue = uri.getQueryParameter(k);
					keywords.put(kwId, kwValue);
				}
				catch (Exception ex)
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Extracts and sets values related to new form action from the uri
	 * @param uri
	 */
	public static boolean processNewFormAction(Uri uri)
	{
		String formIdStr = uri.getQueryParameter("formid");
		String formTypeStr = uri.getQueryParameter("formtype");
		// If either parameter is missing, nothing is stored and true is returned.
		if (formIdStr == null || formTypeStr == null) return true;
		
		try
		{
			long tempFormId = Long.parseLong(formIdStr);
			// A non-positive id or an unknown type fails. formId is stored only after the type is
			// recognised.
			if(tempFormId <= 0)
			{
				return false;	
			}
			else if(formTypeStr.equalsIgnoreCase("unity"))
			{
				newFormType = NewFormType.NEW_FORM_TYPE_UNITY;
			}
			else if(formTypeStr.equalsIgnoreCase("eform"))
			{
				newFormType = NewFormType.NEW_FORM_TYPE_EFORM;
			}
			else
			{
				return false;
			}
			formId = tempFormId;
		}
		catch (NumberFormatException ne)
		{
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Resets the internal variables so they will not be used again until a new 
	 * request comes in.
	 */
	public static void clearMobilePopAction()
	{
		// lock is not reset here.
		mobilePopAction = MobilePopAction.MOBILE_POP_ACTION_NONE;
		
		// Clear the view action values
		docId = -1;
		
		// Clear the workflow action values
		queueId = -1;
		
		// Clear the upload action values
		docTypeId = -1;
		keywords = null;
		
		// Clear the new form action values
		formId = -1;
		newFormType = NewFormType.NEW_FORM_TYPE_UNKNOWN;
	} 
	
	public static long getAndClearDocId()
	{
		long ret = OnBaseMobilePopManager.docId;
		
		OnBaseMobilePopManager.docId = -1;
		
		return ret;
	}
	
	public static boolean hasDocId()
	{	
		return (OnBaseMobilePopManager.docId > 0 ? true : false);
	}
	
	
	public static long getAndClearQueueId()
	{
		long ret = OnBaseMobilePopManager.queueId;
		
		OnBaseMobilePopManager.queueId = -1;
		
		return ret;
	}
	
	public static boolean hasQueueId()
	{	
		return (OnBaseMobilePopManager.queueId > 0 ? true : false);
	}
	
	
	public static long getAndClearDocTypeId()
	{
		long ret = OnBaseMobilePopManager.docTypeId;
		
		OnBaseMobilePopManager.docTypeId = -1;
		
		return ret;
	}
	
	public static boolean hasDocTypeId()
	{	
		return (OnBaseMobilePopManager.docTypeId > 0 ? true : false);
	}
	
	
	public static Map<Long, String> getAndClearKeywords()
	{
		Map<Long, String> ret = OnBaseMobilePopManager.keywords;
		
		OnBaseMobilePopManager.keywords = null;
		
		return ret;
	}
	
	public static boolean hasKeywords()
	{	
		return (OnBaseMobilePopManager.keywords != null);
	}
	
	
	public static boolean hasFormId()
	{
		// Both the id and a known form type are required.
		return (OnBaseMobilePopManager.formId > 0 && 
				OnBaseMobilePopManager.newFormType !=
					NewFormType.NEW_FORM_TYPE_UNKNOWN);
	}
	
	public static long getAndClearFormId()
	{
		long ret = OnBaseMobilePopManager.formId;
		
		OnBaseMobilePopManager.formId = -1;
		
		return ret;
	}
	
	public static NewFormType getAndClearNewFormType()
	{
		NewFormType ret = OnBaseMobilePopManager.newFormType;
		
		OnBaseMobilePopManager.newFormType = NewFormType.NEW_FORM_TYPE_UNKNOWN;
		
		return ret;
	}

	// Parameter names are the parts of the query before each '='
	private static Set<String> getQueryParameterNames(Uri uri) {
		 // Reached only after "dtid" was found, so the query is non-null here. For
		 // "dtid=5&kw12=a=b" this gives {"dtid", "kw12"}. The regex strips from the first '=' to
		 // the end, a name without '=' is kept whole, and duplicate names collapse into one entry.
		 String[] nameValuePairs = uri.getQuery().split("&");
		 Set<String> names = new HashSet<>();
		 for(String s : nameValuePairs) {
			 names.add(s.replaceFirst("=[\\d\\D]*", ""));
		 }

		 return names;
	}

	public enum MobilePopLock 
	{
		MOBILE_POP_LOCK_NONE,
		MOBILE_POP_LOCK_UPLOAD,
		MOBILE_POP_LOCK_FORM,
		MOBILE_POP_LOCK_TASK
	}
	
	public enum NewFormType
	{
		NEW_FORM_TYPE_UNKNOWN,
		NEW_FORM_TYPE_UNITY,
		NEW_FORM_TYPE_EFORM
	}
}
