// Stand-in for the analytics event types (events.EventType).
package events

enum class EventType { EXCEPTION }
