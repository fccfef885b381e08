package com.jetbrains.toolbox

/** The bundle manifest reader under the name its callers use. */
typealias XmlParserFactory = BundleManifest
