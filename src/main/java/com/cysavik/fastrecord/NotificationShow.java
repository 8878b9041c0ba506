package com.cysavik.fastrecord;

/**
 * Opened from the status-bar notification while recording: the recording screen, with its timer
 * and Stop.
 */
public class NotificationShow extends ActivityRecordRec {
}
