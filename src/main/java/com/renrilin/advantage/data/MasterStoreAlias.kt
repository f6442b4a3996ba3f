package com.renrilin.advantage.data

/** The store under the package part of the callers import it from. */
typealias MasterStore = com.renrilin.advantage.jsondata.MasterStore
