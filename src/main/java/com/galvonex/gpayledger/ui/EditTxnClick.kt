/*
 * Click handler that stores its Txn in the shared editing state, selecting it for editing.
 */
package com.galvonex.gpayledger.ui

import androidx.compose.runtime.MutableState

import com.galvonex.gpayledger.core.Txn

internal class EditTxnClick(private val txn: Txn, private val editing: MutableState<Txn?>) : () -> Unit {
    override fun invoke() {
        editing.value = txn
    }
}
