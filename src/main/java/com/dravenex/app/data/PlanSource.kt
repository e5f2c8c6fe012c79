package com.dravenex.app.data

import kotlinx.serialization.Serializable

/**
 * Where a plan's words came from. Serialized by constant name, so renaming one changes stored
 * plans and logs.
 */
@Serializable
enum class PlanSource {
    PLAN,
    PHOTO,
    MISTAKE,
}
