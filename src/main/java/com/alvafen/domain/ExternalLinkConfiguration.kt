/*
 * A named link whose equality compares name and link, matching the generated hashCode.
 */
package com.alvafen.domain

data class ExternalLinkConfiguration(val name: String, val link: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ExternalLinkConfiguration) return false

        val that: ExternalLinkConfiguration = other
        return (this.name == that.name &&
                this.link == that.link)
    }
}
