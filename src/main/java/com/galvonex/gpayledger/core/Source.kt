/*
 * Origin tag of a parsed transaction, carried in ParsedTxn.source.
 */
package com.galvonex.gpayledger.core

enum class Source { GPAY, SCREEN, SMS }
