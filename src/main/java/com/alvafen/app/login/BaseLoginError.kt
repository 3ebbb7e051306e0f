/*
 * Holds one login error as a description string and numeric code.
 */
package com.alvafen.app.login

class BaseLoginError(val errorDescription: String, val errorCode: Int) {
}
