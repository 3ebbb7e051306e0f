package com.alvafen.app.device.add

/**
 * Where an item found by the scan stands in the claim: found, claimed, or the reason its claim
 * stopped (cancelled, no answer over BLE, no usable id, refused by the server).
 */
enum class ClaimStatus {
    DISCOVERED,
    CLAIM_OK,
    ABORTED,
    BLE_TIMEOUT_ERROR,
    NO_ID,
    SERVER_ERROR
}
