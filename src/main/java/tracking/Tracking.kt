package tracking

/** Log tag for state tracking. */
const val TAG = "StateTracking"
