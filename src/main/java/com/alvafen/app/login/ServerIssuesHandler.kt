/*
 * Turns an HTTP error status into a ServerIssues value.
 */
package com.alvafen.app.login

import org.springframework.http.HttpStatus
import org.springframework.web.client.HttpStatusCodeException

class ServerIssuesHandler {
    companion object{
        /**
         * 504 maps to NO_RESPONDING, 401 to UNAUTHORIZED, 429 to TOO_MANY_REQUEST, and every other
         * status to GENERIC_ERROR.
         */
        fun getServerIssues(exception: HttpStatusCodeException) : ServerIssues {
            return when(exception.statusCode){
                HttpStatus.GATEWAY_TIMEOUT-> ServerIssues.NO_RESPONDING
                HttpStatus.UNAUTHORIZED-> ServerIssues.UNAUTHORIZED
                HttpStatus.TOO_MANY_REQUESTS -> ServerIssues.TOO_MANY_REQUEST
                else -> ServerIssues.GENERIC_ERROR
            }
        }
    }
}
