/*
 * Forwards fragment lifecycle events up the parent chain. Each dispatch method first calls the
 * same method on the dispatcher of its host's parent fragment's parent FragmentManager, passing
 * true. The call keeps climbing, level by level, until it reaches a manager with no parent
 * fragment. Only then does each level walk its own listener list. The root manager's listeners are
 * therefore reached first and this level's last.
 */
package unnamed;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import java.util.concurrent.CopyOnWriteArrayList;

public final class FragmentBackHandler {
    /**
     * CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed during a
     * dispatch do not affect a loop already in progress.
     */
    public final CopyOnWriteArrayList<BackListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Manager whose parent fragment decides where the recursion goes next.
     */
    public final FragmentManager host;

    public FragmentBackHandler(FragmentManager host) {
        this.host = host;
    }

    /**
     * onlyRecursive is true for calls that come up from a child dispatcher, and false for a direct
     * call at this level.
     */
    public final void dispatchOnPreAttached(boolean onlyRecursive) {
        androidx.fragment.app.Fragment parent = this.host.parent;
        if (parent != null) {
            // Recursion ends at a manager whose parent is null, so a top-level manager goes
            // straight to its own listeners.
            parent.getParentFragmentManager().dispatcher.dispatchOnPreAttached(true);
        }
        for (BackListener backListener : this.listeners) {
            if (!onlyRecursive) {
                throw null;
            }
        }
    }

    /**
     * Post-attach counterpart of dispatchOnPreAttached, with the same parent-first order.
     */
    public final void dispatchOnPostAttached(boolean onlyRecursive) {
        FragmentManager fragmentManager = this.host;
        Context context = fragmentManager.fragmentHost.context;
        androidx.fragment.app.Fragment parent = fragmentManager.parent;
        if (parent != null) {
            parent.getParentFragmentManager().dispatcher.dispatchOnPostAttached(true);
        }
        for (BackListener backListener : this.listeners) {
            if (!onlyRecursive) {
                throw null;
            }
        }
    }

    /**
     * Pre-create step, climbing with true exactly as the attach methods do.
     */
    public final void dispatchOnPreCreated(boolean onlyRecursive) {
        androidx.fragment.app.Fragment parent = this.host.parent;
        if (parent != null) {
            parent.getParentFragmentManager().dispatcher.dispatchOnPreCreated(true);
        }
        for (BackListener backListener : this.listeners) {
            if (!onlyRecursive) {
                throw null;
            }
        }
    }

    /**
     * Pre-view-creation step, with ancestors notified before this level.
     */
    public final void dispatchOnPreViewCreated(boolean onlyRecursive) {
        androidx.fragment.app.Fragment parent = this.host.parent;
        if (parent != null) {
            parent.getParentFragmentManager().dispatcher.dispatchOnPreViewCreated(true);
        }
        for (BackListener backListener : this.listeners) {
            if (!onlyRecursive) {
                throw null;
            }
        }
    }

    /**
     * Pre-start step, using the same parent-first climb.
     */
    public final void dispatchOnPreStarted(boolean onlyRecursive) {
        androidx.fragment.app.Fragment parent = this.host.parent;
        if (parent != null) {
            parent.getParentFragmentManager().dispatcher.dispatchOnPreStarted(true);
        }
        for (BackListener backListener : this.listeners) {
            if (!onlyRecursive) {
                throw null;
            }
        }
    }

    /**
     * Pre-resume step, using the same parent-first climb.
     */
    public final void dispatchOnPreResumed(boolean onlyRecursive) {
        androidx.fragment.app.Fragment parent = this.host.parent;
        if (parent != null) {
            parent.getParentFragmentManager().dispatcher.dispatchOnPreResumed(true);
        }
        for (BackListener backListener : this.listeners) {
            if (!onlyRecursive) {
                throw null;
            }
        }
    }

    /**
     * Pre-pause step; it reads the host's context before climbing.
     */
    public final void dispatchOnPrePaused(boolean onlyRecursive) {
        FragmentManager fragmentManager = this.host;
        Context context = fragmentManager.fragmentHost.context;
        androidx.fragment.app.Fragment parent = fragmentManager.parent;
        if (parent != null) {
            parent.getParentFragmentManager().dispatcher.dispatchOnPrePaused(true);
        }
        for (BackListener backListener : this.listeners) {
            if (!onlyRecursive) {
                throw null;
            }
        }
    }

    /**
     * Pre-stop step, with ancestors notified before this level.
     */
    public final void dispatchOnPreStopped(boolean onlyRecursive) {
        androidx.fragment.app.Fragment parent = this.host.parent;
        if (parent != null) {
            parent.getParentFragmentManager().dispatcher.dispatchOnPreStopped(true);
        }
        for (BackListener backListener : this.listeners) {
            if (!onlyRecursive) {
                throw null;
            }
        }
    }

    /**
     * Pre-view-destruction step, using the same parent-first climb.
     */
    public final void dispatchOnPreViewDestroyed(boolean onlyRecursive) {
        androidx.fragment.app.Fragment parent = this.host.parent;
        if (parent != null) {
            parent.getParentFragmentManager().dispatcher.dispatchOnPreViewDestroyed(true);
        }
        for (BackListener backListener : this.listeners) {
            if (!onlyRecursive) {
                throw null;
            }
        }
    }

    /**
     * Pre-destroy step, using the same parent-first climb.
     */
    public final void dispatchOnPreDestroyed(boolean onlyRecursive) {
        androidx.fragment.app.Fragment parent = this.host.parent;
        if (parent != null) {
            parent.getParentFragmentManager().dispatcher.dispatchOnPreDestroyed(true);
        }
        for (BackListener backListener : this.listeners) {
            if (!onlyRecursive) {
                throw null;
            }
        }
    }

    /**
     * Pre-detach step, with ancestors notified before this level.
     */
    public final void dispatchOnPreDetached(boolean onlyRecursive) {
        androidx.fragment.app.Fragment parent = this.host.parent;
        if (parent != null) {
            parent.getParentFragmentManager().dispatcher.dispatchOnPreDetached(true);
        }
        for (BackListener backListener : this.listeners) {
            if (!onlyRecursive) {
                throw null;
            }
        }
    }

    /**
     * Runs before a multi-window mode change, with ancestors reached first.
     */
    public final void dispatchOnPreMultiWindowModeChanged(boolean onlyRecursive) {
        androidx.fragment.app.Fragment parent = this.host.parent;
        if (parent != null) {
            parent.getParentFragmentManager().dispatcher.dispatchOnPreMultiWindowModeChanged(true);
        }
        for (BackListener backListener : this.listeners) {
            if (!onlyRecursive) {
                throw null;
            }
        }
    }

    /**
     * Runs after a multi-window mode change, in the same upward order.
     */
    public final void dispatchOnPostMultiWindowModeChanged(boolean onlyRecursive) {
        androidx.fragment.app.Fragment parent = this.host.parent;
        if (parent != null) {
            parent.getParentFragmentManager().dispatcher.dispatchOnPostMultiWindowModeChanged(true);
        }
        for (BackListener backListener : this.listeners) {
            if (!onlyRecursive) {
                throw null;
            }
        }
    }

    /**
     * Listener type held in listeners; it declares no members.
     */
    public static final class BackListener {
    }
}
