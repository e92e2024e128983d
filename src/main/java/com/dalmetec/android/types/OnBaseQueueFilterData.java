/*
 * Mutable set of criteria for one filter: keywords, a date range, a sort column with its type and
 * order, and a document limit. The values are set one at a time through setters and partly reset
 * by clearFilterData.
 */
package com.dalmetec.android.types;

import java.util.Date;

public class OnBaseQueueFilterData {
    /**
     * _sortOrder starts with ASCENDING's value, 1.
     */
    public static long ASCENDING = 1;
    public static long DESCENDING = 2;

    private long _filterId;
    private OnBaseKeyword[] _keywords;
    private Date _fromDate;
    private Date _toDate;
    private String _sortColumn;
    /**
     * -1 is the unset value, and clearFilterData restores it.
     */
    private long _sortColumnType = -1;
    private long _sortOrder = ASCENDING;
    private long _docLimit;

    public long getFilterId() {
        return _filterId;
    }

    public void setFilterId(long filterId) {
        this._filterId = filterId;
    }

    public OnBaseKeyword[] getKeywords() {
        return _keywords;
    }

    public void setKeywords(OnBaseKeyword[] keywords) {
        this._keywords = keywords;
    }

    public Date getFromDate() {
        return _fromDate;
    }

    public void setFromDate(Date fromDate) {
        this._fromDate = fromDate;
    }

    public Date getToDate() {
        return _toDate;
    }

    public void setToDate(Date toDate) {
        this._toDate = toDate;
    }

    public String getSortColumn() {
        return _sortColumn;
    }

    public void setSortColumn(String sortColumn) {
        this._sortColumn = sortColumn;
    }

    public long getSortColumnType() {
        return _sortColumnType;
    }

    public void setSortColumnType(long sortColumnType) {
        this._sortColumnType = sortColumnType;
    }

    public long getSortOrder() {
        return _sortOrder;
    }

    public void setSortOrder(long sortOrder) {
        this._sortOrder = sortOrder;
    }

    public long getDocLimit() {
        return _docLimit;
    }

    public void setDocLimit(long docLimit) {
        this._docLimit = docLimit;
    }

    /**
     * Resets the keywords, dates, sort column and sort column type to their initial values, but
     * keeps filterId, sortOrder and docLimit. For example, a limit of 50 and DESCENDING order both
     * survive the call.
     */
    public void clearFilterData() {
        _keywords = null;
        _fromDate = null;
        _toDate = null;
        _sortColumn = null;
        _sortColumnType = -1;
    }
}
