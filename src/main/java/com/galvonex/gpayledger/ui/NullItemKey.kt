/*
 * One shared stateless instance serves every list that uses it.
 */
package com.galvonex.gpayledger.ui

// Default content type for list items: always null.
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
