/*
 * Holds the resolved title and optional body text of one engagement notification.
 */
package com.welrinix.cards.engagement

class EngagementNotification(val title: String, val text: String?)
