/*
 * Logs in as jsmith and checks the launcher's tiles: the configuration activity must be the last
 * tile, and the others, compared as a set so their order doesn't matter, must be exactly the
 * workflow and custom query activities.
 */
package com.dalmetec.android.client;

import static org.junit.Assert.assertEquals;

import com.dalmetec.android.client.activities.ConfigurationActivity;
import com.dalmetec.android.client.activities.CustomQueryMainActivity;
import com.dalmetec.android.client.activities.WorkflowActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class LoginTest extends AppTest {
    @Test
    public void loginShowsTheUsersModules() {
        List<String> tiles = modules(login("jsmith", "jsmith1"));
        assertEquals(ConfigurationActivity.class.getName(), tiles.remove(tiles.size() - 1));
        assertEquals(new HashSet<>(Arrays.asList(WorkflowActivity.class.getName(),
                CustomQueryMainActivity.class.getName())), new HashSet<>(tiles));
    }
}
