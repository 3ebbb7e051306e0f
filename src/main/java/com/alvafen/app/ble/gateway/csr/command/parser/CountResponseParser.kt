package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.CountMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCode

/**
 * Count message response parser.
 *
 * @constructor
 *
 * @param id
 * @param verb
 * @param noun
 * @param payload
 */
class CountResponseParser(id: Long, verb: Verb, noun: Noun, payload: ByteArray) :
	ResponseParser(id, verb, noun, payload) {

	private var count: Int = 0
	private var max: Int = 0

	init {
		code = MessageResponseCode.SUCCESS
	}

	/**
	 * @see [ResponseParser.createResponse]
	 */
	override fun createResponse(): MessageResponse {
		return CountMessageResponse(count, max)
	}

	/**
	 * @see [ResponseParser.parse]
	 */
	override fun parse() {
		// A missing byte reads as 0. Values are unsigned, so bytes 0x80 to 0xFF give 128 to 255.
		count = if (payload.size >= 4) payload[3].toInt() and 0xFF else 0
		max = if (payload.size >= 5) payload[4].toInt() and 0xFF else 0
	}
}
