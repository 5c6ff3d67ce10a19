/*
 * Back-press callback that LoginFragment implements and registers with LauncherActivity.
 */
package net.torrevex.partner.ap.fragments;

public interface OnBackPressedListener {
    void doBack();
}
