/*
 * Robolectric test of the persona tables. It signs in and collects every PERSONA_DATA_CHANGED
 * payload, so each write can be awaited by a running count. Records are built as UserProfile
 * objects: liked ones carry a contributeItem and likers carry a timedContributeItem. They are
 * written with removeAndNotify or addPersona and read back a page at a time through loaders into a
 * Page callback. The tests check ordering, the dropping of REMOVE records, in-place replacement,
 * and how the hide flag splits likers between the shown list and the hidden list.
 */
package com.galmelin.instamessage.free.persona.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.eltevia.events.MainApplication;
import com.galmelin.instamessage.free.AppTestSupport;
import com.galmelin.instamessage.free.api.requests.LikedPersonaLoader;
import com.galmelin.instamessage.free.data.source.LikeActiveDataSource;
import com.galmelin.instamessage.free.data.sync.model.ContactAction;
import com.galmelin.instamessage.free.data.sync.model.ExtendedContributeSyncItem;
import com.galmelin.instamessage.free.data.sync.model.Platform;
import com.galmelin.instamessage.free.data.sync.model.TimedContributeSyncItem;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The persona tables (PersonaDB_<mid>): the inbox sync stores records the way DeltaSync does
 * (removeAndNotify), and the like lists read them back joined with the PersonaData profile.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonaDataSourceTest {

    /**
     * Holds one entry per change notification, in arrival order; the list is never cleared, so
     * counts add up over a test.
     */
    private final List<Object> changes = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.signIn();
        // Registered with this test as owner, so tearDown can remove the listener with one call.
        MainApplication.eventBus.register(this, "PERSONA_DATA_CHANGED", (observable, data) -> changes.add(data));
    }

    @After
    public void tearDown() {
        MainApplication.eventBus.unregisterOwner(this);
    }

    /**
     * uid is derived from mid, e.g. "m2" gives "ig-m2", which the first test reads back.
     */
    private static UserProfile persona(String mid, String username) {
        UserProfile p = new UserProfile();
        p.mid = mid;
        p.uid = "ig-" + mid;
        p.platform = Platform.INSTAGRAM;
        p.username = username;
        return p;
    }

    /**
     * syncId is the mid and updateTime is seq * 1000, e.g. seq 9 gives 9000.
     */
    private static UserProfile liked(String mid, String username, long seq, ContactAction status, int contribute) {
        UserProfile p = persona(mid, username);
        p.contributeItem = new ExtendedContributeSyncItem();
        p.contributeItem.syncId = mid;
        p.contributeItem.status = status;
        p.contributeItem.sequenceId = seq;
        p.contributeItem.updateTime = seq * 1000;
        p.contributeItem.contribute = contribute;
        return p;
    }

    /**
     * Likers are always stored with status CREATE; only seq and contribute vary.
     */
    private static UserProfile liker(String mid, String username, long seq, int contribute) {
        UserProfile p = persona(mid, username);
        p.timedContributeItem = new TimedContributeSyncItem();
        p.timedContributeItem.syncId = mid;
        p.timedContributeItem.status = ContactAction.CREATE;
        p.timedContributeItem.sequenceId = seq;
        p.timedContributeItem.updateTime = seq * 1000;
        p.timedContributeItem.contribute = contribute;
        return p;
    }

    /**
     * Waits for a cumulative count: the second write in a test waits for 2, the third for 3.
     */
    private void awaitChange(int count) throws Exception {
        AppTestSupport.waitFor(() -> changes.size() >= count);
    }

    /**
     * Captures one onLoaded call; done is set after items and cursor, and it is what await polls.
     */
    private static class Page implements ListCallback {
        ArrayList items;
        Object next;
        boolean done;

        @Override
        public void onLoaded(ArrayList items, Object cursor) {
            this.items = items;
            this.next = cursor;
            done = true;
        }

        /**
         * Maps the page's items to usernames, keeping page order.
         */
        List<String> names() {
            List<String> names = new ArrayList<String>();
            for (Object o : items) {
                names.add(((UserProfile) o).username);
            }
            return names;
        }
    }

    /**
     * Blocks until the callback has fired, then returns the same page so calls can chain.
     */
    private static Page await(Page page) throws Exception {
        AppTestSupport.waitFor(() -> page.done);
        return page;
    }

    @Test
    public void likesStoredBySyncListNewestFirstWithoutUnlikesAndUpdateInPlace() throws Exception {
        LikeActiveDataSource store = new LikeActiveDataSource();
        // Three records: m1 (seq 5, CREATE), m2 (seq 9, CREATE) and m3 (seq 7, REMOVE).
        assertNotNull(store.removeAndNotify(new ArrayList<Object>(Arrays.asList(
                liked("m1", "alice", 5, ContactAction.CREATE, 3),
                liked("m2", "bob", 9, ContactAction.CREATE, 1),
                liked("m3", "carol", 7, ContactAction.REMOVE, 4)))));
        awaitChange(1);
        // One notification carries all three records, the REMOVE one included.
        assertEquals(3, ((ArrayList) changes.get(0)).size());

        LikedPersonaLoader likes = new LikedPersonaLoader();
        Page first = new Page();
        // Asks for up to 10 rows from the start, with a null cursor.
        likes.loadPersonas(10, null, first);
        // bob (seq 9) comes before alice (seq 5); carol is absent because of REMOVE, even though
        // her seq 7 falls between them.
        assertEquals(Arrays.asList("bob", "alice"), await(first).names());
        assertEquals(1, ((UserProfile) first.items.get(0)).contributeItem.contribute);
        // uid comes back as "ig-m2", so the profile fields are read along with the like record.
        assertEquals("ig-m2", ((UserProfile) first.items.get(0)).uid);
        // A short page is the last one.
        assertNull(first.next);

        // The same record sent again with new values replaces the stored one.
        store.removeAndNotify(new ArrayList<Object>(Arrays.asList(liked("m1", "alice_new", 5, ContactAction.CREATE, 8))));
        awaitChange(2);
        Page again = new Page();
        likes.loadPersonas(10, null, again);
        // Still two rows, with alice_new in alice's place, so the record replaced the old one
        // instead of adding a row.
        assertEquals(Arrays.asList("bob", "alice_new"), await(again).names());
        assertEquals(8, ((UserProfile) again.items.get(1)).contributeItem.contribute);
    }

    @Test
    public void likersRankByContributeAndHidingMovesThemToTheHiddenList() throws Exception {
        PersonaLoader likers = new PersonaLoader();
        // Contributes 2, 5 and 9 with seqs 3, 4 and 5.
        likers.removeAndNotify(new ArrayList<Object>(Arrays.asList(
                liker("a", "ann", 3, 2), liker("b", "ben", 4, 5), liker("c", "cid", 5, 9))));
        awaitChange(1);
        Page shown = new Page();
        likers.loadPersonas(10, null, shown);
        // Highest contribute first: cid (9), ben (5), ann (2).
        assertEquals(Arrays.asList("cid", "ben", "ann"), await(shown).names());

        // LikeListPage.hideLiker: the listed liker is flagged and saved with addPersona.
        UserProfile ben = (UserProfile) shown.items.get(1);
        // Setting isActive to true is what marks ben as hidden here.
        ben.timedContributeItem.isActive = true;
        // A new PersonaLoader writes the change, and the first loader sees it, so the state lives
        // in the store, not in the loader.
        new PersonaLoader().addPersona(ben);
        awaitChange(2);
        Page visible = new Page();
        likers.loadPersonas(10, null, visible);
        // The shown list leaves out the flagged liker and keeps the others in rank order.
        assertEquals(Arrays.asList("cid", "ann"), await(visible).names());
        Page hidden = new Page();
        // loadPersonaList returns only the flagged likers.
        likers.loadPersonaList(10, null, hidden);
        assertEquals(Arrays.asList("ben"), await(hidden).names());

        // HiddenUsersPanel.unhideUser clears the flag and saves the same way.
        ben = (UserProfile) hidden.items.get(0);
        ben.timedContributeItem.isActive = false;
        likers.addPersona(ben);
        awaitChange(3);
        Page all = new Page();
        likers.loadPersonas(10, null, all);
        // ben is back between cid and ann, ranked again by his contribute of 5.
        assertEquals(Arrays.asList("cid", "ben", "ann"), await(all).names());
    }
}
