package com.alvafen.nodeble

import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Builds and reads the mesh packets of node and safe mode, which travel as service data of
 * UUID 0xFEF1 in advertisements.
 *
 * Packet: origin (sequence 3 bytes + source 2 bytes), the encrypted part (destination 2 bytes,
 * opcode 1 byte, up to 10 payload bytes), an 8-byte MAC over origin and encrypted part, and the
 * TTL byte. The network key comes from the location's passphrase; the encrypted part is AES-CTR
 * with the origin as nonce. A scan record holding a packet starts with the service data
 * structure: [length, 0x16, 0xF1, 0xFE, packet...].
 *
 * Opcodes: 0x73 a data-model block (payload verb, noun, group (2), id, 5 values; answers carry
 * verb, noun, id, values), 0x71 a data-stream chunk (sequence little-endian (2), data), 0x70 the
 * end of a data stream (sequence little-endian (2)), 0x72 a data stream received (next sequence
 * little-endian (2)), 0x08 a reset (unclaim).
 */
class DataBlockGenerator {

    /**
     * @return the packets of the message as upper-case hex strings, in sending order; each starts
     * with its 3-byte sequence number
     */
    fun getCsrMeshMessage(data: MessageData): List<String> {
        val key = networkKey(data.networkKey)
        val source = ByteBuffer.allocate(2).putShort(data.source.toShort()).array()
        val destination = if (data.target.size >= 2) data.target.copyOfRange(0, 2) else byteArrayOf(0, 0)
        val ttl = data.ttl.toByte()
        val blocks = ArrayList<ByteArray>()

        when (data.type) {
            MessageData.Type.COMMAND -> {
                val payload = ByteArray(MAX_PAYLOAD)
                payload[0] = data.verb
                payload[1] = data.noun
                if (data.group.size >= 2) {
                    payload[2] = data.group[0]
                    payload[3] = data.group[1]
                }
                payload[4] = data.ID
                System.arraycopy(data.values, 0, payload, 5, minOf(data.values.size, MAX_PAYLOAD - 5))
                blocks.add(destination + OPCODE_BLOCK + payload)
            }
            MessageData.Type.UNCLAIM -> blocks.add(destination + OPCODE_RESET)
            MessageData.Type.STREAM -> {
                var offset = 0
                var sequence = data.streamSequence.toInt()
                while (offset < data.values.size) {
                    val length = minOf(STREAM_CHUNK, data.values.size - offset)
                    blocks.add(destination + OPCODE_STREAM_DATA + littleEndian(sequence) + data.values.copyOfRange(offset, offset + length))
                    offset += length
                    sequence += length
                }
                blocks.add(destination + OPCODE_STREAM_END + littleEndian(sequence))
            }
            MessageData.Type.FLUSH -> blocks.add(destination + OPCODE_STREAM_END + littleEndian(data.streamSequence.toInt()))
            MessageData.Type.STREAM_RECEIVED -> blocks.add(destination + OPCODE_STREAM_RECEIVED + littleEndian(data.streamSequence.toInt()))
        }

        return blocks.mapIndexed { index, plain ->
            val sequence = (data.sequence + index).toInt()
            val origin = byteArrayOf((sequence shr 16).toByte(), (sequence shr 8).toByte(), sequence.toByte()) + source
            val encrypted = crypt(key, origin, plain)
            toHex(origin + encrypted + mac(key, origin, encrypted) + ttl)
        }
    }

    companion object {
        private const val OPCODE_BLOCK: Byte = 0x73
        private const val OPCODE_STREAM_DATA: Byte = 0x71
        private const val OPCODE_STREAM_END: Byte = 0x70
        private const val OPCODE_STREAM_RECEIVED: Byte = 0x72
        private const val OPCODE_RESET: Byte = 0x08
        private const val MAX_PAYLOAD = 10
        private const val STREAM_CHUNK = 8
        private const val ORIGIN_SIZE = 5
        private const val MAC_SIZE = 8
        private const val SERVICE_DATA_TYPE = 0x16
        private val MESH_UUID = byteArrayOf(0xF1.toByte(), 0xFE.toByte())

        /**
         * @param hexArray a scan record as hex
         * @return the mesh packet the record carries, or null when it carries none
         */
        @JvmStatic
        fun getRealByteMessage(hexArray: String): ByteArray? {
            val record = fromHex(hexArray) ?: return null
            if (record.size < 4 || record[1].toInt() != SERVICE_DATA_TYPE || record[2] != MESH_UUID[0] || record[3] != MESH_UUID[1]) {
                return null
            }
            val length = record[0].toInt() and 0xFF
            val end = minOf(record.size, 1 + length)
            if (end <= 4) {
                return null
            }
            return record.copyOfRange(4, end)
        }

        /**
         * @return the encrypted part of the packet a scan record carries (empty when none)
         */
        @JvmStatic
        fun getEncriptedCommand(hexArray: String): ByteArray {
            val packet = getRealByteMessage(hexArray) ?: return ByteArray(0)
            val end = packet.size - MAC_SIZE - 1
            return if (end > ORIGIN_SIZE) packet.copyOfRange(ORIGIN_SIZE, end) else ByteArray(0)
        }

        /**
         * @return the 8-byte MAC of a packet with this origin and encrypted part under the
         * network of this passphrase
         */
        @JvmStatic
        fun generateHMAC(origin: ByteArray, encrypted: ByteArray?, passphrase: String?): ByteArray {
            return mac(networkKey(passphrase), origin, encrypted ?: ByteArray(0))
        }

        /**
         * Decrypts the packet a scan record carries.
         *
         * @return as hex: source (2 bytes), destination (2), opcode (1), payload; empty when the
         * record carries no packet
         */
        @JvmStatic
        fun convertToDataBlock(hexArray: String, passphrase: String?): String {
            val packet = getRealByteMessage(hexArray) ?: return ""
            if (packet.size < ORIGIN_SIZE + MAC_SIZE + 1) {
                return ""
            }
            val origin = packet.copyOfRange(0, ORIGIN_SIZE)
            val plain = crypt(networkKey(passphrase), origin, getEncriptedCommand(hexArray))
            return toHex(origin.copyOfRange(3, ORIGIN_SIZE) + plain)
        }

        private fun networkKey(passphrase: String?): ByteArray {
            val digest = MessageDigest.getInstance("SHA-256").digest(("mesh-network:" + (passphrase ?: "")).toByteArray(Charsets.UTF_8))
            return digest.copyOfRange(0, 16)
        }

        private fun crypt(key: ByteArray, origin: ByteArray, data: ByteArray): ByteArray {
            if (data.isEmpty()) {
                return data
            }
            val iv = ByteArray(16)
            System.arraycopy(origin, 0, iv, 0, minOf(origin.size, ORIGIN_SIZE))
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            return cipher.doFinal(data)
        }

        private fun mac(key: ByteArray, origin: ByteArray, encrypted: ByteArray): ByteArray {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key, "HmacSHA256"))
            mac.update(origin)
            mac.update(encrypted)
            return mac.doFinal().copyOfRange(0, MAC_SIZE)
        }

        private fun littleEndian(value: Int): ByteArray = byteArrayOf(value.toByte(), (value shr 8).toByte())

        private fun toHex(bytes: ByteArray): String {
            val builder = StringBuilder(bytes.size * 2)
            for (b in bytes) {
                builder.append(String.format("%02X", b.toInt() and 0xFF))
            }
            return builder.toString()
        }

        private fun fromHex(hex: String): ByteArray? {
            if (hex.length % 2 != 0) {
                return null
            }
            val bytes = ByteArray(hex.length / 2)
            for (i in bytes.indices) {
                val high = Character.digit(hex[i * 2], 16)
                val low = Character.digit(hex[i * 2 + 1], 16)
                if (high < 0 || low < 0) {
                    return null
                }
                bytes[i] = ((high shl 4) + low).toByte()
            }
            return bytes
        }
    }
}
