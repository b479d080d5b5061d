/*
 * Plain in-memory holder for an event's id, name, location, description and begin and end dates;
 * it is not a Realm object, and its init block copies each constructor argument into a mutable
 * property.
 */
package com.dallero.blackboard.model

import java.util.Date

class KDIEventFolder(
        id: String,
        eventName: String,
        eventLocation: String,
        eventDescription: String,
        eventBeginDate: Date,
        eventEndDate: Date) {
    var id = ""
    var eventName = ""
    var eventLocation = ""
    var eventDescription = ""
    var eventBeginDate = Date()
    var eventEndDate = Date()

    init {
        this.id = id
        this.eventName = eventName
        this.eventLocation = eventLocation
        this.eventDescription = eventDescription
        this.eventBeginDate = eventBeginDate
        this.eventEndDate = eventEndDate
    }
}
