package com.dalmetec.android.enumerations;

/**
 * Selects which part of a queue a query returns. The first five ignore document state, while the
 * last two depend on the current user's membership and assignments.
 */
public enum QueueQueryListType
{
	/**
	 * Query returns all queue contents regardless of document state
	 */
	AllDocuments,

	/**
	 * Query returns all unassigned queue contents regardless of document state
	 */
	UnassignedDocuments,

	/**
	 * Query returns user queue contents regardless of document state
	 */
	UserDocuments,

	/**
	 * Query returns group queue contents regardless of document state
	 */
	GroupDocuments,

	/**
	 * Query returns role queue contents regardless of document state
	 */
	RoleDocuments,

	/**
	 * Query returns all queue contents that can be acted upon by the current user and are also unassigned. If the
	 * QueueQuery is created for a role or group queue in which the current user is a member, the documents returned will
	 * be unassigned role/group documents and documents assigned to the current user.
	 */
	CurrentUser,

	/**
	 * Query returns all queue contents that can be acted upon by the current user and that are assigned to the current
	 * user. If the QueueQuery is created for a role or group queue in which the current user is a member, the documents
	 * returned will be unassigned role/group/user documents
	 */
	AllOwnedByCurrentUser
}
