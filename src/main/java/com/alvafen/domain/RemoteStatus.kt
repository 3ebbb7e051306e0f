package com.alvafen.domain

/**
 * Status of an item reached through the internet (a RAB), as the server describes it.
 */
enum class RemoteStatus(val description: String) {
    ONLINE("online"),
    OFFLINE("offline"),
    UPDATING("updating"),
    UNDEFINED("undefined"),
    CONFIGURING("configuring");

    companion object {
        /**
         * Case is ignored; null or unknown descriptions give UNDEFINED.
         */
        @JvmStatic
        fun fromDescription(description: String?): RemoteStatus =
                values().firstOrNull { it.description.equals(description, ignoreCase = true) } ?: UNDEFINED
    }
}
