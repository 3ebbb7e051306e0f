/*
 * Reads a firmware version push. Payload byte 3 is the microcontroller id, and bytes 5, 6 and 7
 * are major, minor and patch; byte 4 is skipped. Each byte is read unsigned, so 0xFF gives 255.
 * parse fills the fields that createNotificationResponse copies into the result, so parse must run
 * first.
 */
package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.FirmwareVersionMessageResponse
import com.alvafen.app.ble.response.MessageResponseCode

/**
 * Firmware version message response parser.
 *
 * @constructor
 *
 * @param id
 * @param verb
 * @param noun
 * @param payload
 */
class FirmwareVersionResponseParser(id: Long, verb: Verb, noun: Noun, payload: ByteArray) :
	PushParser<FirmwareVersionMessageResponse>(id, verb, noun, payload) {

	private var microcontrollerId = 0
	private var major: Int = 0
	private var minor: Int = 0
	private var patch: Int = 0

	init {
		code = MessageResponseCode.SUCCESS
	}

	/**
	 * @see [ResponseParser.parse]
	 */
	override fun parse() {
		// Needs at least eight payload bytes, since index 7 is read without a size check.
		microcontrollerId = payload[3].toUByte().toInt()
		major = payload[5].toUByte().toInt()
		minor = payload[6].toUByte().toInt()
		patch = payload[7].toUByte().toInt()
	}

	override fun createNotificationResponse(): FirmwareVersionMessageResponse {
		return FirmwareVersionMessageResponse(major, minor, patch, microcontrollerId)
	}
}
