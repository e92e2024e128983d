package com.dalmetec.android.client.database;

/**
 * A row in the Workflow widget table
 */
public final class WorkflowWidgetRow
{
	/**
	 * Fields map to table columns: lifecycleName to lcname, queueId to qid, queueName to qname,
	 * widgetId to id. The id column is the primary key, so a widget ID can be inserted only once.
	 */
	private String lifecycleName;
	private long queueId;
	private String queueName;
	private int widgetId;

	/**
	 * @return the lifecycleName
	 */
	public String getLifecycleName()
	{
		return lifecycleName;
	}

	/**
	 * @return the queueId
	 */
	public long getQueueId()
	{
		return queueId;
	}

	/**
	 * @return the queueName
	 */
	public String getQueueName()
	{
		return queueName;
	}

	/**
	 * @return the widgetId
	 */
	public int getWidgetId()
	{
		return widgetId;
	}

	/**
	 * @param lifecycleName the lifecycleName to set
	 */
	public void setLifecycleName(String lifecycleName)
	{
		this.lifecycleName = lifecycleName;
	}

	/**
	 * @param queueId the queueId to set
	 */
	public void setQueueId(long queueId)
	{
		this.queueId = queueId;
	}

	/**
	 * @param queueName the queueName to set
	 */
	public void setQueueName(String queueName)
	{
		this.queueName = queueName;
	}

	/**
	 * @param widgetId the widgetId to set
	 */
	public void setWidgetId(int widgetId)
	{
		this.widgetId = widgetId;
	}
}
