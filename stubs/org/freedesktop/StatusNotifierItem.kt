// Stand-in for org.freedesktop.StatusNotifierItem (java-statusnotifier 0.1.x, not served): the tray icon with its menu;
// it holds what it is given and registers nothing on D-Bus.
package org.freedesktop

class StatusNotifierItem(
    private val id: String,
    private val title: String,
    private val category: IStatusNotifierItem.Category,
    private val pixmaps: List<Pixmap>,
    private val menuItems: List<MenuItem>,
) {
    private var listener: StatusNotifierListener? = null

    class MenuItem(val text: String, val listener: StatusNotifierItemMenuItemListener)

    // onActivate(listener): the icon's click goes to [listener]
    fun a(listener: StatusNotifierListener) {
        this.listener = listener
    }

    override fun toString() = "StatusNotifierItem($id, $title, $category, ${pixmaps.size} icons, ${menuItems.size} menu items)"
}
