package statesync

/** Owns the store that its collectors subscribe to. */
internal class StateOwner(val store: StateStore)
