/*
 * Lists the five requests that a message to the internal service can make.
 */
package org.symevik.android.distributor.ipc

/**
 * What a message to the internal service asks for; the wire value is the ordinal, so entries are
 * only ever added at the end.
 */
enum class InternalOpcode {
    GET_LIST,
    GET_PARCELABLE,
    GET_STRING,
    GET_BOOLEAN,
    NOTIFY,
}
