/*
 * Tests a page stack hosted in a PanelActivity: pushing and popping pages, popping back to the
 * root, popping with the back key, and presenting and dismissing a modal page. Page logs each
 * lifecycle callback into the static `log`. setUp builds the host activity and a root page,
 * installs a stack as the host's main panel, and then drives the stack through create, showing and
 * shown itself. It waits 150 ms for transitions to end and clears the log, so each test sees only
 * the callbacks it causes.
 */
package com.eltevia.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.eltevia.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.eltevia.TestApp.class)
public class PanelStackTest {

    /**
     * An empty concrete subclass, so Robolectric has an activity class it can build and set up.
     */
    public static class Host extends PanelActivity {
    }

    /**
     * Static because Page is a static nested class. setUp clears it before and after building the
     * stack.
     */
    static final List<String> log = new ArrayList<String>();

    /**
     * Each override calls super first, so the base panel's lifecycle and state change happen
     * before the entry is logged.
     */
    static class Page extends Panel {
        final String name;

        Page(Context context, String name) {
            super(context);
            this.name = name;
        }

        @Override
        protected void onCreate() {
            super.onCreate();
            log.add(name + ".create");
        }

        @Override
        protected void onShown() {
            super.onShown();
            log.add(name + ".shown");
        }

        @Override
        protected void onHidden() {
            super.onHidden();
            log.add(name + ".hidden");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            log.add(name + ".destroy");
        }
    }

    private Host host;
    private Page root;
    private PageStack stack;

    @Before
    public void setUp() throws Exception {
        log.clear();
        host = Robolectric.buildActivity(Host.class).setup().get();
        root = new Page(host, "root");
        stack = new PageStack(host, root, null);
        host.setMainPanel(stack);
        // The stack's lifecycle is called by hand in create, showing, shown order, so the root is
        // shown before any test pushes onto it.
        stack.onCreate();
        stack.onShowing();
        stack.onShown();
        // Lets transitions and posted work finish; the tests settle the same way after every stack
        // change.
        TestSupport.settle(150);
        log.clear();
    }

    @Test
    public void pushShowsTheNewTopAndPopDestroysIt() throws Exception {
        Page second = new Page(host, "second");
        assertTrue(stack.pushPage(second, false));
        TestSupport.settle(150);
        assertSame(second, stack.getTopPage());
        assertSame(root, stack.getRootPage());
        // Only the presence of each entry is checked, not their order; the log is passed as the
        // message so a failure shows it.
        assertTrue(log.toString(), log.contains("second.create") && log.contains("second.shown") && log.contains("root.hidden"));
        assertEquals(PanelState.SHOWN, second.getState());
        assertTrue(second.findHolder() != null);

        log.clear();
        // On the stack this pops the top page. The check at the end shows that it returns false
        // once only the root remains.
        assertTrue(stack.dismissPresentedPanel(false));
        TestSupport.settle(150);
        assertSame(root, stack.getTopPage());
        assertEquals(PanelState.DESTROY, second.getState());
        assertEquals(PanelState.SHOWN, root.getState());
        assertTrue(log.toString(), log.contains("second.destroy") && log.contains("root.shown"));
        assertFalse(stack.dismissPresentedPanel(false));
    }

    @Test
    public void popToRootDropsEveryPageAbove() throws Exception {
        Page second = new Page(host, "second"), third = new Page(host, "third");
        stack.pushPage(second, false);
        stack.pushPage(third, false);
        TestSupport.settle(150);
        // The sub-panels are the root plus the two pushed pages.
        assertEquals(3, stack.getSubPanels().size());
        assertTrue(stack.popToRoot(false));
        TestSupport.settle(150);
        assertEquals(1, stack.getSubPanels().size());
        assertEquals(PanelState.DESTROY, second.getState());
        assertEquals(PanelState.DESTROY, third.getState());
        assertEquals(PanelState.SHOWN, root.getState());
        // third was destroyed by popToRoot and is no longer in the stack, so popping to it fails.
        assertFalse(stack.popToPage(third, false));
    }

    @Test
    public void backPressPopsThePushedPage() throws Exception {
        Page second = new Page(host, "second");
        stack.pushPage(second, false);
        TestSupport.settle(150);
        // The back key goes through the host activity and reaches the stack, which pops its top
        // page.
        host.onBackPressed();
        TestSupport.settle(150);
        assertSame(root, stack.getTopPage());
        assertEquals(PanelState.DESTROY, second.getState());
    }

    @Test
    public void presentShowsAModalOverTheStackUntilDismissed() throws Exception {
        Page modal = new Page(host, "modal");
        // The modal is presented from the root page, not pushed, so the host then holds a
        // sub-panel over the stack.
        root.present(modal, PresentStyle.NONE);
        TestSupport.settle(150);
        assertTrue(host.hasSubPanels());
        assertSame(modal, root.getPresentedPanel());
        assertSame(root, modal.getPresenter());
        assertEquals(PanelState.SHOWN, modal.getState());
        assertTrue(log.toString(), log.contains("modal.create") && log.contains("root.hidden"));

        log.clear();
        modal.dismiss();
        TestSupport.settle(150);
        // Dismissing removes the host's sub-panel and clears the link between presenter and
        // presented page.
        assertFalse(host.hasSubPanels());
        assertNull(root.getPresentedPanel());
        assertEquals(PanelState.DESTROY, modal.getState());
        assertEquals(PanelState.SHOWN, root.getState());
    }
}
