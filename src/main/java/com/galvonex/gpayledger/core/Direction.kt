/*
 * Marks whether a transaction is money paid out or money received.
 */
package com.galvonex.gpayledger.core

enum class Direction { DEBIT, CREDIT }
