// Stand-in for org.freedesktop.Point (java-statusnotifier 0.1.x): where the tray icon was clicked.
package org.freedesktop

class Point(val x: Int, val y: Int)
