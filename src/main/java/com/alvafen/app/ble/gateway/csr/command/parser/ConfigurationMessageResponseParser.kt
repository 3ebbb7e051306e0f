/*
 * Turns a configuration reply into a response object chosen by the configuration key in payload
 * byte 3. parse stores that key, and createResponse then switches on it to read value bytes
 * starting at payload index 4. Most keys read one signed byte. Keys 3 and 4 fold three bytes into
 * seconds, keys 57 and 58 carry a speaker mode byte, and key 46 reads six bytes as a hex MAC
 * address. Any other key yields a configuration response of 0.
 */
package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.InvalidMACAddressException
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer
import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.ConfigurationMessageResponse
import com.alvafen.app.ble.response.MacAddressMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.SpeakerModeMessageResponse
import com.alvafen.util.DataUtils

/**
 * Configuration message response parser.
 *
 * @constructor
 *
 * @param id
 * @param verb
 * @param noun
 * @param payload
 */
class ConfigurationMessageResponseParser(
	id: Long,
	verb: Verb,
	noun: Noun,
	payload: ByteArray
) : ResponseParser(id, verb, noun, payload) {
	/**
	 * Raw signed values from payload bytes 4 to 6, filled only while createResponse runs.
	 */
	private var responseParameter1: Int = 0
	private var responseParameter2: Int = 0
	private var responseParameter3: Int = 0
	/**
	 * Overwritten by parse; until then the value 14 makes createResponse read one byte from
	 * payload[4].
	 */
	private var key: Int = 14

	init {
		code = MessageResponseCode.SUCCESS
	}

	/**
	 * @see [ResponseParser.createResponse]
	 */
	override fun createResponse(): MessageResponse {
		// Kept as the result when the key matches no branch below.
		var response: MessageResponse = ConfigurationMessageResponse(0)

		when (key) {
			// Keys whose value is the single byte at payload[4]
			5, 6, 7, 8, 9, 14, 21, 26, 27, 28, 30 -> {
				responseParameter1 = payload[4].toInt()
				response = ConfigurationMessageResponse(responseParameter1)
			}
			// Hours, minutes and seconds, combined into seconds
			3, 4 -> {
				responseParameter1 = payload[4].toInt()
				responseParameter2 = payload[5].toInt()
				responseParameter3 = payload[6].toInt()

				// Example: bytes 2, 30 and 15 give 2*3600 + 30*60 + 15 = 9015. toInt sign-extends,
				// so a byte of 0xFF counts as -1 here.
				val timeZone =
                    responseParameter1 * 60 * 60 + responseParameter2 * 60 + responseParameter3

				response = ConfigurationMessageResponse(timeZone)
			}
			57, 58 -> {
				responseParameter1 = payload[4].toInt()
				response = SpeakerModeMessageResponse(payload[4])
			}
			46 -> {
				response = readResponseMac()
			}
		}

		return response
	}

	/**
	 * Hex of payload bytes 4 to 9, read only when the payload has at least ten bytes. If the
	 * sanitizer throws, the unsanitized text is returned instead.
	 */
	private fun readResponseMac(): MessageResponse {
		var macReadable = ""
		if (payload.size >= 10) {
			macReadable = DataUtils.bytesToHex(payload.copyOfRange(4, 10))
		}

		try {
			macReadable =
                MACAddressSanitizer.sanitizeAddressFromAnotherAddress(macReadable)
		} catch (ignore: InvalidMACAddressException) {
		}

		return MacAddressMessageResponse(macReadable)
	}

	/**
	 * @see [ResponseParser.parse]
	 */
	override fun parse() {
		// Must run before createResponse, which switches on this key.
		key = payload[3].toInt()
	}
}
