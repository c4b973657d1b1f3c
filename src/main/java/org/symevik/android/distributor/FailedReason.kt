/*
 * Reasons a channel creation fails, carried by ChannelCreationStatus.Error.
 */
package org.symevik.android.distributor

enum class FailedReason {
    INTERNAL_ERROR,
    NETWORK,
    ACTION_REQUIRED
}
