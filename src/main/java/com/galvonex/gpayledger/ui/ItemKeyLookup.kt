/*
 * Turns a list index into the key of the Txn there.
 */
package com.galvonex.gpayledger.ui

import com.galvonex.gpayledger.core.Txn

internal class ItemKeyLookup(private val key: (Txn) -> Any, private val items: List<Txn>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
