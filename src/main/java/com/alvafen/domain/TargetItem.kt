package com.alvafen.domain

/**
 * The item a local notification is about: its avi id and its kind.
 */
data class TargetItem(val targetId: Long, val targetType: AviOnLocalNotificationTargetItemType)
