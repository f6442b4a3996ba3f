package com.renrilin.advantage.uart

/** A JSON request that cannot be applied: the text says why, and goes back to the sender. */
class DataException(message: String) : Exception(message)
