/*
 * Drives the workflow screens end to end under Robolectric. Each test logs in, opens the workflow
 * module and acts as a user would, tapping list rows, dialog buttons and started activities, then
 * checks the texts shown and the broker's recorded state: sessions, documents, queue items and
 * locks. Phone tests keep the class's tall narrow qualifiers, where queues and their documents
 * share one expandable list; tablet tests switch to a landscape sw600dp layout with separate queue
 * and document fragments. The framework never launches child activities: a test takes the next
 * started intent, builds it with open, and hands its result back with returnResult.
 */
package com.dalmetec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dalmetec.android.client.activities.DocInfoSwipeActivity;
import com.dalmetec.android.client.activities.WorkflowActivity;
import com.dalmetec.android.client.activities.WorkflowDocListActivity;
import com.dalmetec.android.client.activities.WorkflowFormViewerActivity;
import com.dalmetec.android.client.fragments.WorkflowFragment;
import com.dalmetec.android.services.OnBaseService;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w360dp-h1200dp")
public class WorkflowTest extends AppTest {
    /**
     * jsmith on a phone: queues auto-expand with their first documents, a header tap collapses a
     * queue to its count, and only a real click on Show all opens the queue's own list.
     */
    @Test
    public void browsePhoneQueuesThenShowAll() {
        WorkflowActivity wf = openWorkflow("jsmith", "jsmith1");
        View screen = wf.getWindow().getDecorView();
        ExpandableListView list = wf.findViewById(android.R.id.list);
        // Waiting for the credit memo ensures the Approval queue's documents are in before the
        // exact sequence is compared.
        waitFor("queues", () -> texts(screen).contains("AP - Credit Memo - Acme Supply - CM-7"));
        // Auto-expand (the default): every queue shows its first documents.
        assertEquals(5, list.getExpandableListAdapter().getGroupCount());
        // Groups 0 to 4 are the five queues; each must already be expanded without any tap.
        for (int i = 0; i < 5; i++)
            assertTrue(list.isGroupExpanded(i));
        List<String> shown = texts(screen);
        // The first text on screen is skipped and the next nine are compared. The lifecycle name
        // repeats above each queue header, and a Show all documents row follows the Approval
        // queue's two documents but not Invoice Entry's two.
        assertEquals(Arrays.asList("AP Invoice Approval", "Invoice Entry", "AP - Invoice - Acme Supply - 1001",
                "AP - Invoice - Initech - 1003", "AP Invoice Approval", "Approval", "AP - Invoice - Globex - 1002",
                "AP - Credit Memo - Acme Supply - CM-7", "Show all documents"), shown.subList(1, 10));
        // The Claims lifecycle is checked only for presence, not order, since it lies below the AP
        // rows.
        assertTrue(shown.containsAll(Arrays.asList("Claims Processing", "New Claims", "Claim Form - 5001", "Expense Report - Pat Doe")));

        // Tapping a queue header collapses it and shows its document count.
        tapRow(list, "Invoice Entry");
        // Group 0 is Invoice Entry, the first header the tap hits.
        assertFalse(list.isGroupExpanded(0));
        // Once collapsed, the header's texts become lifecycle, queue name and the count, here 2
        // for invoices 1001 and 1003.
        waitFor("count", () -> texts(screen).subList(1, 4).equals(Arrays.asList("AP Invoice Approval", "Invoice Entry", "2")));

        // "Show all" opens the queue's own list, loaded through GetDocuments; selected through the
        // list, as a keyboard does, the row is not a document and opens nothing.
        tapRow(list, "Show all documents");
        // tapRow goes through performItemClick, the list's own selection path, and nothing must be
        // started by it.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        // A click on the row view itself is what opens the queue's document list.
        row(list, "Show all documents").performClick();
        WorkflowDocListActivity docs = (WorkflowDocListActivity) startNext();
        View docScreen = docs.getWindow().getDecorView();
        // The queue's list loads its documents separately, so the last one is awaited before the
        // whole screen is compared.
        waitFor("queue documents", () -> texts(docScreen).contains("AP - Credit Memo - Acme Supply - CM-7"));
        // The screen shows a Queue label, the queue's name, then its two documents in order.
        assertEquals(Arrays.asList("Queue", "Approval", "AP - Invoice - Globex - 1002", "AP - Credit Memo - Acme Supply - CM-7"),
                texts(docScreen));
    }

    /**
     * admin on a tablet: the queue list and the selected queue's documents share the screen, and
     * the filter button follows the selected queue's filters.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void browseTabletQueuesBesideDocuments() {
        WorkflowActivity wf = openWorkflow("admin", "admin1");
        // Both fragments hold a view with android.R.id.list, so the lookup starts at the queue
        // fragment to get the right one.
        ListView queues = wf.findViewById(R.id.fragment_workflowqueues).findViewById(android.R.id.list);
        View docs = wf.findViewById(R.id.fragment_workflowdocs);
        // The first queue with work is selected, and its documents show beside the queue list.
        waitFor("documents", () -> texts(docs).contains("AP - Invoice - Initech - 1003"));
        // Tablet queue rows show the name followed by the count, with the lifecycle name once
        // above its queues. Approval shows 1 because admin's view of it holds only the Globex
        // invoice (see filterSortAndOwnershipOfAQueue), and Paid and Closed Claims show 0.
        assertEquals(Arrays.asList("AP Invoice Approval", "Invoice Entry", "2", "Approval", "1", "Paid", "0",
                "Claims Processing", "New Claims", "3", "Closed Claims", "0"), texts(queues));
        // The documents pane starts with the selected queue's name.
        assertEquals(Arrays.asList("Invoice Entry", "AP - Invoice - Acme Supply - 1001", "AP - Invoice - Initech - 1003"), texts(docs));
        View filter = wf.findViewById(R.id.actionbarbutton_filter);
        // The button appears only after the Invoice Entry queue's filters arrive.
        waitFor("filter button", () -> filter.getVisibility() == View.VISIBLE);

        tapRow(queues, "New Claims");
        // Selecting another queue hides the filter button at once, before the new queue's filters
        // are known.
        assertEquals(View.GONE, filter.getVisibility());
        // New Claims holds three documents; waiting for 5002 ensures the pane switched before the
        // exact list is checked.
        waitFor("claims", () -> texts(docs).contains("Claim Form - 5002"));
        assertEquals(Arrays.asList("New Claims", "Claim Form - 5001", "Claim Form - 5002", "Expense Report - Pat Doe"), texts(docs));

        // The queue's filter without prompts (and without date options) applies at once.
        waitFor("filter button", () -> filter.getVisibility() == View.VISIBLE);
        click(wf.getWindow().getDecorView(), R.id.actionbarbutton_filter);
        // Open Claims is picked from the filter dialog; it needs no input, so the documents reload
        // directly.
        tapRowIn(dialog().getWindow().getDecorView(), "Open Claims");
        // Of the three claims only Claim Form 5001 passes the filter.
        waitFor("filtered", () -> texts(docs).equals(Arrays.asList("New Claims", "Claim Form - 5001")));
    }

    /**
     * Ownership, sort and a prompted filter on the load-balanced Approval queue, reached through
     * its Show all list with auto-expand turned off.
     */
    @Test
    public void filterSortAndOwnershipOfAQueue() {
        // commit writes synchronously, so the preference is stored before openWorkflow starts the
        // activity that reads it.
        prefs().edit().putBoolean("wf_autoexpand", false).commit();
        WorkflowActivity wf = openWorkflow("admin", "admin1");
        ExpandableListView queues = wf.findViewById(android.R.id.list);
        // Without auto-expand the queues show only their counts until one is tapped.
        waitFor("queues", () -> texts(queues).contains("Closed Claims"));
        // Each collapsed header shows lifecycle, queue name and count: Invoice Entry 2 and
        // Approval 1.
        assertEquals(Arrays.asList("AP Invoice Approval", "Invoice Entry", "2", "AP Invoice Approval", "Approval", "1"),
                texts(queues).subList(0, 6));
        // Group 1 is Approval, which stays collapsed until the tap below.
        assertFalse(queues.isGroupExpanded(1));
        // Expanding the group loads its documents and adds the Show all documents row.
        tapRow(queues, "Approval");
        waitFor("expanded", () -> texts(queues).contains("Show all documents"));
        // performClick on the row view, not an item click, opens the full list.
        row(queues, "Show all documents").performClick();
        WorkflowDocListActivity docs = (WorkflowDocListActivity) startNext();
        View screen = docs.getWindow().getDecorView();
        ListView list = docs.findViewById(android.R.id.list);
        // Load-balanced queue: the admin's own and the unassigned work.
        waitFor("filters", () -> docs.findViewById(R.id.actionbarbutton_filter).getVisibility() == View.VISIBLE);
        // admin's default view of this queue holds only the Globex invoice; jsmith's credit memo
        // is hidden.
        assertEquals(Arrays.asList("AP - Invoice - Globex - 1002"), texts(list));

        // Choosing jsmith swaps the list to the credit memo alone.
        ownership(docs, "jsmith");
        waitFor("jsmith's work", () -> texts(list).equals(Arrays.asList("AP - Credit Memo - Acme Supply - CM-7")));
        // Unassigned Items shows the Globex invoice, the item that no user holds.
        ownership(docs, "<Unassigned Items>");
        waitFor("unassigned work", () -> texts(list).equals(Arrays.asList("AP - Invoice - Globex - 1002")));
        // All Users shows both documents, so only their count is checked.
        ownership(docs, "<All Users>");
        waitFor("all work", () -> texts(list).size() == 2);

        // Sort by a display column: its value leads each row.
        click(screen, R.id.actionbarbutton_sort);
        // The sort dialog lists Default plus the queue's two display columns, then a Done button.
        Dialog sort = dialog();
        assertEquals(Arrays.asList("Sort", "Default", "Invoice Number", "Invoice Amount", "Done"), texts(sort.getWindow().getDecorView()));
        tapRowIn(sort.getWindow().getDecorView(), "Invoice Amount");
        // Ascending by amount: -120.00 is below 980.50, so the credit memo comes first, each value
        // row followed by its document's name.
        waitFor("sorted", () -> texts(list).equals(Arrays.asList("-120.00", "AP - Credit Memo - Acme Supply - CM-7", "980.50", "AP - Invoice - Globex - 1002")));
        ((AlertDialog) sort).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // A filter with a keyword prompt takes its value through the query form.
        click(screen, R.id.actionbarbutton_filter);
        // The filter dialog leads with the Ownership section, whose row shows the current owner;
        // the ownership helper relies on that second position.
        Dialog filters = dialog();
        assertEquals(Arrays.asList("Ownership", "<All Users>", "Filters", "Default", "No Filter", "By Vendor"),
                texts(filters.getWindow().getDecorView()));
        tapRowIn(filters.getWindow().getDecorView(), "By Vendor");
        // Picking a filter with a keyword prompt opens a form named after the filter, with the
        // keyword's label.
        AlertDialog form = (AlertDialog) dialog();
        assertTrue(texts(form.getWindow().getDecorView()).containsAll(Arrays.asList("By Vendor", "Vendor Name")));
        // The typed vendor is the prompt's value; OK applies the filter with it.
        type(form.getWindow().getDecorView(), R.id.text_value, "Globex");
        form.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Only the Globex invoice matches the vendor.
        waitFor("filtered", () -> texts(list).equals(Arrays.asList("AP - Invoice - Globex - 1002")));
    }

    /**
     * jsmith on a tablet: a document locked by another user won't open, and opening the credit
     * memo takes a lock of type 8 that goes away when the screen is left.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void exclusiveViewDocumentIsLockedWhileOpen() throws Exception {
        // jsmith is used so that Globex invoice 1002 is held by another user, Ada Admin.
        WorkflowActivity wf = openWorkflow("jsmith", "jsmith1");
        ListView queues = wf.findViewById(R.id.fragment_workflowqueues).findViewById(android.R.id.list);
        ListView docs = wf.findViewById(R.id.fragment_workflowdocs).findViewById(android.R.id.list);
        // The first queue's documents load before another queue is chosen, as a user sees them.
        waitFor("first queue", () -> texts(docs).contains("AP - Invoice - Acme Supply - 1001"));
        tapRow(queues, "Approval");
        waitFor("documents", () -> texts(docs).contains("AP - Credit Memo - Acme Supply - CM-7"));

        // Held by another user: a dialog names the holder and nothing opens.
        tapRow(docs, "AP - Invoice - Globex - 1002");
        // The lock check runs before any activity starts; only its dialog is awaited.
        waitFor("lock error", () -> dialog() != null && dialog().isShowing());
        // The message names the document's id, 2, and the holder's display name.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Document 2 is locked by Ada Admin."));
        // Nothing may be started for a locked document.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        // The dialog is closed so the next dialog() call sees the one that follows.
        dialog().dismiss();

        tapRow(docs, "AP - Credit Memo - Acme Supply - CM-7");
        // The open happens after the lock request completes, so the start is awaited rather than
        // expected at once.
        waitFor("document opens", () -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<?> doc = open(shadowOf(app).getNextStartedActivity());
        assertTrue(doc.get() instanceof DocInfoSwipeActivity);
        // Exactly one lock of type 8 for user 3 on document 3 exists while the document is open.
        assertEquals(1, locks(3, 8, 3));

        // Leaving the document releases the lock.
        doc.get().onBackPressed();
        // Back must finish the document screen; the lifecycle is then driven by hand.
        assertTrue(doc.get().isFinishing());
        // Destroying the screen completes its lifecycle, and the lock release that follows is
        // awaited, not checked at once.
        doc.pause().stop().destroy();
        // The release reaches the broker asynchronously, so the count is polled until it drops to
        // 0.
        waitFor("lock released", () -> locks(3, 8, 3) == 0);
    }

    /**
     * Workflow screens and the form viewer, created and destroyed before the service ever
     * connects, must leave no bound service connection behind.
     */
    @Test
    public void screensLeftBeforeTheServiceConnectsReleaseIt() {
        // The service is slow to connect, and the user leaves the app at once.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, OnBaseService.class));
        // The running task's top activity belongs to another package, so the ActivityManager
        // shadow reports the app as no longer in front.
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.example.home", "com.example.home.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(home));
        // setup drives the activity through create, start and resume before it is torn down.
        ActivityController<WorkflowActivity> wf = Robolectric.buildActivity(WorkflowActivity.class).setup();
        // The queue list also shows when added to a container instead of declared in a layout.
        wf.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WorkflowFragment()).commitNow();
        // The activity is destroyed while the service bind is still pending.
        wf.pause().stop().destroy();
        // The form viewer runs the same quick lifecycle with the service unconnected.
        Robolectric.buildActivity(WorkflowFormViewerActivity.class).setup().pause().stop().destroy();
        // An empty list shows each screen unbound what it had asked to bind.
        assertEquals(Arrays.asList(), shadowOf(app).getBoundServiceConnections());
    }

    /**
     * Send to Approval, a task that needs no input, finishes the document screen, and the workflow
     * screen reloads its queues from the returned result.
     */
    @Test
    public void executeTaskMovesTheDocumentOn() throws Exception {
        WorkflowActivity wf = openWorkflow("jsmith", "jsmith1");
        ExpandableListView queues = wf.findViewById(android.R.id.list);
        ActivityController<?> doc = openDocument(queues, "AP - Invoice - Acme Supply - 1001");
        // Invoice 1001 in Invoice Entry offers these four tasks, in this order.
        assertEquals(Arrays.asList("Send to Approval", "Add Comment", "Acknowledge", "Validate Invoice"), tasks(doc.get()));
        pick("Send to Approval");
        // Finishing the document screen is how the task's completion is signalled.
        waitFor("task done", () -> doc.get().isFinishing());
        assertEquals("Task executed.", toast());

        // The workflow screen gets the result and reloads its queues.
        returnResult(wf, doc);
        // Expected start of the reloaded list: 1001 has left Invoice Entry and now follows the
        // credit memo at the end of Approval.
        String moved = String.join("|", "AP Invoice Approval", "Invoice Entry", "AP - Invoice - Initech - 1003", "AP Invoice Approval",
                "Approval", "AP - Invoice - Globex - 1002", "AP - Credit Memo - Acme Supply - CM-7", "AP - Invoice - Acme Supply - 1001");
        // Only a prefix is compared because the Claims lifecycle follows in the same list.
        waitFor("queues reloaded", () -> String.join("|", texts(queues)).startsWith(moved));
    }

    /**
     * Three tasks on claim form 5001 that pause for user input: a message to acknowledge, a
     * comment, and a user to pick; none closes the document screen.
     */
    @Test
    public void suspendedMessageNoteAndSelectUserTasks() throws Exception {
        WorkflowActivity wf = openWorkflow("jsmith", "jsmith1");
        // findViewById infers ExpandableListView here from openDocument's parameter type.
        ActivityController<?> doc = openDocument(wf.findViewById(android.R.id.list), "Claim Form - 5001");
        // Called only to open the task list; its items aren't checked in this test.
        tasks(doc.get());
        pick("Acknowledge");
        waitFor("message", () -> showing(R.id.dialog_prompt_user_message));
        // The message's two lines and its single OK button are the dialog's only texts.
        assertEquals(Arrays.asList("This document was reviewed.\nPress OK to continue.", "OK"), texts(dialog().getWindow().getDecorView()));
        ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor("acknowledged", () -> "Task executed.".equals(toast()));
        // After OK, no session is left waiting at the broker.
        assertEquals(null, suspended());

        tasks(doc.get());
        pick("Add Comment");
        // The comment dialog is recognised by its content field.
        waitFor("note", () -> showing(R.id.dialog_createnote_etxtContent));
        Dialog note = dialog();
        // The field starts with the text Reviewed: prefilled.
        assertEquals(Arrays.asList("Enter a comment", "Reviewed: ", "OK"), texts(note.getWindow().getDecorView()));
        // The typed text replaces the prefilled field content, so the note below holds exactly the
        // typed string.
        type(note.getWindow().getDecorView(), R.id.dialog_createnote_etxtContent, "Reviewed: signature found");
        ((AlertDialog) note).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The note counts as added once the dialog closes and no session is waiting.
        waitFor("note added", () -> suspended() == null && !note.isShowing());
        synchronized (broker) {
            // Notes are appended, so the last entry of document 4, the claim form, must be the one
            // just typed.
            JSONArray notes = document(4).getJSONArray("Notes");
            assertEquals("Reviewed: signature found", notes.getJSONObject(notes.length() - 1).getString("Text"));
        }

        tasks(doc.get());
        pick("Assign To");
        waitFor("users", () -> showing(R.id.dialog_selectuserinstructions));
        // The user picker lists every user, expired ones included, in this order.
        assertEquals(Arrays.asList("admin", "helpdesk", "jsmith", "mjones", "expired"), texts(((AlertDialog) dialog()).getListView()));
        pick("mjones");
        // Assignment completes with the task toast and the picker closed.
        waitFor("assigned", () -> suspended() == null && toast().equals("Task executed.") && !dialog().isShowing());
        synchronized (broker) {
            // The claim's item in queue 201 now carries UserId 4, the user picked.
            assertEquals(4, queueItem(201, 4).getLong("UserId"));
        }
        // Assigning keeps the document on screen.
        assertFalse(doc.get().isFinishing());
    }

    /**
     * On the credit memo, Cancel on a question aborts Approve and leaves the document in place;
     * Sign Off asks for the password again after a wrong one and moves the document on after the
     * right one.
     */
    @Test
    public void suspendedQuestionCancelledThenPasswordTask() throws Exception {
        WorkflowActivity wf = openWorkflow("jsmith", "jsmith1");
        ActivityController<?> doc = openDocument(wf.findViewById(android.R.id.list), "AP - Credit Memo - Acme Supply - CM-7");

        // Cancel on a question aborts the task: the document stays where it was.
        assertEquals(Arrays.asList("Approve", "Add Comment", "Sign Off", "Assign To"), tasks(doc.get()));
        // Approve pauses with a question that has three answers.
        pick("Approve");
        waitFor("question", () -> showing(R.id.dialog_prompt_user_message));
        // The dialog shows the question's two lines and its buttons Reject, Cancel and Approve.
        assertEquals(Arrays.asList("Approve this invoice?\nApproved invoices move to Paid.", "Reject", "Cancel", "Approve"),
                texts(dialog().getWindow().getDecorView()));
        // While the question is open, a session waits at the broker.
        assertTrue(suspended() != null);
        ((AlertDialog) dialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // The negative button is Cancel; the abort clears the waiting session.
        waitFor("cancelled", () -> suspended() == null);
        synchronized (broker) {
            // Document 3 remains in queue 102 after the abort.
            assertTrue(queueItem(102, 3) != null);
        }
        // No lock of type 2 by user 3 is left on the document after the abort.
        assertEquals(0, locks(3, 2, 3));
        assertFalse(doc.get().isFinishing());

        // A wrong password asks again; the right one finishes the task.
        tasks(doc.get());
        // Sign Off pauses for a password.
        pick("Sign Off");
        waitFor("password", () -> showing(R.id.dialog_password_text));
        Dialog first = dialog();
        // The prompt shows the task's instruction.
        assertTrue(texts(first.getWindow().getDecorView()).contains("Enter your password to sign off."));
        type(first.getWindow().getDecorView(), R.id.dialog_password_text, "wrong");
        ((AlertDialog) first).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // A wrong password yields a new dialog instance; comparing against first prevents the old
        // one from passing.
        waitFor("asked again", () -> dialog() != first && showing(R.id.dialog_password_text));
        Dialog again = dialog();
        // The repeated prompt prefixes the instruction with the error.
        assertTrue(texts(again.getWindow().getDecorView()).contains("The password was not correct. Enter your password to sign off."));
        type(again.getWindow().getDecorView(), R.id.dialog_password_text, "jsmith1");
        ((AlertDialog) again).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The correct password completes the task, which closes the document screen.
        waitFor("signed off", () -> doc.get().isFinishing());
        assertEquals("Task executed.", toast());
        synchronized (broker) {
            // Document 3 has moved on to queue 103.
            assertTrue(queueItem(103, 3) != null);
        }
    }

    /**
     * Review Claim pauses with an HTML form in the form viewer: posting its fields and following
     * its resume link completes the task, while back on the form aborts it.
     */
    @Test
    public void htmlFormTaskResumesThroughItsPageAndBackAbortsIt() throws Exception {
        WorkflowActivity wf = openWorkflow("jsmith", "jsmith1");
        ActivityController<?> doc = openDocument(wf.findViewById(android.R.id.list), "Claim Form - 5001");
        tasks(doc.get());
        pick("Review Claim");
        ActivityController<?> form = openForm();
        // The viewer's page is the first WebView in its window.
        WebView page = find(form.get().getWindow().getDecorView(), WebView.class);
        assertEquals("Review Claim", texts(form.get().findViewById(R.id.titlebar)).get(0));
        // The HTML handed to loadDataWithBaseURL carries the task's name and the document's name.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Review Claim: Claim Form - 5001"));

        // The page posts its fields, then resumes the task through its obandroid:// link.
        submitPage(html, "kw11", "Pat Doe", "kw12", "Reviewed");
        // The client must consume the resume link itself rather than let the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "obandroid://resumeTask?userresponse=1"));
        waitFor("form done", () -> form.get().isFinishing());
        assertEquals("Task executed.", toast());
        // The finished form's result goes back to the document screen, which stays open
        // afterwards.
        returnResult(doc.get(), form);
        assertFalse(doc.get().isFinishing());
        synchronized (broker) {
            assertEquals(null, suspended());
            // The posted field kw12 is stored as keyword 12 of the claim form, document 4.
            assertTrue(document(4).getJSONArray("Keywords").toString().contains("{\"Id\":12,\"Value\":\"Reviewed\"}"));
        }

        // Back on the form aborts the task at the stand-in.
        tasks(doc.get());
        pick("Review Claim");
        ActivityController<?> again = openForm();
        // While the form is open, the task waits at the broker.
        assertTrue(suspended() != null);
        WebView page2 = find(again.get().getWindow().getDecorView(), WebView.class);
        again.get().onBackPressed();
        // The page has no modify check of its own, so its script answers null.
        shadowOf(page2).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(again.get().isFinishing());
        // The aborted form's result is returned so the document screen can finish the abort.
        returnResult(doc.get(), again);
        waitFor("aborted", () -> suspended() == null);
        // The abort leaves no lock of type 2 by user 3 on document 4.
        assertEquals(0, locks(4, 2, 3));
    }

    /**
     * A task that fails at the broker shows its error text in a plain dialog and keeps both the
     * document screen and the document's queue unchanged.
     */
    @Test
    public void taskErrorShowsItsDialog() throws Exception {
        WorkflowActivity wf = openWorkflow("jsmith", "jsmith1");
        ActivityController<?> doc = openDocument(wf.findViewById(android.R.id.list), "AP - Invoice - Initech - 1003");
        tasks(doc.get());
        pick("Validate Invoice");
        // A null list view tells the error dialog from the task list dialog that was showing
        // before it.
        waitFor("error", () -> dialog() != null && dialog().isShowing() && ((AlertDialog) dialog()).getListView() == null);
        assertEquals(Arrays.asList("The keyword Invoice Amount needs a value before Validate Invoice can run.", "OK"),
                texts(dialog().getWindow().getDecorView()));
        ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertFalse(doc.get().isFinishing());
        synchronized (broker) {
            // Document 7 stays in queue 101 and has not reached queue 102.
            assertTrue(queueItem(101, 7) != null && queueItem(102, 7) == null);
        }
    }

    /** Opens the form viewer that the suspended task started, its page loaded as the WebView would. */
    private ActivityController<?> openForm() throws Exception {
        // The task starts the viewer on its own, so the start is awaited before the intent is
        // taken.
        waitFor("form viewer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        // Only the form viewer is accepted here; any other started screen fails the test.
        assertEquals(WorkflowFormViewerActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<?> form = open(next);
        WebView page = find(form.get().getWindow().getDecorView(), WebView.class);
        // The page arrives after the viewer has fetched it, so the load call is awaited.
        waitFor("page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        // The shadow fires the client's page-start and page-finish callbacks, standing in for a
        // completed load.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        // The condition holds at once; the call adds no check of its own.
        waitFor("loaded", () -> true);
        return form;
    }

    /** Picks an owner through the filter button's ownership row. */
    private void ownership(Activity activity, String owner) {
        // The filter button opens the dialog whose Ownership section lists the current owner.
        click(activity.getWindow().getDecorView(), R.id.actionbarbutton_filter);
        Dialog filters = dialog();
        // Index 1 is the current owner's row, right after the Ownership label, whichever owner is
        // set.
        tapRowIn(filters.getWindow().getDecorView(), texts(filters.getWindow().getDecorView()).get(1));
        // Tapping the owner row closes the filter dialog.
        assertFalse(filters.isShowing());
        // The newest dialog is the owner picker.
        Dialog owners = dialog();
        // Members arrive asynchronously, so the picker is polled until the wanted owner shows.
        waitFor("members", () -> texts(owners.getWindow().getDecorView()).contains(owner));
        tapRowIn(owners.getWindow().getDecorView(), owner);
        // A pick closes the picker and applies the ownership.
        assertFalse(owners.isShowing());
    }

    /** Taps a document in the workflow list and opens the document screen it starts. */
    private ActivityController<?> openDocument(ExpandableListView queues, String name) throws Exception {
        // The document row must be present in the list before it can be tapped.
        waitFor("document " + name, () -> texts(queues).contains(name));
        tapRow(queues, name);
        // The document opens after its checks at the broker, so the start is awaited.
        waitFor("document opens", () -> shadowOf(app).peekNextStartedActivity() != null);
        return open(shadowOf(app).getNextStartedActivity());
    }

    /** Taps the document's task button and returns the task list it shows. */
    private static List<String> tasks(Activity doc) {
        // The task list opens from the document screen's action bar button.
        click(doc.getWindow().getDecorView(), R.id.actionbarbutton_tasks);
        // The dialog must be an AlertDialog with a list; that rules out message or error dialogs
        // still current.
        waitFor("task list", () -> dialog() instanceof AlertDialog && dialog().isShowing()
                && ((AlertDialog) dialog()).getListView() != null);
        return texts(((AlertDialog) dialog()).getListView());
    }

    /** Taps an item of the dialog's list. */
    private static void pick(String item) {
        // Works on whichever AlertDialog is current, whose list must hold a shown row with the
        // item.
        tapRow(((AlertDialog) dialog()).getListView(), item);
    }

    /** Ends a finished child activity and hands its result to the activity that started it. */
    private static void returnResult(Activity parent, ActivityController<?> child) {
        // The intent the child was built with identifies the request when the result is delivered.
        Intent started = child.getIntent();
        // Code and data are read before the child is destroyed.
        int code = shadowOf(child.get()).getResultCode();
        Intent data = shadowOf(child.get()).getResultIntent();
        // The child is torn down first, as when a finished activity returns to its parent.
        child.pause().stop().destroy();
        // The shadow delivers the result through the parent's onActivityResult, matched by the
        // started intent.
        shadowOf(parent).receiveResult(started, code, data);
        waitFor("result", () -> true);
    }

    /** Starts the activity of intent as the host would, keeping its controller to end it later. */
    private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component; asSubclass throws if it is not an Activity.
        // setup runs the lifecycle up to resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // The condition holds at once; the call adds no check of its own.
        waitFor("started", () -> true);
        return controller;
    }

    /** The task of a session that waits for an answer at the stand-in, or null. */
    private static JSONObject suspended() {
        synchronized (broker) {
            // Each session is an object keyed in sessions; the first one found with a Suspended
            // entry is returned.
            JSONObject sessions = broker.state().optJSONObject("sessions");
            for (java.util.Iterator<String> i = sessions.keys(); i.hasNext(); ) {
                JSONObject s = sessions.optJSONObject(i.next());
                if (s.optJSONObject("Suspended") != null)
                    return s.optJSONObject("Suspended");
            }
            return null;
        }
    }

    /**
     * Finds the document with the given Id in the broker's documents array, or null. It takes no
     * lock itself, so its callers wrap it in synchronized (broker).
     */
    private static JSONObject document(long id) {
        JSONArray docs = broker.state().optJSONArray("documents");
        for (int i = 0; i < docs.length(); i++)
            if (docs.optJSONObject(i).optLong("Id") == id)
                return docs.optJSONObject(i);
        return null;
    }

    /** The stand-in's entry of the document in the queue, or null. */
    private static JSONObject queueItem(long queueId, long docId) {
        JSONArray lifecycles = broker.state().optJSONArray("lifecycles");
        for (int i = 0; i < lifecycles.length(); i++) {
            JSONArray queues = lifecycles.optJSONObject(i).optJSONArray("Queues");
            for (int j = 0; j < queues.length(); j++)
                if (queues.optJSONObject(j).optLong("Id") == queueId) {
                    JSONArray items = queues.optJSONObject(j).optJSONArray("Documents");
                    for (int k = 0; k < items.length(); k++)
                        if (items.optJSONObject(k).optLong("DocId") == docId)
                            return items.optJSONObject(k);
                }
        }
        return null;
    }

    /** How many locks of the type the user holds on the document at the stand-in. */
    private static int locks(long docId, long type, long userId) {
        synchronized (broker) {
            int n = 0;
            JSONArray locks = broker.state().optJSONArray("locks");
            for (int i = 0; i < locks.length(); i++) {
                JSONObject lock = locks.optJSONObject(i);
                if (lock.optLong("DocId") == docId && lock.optLong("LockType") == type && lock.optLong("UserId") == userId)
                    n++;
            }
            return n;
        }
    }

    /** Logs in through the launcher's login dialog and taps the Workflow cell. */
    private WorkflowActivity openWorkflow(String user, String password) {
        // login returns what openModule needs to tap the module's cell and yield the started
        // WorkflowActivity.
        return openModule(login(user, password), WorkflowActivity.class);
    }

    private String getString(int id) {
        return app.getString(id);
    }

    /** The shown row of list whose texts include text. */
    private static View row(AbsListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        // The error lists the texts that are shown, to explain the miss.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** A tap on the row with text of a list under root. */
    private static void tapRowIn(View root, String text) {
        // A list with a matching shown row gets an item tap; otherwise a list is searched below as
        // a plain ViewGroup.
        if (root instanceof AbsListView)
            for (int i = 0; i < ((AbsListView) root).getChildCount(); i++)
                if (texts(((AbsListView) root).getChildAt(i)).contains(text)) {
                    tapRow((AbsListView) root, text);
                    return;
                }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (texts(((ViewGroup) root).getChildAt(i)).contains(text)) {
                    tapRowIn(((ViewGroup) root).getChildAt(i), text);
                    return;
                }
        // Reached when no child under root shows the text.
        throw new AssertionError("no row " + text + " in " + texts(root));
    }

    /** A tap on a shown row, as the list delivers it. */
    private static void tapRow(AbsListView list, String text) {
        View row = row(list, text);
        // The position comes from the shown row, so the click carries the adapter position and id
        // that belong to it.
        int position = list.getPositionForView(row);
        // performItemClick reaches the list's item click listener, as a keyboard selection would,
        // unlike performClick on the row view.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // The condition holds at once; the call adds no check of its own.
        waitFor("tap", () -> true);
    }
}
