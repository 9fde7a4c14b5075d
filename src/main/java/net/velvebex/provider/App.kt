/*
 * Holds the site's base address, which the tests use as HOME.
 */
package net.velvebex.provider

object App {
    const val MAIN_ADDRESS = "https://portal.example/"
}
