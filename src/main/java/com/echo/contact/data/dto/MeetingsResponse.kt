/*
 * The meetings list reply: {"items": [MeetingItem, ...]}.
 */
package com.echo.contact.data.dto

data class MeetingsResponse(
    val items: List<MeetingItem>? = null,
)
