package com.renrilin.advantage.membership.model

import com.renrilin.advantage.di.DependencyProvider

/** The features a membership unlocks, as the membership service names them. */
class MembershipFeatures(private val features: List<String>, private val dependencyProvider: DependencyProvider) {
    fun getFeaturesSet(): Set<String> = features.toSet()
}
