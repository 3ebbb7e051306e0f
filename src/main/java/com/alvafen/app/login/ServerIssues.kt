/*
 * Results of server fetches and HTTP error mapping; NONE means success.
 */
package com.alvafen.app.login

enum class ServerIssues {
    CHANGES_ERROR,
    PRODUCTS_ERROR,
    GENERIC_ERROR,
    NONE,
    MORE_PAGES,
    NO_RESPONDING,
    TOO_MANY_REQUEST,
    UNAUTHORIZED
}
