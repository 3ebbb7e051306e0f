package com.alvafen.util.analytics

/** Outcome reported with an analytics event. */
enum class AvionEventStatus(val value: String) {
    OK("ok"),
    ERROR("error")
}
