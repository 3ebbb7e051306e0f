package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.PingMessageResponse
import java.math.BigInteger

/**
 * Ping message response parser.
 * 
 * @constructor
 * 
 * @param id
 * @param verb
 * @param noun
 * @param payload
 */
class PingResponseParser(id: Long, verb: Verb, noun: Noun, payload: ByteArray) :
	ResponseParser(id, verb, noun, payload) {

	private var major: Int = 0
	private var minor: Int = 0
	private var patch: Int = 0
	private var flags: Int = 0
	private var vendorId: Int = 0
	private var productId: Int = 0

	init {
		code = MessageResponseCode.SUCCESS
	}

	/**
	 * @see [ResponseParser.createResponse]
	 */
	override fun createResponse(): MessageResponse {
		return PingMessageResponse(major, minor, patch, flags, vendorId, productId)
	}

	/**
	 * Ping response
	 */
	val pingResponse: PingMessageResponse
		get() = response as PingMessageResponse

	/**
	 * @see [ResponseParser.parse]
	 */
	override fun parse() {
		// Each field falls back to 0 when the payload is too short to hold it. The single-byte
		// fields are read unsigned.
		major = if (payload.size >= 4) payload[3].toUByte().toInt() else 0
		minor = if (payload.size >= 5) payload[4].toUByte().toInt() else 0
		patch = if (payload.size >= 6) payload[5].toUByte().toInt() else 0
		flags = if (payload.size >= 7) payload[6].toUByte().toInt() else 0
		// BigInteger reads the two bytes as a big-endian unsigned value. For example, 0x12 0x34
		// gives 4660, and 0x80 0x00 gives 32768, like the unsigned fields around it.
		vendorId = if (payload.size >= 9) BigInteger(1, payload.copyOfRange(7, 9)).toInt() else 0
		productId = if (payload.size >= 10) payload[9].toUByte().toInt() else 0
	}
}
