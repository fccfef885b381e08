// Stand-in for org.freedesktop.IStatusNotifierItem (java-statusnotifier 0.1.x): the category of a tray item.
package org.freedesktop

interface IStatusNotifierItem {
    enum class Category { ApplicationStatus }
}
