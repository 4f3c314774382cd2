// Stand-in for the analytics event severities (events.EventSeverity).
package events

enum class EventSeverity { ERROR }
