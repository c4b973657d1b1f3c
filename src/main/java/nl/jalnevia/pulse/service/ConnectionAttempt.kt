package nl.jalnevia.pulse.service

/**
 * One start of the connection, told apart from the others by identity.
 */
class ConnectionAttempt
