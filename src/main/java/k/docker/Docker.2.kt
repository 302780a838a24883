package k.docker

/**
 * Changing this separator breaks any stored or shared text already built with the old one.
 */
const val divider = "~@~"
