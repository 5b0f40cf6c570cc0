/*
 * Dialog callback base whose methods are all empty, so a subclass overrides only the events it
 * needs.
 */
package com.norleto.start.utils;

public class CustomDialogListener {
    public void onItemClicked(int position) {
    }

    public void onItemClicked(int position, boolean isCheckboxChecked) {
    }

    public void onConfirmed(String text) {
    }

    public void onConfirmed(int[] selectedItemPositions) {
    }

    public void onCancelled() {
    }

    public void onDimiss() {
    }
}
