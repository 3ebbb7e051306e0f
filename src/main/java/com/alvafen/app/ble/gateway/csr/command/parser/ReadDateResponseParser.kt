/*
 * Reads a date reply: payload bytes 3, 4 and 5 give year, month and day. createResponse copies
 * these into the response, so it reflects them only after parse has run.
 */
package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.ReadDateMessageResponse

/**
 * Read date message response parser.
 *
 * @constructor
 *
 * @param id
 * @param verb
 * @param noun
 * @param payload
 */
class ReadDateResponseParser(id: Long, verb: Verb, noun: Noun, payload: ByteArray) :
	ResponseParser(id, verb, noun, payload) {

	private var year: Int = 0
	private var month: Int = 0
	private var day: Int = 0

	init {
		code = MessageResponseCode.SUCCESS
	}

	/**
	 * @see [ResponseParser.createResponse]
	 */
	override fun createResponse(): MessageResponse {
		return ReadDateMessageResponse(year, month, day)
	}

	/**
	 * @see [ResponseParser.parse]
	 */
	override fun parse() {
		// A short payload leaves the later fields at 0; for example, five bytes give day 0. toInt
		// sign-extends, so a byte of 0x80 reads as -128.
		year = if (payload.size >= 4) payload[3].toInt() else 0
		month = if (payload.size >= 5) payload[4].toInt() else 0
		day = if (payload.size >= 6) payload[5].toInt() else 0
	}
}
