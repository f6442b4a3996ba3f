package com.renrilin.advantage.di

import org.koin.core.component.KoinComponent

/**
 * Hands the app's Koin graph to classes built outside it (MembershipFeatures, made by
 * SharedPreferencesStore), through KoinComponent's get().
 */
class DependencyProvider : KoinComponent
