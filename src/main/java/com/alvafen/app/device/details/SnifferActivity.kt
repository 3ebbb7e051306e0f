package com.alvafen.app.device.details

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb

/**
 * Needs at least two bytes. The first two are coloured as a header, and each later byte gets its
 * own span.
 */
fun enhanceBleDataToPrettyFormat(bleData: ByteArray): String {

    val dataHeader= "<font color='#EEDD11'>${String.format("%02X:",bleData[0])}${String.format("%02X:",bleData[1])}</font>"
    var enhancedData = bleData.drop(2).fold(dataHeader, { acc, byte: Byte ->
        "$acc<font color='#0000EE'>${String.format("%02X:",byte)}</font>"
    })

    // Removes the final ":</font>" (8 characters), so the last byte shows no colon, then closes
    // the span again.
    enhancedData = enhancedData.dropLast(8)+"</font>"

    return enhancedData
}

fun getSenderVerbNounOnPrettyFormat(senderDeviceId:Long, bleData:ByteArray):String{

    return "Sender: ${senderDeviceId} / <font color='#EE1122'> VERB: ${Verb.fromCode(bleData[0])} </font> / <font color='#11EE22'>NOUN: ${Noun.fromCode(bleData[1])}</font>"
}
