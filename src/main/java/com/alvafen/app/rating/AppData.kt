/*
 * Holds the app-usage statistics that are persisted as JSON through AppDataSerializer; only
 * @Expose properties are written. The defaults are an empty connection list, the current date,
 * zero counters and UNDER_REVIEW status.
 */
package com.alvafen.app.rating

import com.alvafen.rest.RatingStatus
import com.alvafen.util.DateUtils
import com.google.common.collect.Lists
import com.google.gson.annotations.Expose
import java.util.Date
import java.util.LinkedList

class AppData(@Expose val connectionData: LinkedList<Long> = Lists.newLinkedList(),
              @Expose var dateLastOpenApp: Date = DateUtils.get().now(),
              @Expose var crashCounter: Int = 0,
              @Expose var claimingErrors: Int = 0,
              @Expose var otaFails: Int = 0,
              @Expose var ratingStatus: RatingStatus = RatingStatus.UNDER_REVIEW)
