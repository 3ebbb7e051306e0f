package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCode

/**
 * Acknowledge message response parser.
 *
 * @constructor
 *
 * @param id
 * @param verb
 * @param noun
 * @param payload
 */
class AcknowledgeResponseParser(id: Long, verb: Verb, noun: Noun, payload: ByteArray) :
	ResponseParser(id, verb, noun, payload) {

	/**
	 * @see [ResponseParser.createResponse]
	 */
	override fun createResponse(): MessageResponse {
		// Uses the code assigned in parse(), not a fixed SUCCESS like the other parsers.
		return AcknowledgeMessageResponse(code)
	}

	/**
	 * @see [ResponseParser.parse]
	 */
	override fun parse() {
		// The result code is the fourth byte. There is no length check, so a payload under 4 bytes
		// throws.
		code = MessageResponseCode.fromCode(payload[3])
	}
}
