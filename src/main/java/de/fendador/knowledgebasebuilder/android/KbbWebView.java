/*
 * WebView that can hide the text-selection action menu. While suppressEditMenu is set, both
 * startActionMode overloads return a StubActionMode instead of letting the platform show its
 * toolbar. The stub never calls the callback's onCreateActionMode, and it offers no menu. It only
 * stores a title, a subtitle and a custom view, and its finish notifies the callback's
 * onDestroyActionMode at most once.
 */
package de.fendador.knowledgebasebuilder.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;

public class KbbWebView extends WebView {
    /**
     * volatile so that a write from any thread is seen by the UI thread when the next action mode
     * starts.
     */
    public volatile boolean suppressEditMenu = false;

    /**
     * Placeholder action mode that stands in for a real one while the edit menu is suppressed, so
     * the selection machinery still gets an ActionMode object back.
     */
    public final class StubActionMode extends ActionMode {

        public CharSequence subtitle;
        public CharSequence title;
        public boolean finished;
        public final Callback callback;
        public final int type;
        public View customView;

        public StubActionMode(Callback callback, int type) {
            this.finished = false;
            this.title = null;
            this.subtitle = null;
            this.customView = null;
            this.callback = callback;
            this.type = type;
        }

        @Override
        public final void finish() {
            // The finished guard means a repeated finish notifies the callback only once.
            if (!finished) {
                finished = true;
                if (callback != null) {
                    callback.onDestroyActionMode(this);
                }
            }
        }

        @Override
        public final View getCustomView() {
            return customView;
        }

        @Override
        public final Menu getMenu() {
            // Returns null rather than an empty menu, since the stub never builds one.
            return null;
        }

        @Override
        public final MenuInflater getMenuInflater() {
            // Built from the enclosing WebView's context.
            return new MenuInflater(getContext());
        }

        @Override
        public final CharSequence getSubtitle() {
            return subtitle;
        }

        @Override
        public final CharSequence getTitle() {
            return title;
        }

        @Override
        public final int getType() {
            return type;
        }

        @Override
        public final void invalidate() {
        }

        @Override
        public final void setCustomView(View customView) {
            this.customView = customView;
        }

        @Override
        public final void setSubtitle(int resId) {
            // Resource ids are resolved through the enclosing WebView's context; the title setter
            // below works the same way.
            this.subtitle = getContext().getString(resId);
        }

        @Override
        public final void setTitle(int resId) {
            this.title = getContext().getString(resId);
        }

        @Override
        public final void setSubtitle(CharSequence subtitle) {
            this.subtitle = subtitle;
        }

        @Override
        public final void setTitle(CharSequence title) {
            this.title = title;
        }
    }

    public KbbWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setSuppressEditMenu(boolean suppress) {
        suppressEditMenu = suppress;
    }

    @Override
    public final ActionMode startActionMode(ActionMode.Callback callback) {
        if (suppressEditMenu) {
            // The one-argument overload uses TYPE_PRIMARY, matching the platform's default for
            // this call.
            return new StubActionMode(callback, ActionMode.TYPE_PRIMARY);
        }
        return super.startActionMode(callback);
    }

    @Override
    public final ActionMode startActionMode(ActionMode.Callback callback, int type) {
        if (suppressEditMenu) {
            return new StubActionMode(callback, type);
        }
        return super.startActionMode(callback, type);
    }
}
