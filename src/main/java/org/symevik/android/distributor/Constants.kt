/*
 * Intent action names and extra keys used between connector and distributor, plus the log tag.
 */
package org.symevik.android.distributor

/**
 * A list of constants
 */

const val ACTION_TEMP_UNAVAILABLE = "org.symevik.android.connector.TEMP_UNAVAILABLE"
/**
 * Actions in the connector namespace.
 */
const val ACTION_MESSAGE = "org.symevik.android.connector.MESSAGE"
const val ACTION_NEW_ENDPOINT = "org.symevik.android.connector.NEW_ENDPOINT"
const val ACTION_UNREGISTERED = "org.symevik.android.connector.UNREGISTERED"
const val ACTION_REGISTRATION_FAILED = "org.symevik.android.connector.REGISTRATION_FAILED"

/**
 * Actions in the distributor namespace.
 */
const val ACTION_REGISTER = "org.symevik.android.distributor.REGISTER"
const val ACTION_UNREGISTER = "org.symevik.android.distributor.UNREGISTER"

/**
 * Keys for the values attached to these actions.
 */
const val EXTRA_PI = "pi"
const val EXTRA_APPLICATION = "application"
const val EXTRA_TOKEN = "token"
const val EXTRA_VAPID = "vapid"

const val EXTRA_ENDPOINT = "endpoint"
const val EXTRA_BYTES_MESSAGE = "bytesMessage"
const val EXTRA_MESSAGE_FOR_DISTRIB = "message"

const val EXTRA_FAILED_REASON = "reason"

const val EXTRA_NEW_DISTRIBUTOR = "newDistributor"

/**
 * Log tag used by the migration classes.
 */
const val TAG = "UP_Distrib"
