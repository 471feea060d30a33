package io.github.solvolor.glucose

// One glucose reading: its time in epoch milliseconds, the value in mg/dL
// and the trend direction.
data class Reading(val time: Long, val mgdl: Int, val trend: String)
