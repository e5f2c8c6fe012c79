/*
 * Declares three module-internal modes: TAP, DRAW_SELECT and DRAW_REMOVE.
 */
package com.dravenex.app.ui.screens

internal enum class SelectTool { TAP, DRAW_SELECT, DRAW_REMOVE }
