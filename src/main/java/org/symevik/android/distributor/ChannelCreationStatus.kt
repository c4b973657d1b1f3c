/*
 * Result of creating a channel: Ok carries the endpoint, Error carries a FailedReason, and both
 * keep the channel id.
 */
package org.symevik.android.distributor

sealed class ChannelCreationStatus(open val channelId: String) {
    data class Ok(override val channelId: String, val endpoint: String) :
        ChannelCreationStatus(channelId)

    data class Error(override val channelId: String, val reason: FailedReason) :
        ChannelCreationStatus(channelId)
}
