/*
 * Exception that carries only a message about an invalid MAC address.
 */
package com.alvafen.app.ble.gateway.csr

class InvalidMACAddressException(errorMessage: String) : Exception(errorMessage)
