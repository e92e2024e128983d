/*
 * Builds each type straight from a JSON literal and checks its getters. The tests pin what a
 * missing key, a JSON null or an unparsable value turns into: a default, a null, or a particular
 * exception. Robolectric runs them so that the Android org.json and Parcel classes behave as on a
 * device.
 */
package com.dalmetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalmetec.android.types.OnBaseApplicationProperties;
import com.dalmetec.android.types.OnBaseCustomQueryFull;
import com.dalmetec.android.types.OnBaseDocument;
import com.dalmetec.android.types.OnBaseForm;
import com.dalmetec.android.types.OnBaseIdPInfo;
import com.dalmetec.android.types.OnBaseItem;
import com.dalmetec.android.types.OnBaseKeywordType;
import com.dalmetec.android.types.OnBaseKeywordType.KeywordType;
import com.dalmetec.android.types.OnBaseLifecycle;
import com.dalmetec.android.types.OnBaseLoginBanner;
import com.dalmetec.android.types.OnBaseNote;
import com.dalmetec.android.types.OnBaseQueue;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The types' JSON parsing: required and optional keys, defaults, and what a bad value does. */
@RunWith(RobolectricTestRunner.class)
public class TypesTest {
    @Test
    public void keywordTypesTakeTheirTypeDefaultsAndMask() throws JSONException {
        // The doubled escapes leave the pattern ab\d, so the match on "AB1" shows the mask pattern
        // is compiled ignoring case; Type 7 maps to INTEGER9.
        OnBaseKeywordType masked = new OnBaseKeywordType(json("{Id: 4, Name: 'Code', Type: 7, Masked: true, MaskRegex: 'ab\\\\d'}"));
        assertEquals(KeywordType.INTEGER9, masked.getType());
        assertTrue(masked.getMaskRegex().matcher("AB1").matches());
        // All four text fields come back as empty strings, not null, when their keys are absent; a
        // single null would add "null" to the sum.
        assertEquals("", masked.getStaticString() + masked.getMask() + masked.getValue() + masked.getDefaultValue());

        // Without Type the type falls back to ALPHA, and a JSON null Name stays null. The invalid
        // MaskRegex is ignored because Masked is not set.
        OnBaseKeywordType plain = new OnBaseKeywordType(json("{Id: 5, Name: null, MaskRegex: '('}"));
        assertEquals(KeywordType.ALPHA, plain.getType());
        assertNull(plain.getName());
        assertNull(plain.getMaskRegex());

        // Type indexes into the keyword types, so 8, past the last one, throws
        // ArrayIndexOutOfBoundsException rather than a JSONException.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new OnBaseKeywordType(json("{Id: 6, Type: 8}")));
        // Id is required. The bad pattern that was skipped above is compiled, and throws, once
        // Masked is true.
        assertThrows(JSONException.class, () -> new OnBaseKeywordType(json("{Name: 'no id'}")));
        assertThrows(PatternSyntaxException.class, () -> new OnBaseKeywordType(json("{Id: 7, Masked: true, MaskRegex: '('}")));
    }

    @Test
    public void workflowTypesParseQueuesAndDocuments() throws JSONException {
        OnBaseLifecycle lifecycle = new OnBaseLifecycle(json("{Id: 1, Name: 'AP', Queues: ["
                + "{Id: 10, Name: 'Review', DocCount: 2, LifeCycleName: 'AP', OverridePrimaryDoc: true, OverrideRelatedDoc: null,"
                + " DefaultFilterId: 3, IsUnassignedAvailable: true, Documents: [{Id: 100, Name: 'Inv', QId: 10, SortValue: 'a'},"
                + " {Id: 101, Name: 'Bad', QId: 'ten', SortValue: 'b'}]},"
                + "{Id: 11, Name: 'Pay', DocCount: 0, LifeCycleName: 'AP', OverridePrimaryDoc: null, OverrideRelatedDoc: null}]}"));
        OnBaseQueue review = lifecycle.getQueues()[0];
        assertTrue(review.getOverridePrimaryDoc() && review.canViewUnassignedItems());
        // A null OverrideRelatedDoc reads as false, and so do the others-inbox and exclusive-view
        // flags, which are absent here.
        assertFalse(review.getOverrideRelatedDoc() || review.canGetOthersInbox() || review.exclusiveView());
        assertEquals(3, review.getDefaultFilterId());
        OnBaseDocument good = review.getDocumentById(100), bad = review.getDocumentById(101);
        assertEquals("10 a", good.getQueueId() + " " + good.getSortValue());
        // A non-numeric QId does not fail the queue: the document keeps queue id 0 and a null sort
        // value, although its SortValue is given.
        assertEquals("0 null", bad.getQueueId() + " " + bad.getSortValue());
        // Without Documents the array is null, and a lookup by id answers null instead of
        // throwing.
        assertNull(lifecycle.getQueues()[1].getDocuments());
        assertNull(lifecycle.getQueues()[1].getDocumentById(100));
        // After a Parcel round trip, rewound with setDataPosition(0) before reading, the null
        // array comes back empty.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        lifecycle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(0, OnBaseLifecycle.CREATOR.createFromParcel(parcel).getQueues()[1].getDocuments().length);

        // This queue lacks DocCount and both override keys, while the second queue above held its
        // overrides as JSON null; an absent key fails where a null does not. A lifecycle needs
        // Queues.
        assertThrows(JSONException.class, () -> new OnBaseQueue(json("{Id: 12, Name: 'x', LifeCycleName: 'AP'}")));
        assertThrows(JSONException.class, () -> new OnBaseLifecycle(json("{Id: 2, Name: 'none'}")));
    }

    @Test
    public void formsNotesBannersQueriesAndLoginInfoParse() throws JSONException {
        // A null FormTemplateID reads as 0, and a six-digit colour gets full alpha: #FF0000
        // becomes 0xFFFF0000.
        assertEquals(0, new OnBaseForm(json("{DocTypeID: 3, Name: 'Claim', FormTemplateID: null}")).getFormTemplateId());
        assertEquals(0xFFFF0000, new OnBaseNote(json("{Id: 1, Title: 't', Text: 'x', CanDelete: true, CanModify: false,"
                + " CreatedBy: 'jsmith', CreatedTime: 'today', DisplayColor: '#FF0000'}")).getNoteColor());
        assertThrows(IllegalArgumentException.class, () -> new OnBaseNote(json("{Id: 1, Title: 't', Text: 'x', CanDelete: true,"
                + " CanModify: false, CreatedBy: 'jsmith', CreatedTime: 'today', DisplayColor: 'reddish'}")));

        // StartDate is seconds since the epoch, and 86400 is one day, so the banner shows 2
        // January 1970 in the default date format. Non-numeric text throws, but an empty value
        // gives an empty date.
        OnBaseLoginBanner banner = new OnBaseLoginBanner(json("{Id: 1, Name: 'Notice', Text: 'Hi', StartDate: '86400'}"));
        assertEquals(DateFormat.getDateInstance().format(new GregorianCalendar(1970, 0, 2).getTime()), banner.getStartDate());
        assertThrows(NumberFormatException.class, () -> new OnBaseLoginBanner(json("{Id: 1, Name: 'N', Text: 'T', StartDate: 'soon'}")));
        assertEquals("", new OnBaseLoginBanner(json("{Id: 1, Name: 'N', Text: 'T', StartDate: ''}")).getStartDate());

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // ToFromDate dates are read as month/day/year with 24-hour time, and single digits are
        // accepted: '1/2/2024 3:4:5' is 2 January 2024 at 03:04:05.
        OnBaseCustomQueryFull range = new OnBaseCustomQueryFull(json("{Id: 1, Name: 'q', Type: 2, DateOptions: 'ToFromDate',"
                + " FromDate: '1/2/2024 3:4:5', ToDate: '12/31/2024 23:59:59', Keywords: [{Id: 9, Name: 'k'}]}"));
        assertEquals("2024-01-02 03:04:05 2024-12-31 23:59:59",
                format.format(range.getFromDate()) + " " + format.format(range.getToDate()));
        assertEquals(1, range.getKeywordTypes().length);
        // One unparsable date clears both, so the valid ToDate is dropped too.
        OnBaseCustomQueryFull badDate = new OnBaseCustomQueryFull(json("{Id: 1, Name: 'q', DateOptions: 'ToFromDate',"
                + " FromDate: 'soon', ToDate: '12/31/2024 23:59:59', Keywords: []}"));
        assertNull(badDate.getFromDate());
        assertNull(badDate.getToDate());
        // Keywords is required even when no dates are wanted; leaving out DateOptions only leaves
        // the dates null.
        assertThrows(JSONException.class, () -> new OnBaseCustomQueryFull(json("{Id: 1, Name: 'q', DateOptions: 'NoDate'}")));
        assertNull(new OnBaseCustomQueryFull(json("{Id: 1, Name: 'q', Keywords: []}")).getFromDate());

        // The login counts as the built-in one only when the system type is 'OnBase'. Another
        // type, or a login URL with no type, makes it false.
        assertTrue(new OnBaseIdPInfo(json("{IdPLoginUrl: null, IdPSystemType: 'OnBase'}")).getIsOnbaseLogin());
        assertFalse(new OnBaseIdPInfo(json("{IdPSystemType: 'SAML'}")).getIsOnbaseLogin());
        assertFalse(new OnBaseIdPInfo(json("{IdPLoginUrl: 'https://idp/'}")).getIsOnbaseLogin());
        assertNull(new OnBaseApplicationProperties(json("{}")).getSingleByteRegex());
        assertThrows(PatternSyntaxException.class, () -> new OnBaseApplicationProperties(json("{SingleByteRegEx: '['}")));
        assertNull(new OnBaseItem(json("{Id: 3, Name: null}")).getName());
    }

    /**
     * Android's org.json accepts the unquoted keys and single-quoted strings that the literals
     * use.
     */
    private static JSONObject json(String text) throws JSONException {
        return new JSONObject(text);
    }
}
