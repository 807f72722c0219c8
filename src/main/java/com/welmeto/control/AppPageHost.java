/*
 * Swaps the page shown in a container. The incoming view is detached from any other parent and
 * appended, then the host's previous first child is removed; a view already in the host is left
 * alone.
 */
package com.welmeto.control;

import android.view.View;
import android.view.ViewGroup;

/** Adds the new page before removing the previous one. */
final class AppPageHost {

    private AppPageHost() {
    }

    static void replace(ViewGroup host, View incoming) {
        if (incoming.getParent() == host) return;
        if (incoming.getParent() instanceof ViewGroup) {
            ((ViewGroup) incoming.getParent()).removeView(incoming);
        }
        View old = host.getChildCount() == 0 ? null : host.getChildAt(0);
        host.addView(incoming);
        if (old != null) host.removeView(old);
    }
}
