/*
 * Builds AlertDialogs whose heading and styling come from AppDialogStyle, based on the recorded
 * title. Both setTitle overloads record the title, and setCustomTitle marks that the caller
 * supplied its own heading. create() then swaps in a styled heading view when needed and reapplies
 * the style after each layout pass.
 */
package com.welmeto.control;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/** AlertDialog 构建器：标题与样式由 AppDialogStyle 按标题判定的类型决定。 */
final class AppAlertDialogBuilder extends AlertDialog.Builder {
    private CharSequence title;
    private boolean customTitle;

    AppAlertDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AppAlertDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        super.setTitle(title);
        return this;
    }

    @Override
    public AppAlertDialogBuilder setTitle(int titleId) {
        // Resolves the resource and then goes through the CharSequence overload, so the title is
        // recorded either way.
        return setTitle(getContext().getText(titleId));
    }

    @Override
    public AppAlertDialogBuilder setCustomTitle(View customTitle) {
        // Marks the title as caller-supplied so create() does not replace it.
        this.customTitle = true;
        super.setCustomTitle(customTitle);
        return this;
    }

    @Override
    public AlertDialog create() {
        int kind = AppDialogStyle.kind(title);
        // A styled heading is installed only when no custom title was set and the title has text.
        // An empty or null title leaves the default header.
        if (!customTitle && title != null && title.length() > 0) {
            super.setCustomTitle(AppDialogStyle.heading(getContext(), title, kind));
        }
        AlertDialog dialog = super.create();
        if (title != null) dialog.setTitle(title);
        if (dialog.getWindow() != null) {
            // The listener runs on every layout change of the decor view, so the style is
            // reapplied after the dialog is shown and again on each later relayout.
            dialog.getWindow().getDecorView().addOnLayoutChangeListener(
                    (v, l, t, r, b, ol, ot, orr, ob) -> AppDialogStyle.apply(dialog, kind));
        }
        return dialog;
    }
}
