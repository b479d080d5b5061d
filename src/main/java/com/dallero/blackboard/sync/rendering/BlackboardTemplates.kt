/*
 * Enumerates eight template kinds, with None as the last.
 */
package com.dallero.blackboard.sync.rendering

enum class BlackboardTemplates {
    Lines,
    Grid,
    Planner,
    BasketBall,
    Soccer,
    Football,
    Baseball,
    None
}
