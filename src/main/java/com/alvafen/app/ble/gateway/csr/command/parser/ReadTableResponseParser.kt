/*
 * Reads a table reply: payload byte 3 is the key and bytes 4 to 7 are up to four values.
 * createResponse passes these on in order once parse has filled them.
 */
package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.ReadTableMessageResponse

/**
 * Read table message response parser.
 *
 * @constructor
 *
 * @param id
 * @param verb
 * @param noun
 * @param payload
 */
class ReadTableResponseParser(id: Long, verb: Verb, noun: Noun, payload: ByteArray) :
	ResponseParser(id, verb, noun, payload) {

	private var key: Int = 0
	private var value1: Int = 0
	private var value2: Int = 0
	private var value3: Int = 0
	private var value4: Int = 0

	init {
		code = MessageResponseCode.SUCCESS
	}

	/**
	 * @see [ResponseParser.createResponse]
	 */
	override fun createResponse(): MessageResponse {
		return ReadTableMessageResponse(key, value1, value2, value3, value4)
	}

	/**
	 * @see [ResponseParser.parse]
	 */
	override fun parse() {
		// The key is read without a length check, so the payload needs at least four bytes. Each
		// value past the end reads 0; for example, a six-byte payload gives value3 and value4 of
		// 0. Bytes are signed, so 0xF0 becomes -16.
		key = payload[3].toInt()
		value1 = if (payload.size >= 5) payload[4].toInt() else 0
		value2 = if (payload.size >= 6) payload[5].toInt() else 0
		value3 = if (payload.size >= 7) payload[6].toInt() else 0
		value4 = if (payload.size >= 8) payload[7].toInt() else 0
	}
}
