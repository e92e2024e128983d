/*
 * Runs the custom query screens against the in-process broker: the query list, the keyword form,
 * the results list and the document information screen. On a phone each step starts the next
 * activity, which startNext creates. The tablet configurations keep the form and the results in
 * the main activity and start nothing until a document is opened. An HTML query is played by
 * posting its page's fields straight to the broker, then handing the web client the page's
 * finishing URL.
 */
package com.dalmetec.android.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetec.android.client.activities.CustomQueryFormActivity;
import com.dalmetec.android.client.activities.CustomQueryMainActivity;
import com.dalmetec.android.client.activities.CustomQueryResultsActivity;
import com.dalmetec.android.client.activities.DocInfoSwipeActivity;
import com.dalmetec.android.types.OnBaseCustomQuery;
import com.dalmetec.android.types.OnBaseDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

public class CustomQueryTest extends AppTest {
    @Test
    public void standardQueryOnPhone() {
        CustomQueryMainActivity main = openQueries();
        ListView list = main.findViewById(android.R.id.list);
        // The broker offers these four queries in this order; the fourth is the HTML query that
        // other tests open at position 3.
        assertEquals(Arrays.asList("Invoices by Vendor", "Claims by Number", "All Claims", "Invoice Search (HTML)"), names(list));

        View form = openForm(list, 0);
        // The first query carries a from/to date range alongside its keyword fields.
        assertTrue(form.findViewById(R.id.customqueryitem_daterange_fromdate) != null && form.findViewById(R.id.customqueryitem_daterange_todate) != null);
        assertTrue(texts(form).containsAll(Arrays.asList("Vendor Name", "Invoice Number", "Invoice Amount")));
        ((TextView) form.findViewWithTag("Vendor Name")).setText("Acme Supply");
        click(form, R.id.fragment_customqueryform_execbutton);

        // Running the query starts the results as a new activity, and only the documents for the
        // typed vendor come back.
        Activity results = startNext();
        assertTrue(results instanceof CustomQueryResultsActivity);
        ListView docs = results.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("AP - Invoice - Acme Supply - 1001", "AP - Credit Memo - Acme Supply - CM-7"), names(docs));
        docs.performItemClick(docs, 0, 0);
        Activity info = startNext();
        assertTrue(info instanceof DocInfoSwipeActivity);
        // The information screen loads asynchronously, so the test waits until the first result's
        // amount, 1250.00, appears.
        waitFor("document information", () -> texts(info.getWindow().getDecorView()).contains("1250.00"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void standardQueryOnTabletShowsFormAndResultsInPlace() {
        CustomQueryMainActivity main = openQueries();
        ListView list = main.findViewById(android.R.id.list);
        names(list);
        // Position 1 is Claims by Number, whose form has a field tagged Claimant.
        list.performItemClick(list, 1, 1);
        View root = main.getWindow().getDecorView();
        waitFor("form", () -> root.findViewWithTag("Claimant") != null);
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        assertEquals("Claims by Number", ((TextView) main.findViewById(R.id.querytitle)).getText().toString());
        ((TextView) root.findViewWithTag("Claimant")).setText("Sam Roe");
        // On the tablet the search runs from the action bar button, and the results appear in the
        // results frame of the same window.
        click(root, R.id.actionbarbutton_search);

        ListView docs = main.findViewById(R.id.fragment_customqueryresultsframe).findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Claim Form - 5002"), names(docs));
        docs.performItemClick(docs, 0, 0);
        assertTrue(startNext() instanceof DocInfoSwipeActivity);
    }

    @Test
    public void fromDateAfterToDateIsRejected() {
        View form = openForm(openQueriesList(), 0);
        // Months are one-based here, so the range runs from 1 May 2024 back to 1 March 2024. The
        // form refuses it with a toast and starts nothing.
        pickDate(form.findViewById(R.id.customqueryitem_daterange_fromdate), 2024, 5);
        pickDate(form.findViewById(R.id.customqueryitem_daterange_todate), 2024, 3);
        click(form, R.id.fragment_customqueryform_execbutton);
        assertEquals(app.getString(R.string.str_mob_invaliddaterange), toast());
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void queryWithoutMatchesShowsNoResults() {
        View form = openForm(openQueriesList(), 0);
        ((TextView) form.findViewWithTag("Vendor Name")).setText("Nobody");
        click(form, R.id.fragment_customqueryform_execbutton);
        Activity results = startNext();
        ListView docs = results.findViewById(android.R.id.list);
        // names() would wait for a non-empty adapter, so this test waits only for an adapter. It
        // then checks that the adapter is empty and that the no-results text shows.
        waitFor("results", () -> docs.getAdapter() != null);
        assertEquals(0, docs.getAdapter().getCount());
        assertTrue(texts(results.getWindow().getDecorView()).contains(app.getString(R.string.str_mob_no_results)));
    }

    @Test
    public void htmlQueryRunsWhenThePageFinishes() throws Exception {
        CustomQueryFormActivity form = openHtmlQuery();
        WebView web = form.findViewById(R.id.id_customqueryform_webview);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // The page is loaded as data with the broker's URL as its base, and holds the query's
        // heading and its kw1 input.
        assertEquals(broker.url(), page.baseUrl);
        assertTrue(page.data, page.data.contains("<h3>Invoice Search (HTML)</h3>") && page.data.contains("name=\"kw1\""));

        // The page posts its fields, then navigates to its signal.
        submitPage(page.data, "kw1", "Globex");
        // The web client takes the signal URL instead of loading it. With userresponse=1 the query
        // that the page posted runs, and the results start once the broker answers.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "obandroid://HTMLCustomQueryFinished?userresponse=1"));
        waitFor("results", () -> shadowOf(app).peekNextStartedActivity() != null);
        Activity results = startNext();
        assertTrue(results instanceof CustomQueryResultsActivity);
        // Only the document for the posted vendor comes back, which shows the posted field reached
        // the query.
        assertEquals(Arrays.asList("AP - Invoice - Globex - 1002"), names(results.findViewById(android.R.id.list)));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void htmlQueryOnTabletShowsResultsInPlace() throws Exception {
        CustomQueryMainActivity main = openQueries();
        ListView list = main.findViewById(android.R.id.list);
        names(list);
        // On the tablet, position 3 loads the HTML page into the main activity's web view.
        list.performItemClick(list, 3, 3);
        WebView web = main.findViewById(R.id.id_customqueryform_webview);
        waitFor("form page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // The page posts its fields, then navigates to its signal.
        submitPage(page.data, "kw2", "1003");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "obandroid://HTMLCustomQueryFinished?userresponse=1"));
        ListView docs = main.findViewById(R.id.fragment_customqueryresultsframe).findViewById(android.R.id.list);
        assertEquals(Arrays.asList("AP - Invoice - Initech - 1003"), names(docs));
        // The results fill the results frame, and no activity starts.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        // The form goes back to its start, loaded again from its cached page.
        assertNotSame(page, shadowOf(web).getLastLoadDataWithBaseURL());
    }

    @Test
    public void htmlQueryPageFileInputGetsTheChosenFile() {
        CustomQueryFormActivity form = openHtmlQuery();
        WebView web = form.findViewById(R.id.id_customqueryform_webview);
        NewFormTest.hostChooser(form);
        // A one-element array holds what the page's callback receives, because the lambda can only
        // write through an effectively final reference.
        Uri[][] answer = new Uri[1][];
        // True means the form takes the file request. Its result then comes back with RESULT_OK,
        // and the callback gets an array holding just the picked Uri.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, chosen -> answer[0] = chosen, null));
        Uri picked = Uri.parse("content://media/external/file/12");
        shadowOf(form).receiveResult(NewFormTest.chooser(form), Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answer[0]);
    }

    private CustomQueryFormActivity openHtmlQuery() {
        ListView list = openQueriesList();
        list.performItemClick(list, 3, 3);
        // On a phone the HTML query opens as its own form activity. The page loads asynchronously,
        // so the form is returned only once its web view has been given the page data.
        CustomQueryFormActivity form = (CustomQueryFormActivity) startNext();
        WebView web = form.findViewById(R.id.id_customqueryform_webview);
        waitFor("form page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return form;
    }

    private static void pickDate(View button, int year, int month) {
        assertTrue(button.performClick());
        AlertDialog picker = (AlertDialog) dialog();
        // DatePicker months are zero-based, hence month - 1, and the day is always the 1st.
        find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(year, month - 1, 1);
        // The positive button hands the date to the form, and idling the looper lets its handlers
        // finish before the next step.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a query in the phone list and waits for its form. */
    private View openForm(ListView list, int position) {
        list.performItemClick(list, position, position);
        Activity form = startNext();
        assertTrue(form instanceof CustomQueryFormActivity);
        ViewGroup fields = form.findViewById(R.id.fragment_customqueryform_list);
        // The form's keyword rows appear asynchronously, so the test waits until the field list
        // has children.
        waitFor("form", () -> fields.getChildCount() > 0);
        return form.getWindow().getDecorView();
    }

    private ListView openQueriesList() {
        ListView list = openQueries().findViewById(android.R.id.list);
        // The names() call is made for its wait, so the list is loaded before a test taps a row.
        names(list);
        return list;
    }

    /** The names of the queries or documents a list shows. */
    private static List<String> names(ListView list) {
        // The wait needs at least one item, so this cannot serve a list that is expected to stay
        // empty.
        waitFor("list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // An item that is not a query is cast to a document, so the lists read here must hold
            // only these two types.
            out.add(item instanceof OnBaseCustomQuery ? ((OnBaseCustomQuery) item).getName() : ((OnBaseDocument) item).getName());
        }
        return out;
    }

    /** Logs in as jsmith through the launcher's login dialog and taps the Custom Queries cell. */
    private CustomQueryMainActivity openQueries() {
        return openModule(login("jsmith", "jsmith1"), CustomQueryMainActivity.class);
    }
}
