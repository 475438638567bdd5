/*
 * Defines five tabs, each pairing a display label with a Material icon.
 */
package com.obmerix.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each ordinal and the order values() returns.
 */
enum class Tab(val label: String, val icon: ImageVector) {
    Home("Home", Icons.Filled.Home),
    Scan("Scan", Icons.Filled.Search),
    /**
     * The auto-mirrored List icon flips in right-to-left layouts.
     */
    Batch("Batch", Icons.AutoMirrored.Filled.List),
    History("History", Icons.Filled.DateRange),
    Profile("Profile", Icons.Filled.Person),
}
