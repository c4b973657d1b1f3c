package nl.jalnevia.pulse.autopush

/**
 * Tag for log lines written from this file.
 */
private const val TAG = "AutopushConnection"
