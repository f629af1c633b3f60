/*
 * Runs the given action immediately on the caller's thread, without any delay.
 */
package com.quanevo

private suspend fun throttledUiUpdate(updateAction: () -> Unit) {
    updateAction()
}
