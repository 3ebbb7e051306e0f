/*
 * Holds one message: target bytes, a verb/noun/ID command with its group and value bytes, plus
 * network key, sequence, source, ttl, a Type and a stream sequence. The two secondary constructors
 * fill verb, noun and ID with -128 and group and values with empty arrays. They differ only in
 * whether streamSeq is passed. Equality and hashing look at the byte content only.
 */
package com.alvafen.nodeble

import java.util.Arrays

data class MessageData(var target: ByteArray,
                       var verb: Byte,
                       var noun: Byte,
                       var group: ByteArray,
                       var ID: Byte,
                       var values: ByteArray,
                       var networkKey: String,
                       var sequence: Long,
                       var source: Long,
                       var ttl: Int,
                       var type: Type = Type.COMMAND,
                       var streamSequence: Long = 0) {

    /**
     * Without streamSeq, the primary constructor's default of 0 applies.
     */
    constructor(target: ByteArray, networkKey: String, sequence: Long, source: Long, ttl: Int, type: Type):
                this(target, (-128).toByte(), (-128).toByte(), byteArrayOf(), (-128).toByte(), byteArrayOf(), networkKey, sequence, source, ttl, type)

    constructor(target: ByteArray, networkKey: String, sequence: Long, source: Long, ttl: Int, type: Type, streamSeq: Long):
                this(target, (-128).toByte(), (-128).toByte(), byteArrayOf(), (-128).toByte(), byteArrayOf(), networkKey, sequence, source, ttl, type, streamSeq)

    // Equality only covers the message content, not the routing/sequence fields
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MessageData

        // Arrays.equals compares contents, so two messages with distinct but identical arrays are
        // equal, whereas the generated data-class check would compare array references.
        if (!Arrays.equals(target, other.target)) return false
        if (verb != other.verb) return false
        if (noun != other.noun) return false
        if (!Arrays.equals(group, other.group)) return false
        if (ID != other.ID) return false
        if (!Arrays.equals(values, other.values)) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes exactly the six fields that equals compares, so equal messages hash alike; each
        // Byte is widened to Int before it is added.
        var result = Arrays.hashCode(target)
        result = 31 * result + verb
        result = 31 * result + noun
        result = 31 * result + Arrays.hashCode(group)
        result = 31 * result + ID
        result = 31 * result + Arrays.hashCode(values)
        return result
    }

    enum class Type {
        COMMAND,
        UNCLAIM,
        STREAM,
        FLUSH,
        STREAM_RECEIVED,
    }

}
