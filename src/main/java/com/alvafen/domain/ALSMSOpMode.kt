package com.alvafen.domain

/**
 * Which sensors a behavior uses: the motion sensor, the ambient light sensor, or both.
 */
enum class ALSMSOpMode {
    MS,
    ALS,
    ALS_MS
}
