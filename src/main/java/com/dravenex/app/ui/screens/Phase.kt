/*
 * Declares four module-internal states: IDLE, PLAYING, WAITING and DONE.
 */
package com.dravenex.app.ui.screens

internal enum class Phase { IDLE, PLAYING, WAITING, DONE }
