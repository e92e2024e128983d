/*
 * Exercises the input rules of the client under Robolectric. Masked keyword fields take only
 * characters that fit the mask and template. The upload manager applies keyword defaults and folds
 * keyword groups. The value providers read and write fixed date, time and number formats. Other
 * tests cover length and regex input filters, server address normalising in Utility, parsing of
 * page and mobile-pop links, device credentials for HTTP auth, media paths and SecureString.
 * Typing is simulated by editing the field's Editable at the cursor, and dialogs are driven
 * through Robolectric's latest-dialog shadow.
 */
package com.dalmetec.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.dalmetec.android.client.AppTest;
import com.dalmetec.android.client.OnBaseMobilePopManager;
import com.dalmetec.android.client.OnBaseMobilePopManager.MobilePopAction;
import com.dalmetec.android.client.OnBaseMobilePopManager.NewFormType;
import com.dalmetec.android.client.OnBaseUploadManager;
import com.dalmetec.android.types.OnBaseDocType;
import com.dalmetec.android.types.OnBaseKeywordType;
import com.dalmetec.android.types.OnBaseKeywordTypeGroup;
import com.dalmetec.android.types.OnBaseMaskFilter;
import com.dalmetec.android.valueproviders.DateValueProvider;
import com.dalmetec.android.valueproviders.DatetimeValueProvider;
import com.dalmetec.android.valueproviders.FloatValueProvider;
import com.dalmetec.android.valueproviders.IntegerValueProvider;
import com.dalmetec.android.valueproviders.StringValueProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

/** The rules: keyword masks, value providers, input filters, links, Utility, SecureString. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A single set-up activity per test instance hosts the widgets and dialogs and supplies the
     * preferences context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void maskedKeywordTakesOnlyFittingCharactersAroundItsTemplate() throws JSONException {
        // The mask "00S00" sits over the template "  /  "; the four digits fill the blanks and
        // step over the slash, giving "12/34".
        EditText date = masked("00S00", "  /  ");
        for (String c : new String[] {"1", "2", "3", "4"})
            typeAtCursor(date, c);
        assertEquals("12/34", date.getText().toString());
        // The template is full, so a fifth character is refused.
        typeAtCursor(date, "5");
        assertEquals("12/34", date.getText().toString());
        // Backspace puts the template's blank back instead of shortening the text, and the cursor
        // lands on the freed slot at index 4.
        backspace(date);
        assertEquals("12/3 ", date.getText().toString());
        assertEquals(4, date.getSelectionStart());
        date.setSelection(0);
        // At slot 0, "x" does not fit and is refused.
        typeAtCursor(date, "x");
        assertEquals("12/3 ", date.getText().toString());
        // The six-character insertion is refused whole, not cut down to fit.
        typeAtCursor(date, "123456");
        assertEquals("12/3 ", date.getText().toString());
        // setTextSafe puts in "1", which is shorter than the template; a character typed after it
        // is then refused and the text stays "1".
        OnBaseMaskFilter.setTextSafe(date, "1");
        date.setSelection(1);
        typeAtCursor(date, "2");
        assertEquals("1", date.getText().toString());

        // With mask "AX9" the field starts as three blanks; "1" is refused at the first slot,
        // while "b", "2" and "-" fill the three slots in turn.
        EditText code = masked("AX9", "   ");
        typeAtCursor(code, "1");
        assertEquals("   ", code.getText().toString());
        for (String c : new String[] {"b", "2", "-"})
            typeAtCursor(code, c);
        assertEquals("b2-", code.getText().toString());
    }

    @Test
    public void uploadManagerAppliesDefaultsSavesAnUntouchedMaskAsEmptyAndFoldsGroups() throws JSONException {
        LinearLayout layout = new LinearLayout(activity);
        OnBaseUploadManager manager = new OnBaseUploadManager(activity, layout, null);
        manager.setTextWatcher((control, view, keywordType) -> { });
        // The first group holds the masked Code keyword plus Amount and Due with defaults; the
        // second holds a single Item keyword under its own header.
        List<OnBaseKeywordTypeGroup> groups = OnBaseKeywordTypeGroup.getKeywordTypeGroups(new JSONObject("{Groups: ["
                + "{Id: 1, Name: 'Main', Type: 1, Keywords: [" + maskJson("00S00", "  /  ")
                + ", {Id: 12, Name: 'Amount', Type: 7, DefaultValue: '42'}, {Id: 13, Name: 'Due', Type: 3, DefaultValue: '86400'}]},"
                + "{Id: 2, Name: 'Lines', Type: 2, Keywords: [{Id: 14, Name: 'Item', Type: 0, MaxLength: 10}]}]}"));
        manager.setKeywordGroups(new OnBaseDocType(new JSONObject("{Id: 5, Name: 'Invoice', GroupId: 1}")), groups);
        List<OnBaseKeywordType> main = groups.get(0).getKeywordTypes();

        manager.saveEnteredKeywordValues();
        // A masked field still showing its bare template is saved as an empty value.
        assertEquals("", main.get(0).getValue());
        assertEquals("42", main.get(1).getValue());
        // The default 86400 is read as seconds after the epoch: one day later, so 1970-01-02.
        assertEquals("1970-01-02", main.get(2).getValue());

        View item = groups.get(1).getKeywordTypes().get(0).getView();
        // The view just before the Item field is its group's header; clicking it folds the group.
        layout.getChildAt(layout.indexOfChild(item) - 1).performClick();
        assertEquals(View.GONE, item.getVisibility());
        // One state per foldable group, false while folded.
        assertArrayEquals(new boolean[] {false}, manager.getMikgHeaderViewStates());
        manager.restoreKeywordValues(new boolean[] {true});
        assertEquals(View.VISIBLE, item.getVisibility());
        // The restore also puts the template back into the masked field whose saved value was
        // empty.
        assertEquals("  /  ", main.get(0).getValueProvider().getText());
    }

    @Test
    public void valueProvidersReadAndWriteTheirFixedFormats() {
        DateValueProvider date = new DateValueProvider(new Button(activity), null, activity);
        // Only the yyyy-MM-dd form is taken; the dotted form that follows leaves the earlier date
        // in place.
        date.setText("2024-02-29");
        date.setText("29.02.2024");
        assertEquals("2024-02-29", date.getText());
        date.setText("");
        assertNull(date.getValue());
        Button dateButton = new Button(activity);
        date = new DateValueProvider(dateButton, null, activity);
        dateButton.performClick();
        ((DatePicker) pick(DatePicker.class)).updateDate(2023, 11, 31);
        clickLatest(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2023-12-31", date.getText());
        assertFalse(dateButton.getText().toString().isEmpty());

        Button day = new Button(activity), time = new Button(activity);
        DatetimeValueProvider dateTime = new DatetimeValueProvider(day, time, null, activity);
        // Picking a new time of 8:05 keeps the date and the seconds, giving "2024-02-29 08:05:10".
        dateTime.setText("2024-02-29 13:45:10");
        time.performClick();
        ((TimePicker) pick(TimePicker.class)).setHour(8);
        ((TimePicker) pick(TimePicker.class)).setMinute(5);
        clickLatest(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2024-02-29 08:05:10", dateTime.getText());
        day.performClick();
        // The date dialog's neutral button clears the whole date-time value.
        clickLatest(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", dateTime.getText());

        EditText field = new EditText(activity);
        field.setText("2.5");
        assertEquals(2.5f, new FloatValueProvider(field).getValue());
        // "2.5" is no integer, so the integer provider gives null while the float provider gives
        // 2.5.
        assertEquals(null, new IntegerValueProvider(field).getValue());
        field.setText("42");
        assertEquals(42, new IntegerValueProvider(field).getValue());
        field.setText("abc");
        assertEquals(null, new FloatValueProvider(field).getValue());

        InputFilter[] filters = {new InputFilter.LengthFilter(3)};
        field.setFilters(filters);
        StringValueProvider text = new StringValueProvider(field);
        // The provider sets text past the field's 3-character length filter; the full value stays
        // and the same filters are back in place afterwards.
        text.setText("longer than three");
        assertEquals("longer than three", text.getValue());
        assertArrayEquals(filters, field.getFilters());
    }

    @Test
    public void lengthAndRegexFiltersLimitWhatIsTyped() {
        EditText field = new EditText(activity);
        // Characters outside the ASCII pattern weigh more than one: after "abcd" and three é
        // nothing is left for "x", but ten ASCII characters fit.
        field.setFilters(new InputFilter[] {new LocalizedLengthFilter(10, Pattern.compile("[\\x00-\\x7F]"))});
        field.append("abcd");
        field.append("\u00e9\u00e9\u00e9");
        assertEquals("abcd\u00e9\u00e9\u00e9", field.getText().toString());
        field.append("x");
        assertEquals("abcd\u00e9\u00e9\u00e9", field.getText().toString());
        field.setText("abcd");
        field.append("xyz12345");
        // An insertion that would go past the limit is cut to fit: "xyz12345" leaves only "xyz123"
        // after "abcd".
        assertEquals("abcdxyz123", field.getText().toString());
        field.setFilters(new InputFilter[] {new LocalizedLengthFilter(2, null)});
        field.append("\u00e9\u00e9");
        // With a null pattern the two é are let through, even though the text already holds ten
        // characters.
        assertEquals("abcdxyz123\u00e9\u00e9", field.getText().toString());

        field.setFilters(new InputFilter[] {new RegexInputFilter("[0-9]{0,3}")});
        field.setText("12");
        field.append("4");
        field.append("5");
        // Each edit must leave text matching the whole regex: "124" matches, so the fourth digit
        // is refused.
        assertEquals("124", field.getText().toString());
    }

    @Test
    public void utilityNormalisesTheServerAddressAndKnowsHtmlQueriesAndTablets() {
        assertEquals("", Utility.getBrokerServerUrl(activity));
        for (String[] c : new String[][] {{"  host:8080/app ", "https://host:8080/app/"}, {"http://host/app/", "http://host/app/"}}) {
            android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("broker", c[0]).commit();
            assertEquals(c[1], Utility.getBrokerServerUrl(activity));
        }
        for (long type = 0; type < 13; type++)
            assertEquals("type " + type, type == 5 || type == 6 || type == 7 || type == 9 || type == 11, Utility.isHTMLCustomQueryType(type));
        assertFalse(Utility.isTablet(RuntimeEnvironment.getApplication()));
        // The sw600dp qualifier is what makes Utility.isTablet answer true.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        assertTrue(Utility.isTablet(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void pageAndMobilePopLinksAreParsed() {
        OnBaseURI page = new OnBaseURI("obandroid://saveNoCloseNewForm?DocId=5&note=a%20b");
        assertTrue(page.isOnBaseURL());
        assertEquals("saveNoCloseNewForm", page.getMethodName());
        // Parameter names match regardless of case, and values are URL-decoded, so "a%20b" reads
        // back as "a b".
        assertEquals("5", page.getParam("docid"));
        assertEquals("a b", page.getParam("NOTE"));
        OnBaseURI bare = new OnBaseURI("obandroid://cancelNewForm");
        assertEquals("cancelNewForm", bare.getMethodName());
        assertNull(bare.getParam("docid"));
        assertTrue(new OnBaseURI("onbasemobile://view?docid=1").isMobilePopURL());
        OnBaseURI web = new OnBaseURI("https://example.com/?a=1");
        assertFalse(web.isOnBaseURL() || web.isMobilePopURL());

        // The mobile-pop manager keeps its pending action in static state, so the test clears it
        // first and again at the end.
        OnBaseMobilePopManager.clearMobilePopAction();
        assertEquals(MobilePopAction.MOBILE_POP_ACTION_UPLOAD, MobilePopAction.actionFromString("upload"));
        assertEquals(MobilePopAction.MOBILE_POP_ACTION_NONE, MobilePopAction.actionFromString("print"));
        assertTrue(OnBaseMobilePopManager.processViewAction(Uri.parse("x://view?docid=12")));
        assertEquals(12, OnBaseMobilePopManager.getAndClearDocId());
        assertFalse(OnBaseMobilePopManager.hasDocId());
        assertFalse(OnBaseMobilePopManager.processViewAction(Uri.parse("x://view?docid=twelve")));

        // A queue id of 0 is accepted but keeps neither the queue id nor the doc id.
        assertTrue(OnBaseMobilePopManager.processWorkflowAction(Uri.parse("x://workflow?queueid=0&docid=9")));
        assertFalse(OnBaseMobilePopManager.hasDocId() || OnBaseMobilePopManager.hasQueueId());
        assertTrue(OnBaseMobilePopManager.processWorkflowAction(Uri.parse("x://workflow?queueid=3&docid=9")));
        assertEquals(3, OnBaseMobilePopManager.getAndClearQueueId());
        assertEquals(9, OnBaseMobilePopManager.getAndClearDocId());

        // An upload link without a dtid is accepted but keeps no keywords.
        assertTrue(OnBaseMobilePopManager.processUploadAction(Uri.parse("x://upload?kw1=a")));
        assertFalse(OnBaseMobilePopManager.hasKeywords());
        assertTrue(OnBaseMobilePopManager.processUploadAction(Uri.parse("x://upload?dtid=5&kw101=abc&kw7=x%20y=z&other=1")));
        assertEquals(5, OnBaseMobilePopManager.getAndClearDocTypeId());
        // Only kwNNN parameters become keywords, keyed by number; a value is decoded and keeps any
        // "=" after the first one, so "x%20y=z" gives "x y=z"; "other" is ignored.
        assertEquals(Map.of(101L, "abc", 7L, "x y=z"), OnBaseMobilePopManager.getAndClearKeywords());
        // A keyword parameter whose suffix is not a number rejects the whole link.
        assertFalse(OnBaseMobilePopManager.processUploadAction(Uri.parse("x://upload?dtid=5&kwx=1")));

        assertTrue(OnBaseMobilePopManager.processNewFormAction(Uri.parse("x://newform?formid=4&formtype=EFORM")));
        assertTrue(OnBaseMobilePopManager.hasFormId());
        assertEquals(NewFormType.NEW_FORM_TYPE_EFORM, OnBaseMobilePopManager.getAndClearNewFormType());
        // An unknown form type, or a form id of 0, rejects the link.
        assertFalse(OnBaseMobilePopManager.processNewFormAction(Uri.parse("x://newform?formid=4&formtype=pdf")));
        assertFalse(OnBaseMobilePopManager.processNewFormAction(Uri.parse("x://newform?formid=0&formtype=unity")));
        OnBaseMobilePopManager.clearMobilePopAction();
        assertFalse(OnBaseMobilePopManager.hasFormId());
    }

    @Test
    public void deviceCredentialsAnswerOnlyTheBrokersChallenge() {
        // The broker host, the device id and the device token are the only inputs the credential
        // answer uses here.
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("broker", "https://docs.example.com/app/")
                .putString("deviceId", "DEV-1").putString("deviceToken", "t").commit();
        List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answers.add(user + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        OnBaseWebViewClient client = new OnBaseWebViewClient(activity);
        // The web view passed is null; a challenge from another host is cancelled, while the
        // broker's own host gets deviceId:deviceToken.
        client.onReceivedHttpAuthRequest(null, handler, "other.example.net", "realm");
        client.onReceivedHttpAuthRequest(null, handler, "docs.example.com", "realm");
        assertEquals(List.of("cancel", "DEV-1:t"), answers);
    }

    @Test
    public void aMediaQueryWithoutRowsGivesNoPath() {
        Uri picture = Uri.parse("content://media/external/images/media/9");
        // An empty RoboCursor stands for a media query that finds no row, so no path can be read.
        shadowOf(activity.getContentResolver()).setCursor(picture, new RoboCursor());
        assertNull(FileUtility.getPathFromUri(activity, picture));
    }

    @Test
    public void secureStringComparesCopiesAndWipes() {
        char[] source = {'p', 'w', '1'};
        SecureString secret = new SecureString(source);
        // Changing the source array after construction does not change the secret.
        source[0] = 'x';
        assertTrue(secret.equals("pw1") && secret.equals(new SecureString("pw1")));
        // Equality holds only for a String or SecureString with the same characters; a shorter
        // string or a StringBuilder with the same text is not equal.
        assertFalse(secret.equals("pw2") || secret.equals("pw") || secret.equals(new StringBuilder("pw1")));
        char[] held = secret.getCharArray();
        secret.set("next");
        // set replaces the held array and first zeroes the old one, so the array handed out
        // earlier is all zero characters.
        assertArrayEquals(new char[3], held);
        assertEquals("next", secret.toString());
        secret.clean();
        assertEquals(0, secret.length());
        try {
            // After clean the length is 0, so reading index 0 throws.
            secret.charAt(0);
            throw new AssertionError("charAt past the end");
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }

    private EditText masked(String mask, String template) throws JSONException {
        EditText field = new EditText(activity);
        // setMasking attaches the mask to a fresh field and fills it with the template, as the "
        // " assertions show.
        new OnBaseUploadManager(activity, new LinearLayout(activity), null)
                .setMasking(new OnBaseKeywordType(new JSONObject(maskJson(mask, template))), field);
        // The cursor starts on the first slot, so typing fills the template from its left end.
        field.setSelection(0);
        return field;
    }

    private static String maskJson(String mask, String template) {
        // org.json reads this lenient form with unquoted keys and single-quoted strings; MaskRegex
        // '.*' matches any text.
        return "{Id: 11, Name: 'Code', Type: 0, Masked: true, Mask: '" + mask + "', Static: '" + template + "', MaskRegex: '.*'}";
    }

    /** A keyboard commits the text at the cursor. */
    private static void typeAtCursor(EditText field, String text) {
        int at = field.getSelectionStart();
        // Editing through the Editable runs the field's input filters, just as a keyboard commit
        // does.
        field.getText().replace(at, at, text);
    }

    private static void backspace(EditText field) {
        int at = field.getSelectionStart();
        // Needs the cursor after at least one character; the character before it is replaced with
        // nothing.
        field.getText().replace(at - 1, at, "");
    }

    private static View pick(Class<? extends View> type) {
        // The picker is looked up inside the window of the most recently shown dialog.
        return AppTest.find(((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getWindow().getDecorView(), type);
    }

    private static void clickLatest(int button) {
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // AlertDialog hands button clicks to its listener through a handler message, so the main
        // looper is idled before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
