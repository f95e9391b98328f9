/*
 * Five home-screen tabs, in declaration order, each with its display label.
 */
package tech.zaltetix.communications.ui

internal enum class HomeTab(val label: String) {
    PHONE("Phone"),
    RECENTS("Recents"),
    CONTACTS("Contacts"),
    MESSAGES("Messages"),
    MORE("More")
}
