/*
 * Pairs a list of group messages with a separate integer unread count.
 */
package com.callebex.agent

data class GroupMessagesResult(
    val messages: List<GroupMessage>,
    val unreadCount: Int,
)
