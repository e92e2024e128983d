/*
 * Checks WorkflowWidgetDatabase under Robolectric: rows added by widget id come back from an id
 * lookup, an empty id list yields nothing, and deletion removes only the ids it is given.
 */
package com.dalmetec.android.client.database;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkflowWidgetDatabaseTest {
    @Test
    public void rowsAreAddedQueriedByWidgetIdAndDeleted() {
        WorkflowWidgetDatabase db = new WorkflowWidgetDatabase(RuntimeEnvironment.getApplication());
        db.addWidget(row(3, 101L, "Invoices", "AP Approval"));
        db.addWidget(row(7, 102L, "Claims", "Claims Intake"));
        db.addWidget(row(9, 103L, "Exceptions", "AP Approval"));

        // Widget 4 was never added, so only rows 3 and 9 come back, and the assertion also fixes
        // their order.
        assertEquals(List.of("3 101 Invoices AP Approval", "9 103 Exceptions AP Approval"), texts(db.queryWidgets(3, 9, 4)));
        assertEquals(List.of(), texts(db.queryWidgets()));

        // Removes rows 3 and 7; the call with no ids just after must leave row 9 in place, as the
        // next query checks.
        db.deleteWidgets(3, 7);
        db.deleteWidgets();
        assertEquals(List.of("9 103 Exceptions AP Approval"), texts(db.queryWidgets(3, 7, 9)));
        db.close();
    }

    private static WorkflowWidgetRow row(int widgetId, long queueId, String queueName, String lifecycleName) {
        WorkflowWidgetRow row = new WorkflowWidgetRow();
        row.setWidgetId(widgetId);
        row.setQueueId(queueId);
        row.setQueueName(queueName);
        row.setLifecycleName(lifecycleName);
        return row;
    }

    /**
     * Flattens each row into one space-joined string, so a whole result can be compared with a
     * single assertEquals.
     */
    private static List<String> texts(WorkflowWidgetRow[] rows) {
        List<String> out = new ArrayList<>();
        for (WorkflowWidgetRow r : rows)
            out.add(r.getWidgetId() + " " + r.getQueueId() + " " + r.getQueueName() + " " + r.getLifecycleName());
        return out;
    }
}
