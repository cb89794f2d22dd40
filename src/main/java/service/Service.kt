package service

/**
 * A service that ServiceHolder hands out.
 */
interface Service
